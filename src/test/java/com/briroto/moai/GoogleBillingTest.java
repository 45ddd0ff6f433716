/*
 * Tests MYMGoogleBilling against a StoreBillingService that Host.launch makes bindable as the
 * billing service, and reads each outcome from the native calls in NativeLibrary.calls. Each test
 * launches a fresh host activity. Its onCreate hands the activity to MYMGoogleBilling, and its
 * destruction in destroyHost calls MYMGoogleBilling.destroy, so every test starts unbound until
 * init runs.
 */
package com.briroto.moai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.StoreBillingService;
import com.ezraanderson.egl.Host;
import com.ezraanderson.egl.MoaiActivity;
import com.ziplinegames.moai.NativeLibrary;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GoogleBillingTest {
	private StoreBillingService store;
	private ActivityController<MoaiActivity> host;

	@Before
	public void launch() {
		// The store gets sku and price pairs, and the products test expects them back as sku, tab,
		// price.
		store = new StoreBillingService(RuntimeEnvironment.getApplication(), "gold", "$0.99", "sword", "$1.99");
		host = Host.launch(store);
	}

	@After
	public void destroyHost() {
		host.pause().stop().destroy();
	}

	/**
	 * The bind completes on the main looper, so the looper must be idled before DidInit is
	 * recorded and before later calls see the store.
	 */
	private static void init() {
		MYMGoogleBilling.init();
		Host.idle();
	}

	@Test
	public void initBindsTheStoreAndDestroyUnbindsIt() {
		init();
		assertEquals("[AKUMYMNotifyGoogleBillingDidInit()]", NativeLibrary.calls.toString());
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
		MYMGoogleBilling.destroy();
		assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
	}

	@Test
	public void productsAreListedWithPricesOnlyOnceBound() {
		// Called before init, this fails with -1. The same request succeeds once the store is
		// bound.
		MYMGoogleBilling.requestProducts(new String[] { "gold", "sword" });
		init();
		MYMGoogleBilling.requestProducts(new String[] { "gold", "sword" });
		assertEquals(Arrays.asList("AKUMYMNotifyGoogleBillingFailedToRequestProducts(-1)",
				"AKUMYMNotifyGoogleBillingDidInit()",
				"AKUMYMNotifyGoogleBillingRetrievedProducts([gold\t$0.99, sword\t$1.99], 2)"), NativeLibrary.calls);
	}

	@Test
	public void purchaseLaunchesTheBuyIntentAndTheHostHandsBackItsResult() {
		init();
		MYMGoogleBilling.requestPurchase("gold", false);
		// 1001 is the request code that MoaiActivity routes back to MYMGoogleBilling.
		assertEquals(1001, shadowOf(host.get()).getLastIntentSenderRequest().requestCode);
		// Matched against the expected list: the cancel gives the failure with 3, the OK result
		// gives the purchase, asking again for an owned item reports it owned, and asking with
		// true consumes it.
		shadowOf(host.get()).callOnActivityResult(1001, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		shadowOf(host.get()).callOnActivityResult(1001, Activity.RESULT_OK,
				new Intent().putExtra("INAPP_PURCHASE_DATA", store.own("gold")));
		MYMGoogleBilling.requestPurchase("gold", false);
		MYMGoogleBilling.requestPurchase("gold", true);
		assertEquals(Arrays.asList("AKUMYMNotifyGoogleBillingDidInit()",
				"AKUMYMNotifyGoogleBillingFailedToRequestPurchase(3)",
				"AKUMYMNotifyGoogleBillingPurchasedProduct(gold)",
				"AKUMYMNotifyGoogleBillingRequestOwnedPurchase(gold)",
				"AKUMYMNotifyGoogleBillingDidConsumePurchase(gold)"), NativeLibrary.calls);
	}

	@Test
	public void ownedChecksListsAndConsumesFollowTheStore() {
		init();
		assertFalse(MYMGoogleBilling.checkPurchased("sword"));
		store.own("sword");
		assertTrue(MYMGoogleBilling.checkPurchased("sword"));
		assertFalse(MYMGoogleBilling.checkPurchased("gold"));
		MYMGoogleBilling.getPurchases();
		MYMGoogleBilling.consumePurchase("sword");
		// A second consume of the same item fails with -3.
		MYMGoogleBilling.consumePurchase("sword");
		assertFalse(MYMGoogleBilling.checkPurchased("sword"));
		assertEquals(Arrays.asList("AKUMYMNotifyGoogleBillingDidInit()",
				"AKUMYMNotifyGoogleBillingRetrievedPurchases([sword], 1)",
				"AKUMYMNotifyGoogleBillingDidConsumePurchase(sword)",
				"AKUMYMNotifyGoogleBillingFailedToConsumePurchase(-3)"), NativeLibrary.calls);
	}
}
