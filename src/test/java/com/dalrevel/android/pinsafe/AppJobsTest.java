/*
 * Drives the app's screens under Robolectric for the jobs that need no network. Each test opens an
 * activity, clicks views by id, runs the main looper, and checks the next started activity, shown
 * text, toasts, dialogs or what the db adaptors read back. The static helpers at the top are
 * imported by RulesTest and ServerJobsTest, so changing their signatures affects those classes
 * too. storeStrings, setPolicy and setSettings write straight through the adaptors, opening and
 * closing them around each call, so an activity opened afterwards reads the new state.
 */
package com.dalrevel.android.pinsafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalrevel.android.pinsafe.db.PolicyOptionsDbAdaptor;
import com.dalrevel.android.pinsafe.db.SecurityStringsDbAdaptor;
import com.dalrevel.android.pinsafe.db.SettingsDbAdaptor;
import com.dalrevel.util.Utils;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs that need no server, each started by touch from its screen. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

	/**
	 * The application context of the current Robolectric run.
	 */
	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static void idle() {
		// Runs everything posted to the main looper, so click handlers and dialog results have
		// landed before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T extends Activity> T open(Class<T> cls) {
		// setup drives the activity through its start-up lifecycle until it is visible.
		return Robolectric.buildActivity(cls).setup().get();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Idling after the click lets work the click posted finish before the caller checks
		// anything.
		idle();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static Class<?> started(Activity activity) {
		// getNextStartedActivity removes the intent it returns, so each call reads the next
		// activity started, in order.
		return classOf(shadowOf(activity).getNextStartedActivity());
	}

	static Class<?> classOf(Intent intent) {
		try {
			// Expects an explicit intent. A class that cannot be loaded becomes an AssertionError,
			// so callers need no checked exception.
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Builds 99 ten-digit strings spaced 1111111 apart: index 0 is "1234567890", index 1 is
	 * "1235679001", and index 98 is 1234567890 + 108888878 = "1343456768". They replace whatever
	 * strings were stored, and the array is returned so tests can compare positions.
	 */
	static String[] storeStrings() {
		String[] strings = new String[99];
		for (int i = 0; i < strings.length; i++) strings[i] = String.format("%010d", 1234567890L + i * 1111111L);
		SecurityStringsDbAdaptor keys = new SecurityStringsDbAdaptor(app());
		keys.open();
		keys.replaceKeys(strings);
		keys.close();
		return strings;
	}

	static void setPolicy(int key, boolean value) {
		PolicyOptionsDbAdaptor policies = new PolicyOptionsDbAdaptor(app());
		policies.open();
		// The whole stored table is read, one entry is changed and the table is saved back, so the
		// other policies keep their values; flags are stored as the strings "TRUE" or "FALSE".
		Hashtable<Integer, String> table = policies.getCurrentlyStoredPolicyTable();
		table.put(key, value ? "TRUE" : "FALSE");
		policies.save(table);
		policies.close();
	}

	static boolean policy(int key) {
		PolicyOptionsDbAdaptor policies = new PolicyOptionsDbAdaptor(app());
		policies.open();
		boolean value = policies.PermissionIsTrue(key);
		policies.close();
		return value;
	}

	static void setSettings(boolean useUcid, String user, String url, int port, String context) {
		SettingsDbAdaptor settings = new SettingsDbAdaptor(app());
		settings.open();
		settings.setSettings(useUcid, user, "", url, port, context);
		settings.close();
	}

	static AlertDialog latestAlert() {
		// The most recent AlertDialog shown in this run, whichever screen opened it.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void homeStartsAndItsButtonsOpenTheirScreens() {
		// The package's launch intent has to resolve to Home before Home's buttons are checked one
		// by one.
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		assertEquals(Home.class, classOf(launch));
		Home home = open(Home.class);
		click(home, R.id.enter_pin_button);
		assertEquals(OTC.class, started(home));
		click(home, R.id.settings_button);
		assertEquals(Settings.class, started(home));
		click(home, R.id.options_button);
		assertEquals(Options.class, started(home));
	}

	@Test
	public void menuShowsEachScreensHelpAndTheAbout() {
		// screens and areas are parallel arrays: the help text at index i belongs to the screen at
		// index i.
		Class<?>[] screens = { Home.class, OTC.class, Settings.class, Provision.class };
		int[] areas = { R.string.help_area_home_text, R.string.help_area_otc_text,
				R.string.help_area_settings_text, R.string.help_area_provision_text };
		for (int i = 0; i < screens.length; i++) {
			Activity screen = open(screens[i].asSubclass(Activity.class));
			shadowOf(screen).clickMenuItem(Home.MENU_ID_HELP);
			Intent help = shadowOf(screen).getNextStartedActivity();
			assertEquals(Help.class, classOf(help));
			// Help is built from the exact intent the menu sent, so the help area travels only in
			// its extras.
			Help shown = Robolectric.buildActivity(Help.class, help).setup().get();
			assertEquals(app().getString(areas[i]), text(shown, R.id.help_text));
			assertEquals(app().getString(R.string.help_dialog_title), shown.getTitle().toString());
		}
		Home home = open(Home.class);
		// About is shown as a dialog by the shared menu handler, so no activity may be started;
		// the final assert checks this.
		shadowOf(home).clickMenuItem(Home.MENU_ID_ABOUT);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		// The about layout's root is the first child of the dialog's content frame, and its second
		// child is expected to hold the about text, so reordering that layout breaks this check.
		ViewGroup content = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(app().getString(R.string.swivel_about), ((TextView) content.getChildAt(1)).getText().toString());
		assertEquals(null, shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void settingsAreSavedOnLeavingRestoredAndUndone() {
		// Strings are stored first so the test can see them cleared once the settings change.
		storeStrings();
		ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
		Settings settings = controller.get();
		// This section is shown only while the version spinner is on the post-3.8 entry.
		View part38 = settings.findViewById(R.id.settings_3_8);
		((Spinner) settings.findViewById(R.id.settings_version_spinner)).setSelection(Settings.POST_3_8_INDEX);
		idle();
		assertEquals(View.VISIBLE, part38.getVisibility());
		((Spinner) settings.findViewById(R.id.settings_version_spinner)).setSelection(Settings.PRE_3_8_INDEX);
		idle();
		assertEquals(View.GONE, part38.getVisibility());
		((EditText) settings.findViewById(R.id.settings_user)).setText("alice");
		((EditText) settings.findViewById(R.id.settings_webservice_url)).setText("https://localhost");
		((EditText) settings.findViewById(R.id.settings_webservice_port)).setText("8443");
		((EditText) settings.findViewById(R.id.settings_webservice_context)).setText("/pinsafe");
		// Leaving the screen saves the settings; the toast and the now empty strings table show
		// that a change asks for a new provision and drops the old strings.
		controller.pause().stop().destroy();
		assertEquals("Settings Updated. Provision Required", ShadowToast.getTextOfLatestToast());
		SecurityStringsDbAdaptor keys = new SecurityStringsDbAdaptor(app());
		keys.open();
		assertTrue(keys.getTableOfAllKeys().isEmpty());
		keys.close();

		Settings again = open(Settings.class);
		assertEquals("alice", text(again, R.id.settings_user));
		assertEquals("https://localhost", text(again, R.id.settings_webservice_url));
		assertEquals("8443", text(again, R.id.settings_webservice_port));
		assertEquals("/pinsafe", text(again, R.id.settings_webservice_context));
		((EditText) again.findViewById(R.id.settings_user)).setText("bob");
		// Refresh, confirmed with the positive button, discards the unsaved "bob" and reloads the
		// saved "alice".
		click(again, R.id.refresh_button);
		latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("alice", text(again, R.id.settings_user));
		click(again, R.id.provision_button);
		assertEquals(Provision.class, started(again));
		click(again, R.id.get_settings_button);
		assertEquals(GetServerSettings.class, started(again));
	}

	@Test
	public void optionsOpenThePoliciesWhichShowAndSaveThem() {
		Options options = open(Options.class);
		ListView list = (ListView) options.findViewById(R.id.list_policies);
		// The policy constants also serve as list positions, so item clicks at those positions
		// open each policy's screen.
		list.performItemClick(null, Options.SEC_AUTO_EXTRACT_OTC, 0);
		assertEquals(AutoOTCExtract.class, started(options));
		list.performItemClick(null, Options.SEC_ALLOW_STRING_BROWSING, 0);
		assertEquals(AllowStringBrowsing.class, started(options));

		// With default policies the user may not change the extraction policy and its checkbox is
		// disabled.
		AutoOTCExtract locked = open(AutoOTCExtract.class);
		assertEquals("You are not allowed to change this policy", text(locked, R.id.txt_isPolicyAllowed));
		assertFalse(locked.findViewById(R.id.cbx_promptForPIN).isEnabled());

		setPolicy(PolicyOptionsDbAdaptor.ALLOWED_TO_SET_AUTO_EXTRACT_OTC, true);
		AutoOTCExtract allowed = open(AutoOTCExtract.class);
		assertEquals("You are allowed to change this policy", text(allowed, R.id.txt_isPolicyAllowed));
		CheckBox prompt = (CheckBox) allowed.findViewById(R.id.cbx_promptForPIN);
		assertTrue(prompt.isEnabled());
		// Ticking the checkbox stores PROMPT_FOR_PIN at once, without leaving the screen.
		prompt.performClick();
		assertTrue(policy(PolicyOptionsDbAdaptor.PROMPT_FOR_PIN));

		assertTrue(text(open(AllowStringBrowsing.class), R.id.txt_isPolicyAllowed).endsWith("currently disabled"));
		setPolicy(PolicyOptionsDbAdaptor.ALLOW_STRING_BROWSING, true);
		assertTrue(text(open(AllowStringBrowsing.class), R.id.txt_isPolicyAllowed).endsWith("currently enabled"));
	}

	@Test
	public void otcShowsStepsAndCopiesTheStoredStrings() {
		String[] strings = storeStrings();
		OTC otc = open(OTC.class);
		// With no PIN prompt, the code view shows a header line, then the first stored string
		// followed by its two-digit index ",00"; the counter reads 98, one less than the 99 stored
		// strings, and after one step it reads 97.
		assertEquals("1234567890   \n" + strings[0] + ",00", text(otc, R.id.otc_code));
		assertEquals("98", text(otc, R.id.widget_key_view));
		ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(text(otc, R.id.otc_code), clipboard.getText().toString());
		// Without the browsing policy the previous button is hidden.
		assertEquals(View.INVISIBLE, otc.findViewById(R.id.otc_previous_button).getVisibility());
		click(otc, R.id.widget_next_button);
		assertEquals("1234567890   \n" + strings[1] + ",01", text(otc, R.id.otc_code));
		assertEquals("97", text(otc, R.id.widget_key_view));
	}

	@Test
	public void otcStepsBackOnlyWhenBrowsingIsAllowed() {
		String[] strings = storeStrings();
		setPolicy(PolicyOptionsDbAdaptor.ALLOW_STRING_BROWSING, true);
		OTC otc = open(OTC.class);
		Button previous = (Button) otc.findViewById(R.id.otc_previous_button);
		// With browsing allowed the button is visible but disabled at the first string, and it is
		// enabled once there is a string to go back to.
		assertEquals(View.VISIBLE, previous.getVisibility());
		assertFalse(previous.isEnabled());
		click(otc, R.id.widget_next_button);
		assertTrue(previous.isEnabled());
		click(otc, R.id.otc_previous_button);
		assertEquals("1234567890   \n" + strings[0] + ",00", text(otc, R.id.otc_code));
	}

	@Test
	public void otcPromptsForThePinAndShowsTheExtractedCode() {
		String[] strings = storeStrings();
		setPolicy(PolicyOptionsDbAdaptor.PROMPT_FOR_PIN, true);
		OTC otc = open(OTC.class);
		AlertDialog prompt = latestAlert();
		assertTrue(prompt.isShowing());
		// While the PIN prompt is open, no code is shown.
		assertEquals("", text(otc, R.id.otc_code));
		EditText pin = (EditText) shadowOf(prompt).getView();
		pin.setText("1290");
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Utils.GetCodeFromStringUsingPin(strings[0], "1290") + ",00", text(otc, R.id.otc_code));
		// PIN "1290" picks positions 1, 2, 9 and 10, a 0 meaning the tenth character; for
		// "1234567890" that gives "1", "2", "9" and "0", so the code equals the PIN.
		assertEquals(strings[0].substring(0, 2) + strings[0].charAt(8) + strings[0].charAt(9), Utils.GetCodeFromStringUsingPin(strings[0], "1290"));
	}

	@Test
	public void otcWithoutStringsOffersTheUpdateOrSaysNoSettings() {
		// With no strings and no user the screen only reports missing settings; once a user is set
		// it offers to update the strings.
		open(OTC.class);
		assertEquals(app().getString(R.string.no_settings_text) + " User Not Set", ShadowToast.getTextOfLatestToast());
		setSettings(false, "alice", "https://localhost", 8443, "/pinsafe");
		open(OTC.class);
		assertEquals(app().getString(R.string.update_keys_dialog_text), shadowOf(latestAlert()).getMessage().toString());
	}

	@Test
	public void widgetShowsTheCurrentStringAndStepsOnNext() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
		int id = widgets.createWidget(SwivelKeyWidget.class, R.layout.swivel_appwidget);
		View widget = widgets.getViewFor(id);
		// Before any strings exist the widget shows its placeholder; pressing Next after strings
		// are stored shows the first string with ",00", and a second press shows the next string
		// with ",01".
		assertEquals("Press Next\n Or Update Strings", ((TextView) widget.findViewById(R.id.widget_key_view)).getText().toString());
		String[] strings = storeStrings();
		widget.findViewById(R.id.widget_next_button).performClick();
		idle();
		widget = widgets.getViewFor(id);
		assertEquals("1234567890,__\n" + strings[0] + ",00", ((TextView) widget.findViewById(R.id.widget_key_view)).getText().toString());
		widget.findViewById(R.id.widget_next_button).performClick();
		idle();
		widget = widgets.getViewFor(id);
		assertEquals("1234567890,__\n" + strings[1] + ",01", ((TextView) widget.findViewById(R.id.widget_key_view)).getText().toString());
	}

	@Test
	public void provisionAndServerIdRefuseEmptyOrWrongLengthInput() {
		Provision provision = open(Provision.class);
		// Empty input and input of the wrong length are refused with toasts before any dialog
		// opens; GetServerSettings refuses both with alerts and stays open.
		click(provision, R.id.gss_done);
		assertEquals("Please enter a provision code before attempting to provision.", ShadowToast.getTextOfLatestToast());
		((EditText) provision.findViewById(R.id.enter_provision)).setText("ABC");
		click(provision, R.id.gss_done);
		assertEquals("Provision code must be 10 characters long, Please check and try again.", ShadowToast.getTextOfLatestToast());
		assertEquals(null, ShadowDialog.getLatestDialog());

		GetServerSettings servers = open(GetServerSettings.class);
		click(servers, R.id.gss_done);
		assertEquals("Server ID Cannot be blank - please enter code and try again.", shadowOf(latestAlert()).getMessage().toString());
		((EditText) servers.findViewById(R.id.enter_server_id)).setText("12345");
		click(servers, R.id.gss_done);
		assertEquals("Server ID should contain 10 numbers - please check and try again.", shadowOf(latestAlert()).getMessage().toString());
		assertFalse(servers.isFinishing());
	}
}
