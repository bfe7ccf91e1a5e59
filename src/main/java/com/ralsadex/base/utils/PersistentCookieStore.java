/*
 * Restores saved cookies into an in-memory CookieStore when built, then mirrors every add and
 * remove into the "cookies" preferences so the two stay in step. Reads go to memory only. On load,
 * each cookie's Max-Age is reduced by the seconds since it was saved, and cookies left expired are
 * not brought back.
 */
package com.ralsadex.base.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

/**
 * A CookieStore kept across restarts: cookies live in memory and are written to preferences on
 * each change, one entry per cookie ("uri|name|domain|path" -> time saved and Set-Cookie2 header).
 */
public class PersistentCookieStore implements CookieStore {

    /**
     * Holds the live cookies; the preferences are read only once, in the constructor.
     */
    private final CookieStore memory = new CookieManager().getCookieStore();
    private final SharedPreferences prefs;

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences("cookies", Context.MODE_PRIVATE);
        for (String key : prefs.getAll().keySet()) {
            // The part before the first '|' is the URI; an empty one was saved from a null URI and
            // is restored as null.
            String uri = key.substring(0, key.indexOf('|'));
            String[] saved = prefs.getString(key, "").split("\n", 2);
            // Seconds since the entry was written: saved[0] is the millisecond time put in by add,
            // saved[1] the header.
            long age = (System.currentTimeMillis() - Long.parseLong(saved[0])) / 1000;
            for (HttpCookie cookie : HttpCookie.parse(saved[1])) {
                // A Max-Age of -1 means no limit and is kept; otherwise the elapsed time is taken
                // off, never going below 0, e.g. 3600 saved 1000 s ago leaves 2600.
                if (cookie.getMaxAge() >= 0)
                    cookie.setMaxAge(Math.max(0, cookie.getMaxAge() - age));
                if (!cookie.hasExpired())
                    memory.add(uri.isEmpty() ? null : URI.create(uri), cookie);
            }
        }
    }

    private static String key(URI uri, HttpCookie cookie) {
        return (uri == null ? "" : uri.toString()) + "|" + cookie.getName() + "|" + cookie.getDomain() + "|" + cookie.getPath();
    }

    /**
     * Version=1 and the set-cookie2 prefix make HttpCookie.parse in the constructor read the
     * quoted attributes back.
     */
    private static String header(HttpCookie cookie) {
        StringBuilder sb = new StringBuilder("set-cookie2:").append(cookie.getName()).append("=\"")
                .append(cookie.getValue()).append('"');
        if (cookie.getDomain() != null)
            sb.append(";Domain=\"").append(cookie.getDomain()).append('"');
        if (cookie.getPath() != null)
            sb.append(";Path=\"").append(cookie.getPath()).append('"');
        if (cookie.getMaxAge() >= 0)
            sb.append(";Max-Age=").append(cookie.getMaxAge());
        if (cookie.getSecure())
            sb.append(";Secure");
        return sb.append(";Version=1").toString();
    }

    @Override
    public void add(URI uri, HttpCookie cookie) {
        memory.add(uri, cookie);
        // An expired cookie drops its saved entry; any other overwrites the entry with the same
        // key and gets a fresh save time.
        if (cookie.hasExpired())
            prefs.edit().remove(key(uri, cookie)).apply();
        else
            prefs.edit().putString(key(uri, cookie), System.currentTimeMillis() + "\n" + header(cookie)).apply();
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        return memory.get(uri);
    }

    @Override
    public List<HttpCookie> getCookies() {
        return memory.getCookies();
    }

    @Override
    public List<URI> getURIs() {
        return memory.getURIs();
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        prefs.edit().remove(key(uri, cookie)).apply();
        return memory.remove(uri, cookie);
    }

    @Override
    public boolean removeAll() {
        // Clears every key in the "cookies" preferences, not only the ones this store wrote.
        prefs.edit().clear().apply();
        return memory.removeAll();
    }
}
