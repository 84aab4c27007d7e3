/*
 * One-method callback that receives a String tag when a status is reported.
 */
package com.weltavex.crosstalk;

public interface StatusListener {
	void onStatus(String callerTag);
}
