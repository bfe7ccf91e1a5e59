/*
 * Checks that PersistentCookieStore keeps cookies in the application's storage rather than in one
 * object. A cookie added through one instance must be readable through a new one, and a removal
 * must also survive reopening.
 */
package com.ralsadex.base.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PersistentCookieStoreTest {

    @Test
    public void cookieSurvivesNewInstanceUntilRemoved() {
        Context context = RuntimeEnvironment.getApplication();
        URI uri = URI.create("http://www.example.com/");
        HttpCookie cookie = new HttpCookie("sid", "abc");
        cookie.setDomain("www.example.com");
        cookie.setPath("/");
        cookie.setMaxAge(3600);
        // Adding through a throwaway instance, so only stored data can carry the cookie to the
        // next one.
        new PersistentCookieStore(context).add(uri, cookie);

        PersistentCookieStore reopened = new PersistentCookieStore(context);
        List<HttpCookie> cookies = reopened.get(uri);
        assertEquals(1, cookies.size());
        assertEquals("abc", cookies.get(0).getValue());

        reopened.remove(uri, cookies.get(0));
        // A fresh instance after remove sees nothing.
        assertTrue(new PersistentCookieStore(context).get(uri).isEmpty());
    }

    @Test
    public void expiredCookieIsNotRestored() {
        Context context = RuntimeEnvironment.getApplication();
        URI uri = URI.create("http://www.example.com/");
        HttpCookie cookie = new HttpCookie("old", "x");
        // A max age of 0 makes the cookie already expired when it is added.
        cookie.setMaxAge(0);
        new PersistentCookieStore(context).add(uri, cookie);
        assertTrue(new PersistentCookieStore(context).get(uri).isEmpty());
    }
}
