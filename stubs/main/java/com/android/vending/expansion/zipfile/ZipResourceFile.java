// Stand-in for Google Play's expansion zip file library, which no registry serves: read access to
// the entries of an expansion file, over java.util.zip.
package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {

	public static final class ZipEntryRO {
		private final String mZipFileName;
		public final String mFileName;
		public final long mCompressedLength;
		public final long mCRC32;

		ZipEntryRO(String zipFileName, ZipEntry entry) {
			mZipFileName = zipFileName;
			mFileName = entry.getName();
			mCompressedLength = entry.getCompressedSize();
			mCRC32 = entry.getCrc();
		}

		public String getZipFileName() {
			return mZipFileName;
		}
	}

	private final String zipFileName;
	private final ZipFile zipFile;

	public ZipResourceFile(String zipFileName) throws IOException {
		this.zipFileName = zipFileName;
		zipFile = new ZipFile(zipFileName);
	}

	public ZipEntryRO[] getAllEntries() {
		ArrayList<ZipEntryRO> entries = new ArrayList<ZipEntryRO>();
		for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements();) {
			entries.add(new ZipEntryRO(zipFileName, e.nextElement()));
		}
		return entries.toArray(new ZipEntryRO[entries.size()]);
	}

	public InputStream getInputStream(String assetPath) throws IOException {
		// A missing asset makes ZipFile throw here, unlike the library's ZipResourceFile, which
		// returns null.
		return zipFile.getInputStream(zipFile.getEntry(assetPath));
	}
}
