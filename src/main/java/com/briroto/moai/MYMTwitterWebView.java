/*
 * Builds its WebView in code and puts the end of the sign-in flow in a WebViewClient, so each
 * navigation the page asks for passes through shouldOverrideUrlLoading.
 */
package com.briroto.moai;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.briroto.cannibal.R;

/**
 * Shows Twitter's sign-in page from the "URL" extra. When the page goes to the app's callback URL,
 * it returns RESULT_OK with the callback's oauth_verifier. Back leaves it cancelled.
 */
public class MYMTwitterWebView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String callbackUrl = getString(R.string.twitter_callback);
		WebView webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// This is a prefix test, so the callback's query string may follow it. Returning
				// false lets the WebView load every other page itself.
				if (!url.startsWith(callbackUrl)) {
					return false;
				}
				Intent data = new Intent();
				data.putExtra("oauth_verifier", Uri.parse(url).getQueryParameter("oauth_verifier"));
				setResult(RESULT_OK, data);
				finish();
				return true;
			}
		});
		setContentView(webView);
		// The client is set before loading, so a redirect from the very first page is already
		// caught.
		webView.loadUrl(getIntent().getStringExtra("URL"));
	}
}
