/*
 * Walks the setup wizard from the welcome step through the password rules, VPN consent and the
 * done step to MainActivity. It also checks that a wizard opened with a password already set
 * resumes at the VPN step.
 */
package com.obtaza.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obtaza.browser.admin.AdminManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Exactly one of the four step views must be VISIBLE and the other three GONE.
     */
    private static void assertStep(Activity a, int shown) {
        for (int step : new int[]{R.id.stepWelcome, R.id.stepPassword, R.id.stepVpn, R.id.stepDone}) {
            assertEquals(step == shown ? View.VISIBLE : View.GONE, a.findViewById(step).getVisibility());
        }
    }

    private static void password(Activity a, String pw, String confirm) {
        ((EditText) a.findViewById(R.id.etPassword)).setText(pw);
        ((EditText) a.findViewById(R.id.etPasswordConfirm)).setText(confirm);
        a.findViewById(R.id.btnSetPassword).performClick();
    }

    @Test
    public void wizardGoesFromWelcomeToTheBrowser() {
        SetupActivity a = Robolectric.buildActivity(SetupActivity.class).setup().get();
        TextView error = a.findViewById(R.id.tvError);
        assertStep(a, R.id.stepWelcome);
        a.findViewById(R.id.btnNextWelcome).performClick();
        assertStep(a, R.id.stepPassword);

        // Three characters fail the minimum length of four, and a mismatched confirmation fails
        // next; neither leaves the password step.
        password(a, "abc", "abc");
        assertEquals("סיסמה חייבת להיות לפחות 4 תווים", error.getText().toString());
        password(a, "abcd", "abce");
        assertEquals("הסיסמאות לא תואמות", error.getText().toString());
        assertStep(a, R.id.stepPassword);
        password(a, "abcd", "abcd");
        assertStep(a, R.id.stepVpn);
        // Once accepted, the password is stored and verifies against the same text.
        assertTrue(new AdminManager(app).verifyPassword("abcd"));

        ShadowActivity shadow = shadowOf(a);
        a.findViewById(R.id.btnStartVpn).performClick();
        // The VPN button asks for consent through an activity started for result, which the test
        // answers with RESULT_OK.
        ShadowActivity.IntentForResult consent = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(consent.intent, Activity.RESULT_OK, null);
        // After consent the order is: the service starts with START_VPN, the battery-optimisation
        // exemption is requested, then the done step shows.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("com.obtaza.browser.START_VPN", service.getAction());
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                shadow.getNextStartedActivity().getAction());
        assertStep(a, R.id.stepDone);

        a.findViewById(R.id.btnFinish).performClick();
        // Finishing marks setup done, so MainActivity will not send the user back here, then opens
        // MainActivity and closes the wizard.
        assertTrue(new AdminManager(app).isSetupDone());
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void setPasswordOpensOnTheVpnStep() {
        // A stored password skips the welcome and password steps.
        new AdminManager(app).setPassword("1234");
        assertStep(Robolectric.buildActivity(SetupActivity.class).setup().get(), R.id.stepVpn);
    }
}
