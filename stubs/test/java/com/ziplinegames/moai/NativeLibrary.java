// Stand-in for the engine's native library under Robolectric: one shadow per plug-in class takes
// its native AKU... calls, and each call is recorded with its arguments in calls.
package com.ziplinegames.moai;

import com.briroto.moai.MYMGoogleBilling;
import com.briroto.moai.MYMTwitter;
import com.briroto.moai.gp.MYMApkExpansionHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class NativeLibrary {
	/** Each call as name(arguments), such as AKUMYMNotifyDownloadProgress(25). */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	static void record(String name, Object... args) {
		StringBuilder call = new StringBuilder(name).append('(');
		for (int i = 0; i < args.length; i++) {
			Object arg = args[i] instanceof Object[] ? Arrays.toString((Object[]) args[i]) : args[i];
			call.append(i > 0 ? ", " : "").append(arg);
		}
		calls.add(call.append(')').toString());
	}

	@Implements(MYMApkExpansionHandler.class)
	public static class ExpansionHandler {
		@Implementation protected static void AKYMYMNotifyNetworkNotAvailable() { record("AKYMYMNotifyNetworkNotAvailable"); }
		@Implementation protected static void AKUMYMNotifyDownloadProgress(long p) { record("AKUMYMNotifyDownloadProgress", p); }
		@Implementation protected static void AKUMYMNotifyDownloadFailed() { record("AKUMYMNotifyDownloadFailed"); }
		@Implementation protected static void AKUMYMNotifyValidateProgress(long p) { record("AKUMYMNotifyValidateProgress", p); }
		@Implementation protected static void AKUMYMNotifyValidationFailed() { record("AKUMYMNotifyValidationFailed"); }
		@Implementation protected static void AKUMYMNotifyDoneChecking() { record("AKUMYMNotifyDoneChecking"); }
		@Implementation protected static void AKUMYMNotifyExtracting() { record("AKUMYMNotifyExtracting"); }
		@Implementation protected static void AKUMYMNotifyExtractionFailed() { record("AKUMYMNotifyExtractionFailed"); }
	}

	@Implements(MYMTwitter.class)
	public static class Twitter {
		@Implementation protected static void AKUMYMNotifyDidTweetPhoto(boolean success) { record("AKUMYMNotifyDidTweetPhoto", success); }
		@Implementation protected static void AKUMYMNotifyTwitterDidLogin() { record("AKUMYMNotifyTwitterDidLogin"); }
		@Implementation protected static void AKUMYMNotifyTwitterFailedLogin() { record("AKUMYMNotifyTwitterFailedLogin"); }
	}

	@Implements(MYMGoogleBilling.class)
	public static class GoogleBilling {
		@Implementation protected static void AKUMYMNotifyGoogleBillingDidInit() { record("AKUMYMNotifyGoogleBillingDidInit"); }
		@Implementation protected static void AKUMYMNotifyGoogleBillingRetrievedProducts(Object[] products, int n) { record("AKUMYMNotifyGoogleBillingRetrievedProducts", products, n); }
		@Implementation protected static void AKUMYMNotifyGoogleBillingFailedToRequestProducts(int response) { record("AKUMYMNotifyGoogleBillingFailedToRequestProducts", response); }
		@Implementation protected static void AKUMYMNotifyGoogleBillingFailedToRequestPurchase(int code) { record("AKUMYMNotifyGoogleBillingFailedToRequestPurchase", code); }
		@Implementation protected static void AKUMYMNotifyGoogleBillingPurchasedProduct(String sku) { record("AKUMYMNotifyGoogleBillingPurchasedProduct", sku); }
		@Implementation protected static void AKUMYMNotifyGoogleBillingRequestOwnedPurchase(String sku) { record("AKUMYMNotifyGoogleBillingRequestOwnedPurchase", sku); }
		@Implementation protected static void AKUMYMNotifyGoogleBillingDidConsumePurchase(String sku) { record("AKUMYMNotifyGoogleBillingDidConsumePurchase", sku); }
		@Implementation protected static void AKUMYMNotifyGoogleBillingFailedToConsumePurchase(int code) { record("AKUMYMNotifyGoogleBillingFailedToConsumePurchase", code); }
		@Implementation protected static void AKUMYMNotifyGoogleBillingRetrievedPurchases(Object[] purchases, int n) { record("AKUMYMNotifyGoogleBillingRetrievedPurchases", purchases, n); }
		@Implementation protected static void AKUMYMNotifyGoogleBillingFailedToGetPurchases() { record("AKUMYMNotifyGoogleBillingFailedToGetPurchases"); }
	}
}
