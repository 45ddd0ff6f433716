// Stand-in for Google Play's expansion downloader library, which no registry serves: what a
// client asks of the download service.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * The library's interface has more requests.
 */
public interface IDownloaderService {
	/** Tells the service where to send its reports; it answers with its current state. */
	void onClientUpdated(Messenger clientMessenger);
}
