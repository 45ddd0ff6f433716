// Stand-in for Google Play's licensing library: how a licence check answers.
package com.google.android.vending.licensing;

/**
 * The library's callback also has allow and applicationError.
 */
public interface LicenseCheckerCallback {
	void dontAllow(int reason);
}
