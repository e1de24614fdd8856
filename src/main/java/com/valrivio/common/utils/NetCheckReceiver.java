/*
 * Listens for Android connectivity-change broadcasts and reports each one to a listener as
 * disconnected, mobile data connected or Wi-Fi connected. register builds a receiver, subscribes
 * it to CONNECTIVITY_ACTION on the given context and returns it. The caller later removes it with
 * unregister on that context.
 */
package com.valrivio.common.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络检测广播接收器
 */
public class NetCheckReceiver extends BroadcastReceiver 
{

	public static interface INetStatusListener {
		public void onWifiConnected();

		public void onDataConnected();

		public void onDisconnected();
	}

	private INetStatusListener mListener = null;

	public NetCheckReceiver(INetStatusListener listener) 
	{
		mListener = listener;
	}

	public static NetCheckReceiver register(Context context, INetStatusListener listener) 
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		NetCheckReceiver receiver = new NetCheckReceiver(listener);
		context.registerReceiver(receiver, filter);
		return receiver;
	}

	public void unregister(Context context) 
	{
		// Android throws IllegalArgumentException if this receiver is not registered on the
		// context, so this is only valid after register.
		context.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// A null listener turns every broadcast into a no-op.
		if (mListener != null) 
		{
			ConnectivityManager cManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cManager.getActiveNetworkInfo();
			// A missing active network, or one that is not available, counts as disconnected, and
			// the mobile state is not checked then.
			if (info == null || !info.isAvailable()) 
			{
				mListener.onDisconnected();
				return;
			}
			// Any available network whose mobile state is not CONNECTED is reported as Wi-Fi,
			// also on a device without a mobile network.
			NetworkInfo mobile = cManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo.State mgDataState = mobile == null ? null : mobile.getState();
			if (NetworkInfo.State.CONNECTED == mgDataState) 
			{
				mListener.onDataConnected();
			} 
			else 
			{
				mListener.onWifiConnected();
			}
		}
	}
}
