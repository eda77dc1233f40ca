package com.quasania.trip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** What the tests share: the app's start, the main looper and the dialogs shown. */
abstract class AppTest {

	/** Each test starts as a fresh process of the app would: no demo, nothing to sync. */
	@org.junit.Before
	public void freshProcess() {
		MainActivity.demoPeriod = false;
		MainActivity.callSync = false;
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return app().getSharedPreferences("AppPref_TS", Context.MODE_PRIVATE);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for work done on other threads. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1800 && !condition.call(); i++) {
			idle();
			Thread.sleep(50);
		}
		assertTrue("timed out", condition.call());
	}

	static org.robolectric.android.controller.ActivityController<MainActivity> mainController;

	/** Launches the manifest's launcher and follows QueryInventory to the activity it starts. */
	static MainActivity launch() {
		// An installed app is always signed and holds the normal permission INTERNET; Robolectric's package is neither.
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).signatures = new Signature[]{new Signature("0123")};
		shadowOf((android.app.Application) app()).grantPermissions(android.Manifest.permission.INTERNET);
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		Activity gate = Robolectric.buildActivity(QueryInventory.class, launcher).setup().get();
		Intent next = shadowOf(gate).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(gate.isFinishing());
		mainController = Robolectric.buildActivity(MainActivity.class, next).setup();
		idle();
		return mainController.get();
	}

	/** Launches and leaves the first launch's login screen by Back, as a user who skips it. */
	static MainActivity launchSkippingLogin() {
		MainActivity main = launch();
		main.onBackPressed();
		idle();
		return main;
	}

	/** Grants what the activity asked for last and hands it the answer, as a tap on Allow would. */
	static void allow(Activity activity) {
		org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		shadowOf(activity).getNextStartedActivityForResult(); // the system's permission screen
		shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		idle();
	}

	static AlertDialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return (AlertDialog) dialog;
	}

	static String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	static void clickRow(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		idle();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void type(View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
	}
}
