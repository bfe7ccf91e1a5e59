/*
 * Checks that JsInjector hands each site's probe script to a WebView intact, running under
 * Robolectric with a WebView whose loadUrl only records the URLs it gets. The first test asks
 * ProberRegistry for the page listener of every VideoSource and, for each JsInjector, cuts the
 * script literal out of the first recorded URL and checks it. The second test plants a script with
 * quotes, backslashes and a line break in the injector's private injectScript field by reflection.
 * It then checks that the quoted literal parses back to the same text.
 */
package com.ralsadex.vshining.video.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.WebView;

import com.ralsadex.vshining.video.VideoSource;

import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PageScriptTest {

    /** Each site's page listener injects its shipped script, quoted as one string literal. */
    @Test
    public void eachScriptIsOneLineCallingItsBridge() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JsBridgeRegistry bridges = JsBridgeRegistry.create();
        final List<String> loaded = new ArrayList<String>();
        // Overriding loadUrl keeps the WebView from running anything and records the injected URLs
        // in call order, so loaded.get(0) and loaded.get(1) can be checked.
        WebView web = new WebView(context) {
            @Override
            public void loadUrl(String url) {
                loaded.add(url);
            }
        };
        int scripts = 0;
        for (VideoSource source : VideoSource.values()) {
            PageListener listener = ProberRegistry.getInstance().createInjector(context, source, bridges);
            // Listeners that are not JsInjector are skipped and not counted toward the 16 expected
            // below.
            if (!(listener instanceof JsInjector)) {
                continue;
            }
            loaded.clear();
            // Progress 0 on a page of the source's own domain must trigger the injection: the test
            // expects the script URL first and the probe call second.
            listener.onPageProgress(web, source.getDomainAuthority() + "/", 0);
            String inject = loaded.get(0);
            // The +6 skips the opening text=" marker, so script holds only the inside of the
            // quoted literal, without its quotes.
            String script = inject.substring(inject.indexOf("text=\"") + 6, inject.indexOf("\";document.body"));
            assertFalse(source + " script has a line break", script.contains("\n"));
            // Escaped quotes are removed first, so any quote left would end the literal early.
            assertFalse(source + " script has a bare double quote", script.replace("\\\"", "").contains("\""));
            assertTrue(source + " script calls its bridge", script.contains("window." + bridges.getBridgeName(source) + "."));
            assertTrue(source + " script defines the probe", script.contains("function probe_video()"));
            assertEquals("javascript: probe_video();", loaded.get(1));
            scripts++;
        }
        // Counts the sources that inject a script, so adding or removing one changes this number.
        assertEquals(16, scripts);
    }

    @Test
    public void scriptWithQuotesAndLineBreaksIsInjectedWhole() throws Exception {
        // The Java literal yields var s = "a\\b"; then a real newline, so the text has quotes, two
        // backslashes and a line break to escape.
        String script = "var s = \"a\\\\b\";\nprobe_video();";
        JsInjector injector = new JsInjector();
        Field cached = JsInjector.class.getDeclaredField("injectScript");
        cached.setAccessible(true);
        cached.set(injector, script);
        final List<String> loaded = new ArrayList<String>();
        WebView web = new WebView(RuntimeEnvironment.getApplication()) {
            @Override
            public void loadUrl(String url) {
                loaded.add(url);
            }
        };
        injector.injectJs(RuntimeEnvironment.getApplication(), web, "page.js");
        String inject = loaded.get(0);
        // Unlike the first test, the +5 keeps the surrounding quotes, so the slice is a whole
        // quoted string that JSONTokener can parse back and compare with the planted script.
        String literal = inject.substring(inject.indexOf("text=") + 5, inject.indexOf(";document.body"));
        assertEquals(script, new JSONTokener(literal).nextValue());
    }
}
