/*
 * Seeds AppLogger with a debug, a warning and an error line, then works through the log viewer's
 * buttons in turn: the filter dialog, sharing through a chooser, and clearing after a confirm
 * dialog. It ends by sharing a log of 15000 lines to check its size and which end is kept.
 */
package com.obtaza.browser;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LogViewerActivityTest {

    @Test
    public void showsFiltersAnalysesClearsAndSharesTheLog() {
        AppLogger.init(RuntimeEnvironment.getApplication());
        // Clearing first keeps lines from earlier tests in the same process out of the view and
        // out of the blocked-query count.
        AppLogger.clearLogs();
        AppLogger.debug("PAGE", "debug line");
        AppLogger.warn("DNS", "חסום: ads.example");
        AppLogger.error("DNS", "upstream down");
        LogViewerActivity a = Robolectric.buildActivity(LogViewerActivity.class).setup().get();
        TextView logs = a.findViewById(R.id.tvLogs);
        TextView issues = a.findViewById(R.id.tvIssues);
        assertTrue(logs.getText().toString().contains("[DEBUG] [PAGE] debug line"));
        assertTrue(issues.getText().toString().contains("• ✓ 1 שאילתות נחסמו"));

        a.findViewById(R.id.btnFilter).performClick();
        // Item 3 of the filter list must hide both the debug and the warning line and keep the
        // error line.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertFalse(logs.getText().toString().contains("debug line"));
        assertFalse(logs.getText().toString().contains("ads.example"));
        assertTrue(logs.getText().toString().contains("[ERROR] [DNS] upstream down"));

        a.findViewById(R.id.btnShareLogs).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text still holds the debug line, so sharing takes the whole log rather than
        // the filtered view.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("debug line"));

        a.findViewById(R.id.btnClearLogs).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog button before checking that both views were
        // refreshed.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(logs.getText().toString().contains("upstream down"));
        assertTrue(issues.getText().toString().contains("• ✓ 0 שאילתות נחסמו"));

        // A log of about a megabyte still fits in the binder's 1 MB transaction, newest lines kept.
        for (int i = 0; i < 15000; i++) AppLogger.info("PAGE", "loaded page number " + i);
        a.findViewById(R.id.btnShareLogs).performClick();
        Intent big = shadowOf(a).getNextStartedActivity();
        Parcel parcel = Parcel.obtain();
        big.writeToParcel(parcel, 0);
        // The parcel size is measured rather than the string length, since a parcel stores strings
        // as UTF-16, about two bytes a character.
        assertTrue(parcel.dataSize() < 1024 * 1024);
        parcel.recycle();
        Intent bigShare = big.getParcelableExtra(Intent.EXTRA_INTENT);
        // Ending on the last line written shows that any cut is made at the front, dropping the
        // oldest lines.
        assertTrue(bigShare.getStringExtra(Intent.EXTRA_TEXT).endsWith("loaded page number 14999\n"));
    }
}
