/*
 * Runs the startup check for the app's main APK expansion file. If the file is not on storage, it
 * starts a background download through the downloader service. If the file is present, it reuses
 * or re-creates an extracted copy of its contents in a folder on external storage named after the
 * package. All state is static and shared: onCreate must run first to set the activity, the
 * singleton instance, the main-thread handler and the paths, and init must run before
 * checkExpansionFile, onResume or onStop do anything. Download callbacks arrive through the
 * IDownloaderClient methods, and a completed download leads to extraction, which records the
 * folder size and expansion version code in shared preferences so later launches can skip
 * extraction. Each stage reports progress or failure in a non-cancelable status dialog and to
 * native code, and every native notify call here is made while holding Moai.sAkuLock.
 */
package com.briroto.moai.gp;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.android.vending.expansion.zipfile.ZipResourceFile.ZipEntryRO;
import com.ezraanderson.egl.MoaiActivity;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.briroto.cannibal.R;
import com.briroto.utils.ZipHelper;
import com.ziplinegames.moai.Moai;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.zip.CRC32;

public class MYMApkExpansionHandler implements IDownloaderClient {

	private static final String LOG_TAG = "MYMApkExpansionHandler";
	
	/**
	 * Set by init and cleared by onDestroy; until it is set, the runnable posted by
	 * checkExpansionFile does nothing and onResume and onStop leave the stub alone.
	 */
	private static boolean didInit = false;
	/**
	 * Makes onComplete take effect once, and once set it also suppresses validation progress,
	 * validation results and the extraction that STATE_COMPLETED would start.
	 */
	private static boolean completed = false;
	private static IStub downloaderClientStub;
    /**
     * Weight of each new speed sample in the moving average used during CRC validation; with
     * 0.005, a sample of 10 bytes/ms against an average of 20 gives 0.005*10 + 0.995*20 = 19.95.
     */
    private static final float SMOOTHING_FACTOR = 0.005f;    
	/**
	 * Bound to the activity's main looper, so runnables posted here run on the UI thread.
	 */
	private static Handler handler;
	static Activity sActivity;
	static MYMApkExpansionHandler instance;
	/**
	 * Once any failure path sets this, the dialog's Back key handler closes the dialog and
	 * forwards Back to the activity; before that the non-cancelable dialog stays up.
	 */
	static boolean failed = false;
	private static int currentVersionCode;
	/**
	 * Version code used in the expansion file name and stored alongside an extraction; it may
	 * differ from the app's own version code.
	 */
	private static int expansionVersionCode;
	/**
	 * Together with didExtract, makes validation and extraction run at most once until onDestroy
	 * resets them.
	 */
	private static boolean didValidate = false;
	private static boolean didExtract = false;
	/**
	 * Preference file and keys holding the total byte size of the extracted folder and the
	 * expansion version code it was extracted from.
	 */
	private static final String SHARE_PREF = "mym.apk.expansion";
	private static final String DIR_SIZE = "dir.size";
	private static final String EXTRACTED_VERSION_CODE = "extracted.version.code";
	private IDownloaderService downloaderService;
	/**
	 * Created lazily by showStatusMessage on the UI thread and reused for every later message.
	 */
	Dialog dialog;
	TextView statusText;	
	/**
	 * Ends with a slash so names such as ".nomedia" can be appended directly.
	 */
	static String resourcesPath;
	
	/**
	 * Must run before any other method here, because every other path reads sActivity, instance,
	 * handler or resourcesPath. It replaces the previous instance, so a dialog held by an earlier
	 * instance is no longer reached.
	 */
	public static void onCreate(Activity activity) {		
		sActivity = activity;
		instance = new MYMApkExpansionHandler();
		handler = new Handler(sActivity.getMainLooper());
		resourcesPath = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/" + sActivity.getPackageName() + "/";
		
		// fetch the version code from manifest
		try {
			// If the lookup fails, currentVersionCode keeps its previous value, which is 0 on the
			// first run.
			currentVersionCode = sActivity.getPackageManager().getPackageInfo(sActivity.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// fetch expansion version code from strings.xml
		try {
			// Any failure, such as a non-numeric string, makes the expansion file follow the app's
			// version code; for example, app version 12 with an unparsable string gives expansion
			// version 12.
			expansionVersionCode = Integer.parseInt(sActivity.getString(R.string.expansion_version_code));
		} catch (Exception e) {
			expansionVersionCode = currentVersionCode;
		}
	}
	
	/**
	 * Reconnects only once a stub exists, which happens only after checkExpansionFile has started
	 * a download.
	 */
	public static void onResume() {
        if (didInit && downloaderClientStub != null) {
        	downloaderClientStub.connect(sActivity);
        }			
	}
	
	public static void onStop() {
        if (didInit && downloaderClientStub != null) {
        	downloaderClientStub.disconnect(sActivity);
        }		
	}
	
	/**
	 * Resets the one-shot flags so the next onCreate, init and check cycle validates, extracts and
	 * completes again; the stub and dialog are not cleared.
	 */
	public static void onDestroy() {
		didInit = false;
		completed = false;
		failed = false;
		didValidate = false;
		didExtract = false;
	}
	
	private static int getCurrentVersionCode() {
		return currentVersionCode;
	}
	
	static int getExpansionVersionCode() {
		return expansionVersionCode;
	}
	
	/**
	 * Returns true if at least one WIFI or MOBILE network reports both connected and available;
	 * other network types are ignored, and a missing ConnectivityManager counts as no network.
	 */
	private static boolean isNetworkAvailable() {
		boolean isAvailable = false;
		ConnectivityManager connManager = (ConnectivityManager) sActivity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connManager != null) {
			for (NetworkInfo ni : connManager.getAllNetworkInfo()) {
				if (ni.getTypeName().equalsIgnoreCase("WIFI")
						|| ni.getTypeName().equalsIgnoreCase("MOBILE")) {
					if (ni.isConnected() && ni.isAvailable()) {
						isAvailable = true;
					}
				}
			}
		}
		return isAvailable;
	}
	
	/**
	 * Gets the expansion file name according the version code.
	 * @param isMain Is it a main file, or a patch?
	 * @return the expansion file name
	 */
	static String getExpansionFilename(boolean isMain) {
		// The helper library builds the name from isMain and the expansion version code, not the
		// app version code, so an app update that keeps the expansion version looks for the same
		// file.
		return Helpers.getExpansionAPKFileName(sActivity, isMain, getExpansionVersionCode());
	}
	
	private static boolean isExpansionFileDelivered() {
		boolean v = false;
		String fileName = getExpansionFilename(true);
		// The file must match the byte size given in the string resource; a file of any other size
		// counts as not delivered.
		if (!Helpers.doesFileExist(sActivity, fileName, Long.parseLong(sActivity.getString(R.string.expansion_file_size)), false)) {
			Log.i(LOG_TAG, "file doesn't exist: " + fileName);
		} else {
			v = true;
		}
		return v;
	}
	
	/**
	 * Sums file lengths recursively, and directories add nothing themselves; a folder with a
	 * 100-byte file and a subfolder holding a 50-byte file gives 150.
	 */
	static long getFolderSize(File file) {
	    long size = 0;
	    for (File eachFile : file.listFiles()) {
	        if (eachFile.isFile()) {
	            size+=eachFile.length();
	        } else {
	            size+= getFolderSize(eachFile);
	        }
	    }
	    return size;
	}	
	
	/**
	 * Deletes the file, or the folder with everything in it.
	 */
	static void deleteFolder(File file) {
		// Children are deleted first because File.delete does not remove a non-empty directory.
		if (file.isDirectory()) {
			for (File eachFile : file.listFiles()) {
				deleteFolder(eachFile);
			}
		}
		file.delete();
	}
	
	/**
	 * Returns true only when the folder exists, the stored size is positive and equals the current
	 * recursive size, and the stored version code equals the expansion version code. For example,
	 * a folder extracted at 5000 bytes that has lost a 200-byte file measures 4800 and fails,
	 * which leads callers to re-extract.
	 */
	private static boolean validateExtractedFolder() {
		boolean v = false;
		File folder = new File(resourcesPath);
		if (!folder.exists()) {
			Log.i(LOG_TAG, "validateExtractedFolder: doesn't exist");
		} else {
			SharedPreferences sp = sActivity.getSharedPreferences(SHARE_PREF, Context.MODE_PRIVATE);
			long savedSize = sp.getLong(DIR_SIZE, 0);
			// A missing key reads as 0, so a folder never recorded by a successful extraction is
			// always rejected here.
			if (savedSize <= 0) {
				Log.i(LOG_TAG, "validateExtractedFolder: savedSize <= 0");
			} else {
				long size = getFolderSize(folder);
				if (savedSize != size) {
					Log.i(LOG_TAG, "validateExtractedFolder: savedSize != size, savedSize=[" + savedSize + "], size=[" + size + "]");
				} else {
					Log.i(LOG_TAG, "validateExtractedFolder: size is valid");
					// check version code
					if (sp.getInt(EXTRACTED_VERSION_CODE, -1) != getExpansionVersionCode()) {
						Log.i(LOG_TAG, "validateExtractedFolder: version codes don't match");
					} else {
						Log.i(LOG_TAG, "validateExtractedFolder: version code is valid");
						v = true;
					}
				}
			}
		}		
		return v;
	}
	
	/**
	 * Only flags the failure and shows the message; unlike the other failure paths, it does not
	 * notify native code.
	 */
	private void onNetworkNotAvailable() {
		failed = true;
		showStatusMessage("Oops!\nPlease check your network settings then restart.");
	}
	
	private void onDownloadFailed() {
		failed = true;
		Log.i(LOG_TAG, "onDownloadFailed");
		synchronized (Moai.sAkuLock) {
			AKUMYMNotifyDownloadFailed();
		}
		showStatusMessage("Download failed. Please quit the app and try again.");		
	}
	
	/**
	 * Deletes the delivered file at its full save path, but only if it has the expected size, so a
	 * later launch downloads it again instead of re-checking the same bytes.
	 */
	private void onValidationFailed() {
		failed = true;
		Log.i(LOG_TAG, "onValidationFailed");		
		String fileName = getExpansionFilename(true);
		if (Helpers.doesFileExist(sActivity, fileName, Long.parseLong(sActivity.getString(R.string.expansion_file_size)), false)) {
			// delete invalid file
			fileName = Helpers.generateSaveFileName(sActivity, fileName);
			File f = new File(fileName);
			f.delete();
		}
		synchronized (Moai.sAkuLock) {
			AKUMYMNotifyValidationFailed();
		}
		showStatusMessage("Validation failed. Please quit the app and try again.");
	}
	
	/**
	 * Static so the unzip listener in extractExpansionFile can call it directly.
	 */
	static void onExtractionFailed(Exception e) {
		failed = true;
		Log.i(LOG_TAG, "onExtractionFailed: error=" + e.getMessage());		
		synchronized (Moai.sAkuLock) {
			AKUMYMNotifyExtractionFailed();
		}
		showStatusMessage("Resources are invalid. Please quit the app and try again.");		
	}
	
	/**
	 * Only the first call has any effect. The empty .nomedia marker keeps media scanners from
	 * indexing the extracted files, and native code is notified before the dialog is dismissed.
	 */
	static void onComplete() {
		if (!completed) {
			completed = true;
			File f = new File(resourcesPath + ".nomedia");
			if (!f.exists()) {
				try {
					f.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			synchronized (Moai.sAkuLock) {
				AKUMYMNotifyDoneChecking();	
			}			
			if (instance.dialog != null) {
				instance.dialog.dismiss();
			}
		}
	}
	
	/**
	 * Callable from any thread: it posts to the UI thread, creates the single dialog on first use
	 * and afterwards only replaces the text.
	 */
	static void showStatusMessage(final String msg) {
		sActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (instance.dialog == null) {
					instance.statusText = new TextView(sActivity);
					instance.statusText.setGravity(Gravity.CENTER);
					instance.dialog = new Dialog(sActivity);
					instance.dialog.setCancelable(false);
					instance.dialog.setContentView(instance.statusText);
					// Returning false leaves the key event unconsumed; Back closes the dialog and
					// goes to the activity only after a failure.
					instance.dialog.setOnKeyListener(new Dialog.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode,
								android.view.KeyEvent event) {
							if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
								if (failed) {
									instance.dialog.dismiss();
									sActivity.onBackPressed();
								}
							}                    
							return false;
						}
					});
					instance.dialog.show();
				}
				instance.statusText.setText(msg);
			}
		});
	}

	/**
	 * Runs once per didValidate cycle. A background task compares the CRC32 of each zip entry with
	 * its directory record and publishes progress. On success it reuses a valid extracted folder
	 * or re-extracts, and on failure it deletes the file.
	 */
	void validateXAPKZipFiles() {
		Log.i(LOG_TAG, "validateXAPKZipFiles, didValidate=[" + didValidate + "]");
		if (!didValidate) {
			didValidate = true;
			AsyncTask<Object, DownloadProgressInfo, Boolean> validationTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>() {
				@Override
				protected Boolean doInBackground(Object... params) {
					Log.i(LOG_TAG, "validateXAPKZipFiles, step...1");
					boolean finished = true;

					String fileName = getExpansionFilename(true);
					if (!Helpers.doesFileExist(sActivity, fileName, Long.parseLong(sActivity.getString(R.string.expansion_file_size)), false)) {
						finished = false;
					} else {
						fileName = Helpers.generateSaveFileName(sActivity, fileName);
						Log.i(LOG_TAG, "validateXAPKZipFiles, step...2");
						ZipResourceFile zrf;
						// A 256 KiB buffer is reused for every chunk of every entry.
						byte[] buf = new byte[1024 * 256];
						try {
							zrf = new ZipResourceFile(fileName);
							ZipEntryRO[] entries = zrf.getAllEntries();
							Log.i(LOG_TAG, "validateXAPKZipFiles, step...3");							
							
							/**
							 * First calculate the total compressed length
							 */
							long totalCompressedLength = 0;
							for (ZipEntryRO entry : entries) {
								// This total is the denominator for progress and the starting
								// value of totalBytesRemaining.
								totalCompressedLength += entry.mCompressedLength;
							}
							float averageVerifySpeed = 0;
							long totalBytesRemaining = totalCompressedLength;
							long timeRemaining;
							Log.i(LOG_TAG, "validateXAPKZipFiles, step...4");			
							
							/**
							 * Then calculate a CRC for every file in the Zip file, comparing it
							 * to what is reported in the file's directory record.
							 */
							for (ZipEntryRO entry : entries) {
								// Entries whose recorded CRC is -1 are not checked.
								if (entry.mCRC32 != -1) {
									long length = entry.mCompressedLength;
									CRC32 crc = new CRC32();
									DataInputStream dis = null;
									try {
										// Reads exactly the entry's compressed length in chunks;
										// if the stream ends early, readFully throws an
										// IOException and the task returns false.
										dis = new DataInputStream(zrf.getInputStream(entry.mFileName));
										long startTime = SystemClock.uptimeMillis();
										while (length > 0) {
											// Each chunk is the smaller of the buffer size and
											// what remains; a 600 KiB entry is read as 256, 256
											// and 88 KiB.
											int seek = (int) (length > buf.length ? buf.length
													: length);
											dis.readFully(buf, 0, seek);
											crc.update(buf, 0, seek);
											length -= seek;
											long currentTime = SystemClock.uptimeMillis();
											long timePassed = currentTime - startTime;
											// A chunk read within the same millisecond produces no
											// speed sample, which avoids dividing by zero.
											if (timePassed > 0) {
												// Speed is in bytes per millisecond, so
												// timeRemaining is in milliseconds; 262144 bytes in
												// 50 ms gives about 5243 B/ms, and 10,485,760
												// remaining bytes then give about 2000 ms.
												float currentSpeedSample = (float) seek
														/ (float) timePassed;
												if (averageVerifySpeed != 0) {
													averageVerifySpeed = SMOOTHING_FACTOR
															* currentSpeedSample
															+ (1 - SMOOTHING_FACTOR)
															* averageVerifySpeed;
												} else {
													averageVerifySpeed = currentSpeedSample;
												}
												totalBytesRemaining -= seek;
												timeRemaining = (long) (totalBytesRemaining / averageVerifySpeed);
												this.publishProgress(new DownloadProgressInfo(
														totalCompressedLength,
														totalCompressedLength
																- totalBytesRemaining,
														timeRemaining,
														averageVerifySpeed));
											}
											// Resetting the start time makes each sample measure a
											// single chunk.
											startTime = currentTime;
										}
										if (crc.getValue() != entry.mCRC32) {
											Log.e(LOG_TAG,
													"CRC does not match for entry: "
															+ entry.mFileName);
											Log.e(LOG_TAG,
													"In file: "
															+ entry.getZipFileName());
											// The first mismatch ends the task with false, and the
											// finally block still closes the stream.
											return false;
										}
									} finally {
										if (dis != null) {
											dis.close();
										}
									}
								}
							}
							Log.i(LOG_TAG, "validateXAPKZipFiles, step...5");
						} catch (IOException e1) {
							e1.printStackTrace();
							finished = false;
							Log.i(LOG_TAG, "validateXAPKZipFiles, FAILED...error=" + e1.getMessage());
						}
						
						if (finished) {
							Log.i(LOG_TAG, "validateXAPKZipFiles, FINISHED!");
						}
					}
					return finished;
				}

				@Override
				protected void onProgressUpdate(
						DownloadProgressInfo... values) {
					// Progress that arrives after onComplete has run is dropped.
					if (!completed) {
						final DownloadProgressInfo progress = values[0];
						handler.post(new Runnable() {
							public void run() {
								// Integer percentage; 3,000,000 of 8,000,000 bytes gives 37.
								long p = progress.mOverallProgress * 100 / progress.mOverallTotal;
								synchronized (Moai.sAkuLock) {
									AKUMYMNotifyValidateProgress(p);
								}
								showStatusMessage("Verifying the download... " + p + "%");
							}
						});
					}
				}

				@Override
				protected void onPostExecute(Boolean result) {
					// A false result also covers a missing file and any IOException caught above.
					if (!completed) {
						if (result) {
							// skip extraction if the extracted folder is still valid
							if (validateExtractedFolder()) {
								// start
								onComplete();
							} else {
								// extract
								extractExpansionFile();
							}
						} else {
							onValidationFailed();
						}
					}
				}
			};

			// The parameter is not read by doInBackground.
			validationTask.execute(new Object());
		}
	}	
	
	/** START JNI */
	protected static native void AKYMYMNotifyNetworkNotAvailable();
	/**
	 * Implemented in native code; every call to these in this class holds Moai.sAkuLock.
	 */
	protected static native void AKUMYMNotifyDownloadProgress(long progress);
	protected static native void AKUMYMNotifyDownloadFailed();
	protected static native void AKUMYMNotifyValidateProgress(long progress);
	protected static native void AKUMYMNotifyValidationFailed();
	protected static native void AKUMYMNotifyDoneChecking();
	protected static native void AKUMYMNotifyExtracting();
	protected static native void AKUMYMNotifyExtractionFailed();
	/** END JNI */	
	
	/***** STATIC MODE *****/
	
	public static void init() {
		// Must be called before checkExpansionFile for the check to run.
		didInit = true;	
	}
	
	public static void checkExpansionFile() {
		// The work runs on the main looper. A missing file leads to a download, or to a failure
		// message if there is no network, while a file that is present goes straight to the folder
		// check without CRC validation.
		handler.post(new Runnable() {
			public void run() {
				if (didInit) {
					Log.i(LOG_TAG, "checkExpansionFile, Starting...");
					showStatusMessage("Checking resources, please wait...");
					if (!isExpansionFileDelivered()) {
						/**
						 * The expansion file hasn't been delivered yet, so download it
						 */
		                if (isNetworkAvailable()) {
				    		try {		    			
								// Build an Intent to start this activity from the Notification
		                		Intent notifierIntent = new Intent(sActivity, MoaiActivity.class);
		                		notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		                		// Reusing request code 9999 with FLAG_UPDATE_CURRENT updates one
		                		// PendingIntent across calls, and it reopens MoaiActivity from the
		                		// download notification.
		                		PendingIntent pendingIntent = PendingIntent.getActivity(sActivity, 9999, notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		                		// Start the download service (if required)
		                		int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(sActivity,
		                                pendingIntent, MYMDownloaderService.class);
		                		// If download has started, initialize the UI
		                		if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
		                			// The stub delivers service callbacks to instance's
		                			// IDownloaderClient methods, and connecting now avoids waiting
		                			// for the next onResume.
		                			downloaderClientStub = DownloaderClientMarshaller.CreateStub(instance,
		                					MYMDownloaderService.class);
		                			downloaderClientStub.connect(sActivity);
		                		}
				    		} catch (NameNotFoundException e) {
				    			// This is only logged: failed is not set and native code is not
				    			// notified.
				    			Log.i(LOG_TAG, "checkExpansionFile, FAILED...error=" + e.getMessage());
				    			e.printStackTrace();
				    		}
		                } else {
		                	instance.onNetworkNotAvailable();
		                }
					} else {
						if (validateExtractedFolder()) {
							Log.i(LOG_TAG, "checkExpansionFile, FINISHED!");
							onComplete();
						} else {
							extractExpansionFile();
						}
					}
				}
			}
		});
	}
	
	/**
	 * Runs once per didExtract cycle. It notifies native code and shows the message at once, then
	 * after 1000 ms on the main looper clears and unzips into resourcesPath. If the file is
	 * missing at that point, nothing further happens and didExtract stays set.
	 */
	public static void extractExpansionFile() {
		Log.i(LOG_TAG, "extractExpansionFile, didExtract=" + didExtract);		
		if (!didExtract) {
			didExtract = true;
			Log.i(LOG_TAG, "extractExpansionFile, Starting...");		
			
			synchronized (Moai.sAkuLock) {
				AKUMYMNotifyExtracting();
			}
			showStatusMessage("Extracting files, please wait...");
			
			// make the UI transition smoother
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					String fileName = getExpansionFilename(true);
					if (!Helpers
							.doesFileExist(sActivity, fileName, Long.parseLong(sActivity.getString(R.string.expansion_file_size)), false)) {
						Log.i(LOG_TAG, "extractExpansionFile, file doesn't exist!");
					} else {
						fileName = Helpers.generateSaveFileName(sActivity, fileName);
						// make sure the output directory doesn't contain the files that have been previously extracted
						File outputDir = new File(resourcesPath);
						if (outputDir.exists()) {
							Log.i(LOG_TAG, "extractExpansionFile, deleting existing output dir");
							// Removing leftovers first keeps files from an older extraction out of
							// the folder size recorded afterwards.
							deleteFolder(outputDir);
						}
						Log.i(LOG_TAG, "extractExpansionFile, Step 1...");		
						outputDir.mkdir();
						Log.i(LOG_TAG, "extractExpansionFile, Step 2 (unzipping)...");		
						ZipHelper zipHelper = new ZipHelper();
						zipHelper.unzip(fileName, outputDir, new ZipHelper.Listener() {			
							
							@Override
							public void onUnzipUpdateProgress(int progress) {
								showStatusMessage("Extracting files, please wait... " + progress + "%");
							}
							
							@Override
							public void onUnzipDone(final ZipHelper instance, final File outputDir) {
								Log.i(LOG_TAG, "extractExpansionFile, Step 3 (unzipping finished)...");											
								if (instance.isZipError()) {
									Log.i(LOG_TAG, "extractExpansionFile, unzip FAILED!");		
									onExtractionFailed(instance.getZipErrorException());
								} else {
									// save the folder size and version code
									Log.i(LOG_TAG, "extractExpansionFile, Step 4...");	
									// Recording the size and version only after a successful unzip
									// is what lets validateExtractedFolder accept this folder
									// later; the .nomedia file that onComplete adds afterwards is
									// empty, so the size still matches.
									SharedPreferences sp = sActivity
											.getSharedPreferences(SHARE_PREF, Context.MODE_PRIVATE);
									SharedPreferences.Editor spEditor = sp.edit();
									spEditor.putLong(DIR_SIZE, getFolderSize(outputDir));
									spEditor.putInt(EXTRACTED_VERSION_CODE, getExpansionVersionCode());
									// commit writes synchronously before onComplete tells native
									// code the check is done.
									spEditor.commit();
									Log.i(LOG_TAG, "extractExpansionFile, FINISHED!");		
									onComplete();						
								}
							}
						});
					}
				}
			}, 1000);
		}
	}
	
	public static String getResourcesPath() {
		// Includes the trailing slash, and is null until onCreate has run.
		return resourcesPath;
	}
	
	/***** END STATIC MODE *****/	
	/***** START IDownloaderClient IMPLEMENTATION *****/

	@Override
	public void onServiceConnected(Messenger m) {
		// Registering the stub's messenger lets the service send state and progress to this
		// client; this relies on downloaderClientStub already being set.
		downloaderService = DownloaderServiceMarshaller.CreateProxy(m);
		downloaderService.onClientUpdated(downloaderClientStub.getMessenger());		
	}

	@Override
	public void onDownloadStateChanged(int newState) {
       Log.d(LOG_TAG, "onDownloadStateChanged: " + newState);
        // Only failures, an unavailable SD card, network loss and completion take action; the
        // other states only log, and the dialog keeps its last message.
        switch (newState) {
            case IDownloaderClient.STATE_IDLE:
                Log.d(LOG_TAG, "onDownloadStateChanged: STATE_IDLE");
                break;
            case IDownloaderClient.STATE_FETCHING_URL:
                Log.d(LOG_TAG, "onDownloadStateChanged: STATE_FETCHING_URL");
                break;
            case IDownloaderClient.STATE_CONNECTING:
                Log.d(LOG_TAG, "onDownloadStateChanged: STATE_CONNECTING");
                break;
            case IDownloaderClient.STATE_DOWNLOADING:
                Log.d(LOG_TAG, "onDownloadStateChanged: STATE_DOWNLOADING");
                break;

            case IDownloaderClient.STATE_FAILED_CANCELED:
                onDownloadFailed();
                break;
            case IDownloaderClient.STATE_FAILED:
                onDownloadFailed();
                break;
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
                onDownloadFailed();
                break;
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                onDownloadFailed();
                break;

            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                Log.d(LOG_TAG, "onDownloadStateChanged: STATE_PAUSED_NEED_CELLULAR_PERMISSION");
                break;

            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                Log.d(LOG_TAG, "onDownloadStateChanged: STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION");
                break;

            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                Log.d(LOG_TAG, "onDownloadStateChanged: STATE_PAUSED_BY_REQUEST");
                break;

            case IDownloaderClient.STATE_PAUSED_ROAMING:
                Log.d(LOG_TAG, "onDownloadStateChanged: STATE_PAUSED_ROAMING");
                break;

            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                Log.d(LOG_TAG, "onDownloadStateChanged: STATE_PAUSED_SDCARD_UNAVAILABLE");
                onDownloadFailed();
                break;

            case IDownloaderClient.STATE_COMPLETED:
                Log.d(LOG_TAG, "onDownloadStateChanged: STATE_COMPLETED");
                if (!completed) {
                	// A finished download goes straight to extraction without CRC validation, and
                	// didExtract keeps repeated completion states from extracting twice.
                	extractExpansionFile();
                }
                break;

            case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
            	// Network loss during a download is handled like no network at startup: failure is
            	// flagged and no native call is made.
            	onNetworkNotAvailable();
                break;
                
            default:
                Log.d(LOG_TAG, "onDownloadStateChanged: default");
                break;
        }
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		// A final copy lets the anonymous runnable capture the progress object.
		final DownloadProgressInfo fProgress = progress;
		handler.post(new Runnable() {
			public void run() {
				// Integer percentage of overall bytes; 512 of 2048 gives 25.
				long p = fProgress.mOverallProgress * 100 / fProgress.mOverallTotal;
				synchronized (Moai.sAkuLock) {
					AKUMYMNotifyDownloadProgress(p);
				}						
				showStatusMessage("Downloading graphics for your device, please wait... " + p + "%");
			}
		});		
	}
	
	/***** END IDownloaderClient IMPLEMENTATION *****/	
}
