/*
 * Drives one run through the expansion check, Twitter sign-in and tweet, and billing queries, in
 * the order a game would. It then prints every native call, the status dialog text and the posts
 * TwitterServer received. Each stage's outcome is only recorded, never asserted.
 */
package com.ezraanderson.egl;

import static org.robolectric.Shadows.shadowOf;

import com.android.vending.billing.StoreBillingService;
import com.briroto.moai.MYMGoogleBilling;
import com.briroto.moai.MYMTwitter;
import com.briroto.moai.gp.MYMApkExpansionHandler;
import com.ziplinegames.moai.NativeLibrary;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.TwitterServer;

/**
 * The engine's part and no more: it launches the host activity on a device with its networks up
 * and makes the calls that the game's scripts make. Inputs: -Dzip (the main expansion file),
 * -Dtweet.text, -Dtweet.photo (none: the text alone), -Dtwitter.port (none: a free one).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void run() throws Exception {
		// The twitter.port property may fix the server's port, and 0 lets it take a free one.
		TwitterServer twitter = new TwitterServer(Integer.getInteger("twitter.port", 0));
		StoreBillingService store = new StoreBillingService(RuntimeEnvironment.getApplication(), "gold", "$0.99",
				"sword", "$1.99");
		ActivityController<MoaiActivity> host = Host.launch(store);

		Host.deliver(new File(System.getProperty("zip")));
		MYMApkExpansionHandler.init();
		MYMApkExpansionHandler.checkExpansionFile();
		Host.idle();
		// Runs a downloader start if the check queued one, so a missing file also reaches an end.
		Host.runStartedService();
		// Waits for whichever of the three ends comes first, up to 10 s. The dialog is read right
		// after, so it shows this stage's status.
		Host.runUntil("AKUMYMNotifyDoneChecking", "AKUMYMNotifyExtractionFailed", "AKUMYMNotifyDownloadFailed");
		String status = Host.statusText();

		MYMTwitter.init("key", "secret");
		MYMTwitter.login();
		Host.idle();
		Host.allowSignIn(host, shadowOf(host.get()).getNextStartedActivityForResult());
		// With no photo property, the empty path makes it tweet the text alone.
		MYMTwitter.tweetPhoto(System.getProperty("tweet.text", "Hello"), "photo", System.getProperty("tweet.photo", ""));
		Host.idle();

		MYMGoogleBilling.init();
		Host.idle();
		MYMGoogleBilling.requestProducts(new String[] { "gold", "sword" });
		MYMGoogleBilling.getPurchases();
		host.pause().stop().destroy();

		for (String call : NativeLibrary.calls) {
			System.out.println("native call: " + call);
		}
		System.out.println("status dialog: " + status);
		System.out.println("Twitter stand-in got: " + twitter.posts);
	}
}
