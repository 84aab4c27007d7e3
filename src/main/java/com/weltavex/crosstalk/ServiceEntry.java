/*
 * A found service; toString shows the device name in lists, so device must be set.
 */
package com.weltavex.crosstalk;

import android.net.wifi.p2p.WifiP2pDevice;

public class ServiceEntry {
	public WifiP2pDevice device;
	public String instanceName;
	public String registrationType;

	@Override
	public String toString() {
		return device.deviceName;
	}
}
