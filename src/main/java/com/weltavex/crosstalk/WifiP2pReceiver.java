/*
 * Reacts to Wi-Fi Direct connection changes. When the broadcast carries a WifiP2pInfo with a
 * formed group, it asks the manager for connection info and has it delivered to the activity.
 * Other actions, a missing extra or an unformed group do nothing.
 */
package com.weltavex.crosstalk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.util.Log;

public class WifiP2pReceiver extends BroadcastReceiver {
	private WifiP2pManager manager;
	private Channel channel;
	/**
	 * Gets onConnectionInfoAvailable as the ConnectionInfoListener passed to
	 * requestConnectionInfo.
	 */
	private WiFiServiceDiscoveryActivity activity;

	public WifiP2pReceiver(WifiP2pManager manager, Channel channel, WiFiServiceDiscoveryActivity activity) {
		this.manager = manager;
		this.channel = channel;
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(intent.getAction())) {
			WifiP2pInfo info = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
			if((info!=null) && info.groupFormed) {
				Log.d("crosstalk", "Group formed, requesting connection info");
				manager.requestConnectionInfo(channel, activity);
			}
		}
	}
}
