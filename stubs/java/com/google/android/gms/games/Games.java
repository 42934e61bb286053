// Stand-in for Play Games services, which are not rebuilt here: the screens are intents to start,
// and the scores and unlocked achievements are kept per id for the signed-in player. Signing out
// forgets the chosen account.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Games
{
	public static final Api API = new Api("games");
	public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

	public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";
	public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

	/** The best score submitted to each leaderboard. */
	public static final Map<String, Long> scores = new HashMap<String, Long>();
	/** The achievements unlocked. */
	public static final Set<String> unlocked = new HashSet<String>();

	public static final LeaderboardsApi Leaderboards = new LeaderboardsApi();
	public static final AchievementsApi Achievements = new AchievementsApi();

	private static void checkConnected(GoogleApiClient client)
	{
		if (!client.isConnected())
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
	}

	/** Signs the player out: the next connect needs an account chosen again. */
	public static void signOut(GoogleApiClient client)
	{
		checkConnected(client);
		GoogleApiClient.account = null;
	}

	public static class LeaderboardsApi
	{
		public Intent getAllLeaderboardsIntent(GoogleApiClient client)
		{
			checkConnected(client);
			return new Intent(ACTION_SHOW_LEADERBOARDS);
		}

		public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId)
		{
			checkConnected(client);
			return new Intent(ACTION_SHOW_LEADERBOARDS).putExtra("leaderboardId", leaderboardId);
		}

		public void submitScore(GoogleApiClient client, String leaderboardId, long score)
		{
			checkConnected(client);
			Long best = scores.get(leaderboardId);
			if (best == null || score > best)
				scores.put(leaderboardId, score);
		}
	}

	public static class AchievementsApi
	{
		public Intent getAchievementsIntent(GoogleApiClient client)
		{
			checkConnected(client);
			return new Intent(ACTION_SHOW_ACHIEVEMENTS);
		}

		public void unlock(GoogleApiClient client, String achievementId)
		{
			checkConnected(client);
			unlocked.add(achievementId);
		}
	}
}
