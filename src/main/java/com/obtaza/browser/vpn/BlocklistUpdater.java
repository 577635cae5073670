/*
 * Downloads a hosts-format block list over HTTP and turns it into a plain one-host-per-line file
 * that BlocklistManager reads as its remote source. updateSync fetches the configured URL (a
 * stored override or the built-in default) and extracts one host from each line into a temporary
 * file. It then swaps that file in for the previous one and records the time. updateAsync runs the
 * same work on one background thread shared by all instances, and isDue compares the recorded time
 * with a 24-hour interval. A running BlocklistManager sees the new file only when its lists are
 * loaded again.
 */
package com.obtaza.browser.vpn;

import android.content.Context;
import android.content.SharedPreferences;

import com.obtaza.browser.AppLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * מנגנון עדכון רשימת חסימה מאינטרנט.
 * מוריד קובץ hosts (StevenBlack/hosts format) ומשתמש אותו כ-remote_blocklist.
 * קובץ ברירת מחדל: StevenBlack/hosts with fakenews+gambling+porn extensions.
 */
public class BlocklistUpdater {

    private static final String PREFS = "kosher_updater";
    private static final String KEY_LAST_UPDATE = "last_update";
    private static final String KEY_UPDATE_URL = "update_url";
    private static final long UPDATE_INTERVAL_MS = 24 * 60 * 60 * 1000L; // 24 שעות
    // StevenBlack hosts: fakenews + gambling + porn
    private static final String DEFAULT_URL =
        "https://raw.githubusercontent.com/StevenBlack/hosts/master/alternates/fakenews-gambling-porn/hosts";
    /**
     * Reading stops once this many hosts have been kept, which caps the file size; the rest of the
     * download is ignored.
     */
    private static final int MAX_DOMAINS = 500_000;
    private static final int TIMEOUT_MS = 30_000;

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Static and single-threaded, so asynchronous updates from every instance run one after
     * another and never overlap.
     */
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor();

    public BlocklistUpdater(Context ctx) {
        this.context = ctx.getApplicationContext();
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String getUrl() {
        return prefs.getString(KEY_UPDATE_URL, DEFAULT_URL);
    }

    public void setUrl(String url) {
        prefs.edit().putString(KEY_UPDATE_URL, url).apply();
    }

    public long lastUpdateMs() {
        return prefs.getLong(KEY_LAST_UPDATE, 0);
    }

    public boolean isDue() {
        // A never-updated install reads 0, so the difference is the whole current time and an
        // update is due at once; after a success it turns true again a little over 24 hours later.
        return System.currentTimeMillis() - lastUpdateMs() > UPDATE_INTERVAL_MS;
    }

    public void updateAsync(Runnable onDone) {
        EXEC.submit(() -> runUpdate(onDone));
    }

    private void runUpdate(Runnable onDone) {
        // onDone runs whether or not the update worked, and before the result is logged.
        boolean success = updateSync();
        if (onDone != null) onDone.run();
        AppLogger.info("UPDATER", success ? "עדכון הצליח" : "עדכון נכשל");
    }

    public boolean updateSync() {
        String url = getUrl();
        AppLogger.info("UPDATER", "מוריד רשימה מ: " + url);
        File outFile = new File(context.getFilesDir(), REMOTE_FILE);

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("User-Agent", "KosherBrowser/1.0");

            int code = conn.getResponseCode();
            // Any status but 200 fails before anything is written, leaving the existing remote
            // file untouched.
            if (code != 200) {
                AppLogger.error("UPDATER", "HTTP " + code);
                return false;
            }

            // כתוב לקובץ זמני כדי לא לפגוע ב-existing list
            File tmp = new File(context.getFilesDir(), REMOTE_FILE + ".tmp");
            int kept = 0;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                 Writer writer = new FileWriter(tmp)) {
                String line;
                // These header lines start with '#', which BlocklistManager's reader skips.
                writer.write("# עודכן: " + new Date() + "\n");
                writer.write("# מקור: " + url + "\n");
                // Lines are trimmed before extractDomain sees them, so a split never yields an
                // empty leading field.
                while ((line = reader.readLine()) != null && kept < MAX_DOMAINS) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    // StevenBlack hosts format: "0.0.0.0 host" או "127.0.0.1 host"
                    String domain = extractDomain(line);
                    if (domain == null || domain.equals("localhost") || domain.isEmpty()) continue;
                    writer.write(domain);
                    writer.write("\n");
                    kept++;
                }
            }
            // promote
            if (outFile.exists()) outFile.delete();
            if (!tmp.renameTo(outFile)) {
                AppLogger.error("UPDATER", "rename נכשל");
                return false;
            }
            // The timestamp is stored only on success, so after a failure isDue stays true and the
            // next check tries again.
            prefs.edit().putLong(KEY_LAST_UPDATE, System.currentTimeMillis()).apply();
            AppLogger.info("UPDATER", "נשמרו " + kept + " דומיינים ב-" + REMOTE_FILE);
            return true;
        } catch (Exception e) {
            AppLogger.error("UPDATER", "שגיאה בעדכון", e);
            // cleanup tmp on error
            File tmp = new File(context.getFilesDir(), REMOTE_FILE + ".tmp");
            if (tmp.exists()) tmp.delete();
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * מחלץ דומיין מ-hosts line. תומך ב:
     *   "0.0.0.0 example.com"
     *   "127.0.0.1\texample.com   # comment"
     *   "example.com"  (דומיין בלבד, אם אין IP prefix)
     */
    private String extractDomain(String line) {
        String[] parts = line.split("\\s+");
        if (parts.length < 2) {
            // ייתכן דומיין בלבד
            if (parts.length == 1 && parts[0].contains(".")) {
                return parts[0].toLowerCase();
            }
            return null;
        }
        String candidate = parts[1].trim();
        // הסר תגובה בסוף השורה
        int hash = candidate.indexOf('#');
        if (hash > 0) candidate = candidate.substring(0, hash).trim();
        return candidate.toLowerCase();
    }

    /**
     * Shuts down the executor that every instance shares, after which it rejects any further
     * updateAsync submissions.
     */
    public static void shutdown() {
        EXEC.shutdown();
    }

    /**
     * Same path that updateSync writes to, for callers that need the file without an instance.
     */
    public static File getRemoteFile(Context ctx) {
        return new File(ctx.getFilesDir(), REMOTE_FILE);
    }
    private static final String REMOTE_FILE = "remote_blocklist.txt";
}
