/*
 * Bridges native game code to Android services: it builds the GL surface and plug-in wrappers,
 * routes activity results to the store, plug-in and Facebook handlers, places an ad banner, drives
 * a loading dialog with a minimum display time, fetches and checks the main expansion file, and
 * packs or unpacks user data with zip4j. Most entry points are static and reach the activity
 * through instance_, so they work only after onCreate has run. Expansion work runs through
 * downloadExpansionFiles, downloadXAPKFiles, startDownloadXAPKFiles, the downloader stub callbacks
 * and validateXAPKFilesAsync in turn. Each outcome reaches native code as an event and result pair
 * queued on the GL thread.
 */
package org.cocos2dx.cpp;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.plugin.FacebookWrapper;
import org.cocos2dx.plugin.PluginWrapper;

/**
 * The activity is also the downloader client: the stub created in initializeXAPKDownloadUI
 * forwards service connection, state and progress messages to onServiceConnected,
 * onDownloadStateChanged and onDownloadProgress below.
 */
public class AppActivity extends Cocos2dxActivity implements IDownloaderClient {

	public static final boolean isDebug_ = false;

	/**
	 * Implemented in native code; in this class it is invoked only from
	 * runNativeExpansionFileDownloadCallback, inside a runnable queued on the GL surface.
	 */
	private static native void nativeExpansionFileDownloadCallback(int event, int result);

	/**
	 * Created by setupAd_internal and null until that UI-thread runnable has run; showAdBanner and
	 * hideAdBanner do nothing while it is null.
	 */
	static AdView adView = null;

	/**
	 * Event kinds sent to native code; getValue, not the ordinal, is what crosses the boundary, so
	 * renumbering a constant changes what native code receives.
	 */
	public static enum XAPKEventId {
		UNKNOWN_EVENT(0),
		DOWNLOAD_EVENT(1),
		VALIDATE_EVENT(2),
		
		;

		private final int value;

		private XAPKEventId(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	};

	/**
	 * Results paired with an XAPKEventId: 1 to 3 report success, 101 to 109 and 150 report
	 * download problems, and 201 a failed zip check. onDownloadStateChanged maps downloader states
	 * onto these.
	 */
	public static enum XAPKResultId {
		UNKNOWN_RESULT(0),
		OK_DOWNLOAD(1),
		OK_VALIDATE_ZIP(2),
		OK_NO_REQUIRED(3),
		ERROR_UNLICENSED(101),
		ERROR_REMOTE_FILE_NOT_FOUND(102),
		ERROR_NEED_3G(103),
		ERROR_NEED_WIFI(104),
		ERROR_DOWNLOAD(105),
		ERROR_NO_SDCARD(106),
		ERROR_SDCARD_FULL(107),
		ERROR_ROAMING(108),
		ERROR_NETWORK_UNAVAILABLE(109),
		ERROR_CANCELED(150),
		ERROR_VALIDATE_ZIP(201),
		
		;

		private final int value;

		private XAPKResultId(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	};

	/**
	 * Set in onCreate; every static helper below dereferences it, so calling one before the
	 * activity exists throws a NullPointerException.
	 */
	public static AppActivity instance_;
	/**
	 * Saved in onCreateView; runNativeExpansionFileDownloadCallback queues its native calls on
	 * this surface's GL thread.
	 */
	public  static Cocos2dxGLSurfaceView glSurface_;

	/**
	 * Null when no dialog exists; __hideLoadingHUD dismisses and clears it, and
	 * isLoadingHUDVisible only tests it for null.
	 */
	static ProgressDialog progressDialog_ = null;
	/**
	 * Whole-second epoch time before which hideLoadingHUD will not dismiss the dialog;
	 * showLoadingHUD sets it one second past the next full second. Its start value of 1.0 lies in
	 * the past, so a hide without a prior show takes the 100 ms path.
	 */
	static double timestampToCloseProgressDialog_ = 1.0;
	/**
	 * Timer and task for the single pending dismissal check; each hideLoadingHUD call cancels and
	 * replaces both, so at most one check is pending.
	 */
	static Timer progressDialogTimer_ = null;
	static TimerTask progressDialogTimerTask_ = null;

	public static String getAlarmServiceText() {
		return Context.ALARM_SERVICE;
	}
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Publishes this activity for the static helpers; nothing in them can run correctly before
		// this assignment.
		instance_ = this;
    }

	@Override
    public Cocos2dxGLSurfaceView onCreateView()
    {
        // Create the glSurface with an RGB565 color buffer, no alpha,
        // a 16-bit depth buffer and an 8-bit stencil buffer.
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		glSurface_ = glSurfaceView;

		PluginWrapper.init(this);
		// the most relevant Cocos2dxGLSurfaceView object must be set to PluginWrapper if onSurfaceCreated or onSurfaceChanged event want to be passed to plugin's logic.
		PluginWrapper.setGLSurfaceView(glSurface_);

		FacebookWrapper.onCreate(this);

		// KStoreHelper gets the same surface; onActivityResult later relies on its helper_ and
		// purchaseDoneCallbackAddress_ fields.
		KStoreHelper.setup(this, glSurfaceView);

		return glSurfaceView;
    }

	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {
		// Request code 10001 is treated as a store purchase result and never reaches PluginWrapper
		// or the superclass; every other code goes to PluginWrapper first and falls through to
		// super only when the plug-in reports it unhandled. The Facebook wrapper receives every
		// result afterwards, whichever branch ran.
		if (requestCode == 10001) {
			boolean activityResultProcessDone = false;
			if (KStoreHelper.helper_ != null) {
				activityResultProcessDone = KStoreHelper.helper_.handleActivityResult(requestCode, resultCode, data);
			}
			// When no helper exists or it did not consume the result, a pending native purchase
			// callback is told the purchase failed, with empty strings for its two text arguments.
			if (activityResultProcessDone == false) {
				if (KStoreHelper.purchaseDoneCallbackAddress_ != 0L) {
					KStoreHelper.runNativeCallback(KStoreHelper.purchaseDoneCallbackAddress_, KStoreHelper.KStoreEventId.PURCHASE_ITEM.getValue(), KStoreHelper.KStoreEventResultType.FAILURE.getValue(), "", "");
					// Clearing the address means the failure report fires at most once per pending
					// purchase.
					KStoreHelper.purchaseDoneCallbackAddress_ = 0L;
				}
			}
		}
		else {
			if (!PluginWrapper.onActivityResult(requestCode, resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}

		// Facebook
		FacebookWrapper.onAcitivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		FacebookWrapper.onSaveInstanceState(outState);
	}

	// image

	static void addImageToGallery(String filepath) {
		// Decodes the saved file into a bitmap and inserts it into the media store through
		// CapturePhotoUtils with a fixed title and description; the confirmation toast is posted
		// to the UI thread so this method can be called from a non-UI thread.
		Bitmap bm = BitmapFactory.decodeFile(filepath);
		CapturePhotoUtils.insertImage(instance_.getContentResolver(), bm, "EggshellCat", "game screenshot");
		instance_.runOnUiThread(new Runnable() {
			@Override public void run() {
				Toast.makeText(instance_.getApplicationContext(), KGlobalValueManager.getStringValue("IMAGE_SAVED"), Toast.LENGTH_LONG).show();
			}
		});
	}

	// ad

	static void setupAd(final String adMobUnitId) {
		// Views may only be built on the UI thread, so setup is posted; the caller returns before
		// adView exists.
		instance_.runOnUiThread(new Runnable() {
			@Override public void run() {
				setupAd_internal(adMobUnitId);
			}
		});
	}
	/**
	 * Picks the largest fixed banner that fits a height budget taken from the screen: below 700 px
	 * wide the budget is 95/960 of the height, otherwise 160/1920. Any exception is swallowed, and
	 * the layout is then not added.
	 */
	static void setupAd_internal(String adMobUnitId) {
		try {
			float maxBannerHeight;
			float maxBannerWidth;

			{
				Point winSize = getDisplaySize(instance_.getWindowManager().getDefaultDisplay());
				// Example: 480x800 gives a budget of 800*95/960 = 79.2 px by 480 px; at density
				// 1.5, 50 dp is 75 px and 320 dp is 480 px, so BANNER is chosen.
				if (winSize.x < 700) { // iPhone("standard" / Android 480x800 or less: assuming not tablet)
					maxBannerHeight = (float)(winSize.y * 95.0 / 960.0);
					maxBannerWidth = winSize.x;
				}
				else {
					// Example: 1080x1920 gives 1920*160/1920 = 160 px; at density 3.0 LARGE_BANNER
					// needs 300 px, while BANNER needs 150 px high and 960 px wide, so BANNER is
					// chosen.
					maxBannerHeight = (float)(winSize.y * 160.0 / 1920.0); // NOTE: 100% zoom size: actual pixel size is different for Android (because of magnification)
					maxBannerWidth = winSize.x;
				}
			}

			// The banner sits in its own full-width RelativeLayout added on top of the GL view,
			// which lets it align to the bottom edge.
			RelativeLayout relativeLayout = new RelativeLayout(instance_);
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

			adView = new AdView(instance_);
			// Sizes are tried from largest to smallest with dp limits converted to this display's
			// pixels; SMART_BANNER is the fallback when no fixed size fits both limits.
			if (maxBannerHeight >= dp2px(90.0f) && maxBannerWidth >= dp2px(728.0f)) {
				adView.setAdSize(AdSize.LEADERBOARD);
			}
			else if (maxBannerHeight >= dp2px(100.0f) && maxBannerWidth >= dp2px(320.0f)) {
				adView.setAdSize(AdSize.LARGE_BANNER);
			}
			else if (maxBannerHeight >= dp2px(50.0f) && maxBannerWidth >= dp2px(320.0f)) {
				adView.setAdSize(AdSize.BANNER);
			}
			else {
				adView.setAdSize(AdSize.SMART_BANNER);
			}
			adView.setAdUnitId(adMobUnitId);

			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);

			adView.setLayoutParams(params);
			// The banner starts hidden while its ad loads; showAdBanner makes it visible.
			adView.setVisibility(View.GONE);
			relativeLayout.addView(adView);
			instance_.addContentView(relativeLayout, rlp);
		}
		catch (Exception expt) {
			// do nothing
		}
	}

	static void showAdBanner() {
		// Returns quietly if setupAd has not yet produced a banner; otherwise the visibility
		// change is posted to the UI thread, as in hideAdBanner.
		if (adView != null) {
			instance_.runOnUiThread(new Runnable() {
				@Override public void run() {
					adView.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	static void hideAdBanner() {
		if (adView != null) {
			instance_.runOnUiThread(new Runnable() {
				@Override public void run() {
					adView.setVisibility(View.GONE);
				}
			});
		}
	}

	private static Point getDisplaySize(final Display display) {
		// Display.getSize exists from API 13; older systems take the reflective getWidth/getHeight
		// route.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			return getDisplaySizeGE13(display);
		}
		return getDisplaySizeLT13(display);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private static Point getDisplaySizeGE13(final Display display) {
		final Point point = new Point(0, 0);
		display.getSize(point);
		return point;
	}

	private static Point getDisplaySizeLT13(final Display display) {
		try {
			// Each failure type yields a distinct negative point, -1 to -4, instead of throwing;
			// setupAd_internal would then compute negative budgets and fall through to
			// SMART_BANNER.
			final Method getWidth = Display.class.getMethod("getWidth");
			final Method getHeight = Display.class.getMethod("getHeight");
			return new Point(
					((Integer)getWidth.invoke(display, (Object[]) null)).intValue()
					, ((Integer)getHeight.invoke(display, (Object[]) null)).intValue());
		}
		catch (final NoSuchMethodException e) {
			return new Point(-1, -1);
		}
		catch (final IllegalArgumentException e) {
			return new Point(-2, -2);
		}
		catch (final IllegalAccessException e) {
			return new Point(-3, -3);
		}
		catch (final InvocationTargetException e) {
			return new Point(-4, -4);
		}
	}

	/**
	 * Converts density-independent pixels to device pixels with the display metrics, e.g. 50 dp at
	 * density 2.0 gives 100 px.
	 */
	static float dp2px(float dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, instance_.getResources().getDisplayMetrics());
	}

	// other

	public static void openFacebookFanPage(String absoluteUrl, String profileId) {
		try {
			// Installed and enabled opens the page inside the Facebook app; disabled opens the
			// plain URL in whatever handles it, and not installed throws NameNotFoundException,
			// which leads to the same plain-URL route.
			PackageInfo packageInfo = instance_.getPackageManager().getPackageInfo("com.facebook.katana", 0);
			if (packageInfo.applicationInfo.enabled) {
				// At or above the version-code threshold the app opens the full page URL through
				// its web-modal route; below it, the app opens the profile by its id.
				if (packageInfo.versionCode >= 3002850) {  // newer versions of the Facebook app
					Uri uri = Uri.parse("fb://facewebmodal/f?href=" + absoluteUrl);
					Intent fbIntent = new Intent(Intent.ACTION_VIEW, uri);
					fbIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					fbIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					instance_.startActivity(fbIntent);
				}
				else {  // older versions of the Facebook app
					Uri uri = Uri.parse("fb://profile/" + profileId);
					Intent fbIntent = new Intent(Intent.ACTION_VIEW, uri);
					fbIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					fbIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					instance_.startActivity(fbIntent);
				}
			}
			else {  // otherwise fall back to opening the URL directly
				Uri uri = Uri.parse(absoluteUrl);
				Intent feedIntent = new Intent(Intent.ACTION_VIEW, uri);
				feedIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				feedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				instance_.startActivity(feedIntent);
			}
		}
		catch (PackageManager.NameNotFoundException e) {
			Uri uri = Uri.parse(absoluteUrl);
			Intent feedIntent = new Intent(Intent.ACTION_VIEW, uri);
			feedIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			feedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			instance_.startActivity(feedIntent);
		}
	}

	/**
	 * Only checks that the main expansion file exists with the expected size; the zip is not
	 * opened or validated here.
	 */
	public static boolean isExpansionFilesExisting() {
		return instance_.isXAPKFilesDelivered();
	}

	public static void downloadExpansionFiles() {
		instance_.runOnUiThread(new Runnable() {
			@Override public void run() {
				// downloadXAPKFiles shows dialogs and starts services, so it runs on the UI
				// thread; its results come back later through the native callback.
				instance_.downloadXAPKFiles();
			}
		});
	}

	public static void cancelDownloadExpansionFiles() {
		instance_.runOnUiThread(new Runnable() {
			@Override public void run() {
				// Disconnecting and dropping the stub ends client callbacks and keeps onStart from
				// reconnecting; onServiceConnected then also skips onClientUpdated. The download
				// service itself is not told to stop here.
				if (instance_.downloaderClientStub_ != null) {
					instance_.downloaderClientStub_.disconnect(instance_);
					instance_.downloaderClientStub_ = null;
				}
			}
		});
	}

	static String getTemporaryPath() {
		String retPath = instance_.getCacheDir().getAbsolutePath();
		// Guarantees a trailing slash so callers can append file names, e.g. "cache" becomes
		// "cache/".
		if (retPath.charAt(retPath.length() - 1) != '/') {
			retPath += "/";
		}

		return retPath;
	}

	static int getSystemUptime() {
		// Seconds since boot from elapsedRealtime, which keeps counting in deep sleep and ignores
		// wall-clock changes; the int cast holds for about 68 years of uptime.
		return (int)(SystemClock.elapsedRealtime() / 1000);
	}

	public static void showLoadingHUD(final String text) {
		// The deadline is set before posting so a hideLoadingHUD call arriving before the runnable
		// runs already sees it, then set again inside the runnable, measured from when the dialog
		// is shown. Example: at 1000.4 s both give ceil(1000.4) + 1 = 1002.
		timestampToCloseProgressDialog_ = Math.ceil(System.currentTimeMillis() / 1000.) + 1.; // cancel request
		instance_.runOnUiThread(new Runnable() {
			@Override public void run() {
				timestampToCloseProgressDialog_ = Math.ceil(System.currentTimeMillis() / 1000.) + 1.; // 1.: 1.0sec later
				// An existing dialog that is not showing is left untouched, so the new text is
				// dropped until it is dismissed and recreated.
				if (progressDialog_ == null) {
					progressDialog_ = ProgressDialog.show(instance_, "", text, true, false);
				}
				else if (progressDialog_.isShowing()) { // make sure to invoke dialog message in the same Allocation logic
					progressDialog_.setMessage(text); // use this just to change dialog messages, NOT news(different allocation) dialog!
				}
			}
		});
	}

	public static void hideLoadingHUD() {
		// Dismissal is never immediate: if the deadline has passed the check runs after 100 ms,
		// otherwise after 1 s, and a check still before the deadline calls this method again.
		// Example: show at 1000.4 s sets 1002; hide at 1000.6 s floors to 1000, not past 1002, so
		// it waits 1 s; at 1001.6 s, 1001 < 1002 repeats; at 1002.6 s the dialog is dismissed.
		final double nowTimestamp = Math.floor(System.currentTimeMillis() / 1000.);
		if (nowTimestamp > timestampToCloseProgressDialog_) {
			// close now if need
			if (progressDialogTimerTask_ != null) {
				// Any earlier pending check is cancelled first, so repeated hide calls keep only
				// the latest timer.
				progressDialogTimerTask_.cancel();
				progressDialogTimerTask_ = null;
			}
			if (progressDialogTimer_ != null) {
				progressDialogTimer_.cancel();
				progressDialogTimer_ = null;
			}

			// A fresh Timer is needed because a cancelled Timer cannot schedule new tasks.
			progressDialogTimer_ = new Timer();
			progressDialogTimerTask_ = new TimerTask() {
				@Override
				public void run() {
					final double _nowTimestamp = Math.floor(System.currentTimeMillis() / 1000.);
					// The timer thread compares again because showLoadingHUD may have pushed the
					// deadline forward meanwhile; the dismissal itself is posted to the UI thread,
					// where dialogs must be changed.
					if (_nowTimestamp < timestampToCloseProgressDialog_) {
						// really close now?
						hideLoadingHUD(); // recursive call
					}
					else {
						instance_.runOnUiThread(new Runnable() {
							@Override public void run() {
								__hideLoadingHUD();
							}
						});
					}
				}
			};
			// Short delay for the case where the deadline has already passed.
			progressDialogTimer_.schedule(progressDialogTimerTask_, 100);
		}
		else {
			if (progressDialogTimerTask_ != null) {
				progressDialogTimerTask_.cancel();
				progressDialogTimerTask_ = null;
			}
			if (progressDialogTimer_ != null) {
				progressDialogTimer_.cancel();
				progressDialogTimer_ = null;
			}
			progressDialogTimer_ = new Timer();
			progressDialogTimerTask_ = new TimerTask() {
				@Override
				public void run() {
					final double _nowTimestamp = Math.floor(System.currentTimeMillis() / 1000.);
					if (_nowTimestamp < timestampToCloseProgressDialog_) {
						// really close now?
						hideLoadingHUD(); // recursive call
					}
					else {
						instance_.runOnUiThread(new Runnable() {
							@Override public void run() {
								__hideLoadingHUD();
							}
						});
					}
				}
			};
			// One-second delay while the deadline still lies ahead; the task itself behaves
			// exactly like the one in the other branch.
			progressDialogTimer_.schedule(progressDialogTimerTask_, 1000);
		}
	}

	public static void __showLoadingHUD(final String text) {
		// Unlike showLoadingHUD this neither posts to the UI thread nor moves the deadline, so
		// callers must already be on the UI thread, and a pending hideLoadingHUD check can still
		// close the dialog it creates.
		if (progressDialog_ == null) {
			progressDialog_ = ProgressDialog.show(instance_, "", text, true, false);
		}
		else if (progressDialog_.isShowing()) { // make sure to invoke dialog message in the same Allocation logic
			progressDialog_.setMessage(text); // use this just to change dialog messages, NOT news(different allocation) dialog!
		}
	}

	/**
	 * Variant used by the expansion-file flow; an existing showing dialog gets both its title and
	 * message replaced.
	 */
	public static void __showLoadingHUD(final String title, final String text) {
		if (progressDialog_ == null) {
			progressDialog_ = ProgressDialog.show(instance_, title, text, true, false);
		}
		else if (progressDialog_.isShowing()) { // make sure to invoke dialog message in the same Allocation logic
			progressDialog_.setTitle(title);
			progressDialog_.setMessage(text); // use this just to change dialog messages, NOT news(different allocation) dialog!
		}
	}

	/**
	 * Does nothing when no dialog exists; afterwards the next show call creates a new dialog.
	 */
	public static void __hideLoadingHUD() {
		if (progressDialog_ != null) {
			progressDialog_.dismiss();
			progressDialog_ = null;
		}
	}

	public static boolean isLoadingHUDVisible() {
		// Tracks existence, not visibility: a dialog that exists but is hidden still counts.
		return (progressDialog_ != null);
	}

	// XAPK files related

	private static class XAPKFile {
		/**
		 * One expansion file, identified by its main or patch role, version code and expected byte
		 * size, which together locate and check it on storage.
		 */
		public final boolean mIsMain;
		public final int mFileVersion;
		public final long mFileSize;

		XAPKFile(boolean isMain, int fileVersion, long fileSize) {
			mIsMain = isMain;
			mFileVersion = fileVersion;
			mFileSize = fileSize;
		}

		String getFullPath() {
			// Returns an empty string when the file is missing or its size differs from mFileSize,
			// otherwise its full path; callers hand this path to native code and zip4j.
			String obbFileName = Helpers.getExpansionAPKFileName(AppActivity.instance_, mIsMain, mFileVersion);
			if (!Helpers.doesFileExist(instance_, obbFileName, mFileSize, true)) {
				return "";
			}
			return Helpers.generateSaveFileName(AppActivity.instance_, obbFileName);
		}

		/**
		 * Same size-checked existence test as getFullPath, without building the path.
		 */
		boolean localFileExists() {
			String obbFileName = Helpers.getExpansionAPKFileName(AppActivity.instance_, mIsMain, mFileVersion);
			return Helpers.doesFileExist(instance_, obbFileName, mFileSize, true);
		}
	}
	/**
	 * The only expansion file handled; its version and byte size must match the file on storage
	 * for isXAPKFilesDelivered to be true.
	 */
	XAPKFile mainAPKFile_ = new XAPKFile(true, 32, 22723560L);

	/**
	 * Proxy to the download service, set in onServiceConnected.
	 */
	private IDownloaderService remoteService_;
	/**
	 * Non-null while a download session is wired up: created in initializeXAPKDownloadUI,
	 * reconnected in onStart, disconnected in onStop, and cleared only by
	 * cancelDownloadExpansionFiles.
	 */
	private IStub downloaderClientStub_;

	private boolean statePaused_;
	/**
	 * Last downloader state shown in the dialog, starting at 0; setDownloadState compares against
	 * it to skip repeated states.
	 */
	private int downloadState_;

	private void initializeXAPKDownloadUI() {
		// Creating the stub ties it to ExpDownloaderService; connect then leads to
		// onServiceConnected and to state and progress callbacks on this activity.
		downloaderClientStub_ = DownloaderClientMarshaller.CreateStub(this, ExpDownloaderService.class);
		downloaderClientStub_.connect(this);
	}

	boolean isXAPKFilesDelivered() {
		return mainAPKFile_.localFileExists();
	}

	void validateXAPKFilesAsync() {
		// The dialog is shown in onPreExecute and hidden in onPostExecute, both on the UI thread,
		// while the zip check runs on a background thread.
		AsyncTask<Object, DownloadProgressInfo, Boolean> validationTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>() {
			@Override
			protected void onPreExecute() {
				__showLoadingHUD(KGlobalValueManager.getStringValue("VALIDATE_ZIP_TITLE"), KGlobalValueManager.getStringValue("VALIDATE_ZIP_MESSAGE"));
				super.onPreExecute();
			}
			@Override
			protected Boolean doInBackground(Object... params) {
				return validateXAPKFiles();
			}
			@Override
			protected void onProgressUpdate(DownloadProgressInfo... values) {
				super.onProgressUpdate(values);
			}
			@Override
			protected void onPostExecute(Boolean result) {
				// On success the file's path is set on the native side directly, before the
				// VALIDATE_EVENT result is queued, so the path is in place when the result is
				// delivered.
				if (result) {
					// success
					Cocos2dxHelper.nativeSetMainXApkPath(instance_.mainAPKFile_.getFullPath());
					runNativeExpansionFileDownloadCallback(XAPKEventId.VALIDATE_EVENT.getValue(), XAPKResultId.OK_VALIDATE_ZIP.getValue());
				}
				else {
					// failure
					runNativeExpansionFileDownloadCallback(XAPKEventId.VALIDATE_EVENT.getValue(), XAPKResultId.ERROR_VALIDATE_ZIP.getValue());
				}
				__hideLoadingHUD();
				super.onPostExecute(result);
			}
		};

		// The single argument is not read by doInBackground.
		validationTask.execute(new Object());
	}

	private boolean validateXAPKFiles() {
		boolean retVal = true;

		// A missing or size-mismatched file gives an empty path, and any exception from opening or
		// checking it counts as invalid, so the method returns false rather than throwing.
		if (mainAPKFile_ != null) {
			String obbFilePath = mainAPKFile_.getFullPath();
			try { 
				// zip4j reports whether the file can be read as a zip archive; no entries are
				// extracted.
				ZipFile zipFile = new ZipFile(obbFilePath); 
				retVal = zipFile.isValidZipFile();
			} 
			catch (ZipException e) { 
				e.printStackTrace();
				retVal = false;
			} 
			catch (Exception e) { 
				e.printStackTrace();
				retVal = false;
			}
		}
		else {
			retVal = false;
		}

		return retVal;
	}

	private void downloadXAPKFiles() {
		// An already-present file skips the download and is reported as OK_NO_REQUIRED without the
		// zip check a fresh download gets.
		if (isXAPKFilesDelivered()) {
			// expansion files already exist
			Cocos2dxHelper.nativeSetMainXApkPath(instance_.mainAPKFile_.getFullPath());
			runNativeExpansionFileDownloadCallback(XAPKEventId.DOWNLOAD_EVENT.getValue(), XAPKResultId.OK_NO_REQUIRED.getValue());
		}
		else {
			// While mobile data is active the user must confirm: Cancel reports ERROR_CANCELED and
			// OK continues as on any other network. The dialog cannot be dismissed without a
			// choice.
			if (isUsing3GNetwork()) {
				AlertDialog.Builder alert = new AlertDialog.Builder(instance_);

				alert.setTitle(KGlobalValueManager.getStringValue("CONFIRM_DOWNLOAD_USING_3G_TITLE"));
				alert.setMessage(KGlobalValueManager.getStringValue("CONFIRM_DOWNLOAD_USING_3G_MESSAGE"));
				alert.setCancelable(false);

				alert.setPositiveButton(KGlobalValueManager.getStringValue("OK"), new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
						startDownloadXAPKFiles();
					} 
				});
				alert.setNegativeButton(KGlobalValueManager.getStringValue("CANCEL"), new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
						runNativeExpansionFileDownloadCallback(XAPKEventId.DOWNLOAD_EVENT.getValue(), XAPKResultId.ERROR_CANCELED.getValue());
					} 
				});
 
				AlertDialog alertDialog = alert.create();
				alertDialog.show();
			}
			else {
				startDownloadXAPKFiles();
			}
		}
	}

	private void startDownloadXAPKFiles() {
		try {
			Intent launchIntent = getIntent();
			// Rebuilds the intent that launched this activity, keeping its action and categories,
			// so the pending intent given to the download service reopens this activity; CLEAR_TOP
			// removes activities stacked above it.
			Intent intentToLaunchThisActivityFromNotification = new Intent(this, getClass());
			intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
			if (launchIntent.getCategories() != null) {
				for (String category : launchIntent.getCategories()) {
					intentToLaunchThisActivityFromNotification.addCategory(category);
				}
			}

			// FLAG_UPDATE_CURRENT makes a later call with request code 0 replace the extras of an
			// existing pending intent instead of keeping old ones.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);

			int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, ExpDownloaderService.class);
			// Any result other than NO_DOWNLOAD_REQUIRED means the service is starting a download,
			// so the client stub is created to receive its callbacks.
			if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
				initializeXAPKDownloadUI();
			}
			else {
				// The service itself may find nothing to download; OK_NO_REQUIRED is then reported
				// without connecting a stub.
				runNativeExpansionFileDownloadCallback(XAPKEventId.DOWNLOAD_EVENT.getValue(), XAPKResultId.OK_NO_REQUIRED.getValue());
			}
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// Both a missing package and any other exception report ERROR_DOWNLOAD to native code.
			runNativeExpansionFileDownloadCallback(XAPKEventId.DOWNLOAD_EVENT.getValue(), XAPKResultId.ERROR_DOWNLOAD.getValue());
		}
		catch (Exception e) {
			e.printStackTrace();
			runNativeExpansionFileDownloadCallback(XAPKEventId.DOWNLOAD_EVENT.getValue(), XAPKResultId.ERROR_DOWNLOAD.getValue());
		}
	}

	private void setDownloadState(int newState) {
		// Only a change of state rewrites the dialog, using the library's string resource for that
		// state as the message.
		if (downloadState_ != newState) {
			downloadState_ = newState;
			__showLoadingHUD(KGlobalValueManager.getStringValue("DOWNLOADING_UPDATES"), getResources().getString(Helpers.getDownloaderStringResourceIDFromState(newState)));
		}
	}

	@Override
	public void onServiceConnected(Messenger m) {
		// Wraps the service's messenger in a proxy; passing the stub's messenger to
		// onClientUpdated tells the service where to send updates, and is skipped once
		// cancelDownloadExpansionFiles has dropped the stub.
		remoteService_ = DownloaderServiceMarshaller.CreateProxy(m);
		if (downloaderClientStub_ != null) {
			remoteService_.onClientUpdated(downloaderClientStub_.getMessenger());
		}
	}

	@Override
	public void onDownloadStateChanged(int newState) {
		// The dialog is updated first, then the state is translated. Only COMPLETED and the
		// failure or pause states produce a result; connecting, fetching, downloading and unlisted
		// states stay UNKNOWN_RESULT and send nothing.
		setDownloadState(newState);
		XAPKResultId translatedResult = XAPKResultId.UNKNOWN_RESULT;
		boolean failed = false;

		switch (newState)
		{
			case IDownloaderClient.STATE_FAILED_UNLICENSED:
				translatedResult = XAPKResultId.ERROR_UNLICENSED;
				failed = true;
				break;
			case IDownloaderClient.STATE_FAILED_FETCHING_URL:
				translatedResult = XAPKResultId.ERROR_REMOTE_FILE_NOT_FOUND;
				failed = true;
				break;
			case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
				translatedResult = XAPKResultId.ERROR_SDCARD_FULL;
				failed = true;
				break;
			case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
				translatedResult = XAPKResultId.ERROR_NEED_WIFI;
				failed = true;
				break;
			case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
				translatedResult = XAPKResultId.ERROR_NEED_3G;
				failed = true;
				break;
			case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
				translatedResult = XAPKResultId.ERROR_NO_SDCARD;
				failed = true;
				break;
			case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
				translatedResult = XAPKResultId.ERROR_NETWORK_UNAVAILABLE;
				failed = true;
				break;
			case IDownloaderClient.STATE_FAILED_CANCELED:
				translatedResult = XAPKResultId.ERROR_DOWNLOAD;
				failed = true;
				break;
			case IDownloaderClient.STATE_PAUSED_ROAMING:
				translatedResult = XAPKResultId.ERROR_ROAMING;
				failed = true;
				break;
			case IDownloaderClient.STATE_FAILED:
				translatedResult = XAPKResultId.ERROR_DOWNLOAD;
				failed = true;
				break;
			case IDownloaderClient.STATE_COMPLETED:
				translatedResult = XAPKResultId.OK_DOWNLOAD;
				break;
			case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
				translatedResult = XAPKResultId.ERROR_DOWNLOAD;
				failed = true;
				break;
			case IDownloaderClient.STATE_CONNECTING:
			case IDownloaderClient.STATE_FETCHING_URL:
			case IDownloaderClient.STATE_DOWNLOADING:
			default:
				break;
		}

		// A COMPLETED download sends DOWNLOAD_EVENT with OK_DOWNLOAD here and VALIDATE_EVENT later
		// from validateXAPKFilesAsync, so native code receives two results for one successful
		// download.
		if( translatedResult != XAPKResultId.UNKNOWN_RESULT )
		{
			runNativeExpansionFileDownloadCallback(XAPKEventId.DOWNLOAD_EVENT.getValue(), translatedResult.getValue());
		}

		if (translatedResult == XAPKResultId.OK_DOWNLOAD) {
			validateXAPKFilesAsync();
		}
		else {
			// Failure and pause states close the dialog; for COMPLETED it stays up, and
			// validateXAPKFilesAsync replaces its text and hides it when done.
			if (failed) {
				__hideLoadingHUD();
			}
		}
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		// Truncated integer percentage of overall bytes: 5,000,000 of 22,723,560 gives 500,000,000
		// / 22,723,560 = 22, shown as "22%" after the localized prefix.
		String progressText = Long.toString(progress.mOverallProgress * 100 / progress.mOverallTotal) + "%";
		final String text = KGlobalValueManager.getStringValue("DOWNLOADING_PROGRESS") + progressText;

		__showLoadingHUD(KGlobalValueManager.getStringValue("DOWNLOADING_UPDATES"), text);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// On return the stub connects again, so the download's results reach native code.
		if (downloaderClientStub_ != null) {
			downloaderClientStub_.connect(this);
		}
	}

	@Override
	protected void onStop() {
		// The stub is only disconnected here, and onStart connects it again.
		// cancelDownloadExpansionFiles also drops the reference.
		if (downloaderClientStub_ != null) {
			downloaderClientStub_.disconnect(this);
		}
		super.onStop();
	}

	public static void runNativeExpansionFileDownloadCallback(final int event, final int result) {
		// Native code is called on the GL thread through queueEvent instead of the caller's
		// thread, in the order the events were queued.
		glSurface_.queueEvent(new Runnable() {
			@Override public void run() {
				nativeExpansionFileDownloadCallback(event, result);
			}
		});
	}

	// Others

	// Check mobile network status
	public static boolean isUsing3GNetwork() {  
		boolean    result = false;  
		ConnectivityManager connectivityManager = (ConnectivityManager)instance_.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			// Only the mobile network type is examined; the method returns true when mobile data
			// is connected or connecting, Wi-Fi state is not consulted, and a missing service or
			// info gives false.
			NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (info != null) {
				result = info.isConnectedOrConnecting();
			}
		}
		return result;
	}

	public static void openTwitterProfile(String userName) {
		try {
			// Tries the Twitter app's own URI scheme first; when no app handles it startActivity
			// throws and the catch opens the profile's web page instead.
			instance_.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("twitter://user?screen_name=" + userName)));
		}
		catch (Exception e) {
			instance_.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://twitter.com/#!/" + userName)));
		}
	}

	public static String getAppVersionString() {
		// Get the App Version
		PackageManager packageManager = instance_.getPackageManager();
		String packageName = instance_.getPackageName();

		// Stays an empty string if the package lookup fails.
		String myVersionName = "";
		try {
			myVersionName = packageManager.getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return myVersionName;
	}

	public static String getSystemVersionString() {
		// The numeric API level, e.g. "19", not the release name.
		return String.valueOf(Build.VERSION.SDK_INT);
	}

	public static String getTimeZoneString() {
		TimeZone timeZone = TimeZone.getDefault();
		// Long display name of the default time zone in the default locale, not its ID.
		String displayName = timeZone.getDisplayName();
		return displayName;
	}

	public static String getSystemLocale() {
		// Language code only, e.g. "en" for any English locale regardless of country.
		return Locale.getDefault().getLanguage();
	}

	public static boolean zipUserData(String sourceFileListString, String zipFilePath) {
		// Source paths arrive as one string joined by "||"; the regex escapes both bars, so
		// "a.dat||b.dat" yields two files.
		String[] fileList = sourceFileListString.split("\\|\\|");
		boolean zipOK = true;
		ZipFile zipFile = null;
		try {
			// Failure to open the target or to add the files sets the result to false; all files
			// are added in one call with deflate at normal level.
			zipFile = new ZipFile(zipFilePath);
		}
		catch (ZipException e1) {
			e1.printStackTrace();
			zipOK = false;
		}

		if (zipFile != null) {
			ArrayList<File> filesToAdd = new ArrayList<File>();
			for (int i=0; i<fileList.length; i++ ) {
				filesToAdd.add(new File(fileList[i]));
			}

			ZipParameters parameters = new ZipParameters();
			parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE); // set compression method to deflate compression
			parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);

			try {
				zipFile.addFiles(filesToAdd, parameters);
			}
			catch (ZipException e) {
				e.printStackTrace();
				zipOK = false;
			}
		}

		return zipOK;
	}

	public static boolean unzipUserData(String zipFilePath, String outputFolderPath) {
		ZipFile zipFile = null;
		boolean unzipOK = true;

		try {
			// The archive is checked before extracting, so a missing or non-zip file returns false
			// without extractAll being called.
			zipFile = new ZipFile(zipFilePath);
			if (!zipFile.isValidZipFile()) {
				unzipOK = false;
			}
		}
		catch (ZipException e1) {
			e1.printStackTrace();
			unzipOK = false;
		}

		// extractAll writes the entries under outputFolderPath; an exception during extraction
		// makes the method return false.
		if (unzipOK && zipFile != null) {
			try {
				zipFile.extractAll(outputFolderPath);
			}
			catch (ZipException e) {
				e.printStackTrace();
				unzipOK = false;
			}
		}

		return unzipOK;
	}

}
