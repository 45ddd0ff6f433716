/*
 * Supplies the two values the downloader library asks its service subclass for: the app's
 * licensing public key from MYMConstants and a salt.
 */
package com.briroto.moai.gp;

import com.briroto.moai.MYMConstants;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The downloader library's service for this app: it downloads the expansion files once Google
 * Play's licensing server allows it.
 */
public class MYMDownloaderService extends DownloaderService {

	/**
	 * One fixed array, returned as is by getSALT.
	 */
	private static final byte[] SALT = new byte[] { 12, 43, -7, 91, -54, 8, 77, -23, 5, 66, -101, 38, 19, -88, 2,
			120, -45, 60, 31, -9 };

	@Override
	public String getPublicKey() {
		return MYMConstants.BASE64_PUBLIC_KEY;
	}

	@Override
	public byte[] getSALT() {
		return SALT;
	}
}
