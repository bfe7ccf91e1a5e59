/*
 * Keeps one JavaScript bridge object per video source, keyed by the source's ordinal, and adds
 * these bridges to a WebView or removes them from it. create builds a registry from a fixed table
 * of sources and bridges. attachBridges exposes every entry not yet attached under its name and
 * hands it the probe session, and detachBridges undoes both steps. The attached flag on each entry
 * is state shared by the two calls, so a second attach without a detach in between adds nothing.
 * getBridgeName tells injectors which window name the page script must call.
 */
package com.ralsadex.vshining.video.probe;

import android.annotation.SuppressLint;
import android.util.SparseArray;
import android.webkit.WebView;

import com.ralsadex.vshining.video.ProbeSession;
import com.ralsadex.vshining.video.VideoSource;
import com.ralsadex.vshining.video.facebook.FacebookJsBridge;
import com.ralsadex.vshining.video.funnyordie.FunnyOrDieJsBridger;
import com.ralsadex.vshining.video.instagram.InstagramJsBridger;
import com.ralsadex.vshining.video.liveleak.LiveleakJsBridger;
import com.ralsadex.vshining.video.mofosex.MofosexJsBridge;
import com.ralsadex.vshining.video.pornhost.PornhostJsBridge;
import com.ralsadex.vshining.video.pornhub.PhJsBridge;
import com.ralsadex.vshining.video.pornicom.PornicomJsBridge;
import com.ralsadex.vshining.video.tube.TubeJsBridge;
import com.ralsadex.vshining.video.vimeo.VimeoJsBridge;
import com.ralsadex.vshining.video.vine.VineJsBridge;
import com.ralsadex.vshining.video.xhamster.XhamsterJsBridge;
import com.ralsadex.vshining.video.xnxx.XnxxJsBridge;
import com.ralsadex.vshining.video.xvideos.XvideosJsBridge;
import com.ralsadex.vshining.video.youporn.YoupornJsBridge;
import com.ralsadex.vshining.video.youtube.YoutubeJsBridge;
import com.ralsadex.wink.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class JsBridgeRegistry {
    /**
     * Private, so instances come from create with their bridges already registered.
     */
    private JsBridgeRegistry() {
    }

    /**
     * name is the JavaScript window name the bridge is exposed under, bridge is the exposed
     * object, and attached records whether it is currently added to a WebView.
     */
    static class BridgeEntry {
        String name;
        boolean attached;
        Object bridge;
    }

    /**
     * Keyed by VideoSource.ordinal(), so registering a source again replaces its earlier entry.
     * SparseArray keeps its keys sorted, so attach and detach visit entries in ordinal order, not
     * registration order.
     */
    private final SparseArray<BridgeEntry> entries = new SparseArray<BridgeEntry>();

    /**
     * Returns null when no bridge is registered for the source, as for sources left out of create.
     */
    public String getBridgeName(VideoSource source) {
        BridgeEntry entry = entries.get(source.ordinal());
        return entry == null ? null : entry.name;
    }

    /**
     * Sources not listed here get no bridge, so getBridgeName returns null for them and their
     * injected script makes no callback.
     */
    public static JsBridgeRegistry create() {
        JsBridgeRegistry registry = new JsBridgeRegistry();
        registry.register(VideoSource.facebook, new FacebookJsBridge());
        registry.register(VideoSource.instagram, new InstagramJsBridger());
        registry.register(VideoSource.liveleak, new LiveleakJsBridger());
        registry.register(VideoSource.vimeo, new VimeoJsBridge());
        registry.register(VideoSource.youtube, new YoutubeJsBridge());
        registry.register(VideoSource.funnyordie, new FunnyOrDieJsBridger());
        registry.register(VideoSource.vine, new VineJsBridge());
        registry.register(VideoSource.xhamster, new XhamsterJsBridge());
        registry.register(VideoSource.pornhub, new PhJsBridge());
        registry.register(VideoSource.youporn, new YoupornJsBridge());
        registry.register(VideoSource.mofosex, new MofosexJsBridge());
        registry.register(VideoSource.pornicom, new PornicomJsBridge());
        registry.register(VideoSource.pornhost, new PornhostJsBridge());

        registry.register(VideoSource.xvideos, new XvideosJsBridge());
        registry.register(VideoSource.tube8, new TubeJsBridge());
        registry.register(VideoSource.xnxx, new XnxxJsBridge());

        return registry;
    }

    @SuppressLint("JavascriptInterface")
    public Collection<Object> attachBridges(WebView webView, ProbeSession session) {
        int size = entries.size();
        List<Object> bridges = new ArrayList<Object>(size);
        for (int i = 0; i < size; i++) {
            BridgeEntry entry = entries.valueAt(i);
            if (entry == null || entry.attached) {
                continue;
            }
            // The flag is set here so that a repeated call, or detachBridges, knows the interface
            // is on the WebView.
            entry.attached = true;
            webView.addJavascriptInterface(entry.bridge, entry.name);
            bridges.add(entry.bridge);
            // bridge is typed Object, so this check guards the cast before the bridge is handed
            // the session.
            if (entry.bridge instanceof JsBridge) {
                ((JsBridge) entry.bridge).setSession(session);
            }
        }
        return bridges;
    }

    /**
     * Mirrors attachBridges: each attached interface is removed by its name and its session is
     * cleared to null. The flag is reset, so a later attachBridges adds the entry again.
     */
    public void detachBridges(WebView webView) {
        int size = entries.size();
        for (int i = 0; i < size; i++) {
            BridgeEntry entry = entries.valueAt(i);
            if (!entry.attached) {
                continue;
            }
            entry.attached = false;
            webView.removeJavascriptInterface(entry.name);
            if (entry.bridge instanceof JsBridge) {
                ((JsBridge) entry.bridge).setSession(null);
            }
        }
    }

    /**
     * Both a null bridge and a null name are rejected. The name is read once at registration, so
     * later changes to getName are not seen by attach or detach.
     */
    public synchronized void register(VideoSource source, JsBridge target) {
        ObjectUtils.checkNotNull(target);
        ObjectUtils.checkNotNull(target.getName(), "bridger name must not null");
        BridgeEntry entry = new BridgeEntry();
        entry.name = target.getName();
        entry.bridge = target;
        entries.put(source.ordinal(), entry);
    }
}
