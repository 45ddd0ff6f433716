/*
 * Callback interface for reporting Facebook login, logout, permission requests, user details and
 * score queries, with the SDK Response passed along for the data calls.
 */
package com.briroto.moai;

import com.facebook.Response;

public interface MYMFacebookListener {
	
	void onDidLogin();
	void onDidLogout();
	void onDidRequestPermissions();
	void onDidGetUserDetails(Response response);
	void onDidGetScores(Response response);
}
