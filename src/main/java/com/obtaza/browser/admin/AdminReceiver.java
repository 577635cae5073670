package com.obtaza.browser.admin;

import android.app.admin.DeviceAdminReceiver;

/** Device-admin receiver (@xml/device_admin): while active, the app cannot be uninstalled. */
public class AdminReceiver extends DeviceAdminReceiver {
}
