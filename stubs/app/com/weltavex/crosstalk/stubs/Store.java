package com.weltavex.crosstalk.stubs;

/**
 * Stand-in for the app store's purchase check. It answers unpaid;
 * only a test's own call to setPremiumBoughtForTest changes that.
 */
public class Store {
	private static boolean premiumBought = false;

	public static boolean isPremiumBought() {
		return premiumBought;
	}

	public static void setPremiumBoughtForTest(boolean bought) {
		premiumBought = bought;
	}
}
