/*
 * Maps each video source to a prober class, and optionally to a page-listener class, and builds
 * instances by reflection. The singleton fills the fixed table in create. createProber and
 * createInjector look a class up by the source's ordinal, try a public constructor taking Context,
 * and fall back to the no-argument constructor. createInjector also gives JsInjector instances the
 * source's bridge name from a JsBridgeRegistry, so the injected script calls the bridge that
 * attachBridges exposed under that name.
 */
package com.ralsadex.vshining.video.probe;

import android.content.Context;
import android.util.SparseArray;

import com.ralsadex.vshining.video.VideoSource;
import com.ralsadex.vshining.video.dailymotion.DailyMotionVideoProber;
import com.ralsadex.vshining.video.facebook.FacebookProber;
import com.ralsadex.vshining.video.facebook.FacebookWebViewClient;
import com.ralsadex.vshining.video.funnyordie.FunnyOrDieJsProber;
import com.ralsadex.vshining.video.funnyordie.FunnyOrDieVideoProber;
import com.ralsadex.vshining.video.instagram.InstagramJsProber;
import com.ralsadex.vshining.video.instagram.InstagramVideoProber;
import com.ralsadex.vshining.video.liveleak.LiveleakVideoProber;
import com.ralsadex.vshining.video.liveleak.LiveleakWebClient;
import com.ralsadex.vshining.video.mofosex.MofosexProbeClient;
import com.ralsadex.vshining.video.mofosex.MofosexUrlProber;
import com.ralsadex.vshining.video.pornhost.PornhostProbeClient;
import com.ralsadex.vshining.video.pornhost.PornhostUrlProber;
import com.ralsadex.vshining.video.pornhub.PhProber;
import com.ralsadex.vshining.video.pornhub.PhUrlMatcher;
import com.ralsadex.vshining.video.pornicom.PornicomProber;
import com.ralsadex.vshining.video.pornicom.PornicomUrlMatcher;
import com.ralsadex.vshining.video.tube.TubeJsProber;
import com.ralsadex.vshining.video.tube.TubeVideoProber;
import com.ralsadex.vshining.video.vimeo.VimeoJsProber;
import com.ralsadex.vshining.video.vimeo.VimeoVideoProber;
import com.ralsadex.vshining.video.vine.VineJsProber;
import com.ralsadex.vshining.video.vine.VineVideoProber;
import com.ralsadex.vshining.video.xhamster.XhamsterJsProber;
import com.ralsadex.vshining.video.xhamster.XhamsterVideoProber;
import com.ralsadex.vshining.video.xnxx.XnxxVideoProber;
import com.ralsadex.vshining.video.xnxx.XnxxWebClient;
import com.ralsadex.vshining.video.xvideos.XvideosVideoProber;
import com.ralsadex.vshining.video.xvideos.XvideosWebClient;
import com.ralsadex.vshining.video.youporn.YoupornVideoProber;
import com.ralsadex.vshining.video.youporn.YoupornWebClient;
import com.ralsadex.vshining.video.youtube.YoutubeJsProber;
import com.ralsadex.vshining.video.youtube.YoutubeVideoProber;
import com.ralsadex.wink.util.Singleton;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class ProberRegistry {
    /**
     * The table is filled inside create, so the registry returned by getInstance carries all of
     * these entries.
     */
    private static final Singleton<ProberRegistry> holder = new Singleton<ProberRegistry>() {
        @Override
        protected ProberRegistry create() {
            ProberRegistry registry = new ProberRegistry();
            registry.register(VideoSource.youtube, YoutubeVideoProber.class, YoutubeJsProber.class);
            registry.register(VideoSource.vimeo, VimeoVideoProber.class, VimeoJsProber.class);

            // No listener class is given for this source, so createInjector returns null for it.
            registry.register(VideoSource.dailymotion, DailyMotionVideoProber.class, null);

            registry.register(VideoSource.instagram, InstagramVideoProber.class, InstagramJsProber.class);
            registry.register(VideoSource.facebook, FacebookProber.class, FacebookWebViewClient.class);
            registry.register(VideoSource.funnyordie, FunnyOrDieVideoProber.class, FunnyOrDieJsProber.class);

            registry.register(VideoSource.vine, VineVideoProber.class, VineJsProber.class);
            registry.register(VideoSource.liveleak, LiveleakVideoProber.class, LiveleakWebClient.class);
            registry.register(VideoSource.xhamster, XhamsterVideoProber.class, XhamsterJsProber.class);

            registry.register(VideoSource.pornhub, PhUrlMatcher.class, PhProber.class);

            registry.register(VideoSource.youporn, YoupornVideoProber.class, YoupornWebClient.class);

            registry.register(VideoSource.mofosex, MofosexUrlProber.class, MofosexProbeClient.class);
            registry.register(VideoSource.pornicom, PornicomUrlMatcher.class, PornicomProber.class);
            registry.register(VideoSource.pornhost, PornhostUrlProber.class, PornhostProbeClient.class);

            registry.register(VideoSource.xvideos, XvideosVideoProber.class, XvideosWebClient.class);
            registry.register(VideoSource.tube8, TubeVideoProber.class, TubeJsProber.class);
            registry.register(VideoSource.xnxx, XnxxVideoProber.class, XnxxWebClient.class);
            return registry;
        }
    };

    /**
     * Both arrays are keyed by VideoSource.ordinal(). Registering a source again replaces its
     * prober class.
     */
    private final SparseArray<Class<? extends UrlProber>> proberClasses = new SparseArray<Class<? extends UrlProber>>();
    private final SparseArray<Class<? extends PageListener>> injectorClasses = new SparseArray<Class<? extends PageListener>>();

    private ProberRegistry() {
    }

    public static ProberRegistry getInstance() {
        return holder.get();
    }

    /**
     * Returns null for a source without a listener class, unlike createProber, which throws. An
     * exception thrown inside the constructor arrives wrapped in InvocationTargetException.
     */
    public PageListener createInjector(Context context, VideoSource source, JsBridgeRegistry registry) throws IllegalAccessException, InstantiationException, InvocationTargetException {
        Class<? extends PageListener> clazz = injectorClasses.get(source.ordinal());
        if (clazz == null) {
            return null;
        }
        PageListener injector;
        try {
            // getConstructor finds only public constructors, so a non-public Context constructor
            // is skipped in favour of the no-argument one.
            Constructor<? extends PageListener> constructor = clazz.getConstructor(Context.class);
            injector = constructor.newInstance(context);
        } catch (NoSuchMethodException e) {
            // Throws InstantiationException or IllegalAccessException when there is no accessible
            // no-argument constructor either.
            injector = clazz.newInstance();
        }
        // Only JsInjector subclasses receive a bridge name. With a null registry the name stays
        // null and injectJs adds no callback.
        if (null != injector && injector instanceof JsInjector) {
            if (registry != null) {
                ((JsInjector) injector).setBridgeName(registry.getBridgeName(source));
            }
        }
        return injector;
    }

    /**
     * Throws IllegalStateException for a source with no registered prober. Reflection errors reach
     * the caller just as they do in createInjector.
     */
    public UrlProber createProber(Context context, VideoSource videoSource) throws IllegalAccessException, InstantiationException, InvocationTargetException {
        Class<? extends UrlProber> clazz = proberClasses.get(videoSource.ordinal());
        if (clazz == null) {
            throw new IllegalStateException("not URLProber implements for source " + videoSource);
        }
        UrlProber urlProber;
        try {
            Constructor<? extends UrlProber> constructor = clazz.getConstructor(Context.class);
            urlProber = constructor.newInstance(context);
        } catch (NoSuchMethodException e) {
            urlProber = clazz.newInstance();
        }

        return urlProber;
    }

    /**
     * A null listener class leaves any earlier listener for the source in place rather than
     * clearing it.
     */
    public synchronized void register(VideoSource videoSource, Class<? extends UrlProber> proberClass, Class<? extends PageListener> clazz) {
        proberClasses.put(videoSource.ordinal(), proberClass);
        if (clazz != null) {
            injectorClasses.put(videoSource.ordinal(), clazz);
        }
    }
}
