/*
 * Plays Android's and the device's side for the tests and StartExample. launch clears the recorded
 * native calls, turns the networks on, registers what bindService returns for the downloader and
 * the billing store, and builds MoaiActivity through its lifecycle. The other helpers do what
 * Android or a user would: place files, run the main looper, start the service, drive
 * MYMTwitterWebView and return its result.
 */
package com.ezraanderson.egl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.briroto.cannibal.R;
import com.briroto.moai.MYMTwitterWebView;
import com.briroto.moai.gp.MYMDownloaderService;
import com.google.android.vending.expansion.downloader.Helpers;
import com.ziplinegames.moai.NativeLibrary;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** The device's and Android's part around the host activity, under Robolectric, for tests and the start example. */
public class Host {
	/**
	 * Set by each launch. runStartedService starts commands on this same instance, the one whose
	 * binder is registered for binding, so launch must come first.
	 */
	private static ServiceController<MYMDownloaderService> downloader;

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Launches the host activity on a device with WIFI and MOBILE up, the download service and the store bindable. */
	public static ActivityController<MoaiActivity> launch(IBinder store) {
		// Cleared first, so a test sees only the calls made after its launch.
		NativeLibrary.calls.clear();
		setNetworks(true);
		downloader = Robolectric.buildService(MYMDownloaderService.class).create();
		Intent service = new Intent(app(), MYMDownloaderService.class);
		// Binding the downloader's intent yields the binder of the service built just above.
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(service, service.getComponent(),
				downloader.get().onBind(service));
		// The billing intent, with its action and the store package, yields the given store
		// binder.
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "Store"), store);
		// setup runs create, start, post-create, resume and visible, so on return
		// MoaiActivity.onCreate has already handed the activity to the plug-ins.
		return Robolectric.buildActivity(MoaiActivity.class).setup();
	}

	/** Gives the device its WIFI and MOBILE networks, named as a phone names them. */
	public static void setNetworks(boolean connected) {
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE));
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI", connected));
		cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", connected));
	}

	private static NetworkInfo network(int type, String name, boolean connected) {
		// A disconnected network still reports available as true. Only its state and its connected
		// flag change.
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
		// The type name is set by reflection, since the shadow factory takes none.
		ReflectionHelpers.setField(info, "mTypeName", name);
		return info;
	}

	/** Puts a copy of file where the main expansion file is delivered. */
	public static void deliver(File file) throws Exception {
		// The name follows the library's main-file naming for the version code in the
		// expansion_version_code resource.
		String name = Helpers.getExpansionAPKFileName(app(), true,
				Integer.parseInt(app().getString(R.string.expansion_version_code)));
		File target = new File(Helpers.generateSaveFileName(app(), name));
		target.getParentFile().mkdirs();
		Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Runs the start of the download service, as Android would. Robolectric lists the stub's bind as a start too. */
	public static void runStartedService() {
		Intent start = shadowOf(app()).getNextStartedService();
		if (start != null) {
			// Runs only the first started service, with flags 0 and startId 1.
			downloader.withIntent(start).startCommand(0, 1);
		}
		shadowOf(app()).clearStartedServices();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static boolean called(String name) {
		synchronized (NativeLibrary.calls) {
			for (String call : NativeLibrary.calls) {
				// Matching the name plus an opening bracket keeps a call name from matching a
				// longer name that starts with it.
				if (call.startsWith(name + "(")) {
					return true;
				}
			}
		}
		return false;
	}

	/** Runs the main looper, with its clock going on, until one of the native calls comes; false if none does in 10 s. */
	public static boolean runUntil(String... names) throws InterruptedException {
		// Up to 1000 rounds of 100 ms of looper time, each followed by a 10 ms real sleep. The
		// sleep gives background work such as extraction time to post its results.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			for (String name : names) {
				if (called(name)) {
					return true;
				}
			}
			Thread.sleep(10);
		}
		return false;
	}

	public static String statusText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Takes the text view that is the first child of the latest dialog's content. The result
		// is null when no dialog was shown.
		return dialog == null ? null
				: ((TextView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
	}

	/** Opens the web view that the host was asked to start for result. */
	public static ActivityController<MYMTwitterWebView> openWebView(IntentForResult request) {
		return Robolectric.buildActivity(MYMTwitterWebView.class, request.intent).setup();
	}

	public static WebView webView(MYMTwitterWebView activity) {
		// The activity's content view is the WebView itself, so it is the first child of the
		// content frame.
		return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Leads the web view where its page redirects, as the user's sign-in does. */
	public static void followRedirect(WebView view) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(view).getLastLoadedUrl()).openConnection();
		// Redirects are not followed, so the Location header holds the server's target, not the
		// page that target leads to.
		c.setInstanceFollowRedirects(false);
		String location = c.getHeaderField("Location");
		c.disconnect();
		// Hands the target to the client as a navigation, which is where MYMTwitterWebView catches
		// the callback.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, location);
	}

	/** Hands the web view's result back to the host, as Android does. */
	public static void returnResult(ActivityController<MoaiActivity> host, IntentForResult request, MYMTwitterWebView web) {
		// Passes the original request intent so the shadow can match it to the pending request and
		// deliver that request's code.
		shadowOf(host.get()).receiveResult(request.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
	}

	/** The user allows the app on the sign-in page that the host was asked to open. */
	public static void allowSignIn(ActivityController<MoaiActivity> host, IntentForResult request) throws Exception {
		MYMTwitterWebView web = openWebView(request).get();
		followRedirect(webView(web));
		returnResult(host, request, web);
	}
}
