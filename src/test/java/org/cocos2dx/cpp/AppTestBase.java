/*
 * Gives each test a freshly launched activity and an empty queue of native calls. The shadows
 * replace the native callbacks of five classes, so Java code that would call into the engine
 * appends a list to calls instead. Tests read these lists in order with nextCall, which also runs
 * the main looper so that work posted back to the main thread can finish. setMobileData controls
 * what the connectivity service reports for the mobile network.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Starts the game as Android does, through the manifest's launcher entry, and stands in for the
 * native half: each native callback is recorded, its name first, then its arguments.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTestBase.App.class, AppTestBase.TextBox.class, AppTestBase.Twitter.class, AppTestBase.Http.class, AppTestBase.Store.class})
public abstract class AppTestBase {

	// A blocking queue, so callbacks recorded on other threads can be waited for with a timeout.
	// It is static and lives across tests.
	static final BlockingQueue<List<Object>> calls = new LinkedBlockingQueue<List<Object>>();

	protected ActivityController<? extends Activity> controller;
	protected Activity activity;

	@Before
	public void startGame() throws Exception {
		// Cleared first so that calls left over from an earlier test are not read as this test's.
		calls.clear();
		Context context = RuntimeEnvironment.getApplication();
		// The launcher class is looked up from the manifest's launch intent rather than named.
		// setup() then takes it all the way to a resumed, visible state.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		controller = Robolectric.buildActivity(launcher, launch).setup();
		activity = controller.get();
	}

	// The next native callback; background work and the main looper run meanwhile.
	static List<Object> nextCall() throws InterruptedException {
		// Tries at most 1000 rounds of a main-looper idle plus a 10 ms poll, roughly 10 s, before
		// failing. Idling in each round lets main-thread work that leads to a callback run.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			List<Object> call = calls.poll(10, TimeUnit.MILLISECONDS);
			if (call != null) {
				return call;
			}
		}
		fail("no native callback");
		// Never reached, because fail throws.
		return null;
	}

	void setMobileData(boolean connected) {
		NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		// The detailed state is taken by name from the plain state (CONNECTED or DISCONNECTED), so
		// the two enums agree. Only the mobile network type is set.
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_MOBILE, 0, true, state);
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
	}

	// The tag comes first and the arguments keep their boxed types, so tests must write a long as
	// 11L, not 11, for list equality to hold.
	static void record(Object... call) {
		calls.add(Arrays.asList(call));
	}

	// Replaces only the native expansion-file callback; the rest of the activity keeps
	// ShadowActivity's behaviour.
	@Implements(AppActivity.class)
	public static class App extends ShadowActivity {
		@Implementation
		protected static void nativeExpansionFileDownloadCallback(int event, int result) {
			record("xapk", event, result);
		}
	}

	@Implements(TextBoxDialog.class)
	public static class TextBox {
		@Implementation
		protected static void nativeTextBoxDialogCallback(long callbackAddress, int buttonPressed) {
			record("textBox", callbackAddress, buttonPressed);
		}
	}

	@Implements(KTwitterManager.class)
	public static class Twitter {
		@Implementation
		protected static void nativeTwitterShareCallback(long callbackAddress, int success) {
			record("twitter", callbackAddress, success);
		}
	}

	@Implements(KHttpManager.class)
	public static class Http {
		/**
		 * The JSON result is recorded in parameter order: tag, callback address, task id, success
		 * flag, status code, body.
		 */
		@Implementation
		protected static void nativeHTTPJSONOnCompleteCallback(long callbackAddress, String taskId, int success, int statusCode, String response) {
			record("json", callbackAddress, taskId, success, statusCode, response);
		}

		@Implementation
		protected static void nativeHTTPFileDownloadOnCompleteCallback(long callbackAddress, String taskId, int success, int statusCode, String remoteUrl, String localFilePath) {
			record("file", callbackAddress, taskId, success, statusCode, remoteUrl, localFilePath);
		}
	}

	@Implements(KStoreHelper.class)
	public static class Store {
		/**
		 * Store events are recorded as address, event id, result, sku info and purchase data.
		 */
		@Implementation
		protected static void nativeIAPCallback(long callbackAddress, int eventId, int eventResult, String skuInfo, String purchaseData) {
			record("iap", callbackAddress, eventId, eventResult, skuInfo, purchaseData);
		}
	}
}
