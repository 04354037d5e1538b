package com.dalrevel.android.pinsafe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as a phone's launcher does, under Robolectric, and prints what its screen shows.
 * Not a test: run it with `see README.md`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		// The link system property chooses a link to open; left empty, the launcher entry is used.
		String link = System.getProperty("link", "");
		Intent launch = link.isEmpty()
				? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg)
				: tap(link);
		Class<? extends Activity> cls = handlerOf(launch);
		// Null when no activity's filter takes the intent.
		if (cls == null) {
			System.out.println("== " + pkg + " does not handle " + link);
			return;
		}
		// The intent is passed in so the activity sees the link's data.
		Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
		settle();
		System.out.println("== " + activity.getTitle() + " (" + cls.getSimpleName() + ")");
		print(activity.getWindow().getDecorView());
		// Only the latest dialog and toast are printed, and the dialog only while it is showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog");
			print(dialog.getWindow().getDecorView());
		}
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	/** The intent a tapped link sends. */
	static Intent tap(String link) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
	}

	/** The activity the manifest's filters choose for an intent, or null when none takes it. */
	static Class<? extends Activity> handlerOf(Intent intent) throws ClassNotFoundException {
		// Returns null when no filter in the manifest matches.
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		return target == null ? null : Class.forName(target.activityInfo.name).asSubclass(Activity.class);
	}

	/**
	 * Lets the looper and background work settle: a progress dialog stays up while a request
	 * runs, for a bounded time.
	 */
	static void settle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		// Polls every 50 ms for at most 30 seconds, and only while the latest dialog is a showing
		// ProgressDialog. At the deadline it returns even if the dialog is still up.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
				&& ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& ShadowDialog.getLatestDialog().isShowing();) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void print(View view) {
		// A view that is not VISIBLE is skipped with all its children; texts print in tree order.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
