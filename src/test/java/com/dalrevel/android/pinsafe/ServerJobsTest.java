/*
 * Runs the jobs that call the server end to end under Robolectric against an AuthServerStub. The
 * stub is started before each test and stopped after it, with user alice holding CODE, the server
 * id SERVER_ID and two policies ON. Each test points the settings at the stub's https port through
 * useStub, presses a job's button or follows a link, confirms the prompt, then waits in
 * Launcher.settle while a progress dialog is up. Results are read from toasts, alerts, the widget
 * and the settings and strings tables, with the stub's batchOf giving the strings it served.
 */
package com.dalrevel.android.pinsafe;

import static com.dalrevel.android.pinsafe.AppJobsTest.app;
import static com.dalrevel.android.pinsafe.AppJobsTest.click;
import static com.dalrevel.android.pinsafe.AppJobsTest.idle;
import static com.dalrevel.android.pinsafe.AppJobsTest.latestAlert;
import static com.dalrevel.android.pinsafe.AppJobsTest.open;
import static com.dalrevel.android.pinsafe.AppJobsTest.started;
import static com.dalrevel.android.pinsafe.AppJobsTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrevel.android.pinsafe.db.SecurityStringsDbAdaptor;
import com.dalrevel.android.pinsafe.db.SettingsDbAdaptor;
import com.dalrevel.util.Utils;

import authserver.AuthServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/** The jobs that talk to the server, each started by touch, against the stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
	/**
	 * Alice's provision code in the stub; ten characters, the length Provision accepts.
	 */
	private static final String CODE = "AB12CD34EF";
	/**
	 * Ten digits, the length GetServerSettings accepts; the stub answers only this id.
	 */
	private static final String SERVER_ID = "1234567890";
	private AuthServerStub stub;

	@Before
	public void startStub() throws Exception {
		stub = AuthServerStub.start("--user", "alice=" + CODE, "--server-id", SERVER_ID,
				"--policy", "promptForPinOTCExtraction=ON", "--policy", "allowUserToBrowseStrings=ON");
		// Publishes the stub's plain http address under pinsafe.directory.url, the address the
		// server-id tests rely on.
		System.setProperty("pinsafe.directory.url", "http://" + AuthServerStub.HOSTNAME + ":" + stub.httpPort());
	}

	@After
	public void stopStub() {
		stub.stop();
	}

	private void useStub(boolean useUcid, String user) {
		// Every download goes to the stub's https port under the context "/pinsafe".
		AppJobsTest.setSettings(useUcid, user, "https://" + AuthServerStub.HOSTNAME, stub.httpsPort(), "/pinsafe");
	}

	private static void answerYes() throws InterruptedException {
		latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Settling after the click waits for the request's progress dialog to close, so the result
		// toast or alert is the latest one.
		Launcher.settle();
	}

	private static String[] storedStrings() {
		SecurityStringsDbAdaptor keys = new SecurityStringsDbAdaptor(app());
		keys.open();
		// The table's values come back in no fixed order, so they are sorted before they are
		// compared.
		String[] strings = keys.getTableOfAllKeys().values().toArray(new String[0]);
		keys.close();
		return sorted(strings);
	}

	private static String[] sorted(String[] strings) {
		// The array is cloned so the caller's array keeps its order; tests still read batch[0]
		// after comparing.
		String[] copy = strings.clone();
		java.util.Arrays.sort(copy);
		return copy;
	}

	private static String setting(String column) {
		SettingsDbAdaptor settings = new SettingsDbAdaptor(app());
		settings.open();
		try {
			// A SettingsException fails the test as an AssertionError, and the adaptor is closed
			// in every case.
			Cursor row = settings.getSettings();
			String value = row.getString(row.getColumnIndexOrThrow(column));
			row.close();
			return value;
		} catch (SettingsException e) {
			throw new AssertionError(e);
		} finally {
			settings.close();
		}
	}

	private static boolean provisioned() {
		SettingsDbAdaptor settings = new SettingsDbAdaptor(app());
		settings.open();
		boolean provisioned = settings.isProvisioned();
		settings.close();
		return provisioned;
	}

	@Test
	public void updateKeysFromHomeStoresTheStringsAndAppliesThePolicies() throws Exception {
		useStub(false, "alice");
		Home home = open(Home.class);
		click(home, R.id.update_keys_button);
		answerYes();
		assertEquals(app().getString(R.string.strings_update_success), ShadowToast.getTextOfLatestToast());
		String[] batch = stub.batchOf("alice");
		assertArrayEquals(sorted(batch), storedStrings());

		OTC otc = open(OTC.class);
		// The stub sent promptForPinOTCExtraction=ON, so OTC asks for the PIN, and
		// allowUserToBrowseStrings=ON makes the previous button visible.
		AlertDialog prompt = latestAlert();
		((EditText) shadowOf(prompt).getView()).setText("4821");
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Utils.GetCodeFromStringUsingPin(batch[0], "4821") + ",00", text(otc, R.id.otc_code));
		assertEquals(View.VISIBLE, otc.findViewById(R.id.otc_previous_button).getVisibility());

		// mallory is unknown to the stub: the download fails with the failure alert and the stored
		// batch stays as it was.
		useStub(false, "mallory");
		click(home, R.id.update_keys_button);
		answerYes();
		assertEquals(app().getString(R.string.failure_dialog_title), shadowOf(latestAlert()).getTitle().toString());
		assertArrayEquals(sorted(batch), storedStrings());
	}

	@Test
	public void updateKeysFromOtcResetsTheIndexFirst() throws Exception {
		useStub(false, "alice");
		AppJobsTest.storeStrings();
		OTC otc = open(OTC.class);
		// Stepping once before updating shows the update restarts the index: the counter then
		// reads 99, the full new batch.
		click(otc, R.id.widget_next_button);
		click(otc, R.id.otc_update_keys_button);
		answerYes();
		assertEquals("99", text(otc, R.id.widget_key_view));
		click(otc, R.id.widget_next_button);
		// The alert that opens on the next step is declined, and the screen then shows the new
		// batch's first string in plain form.
		latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("1234567890   \n" + stub.batchOf("alice")[0] + ",00", text(otc, R.id.otc_code));
	}

	@Test
	public void provisionStoresTheIdAndLaterDownloadsGoByIt() throws Exception {
		// With use_ucid set and no ucid stored, an update first asks for a provision, and
		// answering yes opens Provision.
		useStub(true, "alice");
		Home home = open(Home.class);
		click(home, R.id.update_keys_button);
		assertEquals(app().getString(R.string.provision_dialog_text), shadowOf(latestAlert()).getMessage().toString());
		latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Provision.class, started(home));

		Provision provision = open(Provision.class);
		EditText code = (EditText) provision.findViewById(R.id.enter_provision);
		// A wrong code fails without storing a ucid or marking the app provisioned, and the button
		// stays enabled for another try.
		code.setText("ZZZZZZZZZZ");
		click(provision, R.id.gss_done);
		Launcher.settle();
		assertEquals(app().getString(R.string.failure_dialog_title), shadowOf(latestAlert()).getTitle().toString());
		assertEquals(null, setting("ucid"));
		assertFalse(provisioned());
		assertTrue(provision.findViewById(R.id.gss_done).isEnabled());

		code.setText(CODE);
		click(provision, R.id.gss_done);
		Launcher.settle();
		assertEquals(app().getString(R.string.provision_success), ShadowToast.getTextOfLatestToast());
		// On success the field is cleared, a ucid is stored and use_ucid reads "1".
		assertEquals("", code.getText().toString());
		assertTrue(setting("ucid").length() > 0);
		assertTrue(provisioned());
		assertEquals("1", setting("use_ucid"));

		// Changing the user to bob still downloads alice's batch, because once provisioned the
		// download goes by the stored id.
		AppJobsTest.setSettings(true, "bob", "https://" + AuthServerStub.HOSTNAME, stub.httpsPort(), "/pinsafe");
		click(home, R.id.update_keys_button);
		answerYes();
		assertArrayEquals(sorted(stub.batchOf("alice")), storedStrings());
	}

	@Test
	public void provisionWithoutAUserSaysNoSettingsAndStaysUsable() {
		// With an empty user, provisioning stops with the no-settings toast before any request and
		// leaves the button usable.
		useStub(true, "");
		Provision provision = open(Provision.class);
		((EditText) provision.findViewById(R.id.enter_provision)).setText(CODE);
		click(provision, R.id.gss_done);
		assertEquals(app().getString(R.string.no_settings_text) + " User Not Set", ShadowToast.getTextOfLatestToast());
		assertTrue(provision.findViewById(R.id.gss_done).isEnabled());
	}

	@Test
	public void getServerSettingsFillsTheSettingsFromAServerId() {
		ActivityController<Settings> settings = Robolectric.buildActivity(Settings.class).setup();
		click(settings.get(), R.id.get_settings_button);
		assertEquals(GetServerSettings.class, started(settings.get()));
		// Pausing Settings saves its fields, so resuming it later reloads what GetServerSettings
		// stored.
		settings.pause();

		GetServerSettings unknown = open(GetServerSettings.class);
		((EditText) unknown.findViewById(R.id.enter_server_id)).setText("0000000000");
		click(unknown, R.id.gss_done);
		assertEquals("The server was unable to identify the id. Please check the id and try again.",
				shadowOf(latestAlert()).getMessage().toString());
		assertFalse(unknown.isFinishing());
		assertEquals("https://", setting("webservice_url"));

		GetServerSettings known = open(GetServerSettings.class);
		((EditText) known.findViewById(R.id.enter_server_id)).setText(SERVER_ID);
		click(known, R.id.gss_done);
		// A known id stores the stub's host, https port and context and closes the screen;
		// resuming Settings shows them.
		assertTrue(known.isFinishing());
		settings.resume();
		assertEquals("https://" + AuthServerStub.HOSTNAME, text(settings.get(), R.id.settings_webservice_url));
		assertEquals(Integer.toString(stub.httpsPort()), text(settings.get(), R.id.settings_webservice_port));
		assertEquals("/pinsafe", text(settings.get(), R.id.settings_webservice_context));
	}

	/** Opens a link as a tap does: the manifest's filters choose the activity. */
	private static void follow(String link) throws Exception {
		Intent view = Launcher.tap(link);
		// setup starts the activity the manifest chose, and it acts on the link as it starts.
		Robolectric.buildActivity(Launcher.handlerOf(view), view).setup();
		Launcher.settle();
	}

	@Test
	public void linksProvisionAndFetchSettings() throws Exception {
		// Before any settings exist, a provision link reports the missing user; a link with an
		// unknown task gets the error toast.
		follow("swivel://provision/" + CODE);
		assertEquals(app().getString(R.string.no_settings_text) + " User Not Set", ShadowToast.getTextOfLatestToast());
		follow("swivel://unknown/" + CODE);
		assertEquals("An error has occured - please check the link or contact your system administrator",
				ShadowToast.getTextOfLatestToast());

		useStub(true, "alice");
		follow("swivel://provision/" + CODE);
		assertEquals(app().getString(R.string.provision_success), ShadowToast.getTextOfLatestToast());
		String first = setting("ucid");
		assertTrue(first.length() > 0);
		// Provisioning again through the http path replaces the ucid with a new one.
		follow("https://" + AuthServerStub.HOSTNAME + "/SwivelMobileConnector/provision/" + CODE);
		assertNotEquals(first, setting("ucid"));

		// The URL and port are blanked first, so the following asserts pass only if the
		// getsettings link filled them in.
		AppJobsTest.setSettings(false, "alice", "https://", 0, "");
		follow("swivel://getsettings/" + SERVER_ID);
		assertEquals("https://" + AuthServerStub.HOSTNAME, setting("webservice_url"));
		assertEquals(Integer.toString(stub.httpsPort()), setting("webservice_port"));
	}

	@Test
	public void widgetShowsTheNewStringsAfterADownload() throws Exception {
		AppJobsTest.storeStrings();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
		int id = widgets.createWidget(SwivelKeyWidget.class, R.layout.swivel_appwidget);
		// The widget is first stepped onto a stored string, so the later placeholder shows the
		// download reset it.
		widgets.getViewFor(id).findViewById(R.id.widget_next_button).performClick();
		idle();
		useStub(false, "alice");
		click(open(Home.class), R.id.update_keys_button);
		answerYes();
		TextView shown = (TextView) widgets.getViewFor(id).findViewById(R.id.widget_key_view);
		assertEquals("Press Next\n Or Update Strings", shown.getText().toString());
		widgets.getViewFor(id).findViewById(R.id.widget_next_button).performClick();
		idle();
		shown = (TextView) widgets.getViewFor(id).findViewById(R.id.widget_key_view);
		// After the download the next step shows the new batch's first string with index ",00".
		assertEquals("1234567890,__\n" + stub.batchOf("alice")[0] + ",00", shown.getText().toString());
	}
}
