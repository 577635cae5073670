/*
 * Builds two in-memory host sets from line-based files and answers whether a host is blocked.
 * load() fills the blocklist from the bundled asset, then from the downloaded remote file, then
 * from the user's own file, and fills the allowlist from the user allowlist file, with every line
 * normalised by loadFromReader. Queries load lazily on first use, strip a trailing dot, and match
 * the host and each parent domain, with an allowlist hit overriding any block. The add methods
 * update the live set and append to the matching user file, so the entry survives the next load.
 */
package com.obtaza.browser.vpn;

import android.content.Context;

import com.obtaza.browser.AppLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.HashSet;
import java.util.Set;

/**
 * מנהל רשימת החסימה.
 * קורא מ-assets/blocklist.txt (ברירת מחדל) + ממשתמש (user_blocklist.txt).
 */
public class BlocklistManager {

    private static final String ASSET_FILE = "blocklist.txt";
    /**
     * Same file name the updater writes its download to, so a finished update is picked up on the
     * next load.
     */
    private static final String REMOTE_FILE = "remote_blocklist.txt";
    private static final String USER_FILE = "user_blocklist.txt";
    private static final String USER_ALLOWLIST = "user_allowlist.txt";

    private final Set<String> blocklist = new HashSet<>();
    private final Set<String> allowlist = new HashSet<>();
    private final Context context;
    /**
     * The query methods hold the same lock as load() and reload(), so they wait for a reload
     * instead of reading half-filled sets, and concurrent first callers load only once.
     */
    private volatile boolean loaded = false;

    public BlocklistManager(Context ctx) {
        this.context = ctx.getApplicationContext();
    }

    private static BlocklistManager shared;

    /** The application's one list, so the admin screen's changes reach the running filter. */
    public static synchronized BlocklistManager shared(Context ctx) {
        // A different application context replaces the instance; the new one starts unloaded and
        // reads the files again on its first query.
        if (shared == null || shared.context != ctx.getApplicationContext()) shared = new BlocklistManager(ctx);
        return shared;
    }

    private void loadFromReader(BufferedReader reader, Set<String> target) throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim().toLowerCase();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("http://")) line = line.substring(7);
            if (line.startsWith("https://")) line = line.substring(8);
            int slash = line.indexOf('/');
            if (slash > 0) line = line.substring(0, slash);
            int colon = line.indexOf(':');
            if (colon > 0) line = line.substring(0, colon);
            if (!line.isEmpty()) target.add(line);
        }
    }

    public synchronized void load() {
        // Once loaded, further calls do nothing; reload() clears the flag to force a fresh read.
        if (loaded) return;
        // Entries added through addUserAllow or addUserBlock are cleared here too, but they were
        // also appended to their files and come back below.
        blocklist.clear();
        allowlist.clear();

        // 1) Assets (ברירת מחדל)
        try (InputStream is = context.getAssets().open(ASSET_FILE);
             BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
            // Each source is read on its own: an error is logged and loading moves on, so a
            // missing or broken file leaves the entries from the other sources in place.
            loadFromReader(reader, blocklist);
        } catch (IOException e) {
            AppLogger.error("BLOCKLIST", "שגיאה בטעינת assets/blocklist.txt", e);
        }

        // 2) Remote blocklist
        File remote = new File(context.getFilesDir(), REMOTE_FILE);
        if (remote.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(remote))) {
                loadFromReader(reader, blocklist);
            } catch (IOException e) {
                AppLogger.error("BLOCKLIST", "שגיאה בטעינת רשימה מרוחקת", e);
            }
        }

        // 3) User blocklist
        File userBlock = new File(context.getFilesDir(), USER_FILE);
        if (userBlock.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(userBlock))) {
                loadFromReader(reader, blocklist);
            } catch (IOException e) {
                AppLogger.error("BLOCKLIST", "שגיאה בטעינת רשימת משתמש", e);
            }
        }

        // 4) User allowlist (FP recovery)
        File userAllow = new File(context.getFilesDir(), USER_ALLOWLIST);
        if (userAllow.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(userAllow))) {
                loadFromReader(reader, allowlist);
            } catch (IOException e) {
                AppLogger.error("BLOCKLIST", "שגיאה בטעינת allowlist", e);
            }
        }

        AppLogger.info("BLOCKLIST", "נטענו " + blocklist.size() + " דומיינים חסומים, " + allowlist.size() + " דומיינים מאושרים");
        // Set once every source has been attempted, even if some failed, so a failed file is not
        // retried until reload().
        loaded = true;
    }

    public synchronized void reload() {
        loaded = false;
        load();
    }

    /**
     * בדיקה אם דומיין חסום.
     * כולל בדיקת subdomain: אם "ads.example.com" לא ב-list, בודק גם "example.com".
     */
    public synchronized boolean isBlocked(String host) {
        if (!loaded) load();
        if (host == null) return false;
        // Lowercasing and dropping a trailing root dot bring the host to the stored form, so
        // "Ads.Example.COM." is looked up as "ads.example.com".
        host = host.toLowerCase();
        if (host.endsWith(".")) host = host.substring(0, host.length() - 1);

        // allowlist גובר על blocklist
        if (matchesSet(host, allowlist)) return false;
        return matchesSet(host, blocklist);
    }

    /** בדיקה אם host מופיע ב-allowlist (FP recovery) – ללא קשר ל-blocklist */
    public synchronized boolean isExplicitlyAllowed(String host) {
        if (!loaded) load();
        if (host == null) return false;
        host = host.toLowerCase();
        if (host.endsWith(".")) host = host.substring(0, host.length() - 1);
        return matchesSet(host, allowlist);
    }

    public synchronized int blockedCount() {
        if (!loaded) load();
        return blocklist.size();
    }

    public synchronized int allowedCount() {
        if (!loaded) load();
        return allowlist.size();
    }

    private boolean matchesSet(String host, Set<String> set) {
        // Tries the full host, then drops one leading label at a time. For "a.ads.example.com" it
        // checks that, then "ads.example.com", "example.com" and "com", and returns true at the
        // first hit; a host with no dot is checked only as it is.
        if (set.contains(host)) return true;
        int dotIdx = host.indexOf('.');
        while (dotIdx >= 0) {
            host = host.substring(dotIdx + 1);
            if (set.contains(host)) return true;
            dotIdx = host.indexOf('.');
        }
        return false;
    }

    /** הוספת דומיין ל-allowlist ושמירה לקובץ */
    public synchronized void addUserAllow(String domain) throws IOException {
        String d = domain.trim().toLowerCase();
        // Blank input returns without touching the set or the file; the set is updated before the
        // append, so even if the write throws the entry applies until the next load.
        if (d.isEmpty()) return;
        allowlist.add(d);
        File f = new File(context.getFilesDir(), USER_ALLOWLIST);
        try (Writer w = new FileWriter(f, true)) {
            w.write(d + "\n");
        }
        AppLogger.info("BLOCKLIST", "נוסף לאישור: " + d);
    }

    /** הוספת דומיין ל-user blocklist ושמירה לקובץ */
    public synchronized void addUserBlock(String domain) throws IOException {
        String d = domain.trim().toLowerCase();
        if (d.isEmpty()) return;
        // The in-memory set changes at once, so the running filter blocks the host without a
        // reload; append mode keeps earlier user entries in the file.
        blocklist.add(d);
        File f = new File(context.getFilesDir(), USER_FILE);
        try (Writer w = new FileWriter(f, true)) {
            w.write(d + "\n");
        }
        AppLogger.info("BLOCKLIST", "נוסף לחסימה: " + d);
    }
}
