/*
 * Drives the expansion-file flow through AppActivity and checks the "xapk" callbacks sent to
 * native code. The cases are a refusal from the downloader service, a file already present,
 * declining a download over mobile data, and checking a finished download. The file path comes
 * from the downloader library's helpers, so each test writes where the app itself looks.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ExpansionFileTest extends AppTestBase {

	/**
	 * Byte length the main expansion file is expected to have. The presence test and the
	 * validation test both build files of exactly this length.
	 */
	static final long SIZE = 22723560L;

	File obbFile() {
		// Main file (true) for version code 32, at the path the library's helpers generate. The
		// parent folders are created so tests can write the file.
		File file = new File(Helpers.generateSaveFileName(activity, Helpers.getExpansionAPKFileName(activity, true, 32)));
		file.getParentFile().mkdirs();
		return file;
	}

	@Test
	public void downloadIsRefusedUnlicensed() throws Exception {
		// Mobile data is off, so no confirmation dialog comes first. The service's binder is
		// registered for its component, so the activity's bind reaches this service.
		setMobileData(false);
		Application app = activity.getApplication();
		ExpDownloaderService service = Robolectric.setupService(ExpDownloaderService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ExpDownloaderService.class), service.onBind(null));

		AppActivity.downloadExpansionFiles();

		// The service's answer becomes the first callback. The downloader service must also have
		// been started. The HUD dialog shows the library's unlicensed text, yet
		// isLoadingHUDVisible already reports false.
		assertEquals(Arrays.asList("xapk", 1, 101), nextCall());
		assertEquals(ExpDownloaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		ProgressDialog hud = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(com.google.android.vending.expansion.downloader.R.string.state_failed_unlicensed), shadowOf(hud).getMessage());
		assertFalse(AppActivity.isLoadingHUDVisible());

		// Leaving the game and coming back connects again, and the service's answer reaches native code.
		controller.pause().stop().restart().resume();
		assertEquals(Arrays.asList("xapk", 1, 101), nextCall());

		// The alarm receiver starts the same downloader service again.
		new ExpAlarmReceiver().onReceive(app, new Intent());
		assertEquals(ExpDownloaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void presentFileNeedsNoDownload() throws Exception {
		File file = obbFile();
		// A file of SIZE zero bytes passes the presence check, and the download call then answers
		// at once with a callback.
		Files.write(file.toPath(), new byte[(int) SIZE]);

		assertTrue(AppActivity.isExpansionFilesExisting());
		AppActivity.downloadExpansionFiles();

		assertEquals(Arrays.asList("xapk", 1, 3), nextCall());
		// The existing file's path is handed to the engine helper as the main expansion path.
		assertEquals(file.getPath(), Cocos2dxHelper.mainXApkPath);
		file.delete();
	}

	@Test
	public void mobileDataDownloadCanBeDeclined() throws Exception {
		// With mobile data on, the download first asks for confirmation. Pressing the negative
		// button leads to a callback with result 150.
		setMobileData(true);
		AppActivity.downloadExpansionFiles();

		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(com.telvero.eggshellcat.R.string.CONFIRM_DOWNLOAD_USING_3G_TITLE), shadowOf(confirm).getTitle());
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(Arrays.asList("xapk", 1, 150), nextCall());
	}

	@Test
	public void completedDownloadIsValidated() throws Exception {
		AppActivity app = (AppActivity) activity;
		DownloadProgressInfo progress = new DownloadProgressInfo();
		// Half of SIZE gives 50%, shown right after the DOWNLOADING_PROGRESS text.
		progress.mOverallTotal = SIZE;
		progress.mOverallProgress = SIZE / 2;
		app.onDownloadProgress(progress);
		assertEquals(activity.getString(com.telvero.eggshellcat.R.string.DOWNLOADING_PROGRESS) + "50%", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());

		// A stored zip of exactly the expected size: 100 bytes of headers around one entry.
		File file = obbFile();
		// The entry is STORED, with its size and CRC set before writing, as ZipOutputStream
		// requires for uncompressed entries. With the 100 header bytes, the file's total length is
		// exactly SIZE.
		byte[] data = new byte[(int) SIZE - 100];
		CRC32 crc = new CRC32();
		crc.update(data);
		ZipEntry entry = new ZipEntry("a");
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(data.length);
		entry.setCrc(crc.getValue());
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		zip.putNextEntry(entry);
		zip.write(data);
		zip.close();

		// Completion sends two callbacks in this order, stores the file's path for the engine and
		// hides the HUD.
		app.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
		assertEquals(Arrays.asList("xapk", 1, 1), nextCall());
		assertEquals(Arrays.asList("xapk", 2, 2), nextCall());
		assertEquals(file.getPath(), Cocos2dxHelper.mainXApkPath);
		assertFalse(AppActivity.isLoadingHUDVisible());

		// Same length but not a zip: the second callback now carries 201, so validation looks at
		// the content and not only the length.
		Files.write(file.toPath(), new byte[(int) SIZE]);
		app.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
		assertEquals(Arrays.asList("xapk", 1, 1), nextCall());
		assertEquals(Arrays.asList("xapk", 2, 201), nextCall());
		file.delete();
	}
}
