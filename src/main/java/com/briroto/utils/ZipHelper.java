/*
 * unzip hands the work to an AsyncTask. Its background step records any exception in
 * zipErrorException, and onUnzipDone receives this instance so the listener can query isZipError
 * there.
 */
package com.briroto.utils;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks a zip file on a background thread. Progress and the end are reported on the main thread.
 * A failure is kept, and onUnzipDone is still called.
 */
public class ZipHelper {

	public interface Listener {
		void onUnzipUpdateProgress(int progress);
		void onUnzipDone(ZipHelper instance, File outputDir);
	}

	/**
	 * Written on the background thread and read by the listener after onPostExecute. It is never
	 * cleared, so an error stays set for later unzip calls on this instance.
	 */
	private Exception zipErrorException;

	public boolean isZipError() {
		return zipErrorException != null;
	}

	public Exception getZipErrorException() {
		return zipErrorException;
	}

	/**
	 * Every entry, folders too, lands under outputDir. Progress is the whole percent of entries done.
	 */
	public void unzip(final String zipFile, final File outputDir, final Listener listener) {
		AsyncTask<Object, Integer, Boolean> unzipTask = new AsyncTask<Object, Integer, Boolean>() {
			@Override
			protected Boolean doInBackground(Object... params) {
				byte[] buf = new byte[1024 * 64];
				ZipFile zip = null;
				try {
					zip = new ZipFile(zipFile);
					int done = 0;
					for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
						ZipEntry entry = entries.nextElement();
						File out = new File(outputDir, entry.getName());
						if (entry.isDirectory()) {
							out.mkdirs();
						} else {
							// Creates the parent folders even when the archive carries no entries
							// for them.
							out.getParentFile().mkdirs();
							InputStream in = zip.getInputStream(entry);
							OutputStream os = new FileOutputStream(out);
							try {
								int n;
								while ((n = in.read(buf)) > 0) {
									os.write(buf, 0, n);
								}
							} finally {
								in.close();
								os.close();
							}
						}
						// Multiplies before dividing so integer division keeps the percent: with 3
						// entries the updates are 33, 66 and 100.
						publishProgress(++done * 100 / zip.size());
					}
				} catch (Exception e) {
					// Any exception ends the loop at that entry, and files already written remain
					// in outputDir.
					zipErrorException = e;
				} finally {
					if (zip != null) {
						try {
							zip.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				return !isZipError();
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				listener.onUnzipUpdateProgress(values[0]);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// Called on failure too, since the Boolean result is not passed on, so the
				// listener must check isZipError.
				listener.onUnzipDone(ZipHelper.this, outputDir);
			}
		};
		unzipTask.execute(new Object());
	}
}
