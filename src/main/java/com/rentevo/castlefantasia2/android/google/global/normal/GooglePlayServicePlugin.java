/*
 * Wraps a single Google Play games client for the game: setting it up, signing in and out, showing
 * leaderboards and achievements, and submitting scores. The host activity calls
 * InitGooglePlayServiceActivity first, then setGooglePlayServiceConnect, and forwards its
 * onActivityResult calls here. Connection outcomes arrive through the client callbacks
 * onConnected, onConnectionFailed and onConnectionSuspended, which update the shared status and
 * report success or failure to the registered ConnectListener. A failed sign-in is stored, so the
 * next connect request shows the resolution screen instead of connecting silently.
 */
package com.rentevo.castlefantasia2.android.google.global.normal;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;

public class GooglePlayServicePlugin implements GoogleApiClient.ConnectionCallbacks,
	GoogleApiClient.OnConnectionFailedListener
{
	/**
	 * Created lazily by getInstance; every caller shares this one instance and its state.
	 */
	private static GooglePlayServicePlugin mGooglePlayServicePlugin = null;

	/**
	 * Values held in nClientStatus: set to connecting when a connect request starts, connected in
	 * onConnected, disconnected on init and on disconnect.
	 */
	private final int GPS_STATUS_DISCONNECTED 		= 0;
	private final int GPS_STATUS_CONNECTING 		= 1;
	private final int GPS_STATUS_CONNECTED 			= 2;

	/**
	 * Request codes for startActivityForResult; onActivityResult acts only on the resolution code
	 * and ignores the board codes.
	 */
	private final int CONNECT_RESULT_CAN_RESOLVE 	= 5001;
	private final int CONNECT_RESULT_LEADERBOARD 	= 5002;
	private final int CONNECT_RESULT_ACHIEVEMENT	= 5003;

	protected final int BOARD_TYPE_LEADERBOARD  	= 1;
	protected final int BOARD_TYPE_ACHIEVEMENT  	= 2;

	private boolean bDebug = false;

	private GoogleApiClient mGoogleApiClient;
	protected Activity mActivity = null;
	private int nClientStatus = GPS_STATUS_DISCONNECTED;
	private ConnectListener mConnectListener = null;

	/**
	 * True only after the availability check passed and the client was built and started
	 * connecting; most public methods return early while it is false.
	 */
	private boolean bInited = false;
	private boolean bTryingResolve = false;

	/**
	 * Last failure from onConnectionFailed, cleared by onConnected; when present,
	 * setGooglePlayServiceConnect opens its resolution instead of connecting again.
	 */
	private ConnectionResult mConnectionResult = null;
	/**
	 * Set only by setGooglePlayServiceConnect and cleared on init and on success, so a failure of
	 * the silent connect started during init never opens a resolution screen.
	 */
	private boolean bAutoLogin = false;

	private int m_ShowActivity = 0;		// 0 : not show, 1 : show

	public interface ConnectListener
	{
		public void onSuccess();
		public void onFailed();
	}

	public static GooglePlayServicePlugin getInstance()
	{
		if( mGooglePlayServicePlugin == null )
			mGooglePlayServicePlugin = new GooglePlayServicePlugin();

		return mGooglePlayServicePlugin;
	}

	private GooglePlayServicePlugin()
	{
	}

	public void onConnectionFailed(ConnectionResult argConnectionResult)
	{
		LogPrint("onFailedConnect Reason : " + argConnectionResult.toString());

		mConnectionResult = argConnectionResult;

		// A failure while the signed check still passes is treated as a lost session and closes
		// the client.
		if( getGooglePlayServiceSigned() )
		{
			LogPrint("Disconnected in signed. ");
			setGooglePlayServiceDisconnect();
		}
		else if( mActivity == null )
		{
			LogPrint("mActivity is null");
			setGooglePlayServiceDisconnect();
		}
		else
		{
			// Without a user connect request the failure is only stored, and the listener is not
			// told.
			if( bAutoLogin )
			{
				setTryResolution();
			}
		}
	}

	public void setGoolPlayServiceLogged(boolean blog)
	{
		bDebug = blog;
	}

	private void setTryResolution()
	{
		if( !bInited )
			return;

		// Stops a second resolution screen from opening while one is pending. The flag is cleared
		// in onActivityResult, or below when the screen cannot be started.
		if( bTryingResolve )
		{
			LogPrint("Already try for resolve!");
			return;
		}

		if( mConnectionResult == null )
		{
			LogPrint("No Connect Result.");
			setGooglePlayServiceDisconnect();
			notifyListenerEvent(false);
			return;
		}

		if (mConnectionResult.hasResolution())
		{
			try
			{
				LogPrint("Try to resolve..");
				bTryingResolve = true;
				// Opens the sign-in screen; its outcome returns through onActivityResult with this
				// request code.
				mConnectionResult.startResolutionForResult(mActivity, CONNECT_RESULT_CAN_RESOLVE);
			}
			catch (IntentSender.SendIntentException e)
			{
				LogPrint("SendIntentException , try connect");
				// No screen opened, so nothing is pending. Falls back to a plain connect. Its
				// outcome comes back through onConnected or onConnectionFailed.
				bTryingResolve = false;
				mGoogleApiClient.connect();
			}
			catch( Exception e)
			{
				LogPrint("Other Exception");
				setGooglePlayServiceDisconnect();
				notifyListenerEvent(false);
			}
		}
		else
		{
			LogPrint("No has Resolution then fail.");
			setGooglePlayServiceDisconnect();
			notifyListenerEvent(false);
		}
	}

	public void onConnected(Bundle bundle)
	{
		LogPrint("onConnected");

		// Clearing the stored failure makes the next connect request try a silent connect first.
		mConnectionResult = null;
		bAutoLogin = false;

		setGooglePlayServiceStatus(GPS_STATUS_CONNECTED);
		notifyListenerEvent(true);
	}

	public void onConnectionSuspended(int cause)
	{
		LogPrint("onConnectionSuspended : " + cause);
		setGooglePlayServiceDisconnect();
	}

	public void onDestroy()
	{
		LogPrint("onDestroy");

		setGooglePlayServiceDisconnect();
	}

	/**
	 * Replaces the listener and activity and resets login state, then builds the client only when
	 * Play services report success.
	 */
	public void InitGooglePlayServiceActivity( Activity argActivity, ConnectListener argConnectListener )
	{
		mConnectListener = argConnectListener;
		mActivity = argActivity;
		bAutoLogin = false;

		setGooglePlayServiceStatus(GPS_STATUS_DISCONNECTED);
		
		// When unavailable, bInited is false and later connect, sign-out, board and submit calls
		// return without acting or notifying the listener.
		if( GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity) != ConnectionResult.SUCCESS )
		{
			LogPrint("Service not available.");
			bInited = false;
		}
		else
		{
			try
			{
				// activity 가 없으면 만들수 없는 client
				mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.addApi(Games.API)
					.addApi(Plus.API)
					.addScope(Games.SCOPE_GAMES)
					.addScope(Plus.SCOPE_PLUS_LOGIN)
					.addScope(Plus.SCOPE_PLUS_PROFILE)
					.build();
				
				// 초기화부터 접속
				mGoogleApiClient.connect();
				
				LogPrint("Init Success");
				bInited = true;
			}
			catch(Exception e)
			{
				LogPrint("Create Failed");
				mGoogleApiClient = null;
				bInited = false;
			}
		}
	}

	private void LogPrint(String str)
	{
		if( !bDebug )
			return;

		Log.i("GooglePlayService", str);
	}

	private void setGooglePlayServiceStatus(int nStatus )
	{
		nClientStatus = nStatus;

		LogPrint("setStatus : " + nStatus );
	}

	private void notifyListenerEvent(boolean bSuccess)
	{
		if( mConnectListener == null )
			return;

		if( bSuccess )
			mConnectListener.onSuccess();
		else
			mConnectListener.onFailed();
	}

	/**
	 * Every request code clears the pending-resolution flag first, including the board codes.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		bTryingResolve = false;

		LogPrint("result :" + requestCode + ", " + resultCode);

		if( !bInited)
		{
			LogPrint("canceled.. not Init");
			return;
		}

		// Any result code other than 1 after a leaderboard view resets the shown flag; for example
		// a view closed with result 0 sets it back to 0.
		if( m_ShowActivity == 1 && resultCode != 1 )
			m_ShowActivity = 0;
		
		if(  requestCode != CONNECT_RESULT_CAN_RESOLVE )
		{
			LogPrint("canceled.. not CONNECT_RESULT_CAN_RESOLVE");
			return;
		}

		// A resolution that returns after a disconnect is ignored.
		if( nClientStatus != GPS_STATUS_CONNECTING)
		{
			LogPrint("canceled.. not GPS_STATUS_CONNECTING");
			return;
		}

		boolean bProcess = false;

		// Only success or 10001 retries the connect, whose outcome comes back through the
		// callbacks; any other code, such as a cancel, reports failure.
		switch( resultCode )
		{
		case Activity.RESULT_OK :
		case 10001 :	// reconnect required

			bProcess = true;
			break;
		}

		if( bProcess )
			mGoogleApiClient.connect();
		else
		{
			notifyListenerEvent(false);
		}
	}


	public void setGooglePlayServiceConnect()
	{
		if( !bInited)
		{
			LogPrint("setGooglePlayServiceConnect canceled.. not Init");
			return;
		}

		// An already signed-in client reports success at once without reconnecting.
		if( getGooglePlayServiceSigned() )
		{
			LogPrint("Connect failed - already Connected");
			notifyListenerEvent(true);
			return;
		}

		if( GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity) != ConnectionResult.SUCCESS )
		{
			LogPrint("Connect failed - not supported.");
			notifyListenerEvent(false);
			return;
		}

		if( !bInited )
		{
			LogPrint("Connect failed - not inited");
			notifyListenerEvent(false);
			return;	
		}
		
		setGooglePlayServiceStatus(GPS_STATUS_CONNECTING);
		
		// bAutoLogin is set, so a failed connect tries resolution. The first attempt connects
		// silently. After a failure has been stored, the resolution UI is shown instead.
		bAutoLogin = true;
		if( mConnectionResult == null )
		{
			mGoogleApiClient.connect();
		}
		else
		{
			setTryResolution(); 
		}
		
		LogPrint("Try for Connect..");
		
		return;
	}
	
	public void setGooglePlayServiceDisconnect()	// called when failed to connect , on destroy
	{
		if( !bInited )
		{
			LogPrint("setGooglePlayServiceDisconnect canceled.. not Init");
			return;
		}

		if( mGoogleApiClient == null )
		{
			LogPrint("Disconnect failed - mGoogleApiClient is null.");
			return;
		}

		// 로그인 여부 확인을 할때 disconnected 상태 이거나, connected & not connected 상태를 확인 해야함.
		if( !getGooglePlayServiceSigned() )	// not Connected
			LogPrint("Disconnect warnning - not signed");
	
		// Disconnects even when not signed, so a client that is still connecting is closed too.
		mGoogleApiClient.disconnect();
		
		setGooglePlayServiceStatus(GPS_STATUS_DISCONNECTED);
		LogPrint("Disconnect");
	}

	/**
	 * True only when the stored status, init flag and live client all agree; the status is checked
	 * first, so isConnected is not called unless it says connected.
	 */
	public boolean getGooglePlayServiceSigned()
	{
		if(nClientStatus == GPS_STATUS_CONNECTED && bInited && mGoogleApiClient.isConnected())
			return true;
		else
			return false;
	}

	public void setGooglePlayServiceSignOut()
	{
		if( !bInited )
		{
			LogPrint("setGooglePlayServiceSignOut canceled.. not Init");
			return;
		}

		if( !getGooglePlayServiceSigned() )
		{
			LogPrint("SignOut failed - not signed");
			return;	 
		}

		if( mGoogleApiClient != null )
		{
			// Signs out of games on the client, then closes it through the usual disconnect path.
			Games.signOut(mGoogleApiClient);
			setGooglePlayServiceDisconnect();
			LogPrint("SignOut..");
		}
		return;
	}

	public void showGooglePlayServiceBoard( int nType, String strID )
	{
		LogPrint("show type: " + nType);

		if( !bInited )
		{
			LogPrint("showGooglePlayServiceBoard canceled.. not Init");
			return;
		}

		if( !getGooglePlayServiceSigned() )
		{
			LogPrint("ShowBoard failed - not signed");
			return;
		}

		switch (nType)
		{
			case BOARD_TYPE_LEADERBOARD:
			{
				// A null ID opens the list of all leaderboards; otherwise the one board with that
				// ID.
				if( strID == null )
				{
					mActivity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient), CONNECT_RESULT_LEADERBOARD);
					m_ShowActivity = 1;
				}
				else
				{
					mActivity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, strID), CONNECT_RESULT_LEADERBOARD);
					m_ShowActivity = 1;
				}
				break;
			}
			case BOARD_TYPE_ACHIEVEMENT:
				// Only leaderboard views set m_ShowActivity, so this view leaves it unchanged.
				mActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), CONNECT_RESULT_ACHIEVEMENT);
			break;
		}
	}

	public void setGooglePlayServiceSubmit(int nType, String strID, long score)
	{
		if( !bInited )
		{
			LogPrint("setGooglePlayServiceSubmit canceled.. not Init");
			return;
		}

		if( !getGooglePlayServiceSigned() )
		{
			LogPrint("submit failed - not signed");
			return;
		}

		switch( nType )
		{
		case BOARD_TYPE_LEADERBOARD :

			LogPrint("leader board submit- id:" + strID +", value :" + score);
			Games.Leaderboards.submitScore(mGoogleApiClient, strID, score);
			break;
		case BOARD_TYPE_ACHIEVEMENT :

			LogPrint("achievement submit- id:" + strID);
			Games.Achievements.unlock(mGoogleApiClient, strID);

			break;
		}
	}
	
	public int getGooglePlayServiceShowStatus() {
		return m_ShowActivity;
	}
	
	/**
	 * Returns the raw status value: 0 disconnected, 1 connecting, 2 connected.
	 */
	public int getGooglePlayServiceStatus() {
		return nClientStatus;
	}
}
