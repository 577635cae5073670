/*
 * Admin screen for the filtering app, shown behind a password gate. onCreate loads the shared
 * blocklist, builds the updater and a DnsFilter over it, and hides the control panel until
 * tryLogin accepts the password. After login, each button changes one piece of state: the VPN
 * service, strict mode, battery exemption, device-admin protection, list entries, the password or
 * a blocklist download. Each change then calls updateStatus, which reads every state again to
 * redraw the summary text and button labels. System dialogs return through onActivityResult, keyed
 * by the two request codes.
 */
package com.obtaza.browser;

import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.obtaza.browser.admin.AdminManager;
import com.obtaza.browser.admin.BatteryOptHelper;
import com.obtaza.browser.vpn.BlocklistManager;
import com.obtaza.browser.vpn.BlocklistUpdater;
import com.obtaza.browser.vpn.DnsFilter;
import com.obtaza.browser.vpn.KosherVpnService;
import com.obtaza.browser.vpn.StatsManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AdminActivity extends AppCompatActivity {

    /**
     * Request codes tell onActivityResult which system dialog is returning: the VPN consent screen
     * or the device-admin activation screen.
     */
    private static final int REQ_VPN = 10;
    private static final int REQ_DEVICE_ADMIN = 11;

    private AdminManager    admin;
    private BlocklistManager blocklist;
    private BlocklistUpdater updater;
    private DnsFilter       filter;

    private View  loginView, panelView;
    private EditText etLoginPw;
    private TextView tvStatus;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);

        // Initialise logger
        AppLogger.init(this);

        admin    = new AdminManager(this);
        blocklist= BlocklistManager.shared(this);
        // The list is loaded before the DnsFilter is built on top of it.
        blocklist.load();
        updater  = new BlocklistUpdater(this);
        filter   = new DnsFilter(this, blocklist, new StatsManager(this));

        setContentView(R.layout.activity_admin);

        loginView = findViewById(R.id.loginView);
        panelView = findViewById(R.id.panelView);
        etLoginPw = findViewById(R.id.etLoginPw);
        tvStatus  = findViewById(R.id.tvStatus);

        findViewById(R.id.btnLogin).setOnClickListener(v -> tryLogin());
        findViewById(R.id.btnToggleVpn).setOnClickListener(v -> toggleVpn());
        findViewById(R.id.btnAddBlock).setOnClickListener(v -> promptAdd(true));
        findViewById(R.id.btnAddAllow).setOnClickListener(v -> promptAdd(false));
        findViewById(R.id.btnChangePw).setOnClickListener(v -> promptChangePw());
        findViewById(R.id.btnStats).setOnClickListener(v ->
                startActivity(new Intent(this, StatsActivity.class)));
        findViewById(R.id.btnStrictMode).setOnClickListener(v -> toggleStrictMode());
        findViewById(R.id.btnBattery).setOnClickListener(v -> requestBatteryOpt());
        findViewById(R.id.btnUpdateBlocklist).setOnClickListener(v -> triggerUpdate());
        findViewById(R.id.btnDeviceAdmin).setOnClickListener(v -> toggleDeviceAdmin());
        findViewById(R.id.btnLogs).setOnClickListener(v ->
                startActivity(new Intent(this, LogViewerActivity.class)));
        findViewById(R.id.btnClose).setOnClickListener(v -> finish());

        // Only the login form is visible at start; the panel and its buttons stay hidden until the
        // password is verified.
        loginView.setVisibility(View.VISIBLE);
        panelView.setVisibility(View.GONE);
    }

    // ── Результат системных диалогов ──────────────────────────────────────

    @Override
    public void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // The VPN starts only when the user accepted the consent dialog; a cancel leaves the panel
        // unchanged.
        if (req == REQ_VPN && res == RESULT_OK) startVpn();
        // The status is refreshed whatever the result code, because the user may have accepted or
        // declined activation.
        if (req == REQ_DEVICE_ADMIN) {
            // Возвращаемся — обновляем статус
            new Handler().postDelayed(() -> updateStatus(), 300);
        }
    }

    // ── Вход ──────────────────────────────────────────────────────────────

    private void tryLogin() {
        // The lock is checked before the password is read, so no attempt is counted while locked.
        // The remaining time is truncated by integer division, so 90,500 ms left shows 90 seconds.
        if (admin.isLocked()) {
            long secs = (admin.lockedUntilMs() - System.currentTimeMillis()) / 1000;
            Toast.makeText(this, "חסום. נותרו " + secs + " שניות", Toast.LENGTH_LONG).show();
            return;
        }
        String pw = etLoginPw.getText().toString();
        if (admin.verifyPassword(pw)) {
            loginView.setVisibility(View.GONE);
            panelView.setVisibility(View.VISIBLE);
            updateStatus();
            AppLogger.info("ADMIN", "כניסת מנהל מוצלחת");
        } else {
            // The lock is checked again after the failed attempt, because that failure may be the
            // one that triggers the lock.
            if (admin.isLocked()) {
                Toast.makeText(this, "יותר מדי ניסיונות! ננעל ל-5 דקות.",
                        Toast.LENGTH_LONG).show();
            } else {
                // For example, a fail count of 3 shows 2 attempts left.
                int remaining = AdminManager.MAX_ATTEMPTS - admin.failCount();
                Toast.makeText(this, "סיסמה שגויה. נותרו " + remaining + " ניסיונות.",
                        Toast.LENGTH_SHORT).show();
            }
            // The field is cleared after every failure so the next attempt starts empty.
            etLoginPw.setText("");
        }
    }

    // ── VPN ───────────────────────────────────────────────────────────────

    private void toggleVpn() {
        // The VPN is stopped by sending a stop action to the running service rather than by
        // stopping it directly.
        if (KosherVpnService.isRunning()) {
            Intent i = new Intent(this, KosherVpnService.class);
            i.setAction("com.obtaza.browser.STOP_VPN");
            startService(i);
            AppLogger.warn("ADMIN", "מנהל כיבה את הסינון!");
            // The service's running flag is read after a short delay, so the labels show the new
            // state rather than the old one.
            new Handler().postDelayed(this::updateStatus, 300);
        } else {
            // VpnService.prepare returns null when consent was already given, so the VPN starts at
            // once. Otherwise its consent intent is launched, and startVpn runs later from
            // onActivityResult.
            Intent pi = VpnService.prepare(this);
            if (pi != null) startActivityForResult(pi, REQ_VPN);
            else startVpn();
        }
    }

    private void startVpn() {
        Intent i = new Intent(this, KosherVpnService.class);
        i.setAction("com.obtaza.browser.START_VPN");
        startService(i);
        // The delay is longer here than after a stop, giving the service time to come up before
        // isRunning is read.
        new Handler().postDelayed(this::updateStatus, 500);
    }

    // ── Strict mode ───────────────────────────────────────────────────────

    private void toggleStrictMode() {
        // Only turning strict mode on asks for confirmation, since it blocks everything not on the
        // allow list. Turning it off happens at once.
        if (!filter.isStrictMode()) {
            // Предупреждение перед включением
            new AlertDialog.Builder(this)
                    .setTitle("מצב נוקשה")
                    .setMessage(
                            "במצב נוקשה רק דומיינים שאישרת במפורש יפעלו. " +
                                    "כל האינטרנט הרגיל ייחסם. " +
                                    "מתאים להגדרת דפדפן לילדים.\n\n" +
                                    "מומלץ קודם להוסיף לרשימת האישורים את האתרים הנדרשים.\n\n" +
                                    "להפעיל?"
                    )
                    .setPositiveButton("הפעל", (d, w) -> {
                        filter.setStrictMode(true);
                        updateStatus();
                    })
                    .setNegativeButton("ביטול", null)
                    .show();
        } else {
            filter.setStrictMode(false);
            Toast.makeText(this, "מצב נוקשה כבוי", Toast.LENGTH_SHORT).show();
            updateStatus();
        }
    }

    // ── Battery optimisation ──────────────────────────────────────────────

    private void requestBatteryOpt() {
        if (BatteryOptHelper.isIgnoringBatteryOptimizations(this)) {
            Toast.makeText(this, "כבר פטור מאופטימיזציה ✓", Toast.LENGTH_SHORT).show();
            return;
        }
        // When the helper returns no intent, nothing is shown to the user.
        Intent i = BatteryOptHelper.buildRequestIntent(this);
        if (i != null) startActivity(i);
    }

    // ── Manual update ─────────────────────────────────────────────────────

    private void triggerUpdate() {
        Toast.makeText(this, "מוריד עדכון...", Toast.LENGTH_SHORT).show();
        // The completion callback goes through runUpdateOnUiThread, so the reload and view updates
        // happen on the main thread whichever thread the updater calls back on.
        updater.updateAsync(this::runUpdateOnUiThread);
    }

    /**
     * The freshly downloaded data is loaded into the shared list first, so the counts that
     * updateStatus shows are the new ones.
     */
    private void reloadAndNotify() {
        blocklist.reload();
        updateStatus();
        Toast.makeText(this, "עדכון הושלם", Toast.LENGTH_SHORT).show();
    }

    private void runUpdateOnUiThread() {
        runOnUiThread(this::reloadAndNotify);
    }

    // ── Blocklist entries ─────────────────────────────────────────────────

    private void promptAdd(boolean isBlock) {
        EditText et = new EditText(this);
        et.setHint("example.com");
        new AlertDialog.Builder(this)
                .setTitle(isBlock ? "הוסף לחסימה" : "הוסף לאישור")
                .setView(et)
                .setPositiveButton("הוסף", (d, w) -> {
                    // Input is trimmed, and a blank entry closes the dialog without saving or any
                    // message.
                    String domain = et.getText().toString().trim();
                    if (TextUtils.isEmpty(domain)) return;
                    // Exceptions from the list are shown to the user as a toast instead of
                    // escaping the click handler.
                    try {
                        if (isBlock) blocklist.addUserBlock(domain);
                        else         blocklist.addUserAllow(domain);
                        Toast.makeText(this, "נשמר", Toast.LENGTH_SHORT).show();
                        updateStatus();
                    } catch (Exception e) {
                        Toast.makeText(this, "שגיאה: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("ביטול", null).show();
    }

    // ── Password change ───────────────────────────────────────────────────

    private void promptChangePw() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_change_pw, null);
        EditText etOld  = dialogView.findViewById(R.id.etOld);
        EditText etNew  = dialogView.findViewById(R.id.etNew);
        EditText etNew2 = dialogView.findViewById(R.id.etNew2);

        new AlertDialog.Builder(this)
                .setTitle("שינוי סיסמה")
                .setView(dialogView)
                .setPositiveButton("שמור", (d, w) -> {
                    String old  = etOld.getText().toString();
                    String nw   = etNew.getText().toString();
                    String nw2  = etNew2.getText().toString();
                    // The new password must match its confirmation and be at least 4 characters,
                    // so "abc" is rejected. The old password is checked only after this local
                    // check passes.
                    if (!nw.equals(nw2) || nw.length() < 4) {
                        Toast.makeText(this, "סיסמה לא תקינה", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // changePassword decides whether the old password was right; a false result is
                    // reported as a wrong old password.
                    if (admin.changePassword(old, nw))
                        Toast.makeText(this, "סיסמה שונתה", Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(this, "סיסמה ישנה שגויה", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("ביטול", null).show();
    }

    // ── Device Admin ──────────────────────────────────────────────────────

    private void toggleDeviceAdmin() {
        // When protection is already active, the app only offers to open the system settings,
        // where the user turns it off.
        if (admin.isDeviceAdminActive()) {
            // Deactivation is left to the user in the system settings
            new AlertDialog.Builder(this)
                    .setTitle("ביטול הגנה מהסרה")
                    .setMessage(
                            "לביטול ההגנה יש לגשת להגדרות המערכת ← אבטחה ← מנהלי מכשיר, ולבטל את \"דפדפן כשר\".\n\n" +
                                    "האם לפתוח את ההגדרות?"
                    )
                    .setPositiveButton("פתח הגדרות", (d, w) ->
                            startActivity(admin.buildDeviceAdminSettingsIntent()))
                    .setNegativeButton("ביטול", null)
                    .show();
        } else {
            // Activation uses REQ_DEVICE_ADMIN so onActivityResult can refresh the status when the
            // user comes back.
            startActivityForResult(
                    admin.buildRequestDeviceAdminIntent(), REQ_DEVICE_ADMIN);
        }
    }

    // ── Status panel ──────────────────────────────────────────────────────

    private void updateStatus() {
        // Every value is read fresh from its source on each call, so this method can safely follow
        // any change made by the other handlers.
        boolean vpn      = KosherVpnService.isRunning();
        boolean devAdmin = admin.isDeviceAdminActive();
        boolean battery  = BatteryOptHelper.isIgnoringBatteryOptimizations(this);
        boolean strict   = filter.isStrictMode();
        long lastMs      = updater.lastUpdateMs();
        // A last-update time of 0 means no update has been recorded. Any other value is formatted
        // as day/month/year hours:minutes in the device locale.
        String lastStr   = lastMs == 0 ? "מעולם לא עודכן"
                : new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
                .format(new Date(lastMs));

        // The blocked count uses locale grouping, so 12345 shows as "12,345" in an English locale.
        // The allowed count is shown unformatted.
        tvStatus.setText(
                "סינון:           " + (vpn      ? "פעיל ✓"   : "כבוי ✗") + "\n" +
                        "מצב נוקשה:       " + (strict   ? "פעיל ✓"   : "כבוי")   + "\n" +
                        "הגנה מהסרה:      " + (devAdmin ? "פעילה ✓"  : "כבויה ✗") + "\n" +
                        "פטור סוללה:      " + (battery  ? "פעיל ✓"   : "כבוי ✗") + "\n" +
                        "חסומים:          " + String.format(Locale.getDefault(), "%,d",
                        blocklist.blockedCount()) + "\n" +
                        "מאושרים:         " + blocklist.allowedCount() + "\n" +
                        "עודכן לאחרונה: " + lastStr
        );

        // Update button labels
        ((Button) findViewById(R.id.btnToggleVpn)).setText(
                vpn ? "כבה סינון" : "הפעל סינון");
        ((Button) findViewById(R.id.btnDeviceAdmin)).setText(
                devAdmin ? "בטל הגנה מהסרה" : "הפעל הגנה מהסרה");
        ((Button) findViewById(R.id.btnStrictMode)).setText(
                strict ? "כבה מצב נוקשה" : "הפעל מצב נוקשה");
        ((Button) findViewById(R.id.btnBattery)).setText(
                battery ? "פטור סוללה (פעיל ✓)" : "בקש פטור מאופטימיזציית סוללה");
    }
}
