// Stand-in for Google Play services' client, which is not rebuilt here. connect() succeeds once
// the user has chosen an account (account, set when the account picker returns) and fails with
// the account picker as its resolution before that. Callbacks come on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient
{
	/** The account the user chose in the account picker, or null. */
	public static String account = null;

	public interface ConnectionCallbacks
	{
		public void onConnected(android.os.Bundle connectionHint);
		public void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		public void onConnectionFailed(ConnectionResult result);
	}

	private final List<ConnectionCallbacks> callbacks;
	private final List<OnConnectionFailedListener> failedListeners;
	private boolean connected = false;

	private GoogleApiClient(Builder builder)
	{
		callbacks = builder.callbacks;
		failedListeners = builder.failedListeners;
	}

	public void connect()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				connected = account != null;
				if (connected)
					for (ConnectionCallbacks callback : callbacks)
						callback.onConnected(null);
				else
					for (OnConnectionFailedListener listener : failedListeners)
						listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
								new Intent(ConnectionResult.ACTION_CHOOSE_ACCOUNT)));
			}
		});
	}

	public void disconnect()
	{
		connected = false;
	}

	public boolean isConnected()
	{
		return connected;
	}

	public static class Builder
	{
		private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

		public Builder(Context context) { }

		public Builder addConnectionCallbacks(ConnectionCallbacks callback)
		{
			callbacks.add(callback);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
		{
			failedListeners.add(listener);
			return this;
		}

		/**
		 * APIs and scopes are ignored here, whereas Play services' build rejects a client with no
		 * API.
		 */
		public Builder addApi(Api api) { return this; }
		public Builder addScope(Scope scope) { return this; }

		public GoogleApiClient build()
		{
			return new GoogleApiClient(this);
		}
	}
}
