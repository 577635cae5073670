/*
 * Runs MainActivity under Robolectric and checks what it loads and shows. It covers the setup
 * redirect on first start, typed text as address or search, the error page, the toolbar buttons,
 * links from other apps, bookmarks, exit confirmation and the filter banner. Helpers open an
 * activity from an intent, reach its WebView shadow and type into the address bar.
 */
package com.obtaza.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obtaza.browser.admin.AdminManager;
import com.obtaza.browser.vpn.KosherVpnService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String HOME = "file:///android_asset/home.html";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setupDone() {
        // Every test starts with setup marked done, so MainActivity does not send it to
        // SetupActivity; the first test undoes this on purpose.
        new AdminManager(app).markSetupDone();
    }

    private MainActivity open(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static ShadowWebView web(MainActivity a) {
        return shadowOf((WebView) a.findViewById(R.id.webView));
    }

    private static void type(MainActivity a, String text) {
        EditText bar = a.findViewById(R.id.urlBar);
        bar.setText(text);
        // Pressing Go through onEditorAction runs the activity's own editor listener, as the
        // keyboard action would.
        bar.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    @Test
    public void firstStartOpensSetupThenLaterTheHomePage() {
        // Clearing the kosher_admin preferences undoes the mark made in setupDone, so this start
        // counts as the first.
        app.getSharedPreferences("kosher_admin", 0).edit().clear().commit();
        // Only create() runs: the activity is expected to finish there and start SetupActivity, so
        // later lifecycle steps are not needed.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(first.isFinishing());
        assertEquals(SetupActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        new AdminManager(app).markSetupDone();
        assertEquals(HOME, web(open(new Intent())).getLastLoadedUrl());
    }

    @Test
    public void urlBarLoadsAddressesAndSafeSearches() {
        MainActivity a = open(new Intent());
        type(a, "  example.com ");
        assertEquals("https://example.com", web(a).getLastLoadedUrl());
        type(a, "kosher recipes");
        // Text with a space is taken as a search, and the space is encoded as %20 in the
        // SafeSearch query.
        assertEquals("https://safe.duckduckgo.com/?q=kosher%20recipes", web(a).getLastLoadedUrl());

        // A null active network means offline: the load is skipped, the last URL stays the earlier
        // search, and a toast reports no connection.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        type(a, "other.org");
        assertEquals("https://safe.duckduckgo.com/?q=kosher%20recipes", web(a).getLastLoadedUrl());
        assertEquals("אין חיבור לאינטרנט", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadErrorShowsBlockedPageWithHost() {
        MainActivity a = open(new Intent());
        WebView wv = a.findViewById(R.id.webView);
        web(a).getWebViewClient().onReceivedError(wv, -2, "failed", "https://bad.example/page?x=1");
        // Only the host of the failed URL, without path or query, goes to blocked.html in the
        // fragment.
        assertEquals("file:///android_asset/blocked.html#bad.example", web(a).getLastLoadedUrl());
    }

    @Test
    public void navigationButtonsActOnTheWebView() {
        MainActivity a = open(new Intent());
        // Two history entries give the back button something to go back to; the shadow counts
        // calls rather than changing pages.
        web(a).pushEntryToHistory("https://example.com/1");
        web(a).pushEntryToHistory("https://example.com/2");
        a.findViewById(R.id.btnBack).performClick();
        assertEquals(1, web(a).getGoBackInvocations());
        a.findViewById(R.id.btnForward).performClick();
        assertEquals(1, web(a).getGoForwardInvocations());
        a.findViewById(R.id.btnRefresh).performClick();
        assertEquals(1, web(a).getReloadInvocations());
        a.findViewById(R.id.btnHome).performClick();
        assertEquals(HOME, web(a).getLastLoadedUrl());
    }

    @Test
    public void linksFromOtherAppsLoadAndDefaultPromptIsAskedOnce() {
        // With the browser role available, the activity shows the default-browser prompt, whose
        // title is checked below.
        shadowOf(app.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_BROWSER);
        MainActivity a = open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/a")));
        assertEquals("http://example.com/a", web(a).getLastLoadedUrl());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("דפדפן ברירת מחדל", shadowOf(prompt).getTitle().toString());

        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/b")));
        assertEquals("https://example.org/b", web(a).getLastLoadedUrl());

        open(new Intent());
        // A second MainActivity creates no new dialog, so the prompt appears once, not on every
        // start.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void starTogglesBookmarkButNotOnLocalPages() {
        MainActivity a = open(new Intent());
        ImageButton star = a.findViewById(R.id.btnBookmark);
        BookmarkManager bookmarks = new BookmarkManager(app);
        star.performClick();
        // Before any navigation the local home page is shown, so the star refuses with this toast.
        assertEquals("לא ניתן להוסיף דף זה לסימניות", ShadowToast.getTextOfLatestToast());

        type(a, "example.com/page");
        star.performClick();
        assertTrue(bookmarks.exists("https://example.com/page"));
        // The star's drawable resource shows whether the current page is bookmarked; a second tap
        // removes the bookmark and turns it off.
        assertEquals(android.R.drawable.btn_star_big_on, shadowOf(star.getDrawable()).getCreatedFromResId());
        star.performClick();
        assertFalse(bookmarks.exists("https://example.com/page"));
        assertEquals(android.R.drawable.btn_star_big_off, shadowOf(star.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void backWithNoHistoryConfirmsExit() {
        MainActivity a = open(new Intent());
        a.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Back with no history only shows a dialog; the activity finishes once its positive button
        // is pressed and the looper idles.
        assertFalse(a.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void bannerShowsFilterOffAndTapStartsIt() {
        // A null prepare result means VPN permission is already granted, so a tap on the banner
        // can start the service with no consent screen.
        ShadowVpnService.setPrepareResult(null);
        MainActivity a = open(new Intent());
        TextView banner = a.findViewById(R.id.tvVpnStatus);
        assertEquals("⚠ הסינון כבוי - לחץ כדי להפעיל", banner.getText().toString());
        banner.performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(KosherVpnService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.obtaza.browser.START_VPN", started.getAction());
        // Exactly one service start is expected for the one tap.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
