/*
 * Walks a first-run user through four panels held in one layout (welcome, password, VPN and done)
 * and shows one at a time through show(). The buttons move forward: the password panel saves
 * through AdminManager, and the VPN panel asks the system for VPN consent. Once consent is
 * granted, either at once or through onActivityResult, the VPN service starts in the foreground
 * and the done panel appears. Finishing records setup as done and replaces this screen with
 * MainActivity. When a password already exists, onCreate opens straight on the VPN panel, so a
 * repeated run only redoes the VPN step.
 */
package com.obtaza.browser;

import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obtaza.browser.admin.AdminManager;
import com.obtaza.browser.admin.BatteryOptHelper;
import com.obtaza.browser.vpn.KosherVpnService;

/**
 * מסך התקנה ראשוני: סיסמה + הפעלת VPN.
 */
public class SetupActivity extends AppCompatActivity {

    /**
     * Request code for the system VPN consent dialog; onActivityResult matches on it so results
     * from other launches are ignored.
     */
    private static final int REQ_VPN = 1;

    private AdminManager admin;

    private View stepWelcome, stepPassword, stepVpn, stepDone;
    private EditText etPassword, etPasswordConfirm;
    private TextView tvError;

    public enum ViewStep {
        WELCOME, PASSWORD, VPN, DONE
    }

    private ViewStep currentStep = ViewStep.WELCOME;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.init(this);
        // admin must exist before the panel choice below, which asks it whether a password is
        // already stored.
        admin = new AdminManager(this);

        setContentView(R.layout.activity_setup);

        // bind views
        stepWelcome = findViewById(R.id.stepWelcome);
        stepPassword = findViewById(R.id.stepPassword);
        stepVpn = findViewById(R.id.stepVpn);
        stepDone = findViewById(R.id.stepDone);

        etPassword = findViewById(R.id.etPassword);
        etPasswordConfirm = findViewById(R.id.etPasswordConfirm);
        tvError = findViewById(R.id.tvError);

        Button btnNextWelcome = findViewById(R.id.btnNextWelcome);
        Button btnSetPassword = findViewById(R.id.btnSetPassword);
        Button btnStartVpn = findViewById(R.id.btnStartVpn);
        Button btnFinish = findViewById(R.id.btnFinish);

        btnNextWelcome.setOnClickListener(v -> show(ViewStep.PASSWORD));
        btnSetPassword.setOnClickListener(v -> onSetPassword());
        btnStartVpn.setOnClickListener(v -> onStartVpn());
        btnFinish.setOnClickListener(v -> onFinish());

        // אם כבר הוגדרה סיסמה -- דלג ישר ל-VPN
        if (admin.isPasswordSet()) {
            show(ViewStep.VPN);
        } else {
            show(ViewStep.WELCOME);
        }
    }

    private void onSetPassword() {
        String p1 = etPassword.getText().toString();
        String p2 = etPasswordConfirm.getText().toString();
        // Rejects empty input or fewer than four characters, so "abc" stops here and "abcd" goes
        // on to the match check; errors keep the password panel showing because show() is not
        // called.
        if (TextUtils.isEmpty(p1) || p1.length() < 4) {
            tvError.setText("סיסמה חייבת להיות לפחות 4 תווים");
            return;
        }
        if (!p1.equals(p2)) {
            tvError.setText("הסיסמאות לא תואמות");
            return;
        }
        // Only a successful save advances; a false result leaves the user on the password panel to
        // try again.
        if (admin.setPassword(p1)) {
            show(ViewStep.VPN);
        } else {
            tvError.setText("שגיאה בשמירת סיסמה");
        }
    }

    private void onStartVpn() {
        // prepare returns null when this app already holds VPN consent; otherwise it returns an
        // Intent for the system consent dialog, whose outcome arrives in onActivityResult.
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            // זקוק להרשאה מהמשתמש
            startActivityForResult(intent, REQ_VPN);
        } else {
            // כבר מאושר
            startVpnService();
        }
    }

    private void onFinish() {
        // Setup is marked done before MainActivity starts, and finish() takes this screen off the
        // back stack so Back does not return to it.
        admin.markSetupDone();
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Exactly one panel is visible after each call, and earlier error text is cleared so it does
     * not carry into the next panel.
     */
    private void show(ViewStep step) {
        currentStep = step;
        stepWelcome.setVisibility(step == ViewStep.WELCOME ? View.VISIBLE : View.GONE);
        stepPassword.setVisibility(step == ViewStep.PASSWORD ? View.VISIBLE : View.GONE);
        stepVpn.setVisibility(step == ViewStep.VPN ? View.VISIBLE : View.GONE);
        stepDone.setVisibility(step == ViewStep.DONE ? View.VISIBLE : View.GONE);
        tvError.setText("");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_VPN) {
            // A declined dialog leaves the VPN panel showing, so the user can press the start
            // button again.
            if (resultCode == RESULT_OK) {
                startVpnService();
            } else {
                Toast.makeText(this, "נדרש אישור VPN כדי להמשיך", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void startVpnService() {
        Intent intent = new Intent(this, KosherVpnService.class);
        intent.setAction("com.obtaza.browser.START_VPN");
        // A service started this way must move itself to the foreground promptly, as the platform
        // requires for foreground starts.
        startForegroundService(intent);

        // בקש גם חריג ממצב חסכון בסוללה
        if (!BatteryOptHelper.isIgnoringBatteryOptimizations(this)) {
            Intent batteryIntent = BatteryOptHelper.buildRequestIntent(this);
            if (batteryIntent != null) {
                // The exemption is requested only when it is not already granted and the helper
                // built an intent; a failure to open that screen is swallowed so setup still
                // reaches the done panel.
                try {
                    startActivity(batteryIntent);
                } catch (Exception ignored) {}
            }
        }

        show(ViewStep.DONE);
    }
}
