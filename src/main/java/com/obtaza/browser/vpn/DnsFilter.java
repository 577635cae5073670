/*
 * Decides for each DNS query name whether to block it, rewrite it to a search engine's forced
 * safe-search host, or let it through, and records the outcome in the statistics. Safe-search
 * rewriting is checked first. Then, if the persisted strict flag is on, only explicitly allowed or
 * built-in system domains pass; otherwise the blocklist decides. The strict flag is re-read from
 * preferences on every query, so toggling it applies to the very next lookup.
 */
package com.obtaza.browser.vpn;

import android.content.Context;
import android.content.SharedPreferences;

import com.obtaza.browser.AppLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * DnsFilter - מנוע ההחלטות של ה-VPN.
 *
 * עבור כל שאילתת DNS מחליט:
 *  1. BLOCK  -> חסימת הדומיין
 *  2. REWRITE -> מנתב ל-SafeSearch (google.com -> forcesafesearch.google.com)
 *  3. ALLOW  -> מעביר את השאילתה כרגיל
 *
 * 🔥 Strict Mode:
 *  כשמופעל, ה-VPN מתנהג כ"whitelist": רק דומיינים ששמורים ב-Whitelist
 *  מותרים. כל השאר נחסמים.
 */
public class DnsFilter {

    /**
     * Preference file and key holding the strict-mode flag; an absent key means off.
     */
    private static final String PREFS = "kosher_filter";
    private static final String KEY_STRICT_MODE = "strict_mode";

    /** SafeSearch override map: domain -> forced SafeSearch host. */
    private static final Map<String, String> SAFE_SEARCH = new HashMap<>();
    static {
        // --- Google Search (כל המדינות הנפוצות) ---
        SAFE_SEARCH.put("www.google.com", "forcesafesearch.google.com");
        // Keys are matched exactly after lowercasing, so each bare domain and its www form need
        // their own entry; a subdomain such as images.google.com gets no rewrite.
        SAFE_SEARCH.put("google.com", "forcesafesearch.google.com");
        SAFE_SEARCH.put("www.google.co.il", "forcesafesearch.google.com");
        SAFE_SEARCH.put("google.co.il", "forcesafesearch.google.com");
        SAFE_SEARCH.put("www.google.co.uk", "forcesafesearch.google.com");
        SAFE_SEARCH.put("google.co.uk", "forcesafesearch.google.com");
        SAFE_SEARCH.put("www.google.fr", "forcesafesearch.google.com");
        SAFE_SEARCH.put("google.fr", "forcesafesearch.google.com");
        SAFE_SEARCH.put("www.google.de", "forcesafesearch.google.com");
        SAFE_SEARCH.put("google.de", "forcesafesearch.google.com");
        // --- Bing (Strict) ---
        SAFE_SEARCH.put("www.bing.com", "strict.bing.com");
        SAFE_SEARCH.put("bing.com", "strict.bing.com");
        SAFE_SEARCH.put("cn.bing.com", "strict.bing.com");
        // --- YouTube (Restricted Mode) ---
        SAFE_SEARCH.put("www.youtube.com", "restrictmoderate.youtube.com");
        SAFE_SEARCH.put("youtube.com", "restrictmoderate.youtube.com");
        SAFE_SEARCH.put("m.youtube.com", "restrictmoderate.youtube.com");
        SAFE_SEARCH.put("www.youtube-nocookie.com", "restrictmoderate.youtube.com");
        SAFE_SEARCH.put("youtubei.googleapis.com", "restrictmoderate.youtube.com");
        // --- DuckDuckGo ---
        SAFE_SEARCH.put("duckduckgo.com", "safe.duckduckgo.com");
        SAFE_SEARCH.put("www.duckduckgo.com", "safe.duckduckgo.com");
    }

    /**
     * The blocklist is consulted on every path past SafeSearch; stats may be null, in which case
     * counting is skipped.
     */
    private final BlocklistManager blocklist;
    private final StatsManager stats;
    private final SharedPreferences prefs;

    public enum Action { BLOCK, REWRITE, ALLOW }

    /**
     * Result of decide: rewriteTo is set only for REWRITE, and reason only for BLOCK and REWRITE;
     * ALLOW carries neither.
     */
    public static class Decision {
        public final Action action;
        public final String rewriteTo;
        public final String reason;

        private Decision(Action a, String r, String rs) {
            this.action = a; this.rewriteTo = r; this.reason = rs;
        }
        public static Decision allow() { return new Decision(Action.ALLOW, null, null); }
        public static Decision block(String reason) {
            return new Decision(Action.BLOCK, null, reason);
        }
        public static Decision rewrite(String to, String reason) {
            return new Decision(Action.REWRITE, to, reason);
        }
    }

    public DnsFilter(Context ctx, BlocklistManager bl, StatsManager st) {
        this.blocklist = bl;
        this.stats = st;
        this.prefs = ctx.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** בודק אם הדומיין תמיד מותר ב-Strict Mode (OS, Google Play, NTP). */
    private boolean isAlwaysAllowed(String domain) {
        // שרתי Google Play / Android עדכונים
        if (domain.endsWith(".googleapis.com")) return true;
        // Suffixes with a leading dot match subdomains only, so fonts.gstatic.com passes but
        // gstatic.com itself does not.
        if (domain.endsWith(".gstatic.com")) return true;
        // Under .google.com a name passes only if it starts with one of these prefixes, tested on
        // the whole name: play.google.com and clients4.google.com qualify, mail.google.com does
        // not.
        if (domain.endsWith(".google.com")) {
            // connectivitycheck / play.google.com / safebrowsing
            if (domain.startsWith("connectivitycheck")
                || domain.startsWith("android")
                || domain.startsWith("play")
                || domain.startsWith("safebrowsing")
                || domain.startsWith("clients")
                || domain.startsWith("mobile")
                || domain.equals("www.google.com")
                || domain.equals("google.com")) return true;
        }
        // NTP - שעון האנדרואיד
        if (domain.endsWith(".ntp.org")) return true;
        // No leading dot here, so time.android.com itself matches as well as its subdomains.
        if (domain.endsWith("time.android.com")) return true;
        if (domain.endsWith("time.google.com")) return true;
        // מערכת Cloudflare Family עצמה
        if (domain.equals("family.cloudflare-dns.com")) return true;
        return false;
    }

    /**
     * מחליט מה לעשות בשאילתת DNS.
     * @param domain הדומיין המבוקש
     * @param qtype סוג השאילתה (A=1, AAAA=28, etc.)
     */
    public Decision decide(String domain, int qtype) {
        // Null or empty names are allowed without touching any stats counter.
        if (domain == null || domain.isEmpty()) return Decision.allow();
        domain = domain.toLowerCase();

        // 1. SafeSearch - תמיד מועדף
        String safe = SAFE_SEARCH.get(domain);
        // SafeSearch wins over strict mode and the blocklist: in strict mode google.co.il is still
        // rewritten to forcesafesearch.google.com rather than blocked.
        if (safe != null) {
            if (stats != null) stats.recordRewritten();
            AppLogger.info("DNS", "SafeSearch: " + domain + " → " + safe);
            return Decision.rewrite(safe, "SafeSearch כפוי");
        }

        // 2. Strict Mode (Whitelist mode)
        if (isStrictMode()) {
            // Strict mode skips the blocklist check; a name passes only if the blocklist marks it
            // explicitly allowed or it matches the built-in system list.
            if (blocklist.isExplicitlyAllowed(domain) || isAlwaysAllowed(domain)) {
                if (stats != null) stats.recordAllowed();
                return Decision.allow();
            }
            if (stats != null) stats.recordBlocked(domain);
            AppLogger.warn("DNS", "Strict: חסום (לא ברשימה המאושרת) - " + domain);
            return Decision.block("מצב נוקשה - דומיין לא מאושר");
        }

        // 3. בדיקה ברשימה השחורה
        if (blocklist.isBlocked(domain)) {
            if (stats != null) stats.recordBlocked(domain);
            AppLogger.warn("DNS", "חסום: " + domain);
            return Decision.block("דומיין ברשימה השחורה");
        }

        // Each non-empty name increments exactly one counter: rewritten, blocked or allowed.
        if (stats != null) stats.recordAllowed();
        return Decision.allow();
    }

    public boolean isStrictMode() {
        return prefs.getBoolean(KEY_STRICT_MODE, false);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * the next decide sees the new value.
     */
    public void setStrictMode(boolean strict) {
        prefs.edit().putBoolean(KEY_STRICT_MODE, strict).apply();
        AppLogger.info("FILTER", "Strict Mode: " + (strict ? "ON" : "OFF"));
    }
}
