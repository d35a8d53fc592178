/*
 * Checks sharing a small photo, written fresh before each test, to LINE and to Twitter. Both paths
 * copy the photo into external storage and open another app on the copy. The Twitter path also
 * reports 1 or 0 to native code. Each test compares the copy's bytes with the original's.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;

import com.telvero.eggshellcat.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class ShareTest extends AppTestBase {

	File photo;
	byte[] photoBytes = {1, 2, 3, 4};

	@Before
	public void takePhoto() throws Exception {
		photo = new File(activity.getCacheDir(), "photo.jpg");
		Files.write(photo.toPath(), photoBytes);
	}

	@Test
	public void sharesToLine() throws Exception {
		// The installed-app list is cached in a static field. It is cleared before each
		// isInstalled check so that the call reads the package manager again.
		ReflectionHelpers.setStaticField(KLineManager.class, "appList_", null);
		assertFalse(KLineManager.isInstalled());
		PackageInfo line = new PackageInfo();
		line.packageName = KLineManager.PACKAGE_NAME;
		shadowOf(activity.getPackageManager()).installPackage(line);
		ReflectionHelpers.setStaticField(KLineManager.class, "appList_", null);
		assertTrue(KLineManager.isInstalled());

		KLineManager.sharePhoto(photo.getPath());

		// LINE is opened on the copy in external storage.
		String link = shadowOf(activity).getNextStartedActivity().getDataString();
		// The started link is the LINE image scheme followed by the copy's file path.
		String copy = link.substring("line://msg/image/".length());
		assertTrue(copy.startsWith(Environment.getExternalStorageDirectory().getPath()));
		assertArrayEquals(photoBytes, Files.readAllBytes(new File(copy).toPath()));
	}

	@Test
	public void sharesToTwitterThroughAChooser() throws Exception {
		// Success 1 comes back, and the chooser is titled SHARE_WITH. It wraps a send intent that
		// carries the text and the copy's Uri.
		KTwitterManager.sharePhoto(photo.getPath(), "my score", 21L);

		assertEquals(Arrays.asList("twitter", 21L, 1), nextCall());
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(activity.getString(R.string.SHARE_WITH), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("my score", send.getStringExtra(Intent.EXTRA_TEXT));
		Uri copy = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(copy.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
		assertArrayEquals(photoBytes, Files.readAllBytes(new File(copy.getPath()).toPath()));

		// Where the game's folder cannot be made, nothing is shared and native code is told so.
		ShadowEnvironment.setExternalStorageDirectory(new File(activity.getCacheDir(), "no/storage").toPath());
		KTwitterManager.sharePhoto(photo.getPath(), "my score", 22L);
		assertEquals(Arrays.asList("twitter", 22L, 0), nextCall());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
