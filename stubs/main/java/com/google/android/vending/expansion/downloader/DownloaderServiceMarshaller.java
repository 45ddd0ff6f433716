// Stand-in for Google Play's expansion downloader library, which no registry serves: the client's
// proxy of the download service, over the service's Messenger.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
	public static final int MSG_REQUEST_CLIENT_UPDATE = 1;

	public static IDownloaderService CreateProxy(final Messenger service) {
		// Only onClientUpdated is forwarded; the library's proxy also sends pause, continue and
		// abort requests.
		return new IDownloaderService() {
			public void onClientUpdated(Messenger clientMessenger) {
				Message msg = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
				msg.replyTo = clientMessenger;
				try {
					service.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		};
	}
}
