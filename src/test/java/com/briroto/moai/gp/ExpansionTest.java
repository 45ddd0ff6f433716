/*
 * Tests MYMApkExpansionHandler along the path a launch takes: check for the main expansion file,
 * download it through MYMDownloaderService when it is absent, extract it into the resources folder
 * and record what was extracted. Host.deliver places a file where the downloader saves it.
 * runUntil pumps the main looper until a named native call appears, and statusText reads the
 * dialog the handler shows. Each test launches its own host, whose onCreate hands the activity to
 * the handler, and destroyHost tears it down.
 */
package com.briroto.moai.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import com.ezraanderson.egl.Host;
import com.ezraanderson.egl.MoaiActivity;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.ziplinegames.moai.NativeLibrary;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ExpansionTest {
	/**
	 * The tests look for the entries data/hello.txt and readme.txt in this archive.
	 */
	private static final File ZIP = new File("src/test/resources/main.zip");
	private ActivityController<MoaiActivity> host;

	@After
	public void destroyHost() {
		host.pause().stop().destroy();
	}

	private static void check() {
		// Every check in these tests makes both calls, in this order.
		MYMApkExpansionHandler.init();
		MYMApkExpansionHandler.checkExpansionFile();
	}

	@Test
	public void deliveredFileIsExtractedOnceThenFoundValid() throws Exception {
		host = Host.launch(null);
		Host.deliver(ZIP);
		File out = new File(MYMApkExpansionHandler.getResourcesPath());
		// A file from an earlier extraction. Extraction clears the folder first, so its directory
		// disappears.
		File stale = new File(out, "old/stale.txt");
		stale.getParentFile().mkdirs();
		Files.write(stale.toPath(), "left from an earlier extraction".getBytes());
		check();
		assertTrue(Host.runUntil("AKUMYMNotifyDoneChecking"));
		assertTrue(Host.called("AKUMYMNotifyExtracting"));
		assertFalse(stale.getParentFile().exists());
		assertEquals("hello\n", new String(Files.readAllBytes(new File(out, "data/hello.txt").toPath())));
		// The handler also adds a .nomedia file to the folder.
		assertTrue(new File(out, ".nomedia").exists());
		SharedPreferences sp = host.get().getSharedPreferences("mym.apk.expansion", 0);
		// The preferences record the folder size as getFolderSize measures it, and version code 1.
		assertEquals(MYMApkExpansionHandler.getFolderSize(out), sp.getLong("dir.size", 0));
		assertEquals(1, sp.getInt("extracted.version.code", -1));
		assertFalse(MYMApkExpansionHandler.instance.dialog.isShowing());

		// onDestroy resets the flags, so the next launch checks again and finds the folder valid.
		host.pause().stop().destroy();
		host = Host.launch(null);
		check();
		assertTrue(Host.runUntil("AKUMYMNotifyDoneChecking"));
		assertFalse(Host.called("AKUMYMNotifyExtracting"));
	}

	@Test
	public void missingFileIsDownloadedOnlyOverANetworkAndTheLicenceIsRefused() throws Exception {
		host = Host.launch(null);
		check();
		Host.idle();
		assertEquals(MYMDownloaderService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getComponent().getClassName());
		// Runs the start command of the service that the check started. With no licence granted,
		// the download fails, and this shows in both the native call and the dialog.
		Host.runStartedService();
		assertTrue(Host.runUntil("AKUMYMNotifyDownloadFailed"));
		assertEquals("[AKUMYMNotifyDownloadFailed()]", NativeLibrary.calls.toString());
		assertEquals("Download failed. Please quit the app and try again.", Host.statusText());

		host.pause().stop().destroy();
		host = Host.launch(null);
		// With both networks down, the check starts no service and only shows the network message.
		Host.setNetworks(false);
		check();
		Host.idle();
		assertEquals("Oops!\nPlease check your network settings then restart.", Host.statusText());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
	}

	@Test
	public void downloadCallbacksReportProgressFailuresAndCompletion() throws Exception {
		host = Host.launch(null);
		MYMApkExpansionHandler client = MYMApkExpansionHandler.instance;
		// 50 of 200 bytes gives 25 percent.
		client.onDownloadProgress(new DownloadProgressInfo(200, 50, 0, 0));
		Host.idle();
		assertEquals("[AKUMYMNotifyDownloadProgress(25)]", NativeLibrary.calls.toString());
		assertEquals("Downloading graphics for your device, please wait... 25%", Host.statusText());

		NativeLibrary.calls.clear();
		// Each of the five failure or pause states reports a failed download, and
		// STATE_DOWNLOADING reports nothing, hence five copies.
		for (int state : new int[] { IDownloaderClient.STATE_FAILED_CANCELED, IDownloaderClient.STATE_FAILED,
				IDownloaderClient.STATE_FAILED_FETCHING_URL, IDownloaderClient.STATE_FAILED_UNLICENSED,
				IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE, IDownloaderClient.STATE_DOWNLOADING }) {
			client.onDownloadStateChanged(state);
		}
		assertEquals(Collections.nCopies(5, "AKUMYMNotifyDownloadFailed()"), NativeLibrary.calls);

		Host.deliver(ZIP);
		// Completion starts extraction of the delivered file, which ends in DoneChecking.
		client.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
		assertTrue(Host.runUntil("AKUMYMNotifyDoneChecking"));
		assertTrue(new File(MYMApkExpansionHandler.getResourcesPath(), "readme.txt").exists());
	}

	@Test
	public void fileThatIsNoZipFailsExtraction() throws Exception {
		host = Host.launch(null);
		File junk = File.createTempFile("junk", ".obb");
		// Zeros of the real archive's length, so only the content is wrong.
		Files.write(junk.toPath(), new byte[(int) ZIP.length()]);
		Host.deliver(junk);
		check();
		assertTrue(Host.runUntil("AKUMYMNotifyExtractionFailed"));
		assertEquals("Resources are invalid. Please quit the app and try again.", Host.statusText());
		assertFalse(Host.called("AKUMYMNotifyDoneChecking"));
	}

	@Test
	public void stopAndResumeDisconnectAndReconnectAStartedDownload() throws Exception {
		host = Host.launch(null);
		check();
		Host.idle();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
		// Stopping the activity disconnects the downloader client and restarting reconnects it, as
		// the count of bound connections shows.
		host.pause().stop();
		assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
		host.restart().resume();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
	}
}
