// Stand-in for Google Play's licensing library and its licence server, which can't be had here:
// every check is refused. No key, salt or setting lets one pass.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
	public static final int NOT_LICENSED = 1;

	/**
	 * The library's constructor takes a Policy, not a salt.
	 */
	public LicenseChecker(Context context, byte[] salt, String encodedPublicKey) {
	}

	public void checkAccess(LicenseCheckerCallback callback) {
		callback.dontAllow(NOT_LICENSED);
	}
}
