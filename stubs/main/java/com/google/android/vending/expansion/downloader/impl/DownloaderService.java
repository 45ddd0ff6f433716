// Stand-in for Google Play's expansion downloader library, which no registry serves: the download
// service. It checks the licence before any download; the licensing stand-in always refuses, so a
// started download ends in STATE_FAILED_UNLICENSED.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

public abstract class DownloaderService extends Service {
	private int state = IDownloaderClient.STATE_IDLE;
	private Messenger client;
	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
				client = msg.replyTo;
				setState(state);
			}
		}
	});

	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The library's service goes on to fetch and save the files when the licence is allowed;
		// this one handles only a refusal, so it never downloads or reports progress.
		new LicenseChecker(this, getSALT(), getPublicKey()).checkAccess(new LicenseCheckerCallback() {
			public void dontAllow(int reason) {
				setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
				stopSelf();
			}
		});
		return START_NOT_STICKY;
	}

	private void setState(int newState) {
		state = newState;
		if (client != null) {
			try {
				client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
}
