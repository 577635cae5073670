/*
 * The main browsing screen. On create it sends the user to setup unless AdminManager reports setup
 * done, then wires a WebView to a URL bar, navigation and bookmark buttons, and a filter status
 * banner. Typed text and links from incoming intents both go through loadUrl, which adds https or
 * turns plain words into a safe search, and refuses network URLs while offline. The WebView client
 * keeps the URL bar, progress bar, nav button dimming and bookmark star in step with each page,
 * and sends load errors to a local blocked page. The banner reflects KosherVpnService.isRunning
 * and is refreshed on create, on every resume and shortly after a start request.
 */
package com.obtaza.browser;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obtaza.browser.admin.AdminManager;
import com.obtaza.browser.vpn.KosherVpnService;

/**
 * MainActivity – המסך הראשי של הדפדפן.
 */
public class MainActivity extends AppCompatActivity {

    private static final String HOME_URL = "file:///android_asset/home.html";
    /**
     * Request code sent with the browser-role request intent from promptDefaultBrowser.
     */
    private static final int REQUEST_DEFAULT_BROWSER = 1001;
    /**
     * Private preferences file holding the flag that records the default-browser prompt was
     * already shown.
     */
    private static final String PREFS = "kosher_prefs";
    private static final String KEY_ASKED_DEFAULT = "asked_default";

    private WebView     webView;
    private EditText    urlBar;
    private ImageButton btnBack, btnForward, btnRefresh, btnHome, btnBookmark, btnAdmin;
    private ProgressBar progressBar;
    private TextView    tvVpnStatus;

    private AdminManager    admin;
    private BookmarkManager bookmarks;

    // ──────────────────────────────────────────────
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The logger is initialised before anything else here calls AppLogger, and admin must
        // exist before the setup check below.
        AppLogger.init(this);
        admin     = new AdminManager(this);
        bookmarks = new BookmarkManager(this);

        // Guard: if setup was never completed, redirect to it.
        if (!admin.isSetupDone()) {
            // Finishing inside onCreate skips onStart and onResume, so updateVpnStatus never
            // touches the unassigned tvVpnStatus in this case.
            startActivity(new Intent(this, SetupActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);

        webView     = findViewById(R.id.webView);
        urlBar      = findViewById(R.id.urlBar);
        btnBack     = findViewById(R.id.btnBack);
        btnForward  = findViewById(R.id.btnForward);
        btnRefresh  = findViewById(R.id.btnRefresh);
        btnHome     = findViewById(R.id.btnHome);
        btnBookmark = findViewById(R.id.btnBookmark);
        btnAdmin    = findViewById(R.id.btnAdmin);
        progressBar = findViewById(R.id.progressBar);
        tvVpnStatus = findViewById(R.id.tvVpnStatus);

        // The WebView client and listeners are installed before handleIncomingIntent triggers the
        // first load, so its callbacks already update the progress bar and URL bar.
        setupWebView();
        setupButtons();
        setupUrlBar();
        promptDefaultBrowser();

        handleIncomingIntent(getIntent());
        updateVpnStatus();
    }

    // ── Default browser ───────────────────────────

    /** Asks user to set Kosher as default browser (API 29+), only once. */
    private void promptDefaultBrowser() {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // The role API exists from Android 10 (Q), so older devices never see this prompt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        RoleManager roleManager = (RoleManager) getSystemService(ROLE_SERVICE);
        // The prompt appears only when the role exists, this app does not hold it, and the flag is
        // still unset.
        if (roleManager != null
                && roleManager.isRoleAvailable(RoleManager.ROLE_BROWSER)
                && !roleManager.isRoleHeld(RoleManager.ROLE_BROWSER)
                && !prefs.getBoolean(KEY_ASKED_DEFAULT, false)) {
            new AlertDialog.Builder(this)
                    .setTitle("דפדפן ברירת מחדל")
                    .setMessage("הגדרה כדפדפן ברירת מחדל תוודא שכל קישור יפתח בדפדפן הכשר.")
                    .setPositiveButton("הגדר", (d, w) -> startActivityForResult(
                            roleManager.createRequestRoleIntent(RoleManager.ROLE_BROWSER),
                            REQUEST_DEFAULT_BROWSER))
                    .setNegativeButton("אחר כך", null)
                    .show();
            // The flag is written as soon as the dialog is shown, whichever button is pressed, so
            // choosing the negative button also means the prompt never returns from this path.
            prefs.edit().putBoolean(KEY_ASKED_DEFAULT, true).apply();
        }
    }

    // ── WebView setup ─────────────────────────────
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        WebSettings cfg = webView.getSettings();
        cfg.setJavaScriptEnabled(true);
        cfg.setDomStorageEnabled(true);
        // Zoom is pinch-only: built-in controls are on but the on-screen zoom buttons are hidden.
        cfg.setLoadWithOverviewMode(true);
        cfg.setUseWideViewPort(true);
        cfg.setBuiltInZoomControls(true);
        cfg.setDisplayZoomControls(false);
        cfg.setSupportZoom(true);
        cfg.setSafeBrowsingEnabled(true);
        cfg.setAllowFileAccess(false);
        cfg.setAllowContentAccess(false);
        cfg.setAllowFileAccessFromFileURLs(false);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap fav) {
                super.onPageStarted(view, url, fav);
                AppLogger.debug("PAGE", "טוען: " + url);
                progressBar.setVisibility(View.VISIBLE);
                // For asset pages such as home or blocked the URL bar is left unchanged, keeping
                // whatever text it already showed.
                if (!url.startsWith("file:///android_asset/")) urlBar.setText(url);
                updateNavButtons();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
                if (!url.startsWith("file:///android_asset/")) urlBar.setText(url);
                updateNavButtons();
                // The star is refreshed only when loading finishes, against the URL the page
                // finished on.
                updateBookmarkIcon(url);
            }

            @Override
            public void onReceivedError(WebView view, int code, String desc, String failUrl) {
                AppLogger.warn("NET", "[" + code + "] " + desc + " URL: " + failUrl);
                if (failUrl != null && !failUrl.startsWith("file:///")) {
                    view.loadUrl("file:///android_asset/blocked.html#" + Uri.encode(extractHost(failUrl)));
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress runs 0–100; showing and hiding the bar is left to the WebViewClient
                // callbacks.
                progressBar.setProgress(newProgress);
            }
        });
    }

    private void setupButtons() {
        // Both history buttons stay clickable when dimmed; these guards make such clicks do
        // nothing.
        btnBack.setOnClickListener(v     -> { if (webView.canGoBack())    webView.goBack();    });
        btnForward.setOnClickListener(v  -> { if (webView.canGoForward()) webView.goForward(); });
        btnRefresh.setOnClickListener(v  -> webView.reload());
        btnHome.setOnClickListener(v     -> loadUrl(HOME_URL));
        btnBookmark.setOnClickListener(v -> toggleBookmark());
        btnAdmin.setOnClickListener(v    -> startActivity(new Intent(this, AdminActivity.class)));
    }

    private void setupUrlBar() {
        urlBar.setOnEditorActionListener((v, actionId, event) -> {
            // Accepts the Go or Done IME action or a hardware Enter key; returning true consumes
            // the event.
            if (actionId == EditorInfo.IME_ACTION_GO
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                loadUrl(urlBar.getText().toString().trim());
                hideKeyboard();
                return true;
            }
            return false;
        });
    }

    // ── Incoming intent ───────────────────────────
    private void handleIncomingIntent(Intent intent) {
        // Any data URI is loaded. Without one, home loads only when the WebView has no page yet,
        // so a data-less intent through onNewIntent keeps the current page.
        if (intent != null && intent.getData() != null) {
            String target = intent.getData().toString();
            AppLogger.info("INTENT", "קישור חיצוני: " + target);
            loadUrl(target);
        } else if (webView.getUrl() == null) {
            loadUrl(HOME_URL);
        }
    }

    private void loadUrl(String url) {
        if (url == null || url.isEmpty()) return;
        if (!url.startsWith("file:///") && !url.startsWith("http://") && !url.startsWith("https://")) {
            if (url.contains(".") && !url.contains(" ")) {
                url = "https://" + url;
            } else {
                url = "https://safe.duckduckgo.com/?q=" + Uri.encode(url);
            }
        }
        // Checked after rewriting, so file pages still open offline while network URLs only show a
        // toast and leave the page unchanged.
        if (!isNetworkAvailable() && !url.startsWith("file:///")) {
            Toast.makeText(this, "אין חיבור לאינטרנט", Toast.LENGTH_SHORT).show();
            return;
        }
        webView.loadUrl(url);
    }

    // ── Bookmarks ─────────────────────────────────
    private void toggleBookmark() {
        String url = webView.getUrl();
        // A missing URL or a local file page cannot be bookmarked.
        if (url == null || url.startsWith("file:///")) {
            Toast.makeText(this, "לא ניתן להוסיף דף זה לסימניות", Toast.LENGTH_SHORT).show();
            return;
        }
        // Toggles: a bookmark already stored for this URL is removed, otherwise a new one is
        // added.
        if (bookmarks.exists(url)) {
            bookmarks.remove(url);
            Toast.makeText(this, "הוסר מהסימניות", Toast.LENGTH_SHORT).show();
        } else {
            String title = webView.getTitle();
            // When the page has no title, the host is used. extractHost returns the whole URL if
            // it cannot be parsed or names no host.
            if (title == null || title.isEmpty()) title = extractHost(url);
            bookmarks.add(title, url);
            Toast.makeText(this, "נוסף לסימניות", Toast.LENGTH_SHORT).show();
        }
        // The star is updated at once instead of waiting for the next onPageFinished.
        updateBookmarkIcon(url);
    }

    private void updateBookmarkIcon(String url) {
        // A null URL counts as not bookmarked; the star is full opacity when bookmarked and dimmed
        // to 0.6 otherwise.
        boolean bookmarked = url != null && bookmarks.exists(url);
        btnBookmark.setAlpha(bookmarked ? 1.0f : 0.6f);
        btnBookmark.setImageResource(bookmarked
                ? android.R.drawable.btn_star_big_on
                : android.R.drawable.btn_star_big_off);
    }

    // ── Nav buttons ───────────────────────────────
    private void updateNavButtons() {
        // Buttons are dimmed to 0.4 rather than disabled; called at both page start and finish so
        // history changes show promptly.
        btnBack.setAlpha(webView.canGoBack()    ? 1.0f : 0.4f);
        btnForward.setAlpha(webView.canGoForward() ? 1.0f : 0.4f);
    }

    // ── VPN button ────────────────────────────────
    private void updateVpnStatus() {
        // While the service runs, the click listener is removed so tapping the banner does
        // nothing; when stopped, a tap calls startVpn.
        if (KosherVpnService.isRunning()) {
            tvVpnStatus.setText("🛡 סינון פעיל");
            tvVpnStatus.setBackgroundColor(0xFF2E7D32);
            tvVpnStatus.setOnClickListener(null);
        } else {
            tvVpnStatus.setText("⚠ הסינון כבוי - לחץ כדי להפעיל");
            tvVpnStatus.setBackgroundColor(0xFFC62828);
            tvVpnStatus.setOnClickListener(v -> startVpn());
        }
    }

    private void startVpn() {
        // prepare returns an intent when the user has not yet granted VPN consent. In that case
        // only the consent screen opens and the service is not started by this call; a later tap,
        // after consent, reaches the else branch.
        Intent prepIntent = VpnService.prepare(this);
        if (prepIntent != null) {
            startActivity(prepIntent);
        } else {
            Intent svc = new Intent(this, KosherVpnService.class);
            svc.setAction("com.obtaza.browser.START_VPN");
            // The service is started in the foreground with the start action string it receives on
            // its intent.
            startForegroundService(svc);
        }
        // The banner is re-checked once, 800 ms later; if the service reports running only after
        // that, the banner catches up on the next onResume.
        new Handler().postDelayed(this::updateVpnStatus, 800);
    }

    // ── Back button ───────────────────────────────
    @Override
    public void onBackPressed() {
        // The null check covers the instance that finished in onCreate before the view was set.
        // Back walks the page history first and asks for confirmation only at its start.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("יציאה")
                    .setMessage("האם לצאת מהדפדפן? הסינון ימשיך לפעול ברקע.")
                    .setPositiveButton("כן", (d, w) -> exitApp(d, w))
                    .setNegativeButton("לא", null)
                    .show();
        }
    }

    /** Called by the exit dialog — performs the default back action. */
    private void exitApp(android.content.DialogInterface dialog, int which) {
        // Runs the default back handling that the override above would otherwise replace.
        super.onBackPressed();
    }

    // ── Helpers ───────────────────────────────────
    private boolean isNetworkAvailable() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                getSystemService(CONNECTIVITY_SERVICE);
        // No connectivity service or no active network counts as offline; a network that is still
        // connecting counts as available.
        if (cm == null) return false;
        android.net.NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    private String extractHost(String url) {
        try {
            String host = new java.net.URI(url).getHost();
            return host != null ? host : url;
        } catch (Exception ignored) { return url; }
    }

    private void hideKeyboard() {
        android.view.inputmethod.InputMethodManager imm =
                (android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The URL bar's window token is used because the bar is the view that had keyboard
            // focus while typing.
            imm.hideSoftInputFromWindow(urlBar.getWindowToken(), 0);
        }
    }

    /** Handles links delivered to the already running activity. */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIncomingIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on each resume makes the banner match the service after returning from the
        // VPN consent screen or the admin screen.
        updateVpnStatus();
    }
}
