/*
 * Signs in to Twitter and posts tweets for native code using twitter4j. onCreate stores the
 * activity and a Handler on its main looper, and init, login and tweetPhoto all post their work to
 * that handler, so they run in call order. init builds the shared client and restores a saved
 * access token from SharedPreferences. login gets a request token and opens MYMTwitterWebView on
 * the auth URL, and onActivityResult exchanges the returned verifier for an access token, saves it
 * and reports the outcome. Results go to native callbacks under Moai.sAkuLock.
 */
package com.briroto.moai;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.briroto.cannibal.R;
import com.ziplinegames.moai.Moai;

import java.io.File;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;
import twitter4j.media.MediaProvider;

public class MYMTwitter {
	private static final String LOG_TAG = "MYMTwitter";
    private static Activity sActivity = null;
    private static Handler handler;    
    private static final int RC_TWITTER_AUTH  = 7001;
    private static Twitter twitter;
	/**
	 * Set by login and read by onActivityResult, so login must come before the auth result.
	 */
	private static RequestToken rToken;
	private static String _apiKey;
	private static String _apiSecret;	
	private static String _token;
	private static String _tokenSecret;
	private static boolean didInit = false;
	private static boolean waitingForAuth = false;
	private static final String SHARE_PREF = "mym.twitter";
    private static final String TWITTER_TOKEN = "twitter.token";
    private static final String TWITTER_TOKEN_SECRET = "twitter.token.secret";
    
	
	/**
	 * Does nothing before init has built the client. Reports a login when the client's
	 * authorization is enabled, meaning an access token is set. Otherwise it reports a failure
	 * only when pushCallbacks is true, so restoring at startup fails silently.
	 */
	private static void stateCallback(boolean pushCallbacks) {

		
		if (!didInit || (twitter == null)) {return;}	
		if (twitter.getAuthorization().isEnabled()) {
	    	synchronized (Moai.sAkuLock) { AKUMYMNotifyTwitterDidLogin();}	
		} else {
			if (pushCallbacks) {
				synchronized (Moai.sAkuLock) { AKUMYMNotifyTwitterFailedLogin();}
			}
		}
    }
	
	public static void onCreate(Activity activity) {
		sActivity = activity; 
		handler = new Handler(activity.getMainLooper());
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(LOG_TAG, "onActivityResult: " + requestCode + ", " + resultCode);
		

		// Only request code 7001 is handled, and a non-OK result code sends no callback at all.
		if (requestCode == RC_TWITTER_AUTH) {
			
			if (resultCode == Activity.RESULT_OK) {
				Log.d(LOG_TAG, "onActivityResult: will get auth");
				try {
					// Uses the verifier the web view returned in its extras, together with the
					// request token saved by login.
					String oauthVerifier = (String) data.getExtras().get("oauth_verifier");
					AccessToken at = twitter.getOAuthAccessToken(rToken, oauthVerifier);
					_token = at.getToken();
					_tokenSecret = at.getTokenSecret();
            		SharedPreferences prefs = sActivity.getSharedPreferences(SHARE_PREF, Context.MODE_PRIVATE);               
				    SharedPreferences.Editor editor = prefs.edit();
					editor.putString(TWITTER_TOKEN, _token);
					editor.putString(TWITTER_TOKEN_SECRET, _tokenSecret);
				    // commit writes the tokens synchronously, so the next init can restore them
				    // after a restart.
				    editor.commit();
				    stateCallback(true);
				} catch (Exception e) {
					e.printStackTrace();
					synchronized (Moai.sAkuLock) { AKUMYMNotifyTwitterFailedLogin();}
				}
			}
		}
	}

	
	public static void init(final String apiKey, final String apiSecret) {			

        // Because later calls post to the same handler, calling init first ensures twitter exists
        // before login or tweetPhoto run.
        handler.post(new Runnable() {
		    public void run() {
		        didInit = true;
				_apiKey = apiKey;
				_apiSecret = apiSecret;
				
				ConfigurationBuilder builder = new ConfigurationBuilder();
				builder.setOAuthConsumerKey(apiKey);
				builder.setOAuthConsumerSecret(apiSecret);
				Configuration configuration = builder.build();
				TwitterFactory factory = new TwitterFactory(configuration);
				twitter = factory.getInstance();
			    
            	SharedPreferences prefs = sActivity.getSharedPreferences(SHARE_PREF, Context.MODE_PRIVATE);
			    _token =  prefs.getString(TWITTER_TOKEN, null);		    
			    _tokenSecret =  prefs.getString(TWITTER_TOKEN_SECRET, null);
			    // Both saved values must be present. If either is missing, the user stays logged
			    // out and no callback is sent.
			    if ((_token != null) && (_tokenSecret != null)) {
			    	twitter.setOAuthAccessToken(new AccessToken(_token, _tokenSecret));
			    	stateCallback(false);
			    }
		    }
		});
    }
	
	public static void login() {

		handler.post(new Runnable() {
		    public void run() {		        
				waitingForAuth = true;
	            // The callback URL comes from a string resource and is passed when the request
	            // token is fetched.
	            String callbackUrl =  sActivity.getResources().getString(R.string.twitter_callback);
	            try {
	        		rToken = twitter.getOAuthRequestToken(callbackUrl);
	                Intent i = new Intent(sActivity, MYMTwitterWebView.class);
	                i.putExtra("URL", rToken.getAuthenticationURL());
	                sActivity.startActivityForResult(i, RC_TWITTER_AUTH);
	            } catch (Exception e) {
					e.printStackTrace();
					waitingForAuth = false;
					synchronized (Moai.sAkuLock) {
						AKUMYMNotifyTwitterFailedLogin();
					}
	            }
			}});		
	}

	/**
	 * Builds a configuration from the stored key, secret and access tokens. A non-empty
	 * resourcePath uploads that file with the message through MediaProvider.TWITTER. Otherwise
	 * only a status update is posted. Both paths report success or failure through
	 * AKUMYMNotifyDidTweetPhoto.
	 */
	public static void tweetPhoto(final String message, final String filename, final String resourcePath) {

		handler.post(new Runnable() {
		    public void run() {		        
		        ConfigurationBuilder cb = new ConfigurationBuilder();
		        cb.setOAuthConsumerKey(_apiKey)
		        .setOAuthConsumerSecret(_apiSecret)
		        .setOAuthAccessToken(_token)
		        .setOAuthAccessTokenSecret(_tokenSecret);

		        Configuration conf = cb.build();
		        if ((resourcePath != null) && (!resourcePath.equals(""))) {
			        ImageUploadFactory imgUploadFactory = new ImageUploadFactory(conf);
			        ImageUpload imgUpload = imgUploadFactory.getInstance(MediaProvider.TWITTER);
			        File file = new File(resourcePath);
			        try {
						imgUpload.upload(file, message);
						synchronized (Moai.sAkuLock) { AKUMYMNotifyDidTweetPhoto(true);}
					} catch (TwitterException e1) {
						e1.printStackTrace();
						synchronized (Moai.sAkuLock) { AKUMYMNotifyDidTweetPhoto(false);}	        	
					}
		        } else {
		        	TwitterFactory tf = new TwitterFactory(conf);
		        	// Replaces the shared client with one that carries the access token, and later
		        	// stateCallback checks use this client.
		        	twitter = tf.getInstance();
		        	try {
						twitter.updateStatus(message);
						synchronized (Moai.sAkuLock) { AKUMYMNotifyDidTweetPhoto(true);}
					} catch (TwitterException e) {
						e.printStackTrace();
						synchronized (Moai.sAkuLock) { AKUMYMNotifyDidTweetPhoto(false);}	        	
					}
		        }
			}});
	}

	
	//NATIVE CALLBACKS
	protected static native 	void 	AKUMYMNotifyDidTweetPhoto(boolean success);
	/**
	 * Implemented in native code and always called while holding Moai.sAkuLock.
	 */
	protected static native 	void 	AKUMYMNotifyTwitterDidLogin();
	protected static native 	void 	AKUMYMNotifyTwitterFailedLogin();

}
