/*
 * Tests MYMTwitter's sign-in, token storage and tweeting against a local TwitterServer, with Host
 * driving MYMTwitterWebView. MYMTwitter learns of results only through
 * MoaiActivity.onActivityResult. So each step starts the web view for result and hands its outcome
 * back with Host.returnResult or receiveResult, then reads the native calls and the server's
 * posts.
 */
package com.briroto.moai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.ezraanderson.egl.Host;
import com.ezraanderson.egl.MoaiActivity;
import com.ziplinegames.moai.NativeLibrary;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import stubs.TwitterServer;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest {
	// One server for the whole run: twitter4j reads the sign-in URL once, into a static configuration.
	private static TwitterServer server;
	private ActivityController<MoaiActivity> host;

	@Before
	public void launch() throws Exception {
		if (server == null) {
			server = new TwitterServer(0);
		}
		// The server outlives each test, so posts left from the test before are dropped here.
		server.posts.clear();
		host = Host.launch(null);
		// No token is saved yet, so this init reports nothing, which the first test asserts.
		MYMTwitter.init("key", "secret");
		Host.idle();
	}

	@After
	public void stop() {
		host.pause().stop().destroy();
	}

	private SharedPreferences prefs() {
		return host.get().getSharedPreferences("mym.twitter", 0);
	}

	private IntentForResult login() {
		MYMTwitter.login();
		Host.idle();
		return shadowOf(host.get()).getNextStartedActivityForResult();
	}

	@Test
	public void initLogsInOnlyWithASavedToken() {
		assertTrue(NativeLibrary.calls.isEmpty());
		// A token and secret under these keys make the next init report a login.
		prefs().edit().putString("twitter.token", "t").putString("twitter.token.secret", "s").commit();
		MYMTwitter.init("key", "secret");
		Host.idle();
		assertEquals("[AKUMYMNotifyTwitterDidLogin()]", NativeLibrary.calls.toString());
	}

	@Test
	public void loginTradesTheWebViewsVerifierForASavedToken() throws Exception {
		IntentForResult request = login();
		MYMTwitterWebView web = Host.openWebView(request).get();
		// Back leaves the web view cancelled, and a cancelled result produces no native call.
		web.onBackPressed();
		Host.returnResult(host, request, web);
		assertTrue(NativeLibrary.calls.isEmpty());

		request = login();
		// A verifier that did not come from the server's redirect is refused and reported as a
		// failed login.
		shadowOf(host.get()).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("oauth_verifier", "forged"));
		assertEquals("[AKUMYMNotifyTwitterFailedLogin()]", NativeLibrary.calls.toString());

		NativeLibrary.calls.clear();
		request = login();
		assertEquals(7001, request.requestCode);
		String url = request.intent.getStringExtra("URL");
		// The sign-in URL comes from the twitter4j system property and carries the request token
		// as a query parameter.
		assertTrue(url, url.startsWith(System.getProperty("twitter4j.oauth.authenticationURL") + "?oauth_token="));
		web = Host.openWebView(request).get();
		WebView view = Host.webView(web);
		assertEquals(url, shadowOf(view).getLastLoadedUrl());
		// Following the server's redirect reaches the callback URL, so the web view finishes with
		// RESULT_OK and the verifier.
		Host.followRedirect(view);
		assertTrue(web.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
		Host.returnResult(host, request, web);
		assertEquals("[AKUMYMNotifyTwitterDidLogin()]", NativeLibrary.calls.toString());
		assertNotNull(prefs().getString("twitter.token", null));
	}

	@Test
	public void tweetsPostWithOrWithoutAPhotoAndReportARefusal() throws Exception {
		Host.allowSignIn(host, login());
		File photo = File.createTempFile("photo", ".png");
		// 123 zero bytes. The server records a photo post as its text plus the byte count.
		Files.write(photo.toPath(), new byte[123]);
		MYMTwitter.tweetPhoto("Look at this", "photo.png", photo.getPath());
		MYMTwitter.tweetPhoto("Just words", "", "");
		Host.idle();
		assertEquals(Arrays.asList("Look at this +photo(123 bytes)", "Just words"), server.posts);

		// Replacing the token makes init log in from the saved values again, but the server
		// refuses the tweet, so the post count stays at two.
		prefs().edit().putString("twitter.token", "revoked").commit();
		MYMTwitter.init("key", "secret");
		MYMTwitter.tweetPhoto("Refused", "", "");
		Host.idle();
		assertEquals(Arrays.asList("AKUMYMNotifyTwitterDidLogin()", "AKUMYMNotifyDidTweetPhoto(true)",
				"AKUMYMNotifyDidTweetPhoto(true)", "AKUMYMNotifyTwitterDidLogin()", "AKUMYMNotifyDidTweetPhoto(false)"),
				NativeLibrary.calls);
		assertEquals(2, server.posts.size());
	}
}
