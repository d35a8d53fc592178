/*
 * Exercises AppActivity's static helpers on the game that AppTestBase launches: saving a picture
 * to the gallery, the ad banner, social links, the loading HUD, device and app facts, and zipping
 * user data. No activity is passed to these methods, so each one acts on the running activity.
 * Each test makes a call and then reads what Android recorded through Robolectric's shadows, such
 * as content inserts, toasts, started intents and dialogs.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdSize;
import com.telvero.eggshellcat.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class AppActivityTest extends AppTestBase {

	@Test
	public void savesAScreenshotToTheGallery() throws Exception {
		// A real 4×4 PNG is written to the cache dir first, so addImageToGallery gets an existing
		// image file from the path string it is handed.
		File image = new File(activity.getCacheDir(), "shot.png");
		FileOutputStream out = new FileOutputStream(image);
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		AppActivity.addImageToGallery(image.getPath());

		// Exactly one insert must reach the external images table, and the saved-image text must
		// be the latest toast.
		assertEquals(1, shadowOf(activity.getContentResolver()).getInsertStatements().size());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri());
		assertEquals(activity.getString(R.string.IMAGE_SAVED), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void adBannerAtTheBottomHiddenUntilShown() {
		// Under the default screen qualifiers setupAd builds a smart banner from the unit id. The
		// large-screen test below checks the other size.
		AppActivity.setupAd("unit-1");

		View banner = AppActivity.adView;
		assertEquals("unit-1", ReflectionHelpers.getField(banner, "adUnitId"));
		assertSame(AdSize.SMART_BANNER, ReflectionHelpers.getField(banner, "adSize"));
		// The banner is pinned to the parent's bottom edge and starts GONE. Show and hide flip the
		// visibility of this same view.
		assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) banner.getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
		assertEquals(View.GONE, banner.getVisibility());
		AppActivity.showAdBanner();
		assertEquals(View.VISIBLE, banner.getVisibility());
		AppActivity.hideAdBanner();
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp-xhdpi")
	public void adBannerOnALargeScreenIsALeaderboard() {
		AppActivity.setupAd("unit-2");

		assertSame(AdSize.LEADERBOARD, ReflectionHelpers.getField(AppActivity.adView, "adSize"));
	}

	@Test
	public void opensTheFacebookFanPage() {
		// With no Facebook app installed, the plain page URL becomes the started intent's data.
		AppActivity.openFacebookFanPage("https://www.facebook.com/example", "42");
		assertEquals("https://www.facebook.com/example", shadowOf(activity).getNextStartedActivity().getDataString());

		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		facebook.versionCode = 3002850;
		shadowOf(activity.getPackageManager()).installPackage(facebook);
		AppActivity.openFacebookFanPage("https://www.facebook.com/example", "42");
		assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/example", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void opensTheTwitterProfile() {
		AppActivity.openTwitterProfile("example");

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("twitter://user?screen_name=example", intent.getDataString());
	}

	@Test
	public void loadingHudIsHeldUntilTheSecondAfterItWasShown() throws Exception {
		AppActivity.showLoadingHUD("Loading");
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Loading", shadowOf(dialog).getMessage());
		assertTrue(AppActivity.isLoadingHUDVisible());

		// hideLoadingHUD does not close the dialog at once: after the main looper idles, the HUD
		// still counts as visible.
		AppActivity.hideLoadingHUD();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(AppActivity.isLoadingHUDVisible());
		// The loop waits in 100 ms steps of both real sleep and looper time, for at most 50 steps
		// (about 5 s), so a delay kept by either clock can pass.
		for (int i = 0; i < 50 && AppActivity.isLoadingHUDVisible(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertFalse(AppActivity.isLoadingHUDVisible());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void tellsDeviceAndAppFacts() {
		// The expected values come from the test build and runtime: the app's version name, the
		// reported system version, the default time zone's display name, the default language, and
		// the cache path with a trailing slash.
		assertEquals("1.0", AppActivity.getAppVersionString());
		assertEquals("35", AppActivity.getSystemVersionString());
		assertEquals(TimeZone.getDefault().getDisplayName(), AppActivity.getTimeZoneString());
		assertEquals(Locale.getDefault().getLanguage(), AppActivity.getSystemLocale());
		assertEquals(activity.getCacheDir().getAbsolutePath() + "/", AppActivity.getTemporaryPath());
		assertEquals("alarm", AppActivity.getAlarmServiceText());

		// isUsing3GNetwork follows the mobile network state that setMobileData registers.
		setMobileData(true);
		assertTrue(AppActivity.isUsing3GNetwork());
		setMobileData(false);
		assertFalse(AppActivity.isUsing3GNetwork());
	}

	@Test
	public void backsUpAndRestoresUserData() throws Exception {
		File dir = activity.getFilesDir();
		File a = new File(dir, "a.dat");
		File b = new File(dir, "b.dat");
		Files.write(a.toPath(), "first".getBytes());
		Files.write(b.toPath(), "second".getBytes());
		File zip = new File(activity.getCacheDir(), "backup.zip");
		File restored = new File(activity.getCacheDir(), "restored");

		// Paths are joined with "||". Each restored file lands under its own name directly in the
		// target folder.
		assertTrue(AppActivity.zipUserData(a.getPath() + "||" + b.getPath(), zip.getPath()));
		assertTrue(AppActivity.unzipUserData(zip.getPath(), restored.getPath()));

		assertEquals("first", new String(Files.readAllBytes(new File(restored, "a.dat").toPath())));
		assertEquals("second", new String(Files.readAllBytes(new File(restored, "b.dat").toPath())));
		// A file that is not a zip makes unzipUserData return false rather than throw.
		File notZip = new File(activity.getCacheDir(), "bad.zip");
		Files.write(notZip.toPath(), "not a zip".getBytes());
		assertFalse(AppActivity.unzipUserData(notZip.getPath(), restored.getPath()));
	}
}
