/*
 * Starts the VPN service in the foreground after the device finishes booting, on a quick-boot
 * power-on, or when this app's package is replaced. It does so only once setup is done and the
 * user has already granted VPN consent, and it logs every outcome.
 */
package com.obtaza.browser.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import com.obtaza.browser.AppLogger;
import com.obtaza.browser.admin.AdminManager;

/**
 * מפעיל את ה-VPN אוטומטית אחרי הפעלת המכשיר (Boot Completed).
 * מקבל גם את MY_PACKAGE_REPLACED כדי להפעיל מחדש אחרי עדכון APK.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        String action = intent.getAction();
        // Only these three actions pass, and any other broadcast returns before logging is
        // initialised.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)
                && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                && !"android.intent.action.QUICKBOOT_POWERON".equals(action)) {
            return;
        }

        AppLogger.init(context);
        AppLogger.info("BOOT", "אירוע אתחול: " + action);

        AdminManager admin = new AdminManager(context);
        if (!admin.isSetupDone()) {
            AppLogger.info("BOOT", "setup לא הושלם - לא מפעילים VPN");
            return;
        }

        // prepare returns a non-null consent Intent while the user has not approved this app as a
        // VPN; that consent cannot be obtained from a receiver, so the start is abandoned.
        if (VpnService.prepare(context) != null) {
            AppLogger.warn("BOOT", "VPN לא מאושר - לא ניתן להפעיל מרקע");
            return;
        }

        try {
            Intent vpn = new Intent(context, KosherVpnService.class);
            vpn.setAction("com.obtaza.browser.START_VPN");
            context.startForegroundService(vpn);
            AppLogger.info("BOOT", "VPN הופעל אוטומטית");
        } catch (Exception e) {
            AppLogger.error("BOOT", "שגיאה בהפעלת VPN", e);
        }
    }
}
