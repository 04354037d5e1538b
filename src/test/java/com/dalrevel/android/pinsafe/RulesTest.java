/*
 * Checks the rules beneath the screens directly: link parsing and PIN extraction in Utils,
 * movement through the strings table, how server policies merge with the user's choices, and how
 * Settings saves a port. It reuses AppJobsTest's helpers for the app context, stored strings and
 * policy flags, and goes through the db adaptors and SecurityPolicyXMLHandler rather than the
 * screens.
 */
package com.dalrevel.android.pinsafe;

import static com.dalrevel.android.pinsafe.AppJobsTest.app;
import static com.dalrevel.android.pinsafe.AppJobsTest.policy;
import static com.dalrevel.android.pinsafe.AppJobsTest.setPolicy;
import static com.dalrevel.android.pinsafe.AppJobsTest.storeStrings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.EditText;

import com.dalrevel.android.pinsafe.db.PolicyOptionsDbAdaptor;
import com.dalrevel.android.pinsafe.db.SecurityStringsDbAdaptor;
import com.dalrevel.android.pinsafe.db.SettingsDbAdaptor;
import com.dalrevel.android.pinsafe.xml.SecurityPolicyXMLHandler;
import com.dalrevel.util.Utils;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.xml.sax.InputSource;

/** The rules the jobs rest on: links, PIN extraction, string indexes, policies and settings. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void linksGiveTheirTaskAndATenCharacterCodeOnly() {
		// getCode is read from the enum constant after each parse, so it holds the code of the
		// last parsed link; the asserts must follow their parse in this order.
		assertEquals(PathUrlInfo.PROVISION, Utils.getURLPathInfo("swivel://provision/AB12CD34EF"));
		assertEquals("AB12CD34EF", PathUrlInfo.PROVISION.getCode());
		assertEquals(PathUrlInfo.PROVISION, Utils.getURLPathInfo("http://host/SwivelMobileConnector/provision/AB12CD34EF/"));
		assertEquals("AB12CD34EF", PathUrlInfo.PROVISION.getCode());
		// A getsettings id of five characters still gives SETTINGS but leaves the code empty,
		// because only a ten-character code is kept.
		assertEquals(PathUrlInfo.SETTINGS, Utils.getURLPathInfo("swivel://getsettings/12345"));
		assertEquals("", PathUrlInfo.SETTINGS.getCode());
		// An unknown task, or an http provision path without SwivelMobileConnector, gives null.
		assertNull(Utils.getURLPathInfo("swivel://other/AB12CD34EF"));
		assertNull(Utils.getURLPathInfo("http://host/provision/AB12CD34EF"));
	}

	@Test
	public void pinDigitsPickPositionsWithZeroTheTenth() {
		assertEquals("ABIJ", Utils.GetCodeFromStringUsingPin("ABCDEFGHIJ", "1290"));
	}

	@Test
	public void stringIndexStopsAtTheEndsAndBrowsingNeedsThePolicy() {
		String[] strings = storeStrings();
		SecurityStringsDbAdaptor keys = new SecurityStringsDbAdaptor(app());
		keys.open();
		assertFalse(keys.canMoveBackward());
		// 120 steps over 99 strings stop at the last one, index 98, with a count of 0 and no way
		// forward.
		for (int i = 0; i < 120; i++) keys.getNextKey();
		assertEquals(strings[98], keys.getCurKey());
		assertEquals(0, keys.getKeyCount());
		assertFalse(keys.canMoveForward());
		// Without the browsing policy, going back returns the current string; once the policy is
		// set, it steps to index 97.
		assertEquals(strings[98], keys.getPrevKey());
		setPolicy(PolicyOptionsDbAdaptor.ALLOW_STRING_BROWSING, true);
		assertEquals(strings[97], keys.getPrevKey());
		// Replacing the strings with an empty array returns true and still leaves index 97
		// readable as the current string.
		assertTrue(keys.replaceKeys(new String[0]));
		assertEquals(strings[97], keys.getCurKey());
		keys.close();
	}

	private static void applyPolicies(String policies) throws Exception {
		// The fragments are wrapped in one Policies element so the handler parses a single
		// document.
		Utils.PassInputStringToXMLreader(new SecurityPolicyXMLHandler(app()),
				new InputSource(new StringReader("<Policies>" + policies + "</Policies>")));
	}

	@Test
	public void serverPoliciesKeepTheUsersChoiceOnlyWhileItMayChooseIt() throws Exception {
		String prompt = "<Policy id=\"promptForPinOTCExtraction\" innerValue=\"ON\"/>";
		// With every flag ON both policies are stored true; the user then turns the prompt off.
		applyPolicies(prompt + "<Policy id=\"allowToSetPromptForPin\" innerValue=\"ON\"/>"
				+ "<Policy id=\"allowUserToBrowseStrings\" innerValue=\"ON\"/>");
		assertTrue(policy(PolicyOptionsDbAdaptor.PROMPT_FOR_PIN));
		assertTrue(policy(PolicyOptionsDbAdaptor.ALLOW_STRING_BROWSING));
		setPolicy(PolicyOptionsDbAdaptor.PROMPT_FOR_PIN, false);
		// While the user may still set the prompt, a server ON keeps the user's false, and
		// browsing, left out of this batch, becomes false.
		applyPolicies(prompt + "<Policy id=\"allowToSetPromptForPin\" innerValue=\"ON\"/>");
		assertFalse(policy(PolicyOptionsDbAdaptor.PROMPT_FOR_PIN));
		assertFalse(policy(PolicyOptionsDbAdaptor.ALLOW_STRING_BROWSING));
		// Once the server takes the right away with OFF, its ON overrides the user's choice, and
		// ALLOWED_TO_SET_AUTO_EXTRACT_OTC reads false.
		applyPolicies(prompt + "<Policy id=\"allowToSetPromptForPin\" innerValue=\"OFF\"/>");
		assertTrue(policy(PolicyOptionsDbAdaptor.PROMPT_FOR_PIN));
		assertFalse(policy(PolicyOptionsDbAdaptor.ALLOWED_TO_SET_AUTO_EXTRACT_OTC));
	}

	@Test
	public void aPortThatIsNotANumberIsSavedAsZero() throws Exception {
		ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
		((EditText) controller.get().findViewById(R.id.settings_user)).setText("alice");
		((EditText) controller.get().findViewById(R.id.settings_webservice_port)).setText("80a");
		// The save happens on pause alone; "80a" is not a number, so the port is stored as 0 while
		// the user is still saved.
		controller.pause();
		SettingsDbAdaptor settings = new SettingsDbAdaptor(app());
		settings.open();
		Cursor row = settings.getSettings();
		assertEquals("alice", row.getString(row.getColumnIndexOrThrow("user")));
		assertEquals(0, row.getInt(row.getColumnIndexOrThrow("webservice_port")));
		row.close();
		settings.close();
	}
}
