/*
 * Drives AdminActivity through its login, admin panel and dialogs under Robolectric, with the
 * stored password set to 1234 before each screen is built. The static helpers login, label and
 * status press and read views by id, and the service tests reuse them. changePassword fills the
 * change dialog and idles the main looper so that posted toasts and updates are visible to the
 * assertions.
 */
package com.obtaza.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obtaza.browser.admin.AdminManager;
import com.obtaza.browser.admin.AdminReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdminActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AdminActivity a;

    @Before
    public void open() {
        // The password is stored before the activity is built, so the screen finds one already set
        // when it is created.
        new AdminManager(app).setPassword("1234");
        a = Robolectric.buildActivity(AdminActivity.class).setup().get();
    }

    /** Logs in to the admin screen as the user does; shared with the service tests. */
    static void login(Activity a, String pw) {
        ((EditText) a.findViewById(R.id.etLoginPw)).setText(pw);
        a.findViewById(R.id.btnLogin).performClick();
    }

    static String label(Activity a, int id) {
        return ((Button) a.findViewById(id)).getText().toString();
    }

    static String status(Activity a) {
        return ((TextView) a.findViewById(R.id.tvStatus)).getText().toString();
    }

    /**
     * Each wrong password lowers the remaining count from 5: after the first the toast reports 4,
     * after four in all it reports 1, and the fifth locks the login. The right password is still
     * refused during the lock and the panel stays hidden. The lock toast is matched only by its
     * prefix.
     */
    @Test
    public void wrongPasswordsCountDownThenLock() {
        login(a, "bad");
        assertEquals("סיסמה שגויה. נותרו 4 ניסיונות.", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 3; i++) login(a, "bad");
        assertEquals("סיסמה שגויה. נותרו 1 ניסיונות.", ShadowToast.getTextOfLatestToast());
        login(a, "bad");
        assertEquals("יותר מדי ניסיונות! ננעל ל-5 דקות.", ShadowToast.getTextOfLatestToast());
        login(a, "1234");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("חסום. נותרו 29"));
        assertEquals(View.GONE, a.findViewById(R.id.panelView).getVisibility());
    }

    /**
     * With fresh state, the status shows filtering off, 13 blocked entries with nothing downloaded
     * and a list never updated, and the toggle offers to start filtering.
     */
    @Test
    public void rightPasswordShowsPanelWithStatus() {
        login(a, "1234");
        assertEquals(View.GONE, a.findViewById(R.id.loginView).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.panelView).getVisibility());
        assertTrue(status(a), status(a).contains("כבוי ✗"));
        assertTrue(status(a), status(a).contains("חסומים:          13\n"));
        assertTrue(status(a), status(a).contains("מעולם לא עודכן"));
        assertEquals("הפעל סינון", label(a, R.id.btnToggleVpn));
    }

    private void changePassword(String old, String nw, String nw2) {
        a.findViewById(R.id.btnChangePw).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.etOld)).setText(old);
        ((EditText) d.findViewById(R.id.etNew)).setText(nw);
        ((EditText) d.findViewById(R.id.etNew2)).setText(nw2);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the dialog's click posted to the main looper before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A wrong old password is refused, a three-character new one is rejected and a four-character
     * one is accepted. A second activity that logs in with the new password shows the change was
     * stored, not only held by the first screen.
     */
    @Test
    public void passwordChangeNeedsOldPasswordAndValidNewOne() {
        login(a, "1234");
        changePassword("9999", "abcd", "abcd");
        assertEquals("סיסמה ישנה שגויה", ShadowToast.getTextOfLatestToast());
        changePassword("1234", "abc", "abc");
        assertEquals("סיסמה לא תקינה", ShadowToast.getTextOfLatestToast());
        changePassword("1234", "abcd", "abcd");
        assertEquals("סיסמה שונתה", ShadowToast.getTextOfLatestToast());

        Activity again = Robolectric.buildActivity(AdminActivity.class).setup().get();
        login(again, "abcd");
        assertEquals(View.VISIBLE, again.findViewById(R.id.panelView).getVisibility());
    }

    @Test
    public void protectionAndBatteryButtonsOpenSystemRequests() {
        login(a, "1234");
        ShadowActivity shadow = shadowOf(a);
        a.findViewById(R.id.btnBattery).performClick();
        Intent battery = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:com.obtaza.browser", battery.getDataString());
        // Marking the package exempt in the shadow PowerManager switches the button from sending a
        // request to showing a toast.
        shadowOf(app.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations("com.obtaza.browser", true);
        a.findViewById(R.id.btnBattery).performClick();
        assertEquals("כבר פטור מאופטימיזציה ✓", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.btnDeviceAdmin).performClick();
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        // The admin is activated in the shadow DevicePolicyManager before the result arrives.
        // Idling 300 ms lets delayed work posted by the result run before the labels are read.
        shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setActiveAdmin(new ComponentName(app, AdminReceiver.class));
        shadow.receiveResult(request.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("בטל הגנה מהסרה", label(a, R.id.btnDeviceAdmin));
        assertEquals("פטור סוללה (פעיל ✓)", label(a, R.id.btnBattery));
        a.findViewById(R.id.btnDeviceAdmin).performClick();
        // Turning protection off first asks for confirmation and then opens the system security
        // settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadow.getNextStartedActivity().getAction());
    }

    @Test
    public void filterToggleAsksConsentThenStartsTheService() {
        login(a, "1234");
        a.findViewById(R.id.btnToggleVpn).performClick();
        // The toggle first requests consent through an activity started for a result. Only after
        // RESULT_OK does the START_VPN service intent go out.
        ShadowActivity.IntentForResult consent = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(consent.intent, Activity.RESULT_OK, null);
        assertEquals("com.obtaza.browser.START_VPN", shadowOf(app).getNextStartedService().getAction());
    }
}
