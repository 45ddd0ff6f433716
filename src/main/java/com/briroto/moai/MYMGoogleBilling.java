/*
 * Connects native Moai code to the Google Play in-app billing service (API version 3, "inapp"
 * items). Call onCreate(activity) first to store the activity and the single instance. Then init
 * binds the service, and when the connection arrives the native side is told billing is ready.
 * Product, purchase, consume and ownership queries call the bound service synchronously and report
 * back only through the native AKUMYM callbacks, always while holding Moai.sAkuLock. A purchase
 * starts the buy flow with request code 1001, and its outcome is reported through
 * onActivityResult.
 */
package com.briroto.moai;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.ziplinegames.moai.Moai;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class MYMGoogleBilling extends Activity {
	/**
	 * Null until onServiceConnected runs and again after a disconnect. Every static query
	 * dereferences it inside a try, so a call made before the connection lands in that method's
	 * catch and reports its failure code.
	 */
	private IInAppBillingService mService;
	private static MYMGoogleBilling instance;
	private SecureRandom random = new SecureRandom();
	/**
	 * Replaced with a fresh random value on each requestPurchase and sent to getBuyIntent as the
	 * developer payload.
	 */
	private String payload = "";
	/**
	 * Supplies the application context for binding and the package name that every billing call
	 * needs.
	 */
	private static Activity sActivity = null;

	private ServiceConnection serviceConn = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		// The service calls this back after bindService. If it throws, the exception is swallowed
		// and the native side never gets the init notice.
		public void onServiceConnected(ComponentName name,
				IBinder service) {
			try {
				// Wraps the raw binder in the AIDL proxy that all later calls go through.
				mService = IInAppBillingService.Stub.asInterface(service);
				synchronized (Moai.sAkuLock) { AKUMYMNotifyGoogleBillingDidInit();}
			} catch(Exception e) {}
		}
	};

	/**
	 * Must run before any other static method, since all of them dereference instance and
	 * sActivity. Calling it again replaces the instance, which drops the old mService.
	 */
	public static void onCreate(Activity activity) {
		sActivity = activity;
		instance = new MYMGoogleBilling();
	}
	
	@Override public void onDestroy() {
	    instance.unbindService();
	}
	
	/**
	 * Static wrapper that reaches the instance's onDestroy, which only unbinds the service.
	 */
	public static void destroy() {
		instance.onDestroy();
	}
	
	/**
	 * Error codes sent here: 2 when the purchase JSON can't be parsed, 3 when the result is not
	 * RESULT_OK (for example, the user cancelled), and 4 for any request code other than the 1001
	 * used by requestPurchase.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		synchronized (Moai.sAkuLock) {
			if (requestCode == 1001) {
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				if (resultCode == Activity.RESULT_OK) {
					try {
						JSONObject jo = new JSONObject(purchaseData);
						String sku = jo.getString("productId");
						AKUMYMNotifyGoogleBillingPurchasedProduct(sku);			
					} catch(Exception e) {
						AKUMYMNotifyGoogleBillingFailedToRequestPurchase(2);
					}
				} else {
					AKUMYMNotifyGoogleBillingFailedToRequestPurchase(3);					
				}
			} else {
				AKUMYMNotifyGoogleBillingFailedToRequestPurchase(4);				
			}
		}
	}
	
	private void bindService() {
		try {
			// Setting the Play Store package makes the service intent explicit. BIND_AUTO_CREATE
			// starts the service if needed, and the connection arrives later, asynchronously, in
			// serviceConn.
			sActivity.getApplicationContext().bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), 
					serviceConn, Context.BIND_AUTO_CREATE);	
		
		} catch (Exception e){}
	}
	
	private void unbindService() {
		try {
			if (serviceConn != null)
				sActivity.getApplicationContext().unbindService(serviceConn);
		} catch (Exception e){}		
	}
	
	/**
	 * Reads RESPONSE_CODE whatever its boxed type: a missing key counts as 0 (OK), an Integer is
	 * used as is, a Long is narrowed (Long 7 gives 7), and any other type gives -1.
	 */
	private int getResponseCodeFromBundle(Bundle b) {

		Object o = b.get("RESPONSE_CODE");
		if (o == null) return 0;
		else if (o instanceof Integer) return ((Integer) o).intValue();
		else if (o instanceof Long) return (int) ((Long) o).longValue();
		else return -1;
	}
	
	
	public static MYMGoogleBilling getInstance() {return instance;}
	
	//Statics
	public static void init() {
		// Binding is asynchronous, so billing is ready only after the DidInit callback, not when
		// this returns.
		instance.bindService();	
	}
	
	/**
	 * Each entry reported to native is "sku\tprice", for example "coins_100" and "$0.99" joined by
	 * a tab. A nonzero service response is passed through unchanged, and any exception reports -1.
	 */
	public static void requestProducts(String[] products) {
		
		ArrayList<String> skuList = new ArrayList<String> (Arrays.asList(products));
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		
		try {
			Bundle skuDetails = 
				instance.mService.getSkuDetails(3, sActivity.getPackageName(), "inapp", querySkus);		
		   
			// Bundle.getInt returns 0 when the key is missing, so a bundle with no code is treated
			// as success.
			int response = skuDetails.getInt("RESPONSE_CODE");
			if (response == 0) {
			   ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

			   ArrayList<String> ret = new ArrayList<String>();
			   for (String thisResponse : responseList)
			   {
				   JSONObject jo = new JSONObject(thisResponse);
				   String sku = jo.getString("productId");
				   String price = jo.getString("price");
				   ret.add(sku + "\t" + price);			   
			   }

			   synchronized (Moai.sAkuLock) {
				   AKUMYMNotifyGoogleBillingRetrievedProducts(ret.toArray(), ret.size());
			   }			   
			} else {
				synchronized (Moai.sAkuLock) {
					AKUMYMNotifyGoogleBillingFailedToRequestProducts(response);
				}
			}
			
		} catch (Exception e) {
			synchronized (Moai.sAkuLock) { AKUMYMNotifyGoogleBillingFailedToRequestProducts(-1);}
		}	
	}
	
	public static void requestPurchase(String product, boolean consumable) {
		try {
			
			// 130 random bits written in base 32 give a string of up to 26 characters.
			instance.payload = new BigInteger(130, instance.random).toString(32);
			Bundle buyIntentBundle = instance.mService.getBuyIntent(3, sActivity.getPackageName(), product, "inapp", instance.payload);
			int responseCode = instance.getResponseCodeFromBundle(buyIntentBundle);
			// An already-owned consumable is consumed instead of bought, so the caller hears
			// through the consume callbacks rather than the purchase ones. A non-consumable is
			// reported as owned.
			if (responseCode == 7 /* BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED */ ) {
				if (consumable) consumePurchase(product);
				else {
					synchronized (Moai.sAkuLock) { AKUMYMNotifyGoogleBillingRequestOwnedPurchase(product);}
				}
			} else {
				if (responseCode != 0 /* BILLING_RESPONSE_RESULT_OK */ ) {
					synchronized (Moai.sAkuLock) { 
						// Service codes are offset by 100 so they don't clash with the local codes
						// 1 to 4. For example, response 3 is reported as 103.
						AKUMYMNotifyGoogleBillingFailedToRequestPurchase(responseCode + 100);
					}
				}
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// Request code 1001 is what onActivityResult checks for. The zero flag mask, flag
				// values and extra flags change nothing.
				sActivity.startIntentSenderForResult(pendingIntent.getIntentSender(),1001, new Intent(),
								Integer.valueOf(0), Integer.valueOf(0),Integer.valueOf(0));			
			}
		} catch (Exception e) {
			// Any exception, including one from a null mService or a missing BUY_INTENT, is
			// reported as code 1.
			synchronized (Moai.sAkuLock) { AKUMYMNotifyGoogleBillingFailedToRequestPurchase(1);}
		}
	}

	/**
	 * Consumes the first owned item whose productId matches product, ignoring case, using that
	 * item's purchaseToken, then returns. Codes: the consume response plus 200 on failure, -3 when
	 * no owned item matches, and -2 on an exception. If getPurchases itself returns a nonzero
	 * code, no callback is sent.
	 */
	public static void consumePurchase(String product) {
		try {
			// A null continuation token requests only the first page of owned items.
			Bundle ownedItems = instance.mService.getPurchases(3, sActivity.getPackageName(), "inapp", null);
			
		   int response = ownedItems.getInt("RESPONSE_CODE");
		   if (response == 0) {
		      ArrayList<String> ownedSkus =
		         ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		 
		      for (int i = 0; i < ownedSkus.size(); ++i) {
		         String purchaseData = ownedSkus.get(i);

		         JSONObject jo = new JSONObject(purchaseData);
		         String sku = jo.getString("productId");
		         if (product.equalsIgnoreCase(sku)) {
			         String purchaseToken = jo.getString("purchaseToken");
			         int iResponse = instance.mService.consumePurchase(3, sActivity.getPackageName(), purchaseToken);
			         synchronized (Moai.sAkuLock) {
			         if (iResponse == 0) AKUMYMNotifyGoogleBillingDidConsumePurchase(product);
					 else {
						 AKUMYMNotifyGoogleBillingFailedToConsumePurchase(iResponse + 200);
						}
			         }
			         return;
		         }
		      }
			  synchronized (Moai.sAkuLock) { AKUMYMNotifyGoogleBillingFailedToConsumePurchase(-3);}
		   }
		} catch (Exception e) {
			synchronized (Moai.sAkuLock) { AKUMYMNotifyGoogleBillingFailedToConsumePurchase(-2);}
		}
	}
		
	/**
	 * Synchronous and sends no callback. Returns false for no match, for a nonzero response and
	 * for any exception alike, so false doesn't tell these cases apart.
	 */
	public static boolean checkPurchased(String product) {
		try {
			Bundle ownedItems = instance.mService.getPurchases(3, sActivity.getPackageName(), "inapp", null);
			
		   int response = ownedItems.getInt("RESPONSE_CODE");
		   if (response == 0) {
		      ArrayList<String> ownedSkus =
		         ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		 
		      for (int i = 0; i < ownedSkus.size(); ++i) {
		         String purchaseData = ownedSkus.get(i);

		         JSONObject jo = new JSONObject(purchaseData);
		         String sku = jo.getString("productId");
		         if (product.equalsIgnoreCase(sku)) return true;
		      }
		   }
		} catch (Exception e) {}
		
		return false;
	}
	
	/**
	 * Reports the productId of every owned item. A nonzero response sends no callback, and any
	 * exception sends FailedToGetPurchases.
	 */
	public static void getPurchases() {
		try {
			Bundle ownedItems = instance.mService.getPurchases(3, sActivity.getPackageName(), "inapp", null);
			
		   int response = ownedItems.getInt("RESPONSE_CODE");
		   if (response == 0) {
		      ArrayList<String> ret = new ArrayList<String>();
		      ArrayList<String> ownedSkus =
		         ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		 
		      for (int i = 0; i < ownedSkus.size(); ++i) {
		         String purchaseData = ownedSkus.get(i);

		         JSONObject jo = new JSONObject(purchaseData);
		         String sku = jo.getString("productId");
		         ret.add(sku);
		      }
		      
		      synchronized (Moai.sAkuLock) {
		    	  AKUMYMNotifyGoogleBillingRetrievedPurchases(ret.toArray(), ret.size());
		      }
		      
		   }
		} catch (Exception e) {
			synchronized (Moai.sAkuLock) {
				AKUMYMNotifyGoogleBillingFailedToGetPurchases();
			}
		}
	}

	//NATIVE CALLBACKS
    protected static native void 	AKUMYMNotifyGoogleBillingDidInit();
	/**
	 * Implemented in native code. Every caller here invokes these while holding Moai.sAkuLock. The
	 * products array holds "sku\tprice" strings, and nCount equals its length.
	 */
	protected static native void	AKUMYMNotifyGoogleBillingRetrievedProducts(Object[] products, int nCount);
	protected static native void	AKUMYMNotifyGoogleBillingFailedToRequestProducts(int response);
	/**
	 * Codes 1 to 4 are local failures. Values above 100 are a service response code plus 100.
	 */
	protected static native void	AKUMYMNotifyGoogleBillingFailedToRequestPurchase(int errorCode);
	protected static native void	AKUMYMNotifyGoogleBillingPurchasedProduct(String product);
	protected static native void	AKUMYMNotifyGoogleBillingRequestOwnedPurchase(String product);
	protected static native void	AKUMYMNotifyGoogleBillingDidConsumePurchase(String product);
	/**
	 * Values above 200 are a consume response plus 200. The value -3 means the item is not owned,
	 * and -2 means an exception.
	 */
	protected static native void	AKUMYMNotifyGoogleBillingFailedToConsumePurchase(int errorCode);
	protected static native void	AKUMYMNotifyGoogleBillingRetrievedPurchases(Object[] purchases, int nCount);
	protected static native void	AKUMYMNotifyGoogleBillingFailedToGetPurchases();

}
