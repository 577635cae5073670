/*
 * Keeps an ordered list of title and URL pairs as one JSON array string in private
 * SharedPreferences, seeding default entries the first time the key is missing. Every change reads
 * the whole list with getAll, edits it in memory and writes it back with saveAll.
 */
package com.obtaza.browser;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ניהול סימניות פשוט - נשמר ב-SharedPreferences כ-JSON.
 */
public class BookmarkManager {
    private static final String PREFS = "kosher_bookmarks";
    private static final String KEY_BOOKMARKS = "bookmarks_json";

    public static class Bookmark {
        public String title;
        public String url;
        public Bookmark(String t, String u) { title = t; url = u; }
    }

    private final SharedPreferences prefs;

    public BookmarkManager(Context ctx) {
        prefs = ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        ensureDefaults();
    }

    private void ensureDefaults() {
        // Seeding happens only when the key is absent. After the user removes every bookmark, the
        // stored "[]" keeps the defaults from coming back.
        if (prefs.getString(KEY_BOOKMARKS, null) == null) {
            // סימניות ברירת מחדל
            List<Bookmark> defaults = new ArrayList<>();
            defaults.add(new Bookmark("חיפוש מאובטח", "https://safe.duckduckgo.com"));
            defaults.add(new Bookmark("גוגל (SafeSearch)", "https://forcesafesearch.google.com"));
            defaults.add(new Bookmark("יוטיוב (Restricted)", "https://www.youtube.com"));
            defaults.add(new Bookmark("ויקיפדיה", "https://he.wikipedia.org"));
            defaults.add(new Bookmark("הארץ", "https://www.haaretz.co.il"));
            defaults.add(new Bookmark("ynet", "https://www.ynet.co.il"));
            defaults.add(new Bookmark("כיפה", "https://www.kipa.co.il"));
            defaults.add(new Bookmark("הידברות", "https://www.hidabroot.org"));
            saveAll(defaults);
        }
    }

    public List<Bookmark> getAll() {
        List<Bookmark> list = new ArrayList<>();
        String json = prefs.getString(KEY_BOOKMARKS, "[]");
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                list.add(new Bookmark(obj.getString("title"), obj.getString("url")));
            }
        } catch (JSONException e) {
            AppLogger.error("BOOKMARKS", "parse error", e);
        }
        return list;
    }

    private void saveAll(List<Bookmark> list) {
        JSONArray arr = new JSONArray();
        for (Bookmark b : list) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("title", b.title);
                obj.put("url", b.url);
                arr.put(obj);
            } catch (JSONException ignored) {}
        }
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // a following getAll sees the new list.
        prefs.edit().putString(KEY_BOOKMARKS, arr.toString()).apply();
    }

    public void add(String title, String url) {
        List<Bookmark> list = getAll();
        // מניעת כפילויות
        list.removeIf(b -> b.url.equals(url));
        list.add(0, new Bookmark(title, url));
        saveAll(list);
        AppLogger.info("BOOKMARKS", "נוסף: " + url);
    }

    public void remove(String url) {
        List<Bookmark> list = getAll();
        list.removeIf(b -> b.url.equals(url));
        saveAll(list);
    }

    public boolean exists(String url) {
        // URLs are compared as exact strings, so a trailing slash or a different scheme counts as
        // a different bookmark.
        for (Bookmark b : getAll()) if (b.url.equals(url)) return true;
        return false;
    }
}
