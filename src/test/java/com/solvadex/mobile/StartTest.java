/*
 * Checks what appears before the page. On a first run with no saved language, a picker shows four
 * language buttons; each tap retitles it, and after a delay the last tap saves the language and
 * loads the offline page. A later start shows the splash, which gives way to the online page. At
 * start, old cache files are deleted.
 */
package com.solvadex.mobile;

import static com.solvadex.mobile.Engine.*;
import static org.junit.Assert.*;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The first run's language picker, a later start's splash, and the cache cleanup. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void firstRunPicksTheLanguageThenLoadsOffline() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View picker = overlay(activity);
        // The picker has four buttons and an image that holds a drawable.
        assertEquals(4, views(picker, Button.class).size());
        assertNotNull(views(picker, ImageView.class).get(0).getDrawable());
        assertTrue(texts(picker).contains("زبان خود را انتخاب کنید"));

        button(picker, "English").performClick();
        assertTrue(texts(overlay(activity)).contains("Choose your language"));
        // English still shows 300 ms after its tap; the Turkish tap restarts the wait, so 300 ms
        // later there is no WebView, and after a further 240 ms tr is saved and loaded.
        idle(300);
        button(overlay(activity), "Türkçe").performClick();
        assertTrue(texts(overlay(activity)).contains("Dilinizi seçin"));
        idle(300);
        assertNull("the first tap's commit is voided by the second", web(activity));
        idle(240);
        assertEquals("tr", prefs().getString("beta-language-v1", null));
        assertTrue(texts(overlay(activity)).contains("NOVA Hesaplayıcı"));
        assertEquals(OFFLINE + "tr", web(activity).getUrl());
        // Turkish keeps the window left-to-right.
        assertEquals(View.LAYOUT_DIRECTION_LTR, activity.getWindow().getDecorView().getLayoutDirection());
    }

    @Test public void laterStartShowsTheSplashThenTheOnlinePage() {
        network(true);
        prefs().edit().putString("beta-language-v1", "en").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(texts(overlay(activity)).contains("NOVA Calculator"));
        // The WebView is not created until the splash time has passed.
        assertNull(web(activity));
        idle(420);
        WebView web = web(activity);
        assertEquals(ONLINE + "calculator/en/", web.getUrl());
        assertNotNull(overlay(activity));
        ready(web);
        assertNull(overlay(activity));
        // Once ready, the window shows the online status text.
        assertTrue(texts(activity.getWindow().getDecorView()).contains("● Online"));
    }

    @Test public void startDeletesStaleCacheFiles() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir(), camera = new File(cache, "camera");
        camera.mkdirs();
        // Two hours and one minute before now, just past the age at which files count as stale.
        long old = System.currentTimeMillis() - 2L * 3600L * 1000L - 60_000;
        // Old download- and elsa- files are deleted from cache and cache/camera; new ones stay,
        // and so does an old file whose name has neither prefix.
        File[] stale = { new File(cache, "download-1.tmp"), new File(cache, "elsa-1.jpg"), new File(camera, "elsa-2.jpg") };
        File[] kept = { new File(cache, "download-2.tmp"), new File(camera, "elsa-3.jpg"), new File(cache, "other.tmp") };
        for (File file : stale) { assertTrue(file.createNewFile()); file.setLastModified(old); }
        for (File file : kept) assertTrue(file.createNewFile());
        kept[2].setLastModified(old);
        start("fa");
        for (File file : stale) assertFalse(file.getName(), file.exists());
        for (File file : kept) assertTrue(file.getName(), file.exists());
    }
}
