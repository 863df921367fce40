/*
 * Reports whether the device has a connected active network, and whether that network is Wi-Fi, by
 * asking the system ConnectivityManager. setContext must run before either query, because both
 * read the shared static context.
 */
package com.mivorio.dev378700.app447192;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the active network. AudioCacheService hands it the application context in onCreate.
 */
public final class NetworkState
{
	private static Context context;

	private NetworkState()
	{
	}

	static void setContext(Context appContext)
	{
		context = appContext;
	}

	private static NetworkInfo getActiveNetworkInfo()
	{
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager.getActiveNetworkInfo();
	}

	public static boolean isConnected()
	{
		NetworkInfo info = getActiveNetworkInfo();
		// No active network gives null, which counts as not connected.
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected()
	{
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
