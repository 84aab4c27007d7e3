/*
 * Forwards the store's premium flag as the PREMIUM_COPY extra to the discovery activity, then
 * finishes so Back does not return here.
 */
package com.weltavex.crosstalk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.weltavex.crosstalk.stubs.Store;

public class Launcher extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, WiFiServiceDiscoveryActivity.class);
		intent.putExtra("PREMIUM_COPY", Store.isPremiumBought());
		startActivity(intent);
		finish();
	}
}
