// Stand-in for Google Play's billing service: it answers as for a player who has paid for nothing.
// Only a test's own call to own() makes a product owned.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class StoreBillingService extends IInAppBillingService.Stub {
	private final Context context;
	private final Map<String, String> prices = new LinkedHashMap<String, String>();
	private final Map<String, String> tokens = new LinkedHashMap<String, String>();

	/** The store's products, as sku, price, sku, price... */
	public StoreBillingService(Context context, String... skusAndPrices) {
		this.context = context;
		for (int i = 0; i < skusAndPrices.length; i += 2) {
			prices.put(skusAndPrices[i], skusAndPrices[i + 1]);
		}
	}

	/** Owns the product and gives its purchase data, as the store's purchase screen returns it. */
	public String own(String sku) {
		tokens.put(sku, "token." + sku + "." + System.nanoTime());
		return purchase(sku);
	}

	private String purchase(String sku) {
		// Purchase data here has only productId and purchaseToken; Google Play's also carries
		// fields such as orderId, purchaseTime, purchaseState and developerPayload.
		return "{\"productId\":" + JSONObject.quote(sku) + ",\"purchaseToken\":" + JSONObject.quote(tokens.get(sku)) + "}";
	}

	private static Bundle response(int code) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", code);
		return b;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (prices.containsKey(sku)) {
				details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"type\":\"inapp\",\"price\":"
						+ JSONObject.quote(prices.get(sku)) + "}");
			}
		}
		Bundle b = response(0);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!prices.containsKey(sku)) {
			return response(4); // ITEM_UNAVAILABLE
		}
		if (tokens.containsKey(sku)) {
			return response(7); // ITEM_ALREADY_OWNED
		}
		Intent purchase = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		Bundle b = response(0);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchase, 0));
		return b;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> purchases = new ArrayList<String>();
		for (String sku : tokens.keySet()) {
			purchases.add(purchase(sku));
		}
		Bundle b = response(0);
		// Only the data list is given; Google Play also returns INAPP_PURCHASE_ITEM_LIST and
		// INAPP_DATA_SIGNATURE_LIST.
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
		return b;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return tokens.values().remove(purchaseToken) ? 0 : 8; // 8: ITEM_NOT_OWNED
	}
}
