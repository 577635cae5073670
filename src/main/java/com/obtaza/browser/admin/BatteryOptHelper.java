/*
 * Checks whether this package is exempt from battery optimisation and builds the system request to
 * exempt it. A missing PowerManager counts as not exempt.
 */
package com.obtaza.browser.admin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

/** The system's battery-optimisation exemption, which keeps the filter running in the background. */
public class BatteryOptHelper {

    public static boolean isIgnoringBatteryOptimizations(Context ctx) {
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
    }

    public static Intent buildRequestIntent(Context ctx) {
        // The package: URI names this app, so the request targets only it.
        return new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + ctx.getPackageName()));
    }
}
