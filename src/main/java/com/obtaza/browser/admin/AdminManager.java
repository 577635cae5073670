/*
 * Keeps the admin password, login throttling and device-admin checks in one private preferences
 * file, so every instance reads the same state whatever context built it. setPassword stores a
 * fresh random salt with the SHA-256 hash of salt plus password. verifyPassword recomputes that
 * hash with the stored salt and, on each try made while unlocked, updates the failure count and
 * lock time. changePassword chains the two, and the intent builders hand the system's device-admin
 * screens the receiver component built in the constructor.
 */
package com.obtaza.browser.admin;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * Admin state: setup flag, password (salted SHA-256, never its text), failed login attempts and
 * the login lock, and the device-admin receiver that protects against uninstalling.
 */
public class AdminManager {

    private static final String PREFS = "kosher_admin";
    private static final String KEY_SETUP_DONE = "setup_done";
    private static final String KEY_SALT = "pw_salt";
    private static final String KEY_HASH = "pw_hash";
    private static final String KEY_FAILS = "fail_count";
    private static final String KEY_LOCKED_UNTIL = "locked_until";
    /** AdminActivity's messages speak of 5 attempts and a 5-minute lock. */
    public static final int MAX_ATTEMPTS = 5;
    /**
     * 300000 ms, added to the current time when the fifth failure is recorded.
     */
    private static final long LOCK_MS = 5 * 60 * 1000L;

    private final Context context;
    private final SharedPreferences prefs;
    private final ComponentName adminComponent;

    public AdminManager(Context ctx) {
        context = ctx.getApplicationContext();
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        adminComponent = new ComponentName(context, AdminReceiver.class);
    }

    public boolean isSetupDone() {
        return prefs.getBoolean(KEY_SETUP_DONE, false);
    }

    public void markSetupDone() {
        prefs.edit().putBoolean(KEY_SETUP_DONE, true).apply();
    }

    public boolean isPasswordSet() {
        return prefs.contains(KEY_HASH);
    }

    /** Stores a new salted hash; false when it could not be written. */
    public boolean setPassword(String pw) {
        // A new salt on each call gives the same password a different stored hash every time.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        // commit() writes synchronously and reports success, which becomes the result. Salt and
        // hash go in one edit, so they are stored together.
        return prefs.edit()
                .putString(KEY_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
                .putString(KEY_HASH, hash(salt, pw))
                .commit();
    }

    /**
     * A wrong password counts as a failed attempt, and the fifth one in a row locks the login for
     * five minutes, after which there are five attempts again. A right one clears the count.
     */
    public boolean verifyPassword(String pw) {
        // An unset or locked login is refused without touching the failure count, so tries made
        // during the lock do not extend it.
        if (!isPasswordSet() || isLocked()) return false;
        byte[] salt = Base64.decode(prefs.getString(KEY_SALT, ""), Base64.NO_WRAP);
        // Compares the encoded hashes in time that does not depend on where they first differ.
        boolean ok = MessageDigest.isEqual(
                hash(salt, pw).getBytes(StandardCharsets.US_ASCII),
                prefs.getString(KEY_HASH, "").getBytes(StandardCharsets.US_ASCII));
        int fails = ok ? 0 : failCount() + 1;
        // Example: with 4 stored failures, a wrong password makes fails 5, which stores 5 % 5 = 0
        // and sets the lock, so five tries are available once it expires. With 2 stored, a wrong
        // password stores 3.
        SharedPreferences.Editor edit = prefs.edit().putInt(KEY_FAILS, fails % MAX_ATTEMPTS);
        if (fails == MAX_ATTEMPTS) {
            edit.putLong(KEY_LOCKED_UNTIL, System.currentTimeMillis() + LOCK_MS);
        }
        edit.apply();
        return ok;
    }

    public boolean changePassword(String old, String nw) {
        // The new password is set only when the old one verifies, and a wrong old one counts as a
        // failed attempt.
        return verifyPassword(old) && setPassword(nw);
    }

    public int failCount() {
        return prefs.getInt(KEY_FAILS, 0);
    }

    public boolean isLocked() {
        return System.currentTimeMillis() < lockedUntilMs();
    }

    public long lockedUntilMs() {
        return prefs.getLong(KEY_LOCKED_UNTIL, 0);
    }

    public boolean isDeviceAdminActive() {
        DevicePolicyManager dpm =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm != null && dpm.isAdminActive(adminComponent);
    }

    public Intent buildRequestDeviceAdminIntent() {
        return new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent)
                .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                        "הפעלת מנהל מכשיר מונעת הסרה של הדפדפן הכשר ללא סיסמת מנהל.");
    }

    public Intent buildDeviceAdminSettingsIntent() {
        return new Intent(Settings.ACTION_SECURITY_SETTINGS);
    }

    private static String hash(byte[] salt, String pw) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(salt);
            return Base64.encodeToString(
                    md.digest(pw.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
