/*
 * Checked exception thrown when the microphone cannot be prepared or started.
 */
package com.weltavex.crosstalk;

public class MicException extends Exception {
	public MicException(String message) {
		super(message);
	}
}
