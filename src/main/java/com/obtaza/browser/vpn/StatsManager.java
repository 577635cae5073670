package com.obtaza.browser.vpn;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Filter statistics: blocked / allowed / rewritten totals and a count per blocked domain, kept in
 * SharedPreferences so the service and the statistics screen see the same numbers.
 */
public class StatsManager {

    private static final String PREFS = "kosher_stats";
    private static final String KEY_BLOCKED = "total_blocked";
    private static final String KEY_ALLOWED = "total_allowed";
    private static final String KEY_REWRITTEN = "total_rewritten";
    /** Per-domain counts are stored under this prefix. */
    private static final String DOMAIN_PREFIX = "d:";
    /** One lock for every instance, since they all share one preferences file. */
    private static final Object LOCK = new Object();

    private final SharedPreferences prefs;

    public StatsManager(Context ctx) {
        prefs = ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void recordBlocked(String domain) {
        synchronized (LOCK) {
            increment(KEY_BLOCKED);
            increment(DOMAIN_PREFIX + domain);
        }
    }

    public void recordAllowed() {
        synchronized (LOCK) { increment(KEY_ALLOWED); }
    }

    public void recordRewritten() {
        synchronized (LOCK) { increment(KEY_REWRITTEN); }
    }

    private void increment(String key) {
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply();
    }

    public int blockedCount() { return prefs.getInt(KEY_BLOCKED, 0); }
    public int allowedCount() { return prefs.getInt(KEY_ALLOWED, 0); }
    public int rewrittenCount() { return prefs.getInt(KEY_REWRITTEN, 0); }

    /** The most blocked domains, most first, at most {@code max}. */
    public List<Map.Entry<String, Integer>> topBlocked(int max) {
        List<Map.Entry<String, Integer>> top = new ArrayList<>();
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            if (e.getKey().startsWith(DOMAIN_PREFIX)) {
                top.add(new AbstractMap.SimpleEntry<>(e.getKey().substring(DOMAIN_PREFIX.length()), (Integer) e.getValue()));
            }
        }
        top.sort((a, b) -> b.getValue() - a.getValue());
        return top.subList(0, Math.min(max, top.size()));
    }

    public void reset() {
        synchronized (LOCK) { prefs.edit().clear().apply(); }
    }
}
