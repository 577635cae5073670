/*
 * Writes each log line to Logcat and, once init has run, appends it to one file in the app's
 * private files directory. The file can be read back filtered by level or summarised into issue
 * counts. All writes go through the synchronized log method, so lines from different threads do
 * not interleave and the shared date formatter is used by one thread at a time. The file shrinks
 * only by deletion, either in init when it is oversized or through clearLogs.
 */
package com.obtaza.browser;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * מנגנון לוגים פנימי קל יותר - כתיבה לקובץ + Logcat.
 */
public class AppLogger {
    private static final String TAG = "KosherBrowser";
    private static final String LOG_FILE = "kosher_browser.log";
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes. It is checked only in init, and going over it deletes the
     * whole file rather than keeping a tail.
     */
    private static final long MAX_LOG_SIZE = 2 * 1024 * 1024; // 2MB

    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    private static File logFile;
    private static volatile boolean initialized = false;

    public enum Level { DEBUG, INFO, WARN, ERROR }

    public static synchronized void init(Context ctx) {
        // Repeated calls return here, so the size check and the crash handler run only once per
        // process.
        if (initialized) return;
        logFile = new File(ctx.getApplicationContext().getFilesDir(), LOG_FILE);
        // This is set before the info calls below so that the startup lines reach the file.
        initialized = true;
        // Rotation אם קובץ גדול
        if (logFile.exists() && logFile.length() > MAX_LOG_SIZE) {
            logFile.delete();
        }
        // התקנת handler לקריסות קל
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        // The previous handler is captured and called after logging, so the platform's usual crash
        // handling still runs once the crash is written.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            error("CRASH", "קריסה ב-thread: " + t.getName(), e);
            if (prev != null) prev.uncaughtException(t, e);
        });
        info("APP", "========== אפליקציה הופעלה ==========");
        String versionName = "?";
        int versionCode = 0;
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            versionName = pi.versionName;
            versionCode = pi.versionCode;
        } catch (Exception ignored) {}
        info("APP", "גרסה: " + versionName + " (" + versionCode + ")");
        info("APP", "מכשיר: " + Build.MANUFACTURER + " " + Build.MODEL);
        info("APP", "אנדרואיד: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
    }

    public static void debug(String tag, String msg) { log(Level.DEBUG, tag, msg); }
    public static void info(String tag, String msg) { log(Level.INFO, tag, msg); }
    public static void warn(String tag, String msg) { log(Level.WARN, tag, msg); }
    public static void error(String tag, String msg) { log(Level.ERROR, tag, msg); }
    /**
     * The stack trace follows a newline, so the file gets one timestamped, tagged line and then
     * untagged trace lines.
     */
    public static void error(String tag, String msg, Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        log(Level.ERROR, tag, msg + "\n" + sw.toString());
    }

    private static synchronized void log(Level level, String tag, String msg) {
        String line = SDF.format(new Date()) + " [" + level.name() + "] [" + tag + "] " + msg;
        // Logcat
        switch (level) {
            case DEBUG: Log.d(TAG, "[" + tag + "] " + msg); break;
            case INFO: Log.i(TAG, "[" + tag + "] " + msg); break;
            case WARN: Log.w(TAG, "[" + tag + "] " + msg); break;
            case ERROR: Log.e(TAG, "[" + tag + "] " + msg); break;
        }
        // File
        if (initialized && logFile != null) {
            // The file is opened in append mode and closed for each line. A write failure is
            // reported to Logcat and never thrown to the caller.
            try (FileWriter w = new FileWriter(logFile, true)) {
                w.write(line + "\n");
            } catch (IOException e) {
                Log.e(TAG, "log write failed: " + e.getMessage());
            }
        }
    }

    public static File getLogFile() { return logFile; }

    public static String readLogs() { return readLogs(Level.DEBUG); }

    /** מחזיר את תוכן הלוגים המותאם לרמה המינימלית */
    public static String readLogs(Level minLevel) {
        // A missing file or a read failure comes back as readable text, never as null.
        if (logFile == null || !logFile.exists()) return "אין לוגים";
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new FileReader(logFile))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (matchesLevel(line, minLevel)) {
                    sb.append(line).append("\n");
                }
            }
        } catch (IOException e) {
            return "שגיאה בקריאה: " + e.getMessage();
        }
        return sb.toString();
    }

    /**
     * Lines are matched by the bracketed level name that log writes. INFO keeps every line without
     * a DEBUG tag, so untagged stack-trace lines pass DEBUG and INFO but not WARN or ERROR.
     */
    private static boolean matchesLevel(String line, Level minLevel) {
        switch (minLevel) {
            case ERROR: return line.contains("[ERROR]");
            case WARN: return line.contains("[WARN]") || line.contains("[ERROR]");
            case INFO: return !line.contains("[DEBUG]");
            default: return true;
        }
    }

    /** ניתוח אוטומטי - זיהוי בעיות */
    public static List<String> analyzeIssues() {
        List<String> issues = new ArrayList<>();
        if (logFile == null || !logFile.exists()) return issues;

        int errors = 0, warnings = 0, crashes = 0, blockedAttempts = 0;
        int dnsErrors = 0, safeSearchRedirects = 0;

        try (BufferedReader br = new BufferedReader(new FileReader(logFile))) {
            String line;
            while ((line = br.readLine()) != null) {
                // One line can raise several counters; for example, an ERROR line that mentions
                // DNS counts toward both errors and dnsErrors.
                if (line.contains("[ERROR]")) errors++;
                if (line.contains("[WARN]")) warnings++;
                if (line.contains("CRASH") || line.contains("קריסה")) crashes++;
                if (line.contains("חסום:")) blockedAttempts++;
                if (line.contains("SafeSearch")) safeSearchRedirects++;
                if (line.contains("DNS") && line.contains("[ERROR]")) dnsErrors++;
            }
        } catch (IOException e) {
            issues.add("שגיאה בקריאה: " + e.getMessage());
            return issues;
        }

        // Warnings appear when crashes are above 0, DNS errors above 5 or errors above 10, and the
        // healthy line needs no crashes and fewer than 5 errors. With 7 errors and no crashes,
        // neither the error warning nor the healthy line is added, but the two counts always are.
        if (crashes > 0) issues.add("⚠ " + crashes + " קריסות - חייב לבדוק!");
        if (dnsErrors > 5) issues.add("⚠ " + dnsErrors + " שגיאות DNS - בעיית חיבור ל-upstream?");
        if (errors > 10) issues.add("⚠ " + errors + " שגיאות כלליות.");
        issues.add("✓ " + blockedAttempts + " שאילתות נחסמו");
        issues.add("✓ " + safeSearchRedirects + " שאילתות שוכתבו (SafeSearch)");
        if (crashes == 0 && errors < 5) issues.add("✓ המערכת פועלת תקין.");
        return issues;
    }

    public static void clearLogs() {
        if (logFile != null && logFile.exists()) {
            logFile.delete();
            // This call recreates the file, so right after clearing the log holds only this line.
            info("APP", "לוגים נוקו");
        }
    }
}
