package com.rentevo.castlefantasia2.android.google.global.normal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.daldavel.module.AppTestCase;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

public class PlayGamesTest extends AppTestCase
{
	private final GooglePlayServicePlugin plugin = GooglePlayServicePlugin.getInstance();

	/**
	 * True if MainActivity logged exactly this message.
	 */
	private boolean heard(String message)
	{
		return ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(item -> item.msg.equals(message));
	}

	/** Connects as the game does: the start's silent attempt failed, so the account picker opens. */
	private void connect(String account, int pickerResult) throws Exception
	{
		// Let the start's pending work, its silent attempt included, finish first, so the picker
		// read below is the one this call opened.
		waitFor(() -> true);
		plugin.setGooglePlayServiceConnect();
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ConnectionResult.ACTION_CHOOSE_ACCOUNT, picker.intent.getAction());
		// The account the picker returns. Set it before the result is delivered; null means no
		// account was chosen.
		GoogleApiClient.account = account;
		shadowOf(activity).receiveResult(picker.intent, pickerResult, null);
		// Let the connect that follows the picker result finish before the test checks the log.
		waitFor(() -> true);
	}

	@Test
	public void connectingOpensTheAccountPickerThenSignsIn() throws Exception
	{
		connect("knight@example.com", Activity.RESULT_OK);
		assertTrue(heard("Play Games connected"));
		assertTrue(plugin.getGooglePlayServiceSigned());

		plugin.setGooglePlayServiceSignOut();
		assertFalse(plugin.getGooglePlayServiceSigned());
	}

	@Test
	public void aCanceledPickerFailsTheConnect() throws Exception
	{
		connect(null, Activity.RESULT_CANCELED);
		assertTrue(heard("Play Games not connected"));
		assertFalse(plugin.getGooglePlayServiceSigned());
	}

	@Test
	public void aPickerLeftWithoutAnAccountOpensAgain() throws Exception
	{
		connect(null, Activity.RESULT_OK);
		// RESULT_OK without an account opens the picker again instead of failing.
		assertEquals(ConnectionResult.ACTION_CHOOSE_ACCOUNT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void boardsShowOnlyWhenSignedIn() throws Exception
	{
		waitFor(() -> true);
		// Not signed in: showing a board starts nothing.
		plugin.showGooglePlayServiceBoard(plugin.BOARD_TYPE_LEADERBOARD, null);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		connect("knight@example.com", Activity.RESULT_OK);
		plugin.showGooglePlayServiceBoard(plugin.BOARD_TYPE_LEADERBOARD, null);
		assertEquals(Games.ACTION_SHOW_LEADERBOARDS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		// Status 1 while a board is open. Any result from it, even RESULT_CANCELED, sets it back
		// to 0.
		assertEquals(1, plugin.getGooglePlayServiceShowStatus());
		plugin.showGooglePlayServiceBoard(plugin.BOARD_TYPE_LEADERBOARD, "castle_height");
		// A leaderboard id opens that board directly, passed in the leaderboardId extra.
		assertEquals("castle_height", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("leaderboardId"));
		plugin.showGooglePlayServiceBoard(plugin.BOARD_TYPE_ACHIEVEMENT, null);
		ShadowActivity.IntentForResult achievements = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Games.ACTION_SHOW_ACHIEVEMENTS, achievements.intent.getAction());
		shadowOf(activity).receiveResult(achievements.intent, Activity.RESULT_CANCELED, null);
		assertEquals(0, plugin.getGooglePlayServiceShowStatus());
	}

	@Test
	public void scoresAndUnlocksAreKeptUnderTheirIds() throws Exception
	{
		connect("knight@example.com", Activity.RESULT_OK);
		plugin.setGooglePlayServiceSubmit(plugin.BOARD_TYPE_LEADERBOARD, "castle_height", 1200);
		// An achievement is unlocked by its id; the 0 is passed as the value.
		plugin.setGooglePlayServiceSubmit(plugin.BOARD_TYPE_ACHIEVEMENT, "first_tower", 0);
		assertEquals(Long.valueOf(1200), Games.scores.get("castle_height"));
		assertTrue(Games.unlocked.contains("first_tower"));
	}
}
