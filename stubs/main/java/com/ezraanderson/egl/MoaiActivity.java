// Stand-in for the engine's host activity: it creates the plug-ins, forwards its lifecycle to them
// and hands each activity result to the plug-in that asked for it.
package com.ezraanderson.egl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.briroto.moai.MYMGoogleBilling;
import com.briroto.moai.MYMTwitter;
import com.briroto.moai.gp.MYMApkExpansionHandler;

public class MoaiActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MYMTwitter.onCreate(this);
		MYMGoogleBilling.onCreate(this);
		MYMApkExpansionHandler.onCreate(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MYMApkExpansionHandler.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		MYMApkExpansionHandler.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MYMApkExpansionHandler.onDestroy();
		MYMGoogleBilling.destroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1001) {
			MYMGoogleBilling.getInstance().onActivityResult(requestCode, resultCode, data);
		} else if (requestCode == 7001) {
			MYMTwitter.onActivityResult(requestCode, resultCode, data);
		}
	}
}
