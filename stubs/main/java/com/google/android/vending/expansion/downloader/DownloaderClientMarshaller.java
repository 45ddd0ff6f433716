// Stand-in for Google Play's expansion downloader library, which no registry serves: starts the
// download service and makes the client's stub. Service and client talk through Messengers.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class DownloaderClientMarshaller {
	public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int DOWNLOAD_REQUIRED = 2;

	/** Starts the download service for the installed version of this package. */
	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
			Class<?> serviceClass) throws NameNotFoundException {
		context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		context.startService(new Intent(context, serviceClass));
		// Always starts the service and returns DOWNLOAD_REQUIRED, ignoring notificationClient.
		// The library first checks whether the files are present and may return
		// NO_DOWNLOAD_REQUIRED.
		return DOWNLOAD_REQUIRED;
	}

	public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
		return new IStub() {
			private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					// Only state changes reach the client. The library's stub also forwards
					// progress messages.
					if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED) {
						client.onDownloadStateChanged(msg.arg1);
					}
				}
			});
			private final ServiceConnection connection = new ServiceConnection() {
				public void onServiceConnected(ComponentName name, IBinder service) {
					client.onServiceConnected(new Messenger(service));
				}

				public void onServiceDisconnected(ComponentName name) {
				}
			};

			public Messenger getMessenger() {
				return messenger;
			}

			public void connect(Context c) {
				c.bindService(new Intent(c, serviceClass), connection, Context.BIND_AUTO_CREATE);
			}

			public void disconnect(Context c) {
				c.unbindService(connection);
			}
		};
	}
}
