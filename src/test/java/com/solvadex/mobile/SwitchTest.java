/*
 * Robolectric tests drive MainActivity through Engine helpers. Each test starts the activity in a
 * language and marks the WebView ready or finished. It then feeds answers to the page's pending
 * scripts and checks the loaded URL, layout direction, visible texts, overlays and shared
 * preferences. The project JSON is kept under KEY in both localStorage and preferences, and the
 * mode is kept under KEY plus ":mode".
 */
package com.solvadex.mobile;

import static com.solvadex.mobile.Engine.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The Calculator: language change, mode switch, Back, and the project across restarts. */
@RunWith(RobolectricTestRunner.class)
public class SwitchTest {
    private static final String KEY = "elsa-calculator-language-preview-project-v1";
    /**
     * A one-row project. It is passed through JSONObject.quote before answering because a script
     * result arrives as a JSON-encoded string.
     */
    private static final String PROJECT = "{\"rows\":[{\"name\":\"tile\",\"qty\":2,\"price\":5}]}";

    @Test public void languageChangeReadsTheProjectThenReloadsInTheNewLanguage() {
        MainActivity activity = start("en").get();
        View decor = activity.getWindow().getDecorView();
        WebView web = web(activity);
        Button language = button(decor, "English");
        language.performClick();
        // A click on the language button before the page is ready opens no picker.
        assertFalse("ignored while the page loads", texts(overlay(activity)).contains("Cancel"));
        ready(web);
        language.performClick();
        // Confirm stays disabled until a language other than the current one is picked.
        assertFalse(button(overlay(activity), "Confirm language change").isEnabled());
        button(overlay(activity), "Cancel").performClick();
        assertNull(overlay(activity));

        language.performClick();
        button(overlay(activity), "العربية").performClick();
        Button confirm = button(overlay(activity), "تأكيد تغيير اللغة");
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        // Confirming does not reload straight away. It first reads the project from localStorage.
        // Only after that answer is the language saved and the offline page loaded in Arabic with
        // right-to-left layout.
        assertEquals("localStorage.getItem(\"" + KEY + "\")", script(web));
        answer(web, JSONObject.quote(PROJECT));
        assertEquals("ar", prefs().getString("beta-language-v1", null));
        assertEquals(OFFLINE + "ar", web.getUrl());
        assertEquals(View.LAYOUT_DIRECTION_RTL, decor.getLayoutDirection());
        assertTrue(texts(decor).contains("● دون اتصال"));
        assertTrue(texts(decor).contains("الوضع"));
        assertEquals(PROJECT, prefs().getString(KEY, null));
        // The read project is saved along with mode 1, which is the mode the offline page runs in.
        assertEquals(1, prefs().getInt(KEY + ":mode", -1));
    }

    @Test public void modeSwitchCarriesTheProjectIntoTheOtherMode() {
        MainActivity activity = start("en").get();
        WebView web = web(activity);
        ready(web);
        Button modes = button(activity.getWindow().getDecorView(), "Mode");
        modes.performClick();
        // Item 0 leads to the online page. With no network it only shows a toast, and the URL
        // stays offline.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
        assertEquals(OFFLINE + "en", web.getUrl());

        network(true);
        modes.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Once the project is read, the online page loads. When it finishes, a script writes the
        // project into localStorage. The answer "true" then triggers exactly one reload so the
        // page picks the project up.
        answer(web, JSONObject.quote(PROJECT));
        assertEquals(ONLINE + "calculator/en/", web.getUrl());
        assertEquals(PROJECT, prefs().getString(KEY, null));
        finish(web);
        assertTrue(script(web).contains("localStorage.setItem(k,s)") && script(web).contains(JSONObject.quote(PROJECT)));
        answer(web, "true");
        assertEquals(1, shadowOf(web).getReloadInvocations());
        ready(web);
        assertNull(overlay(activity));
        assertTrue(texts(activity.getWindow().getDecorView()).contains("● Online"));

        modes.performClick();
        // Item 1 switches back to offline. The URL holds until the read is answered or the wait
        // runs out.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(ONLINE + "calculator/en/", web.getUrl());
        idle(550);
        assertEquals("no answer: the switch goes on after 550 ms", OFFLINE + "en", web.getUrl());
    }

    @Test public void projectIsCapturedOnPauseAndCarriedAcrossARestart() {
        ActivityController<MainActivity> controller = start("en");
        WebView web = web(controller.get());
        ready(web);
        // Each value must be rejected on pause: JSON null, an array, an object without rows, a
        // bare string, and an object of about 640,000 characters. None of them may be stored.
        for (String raw : new String[] { "null", JSONObject.quote("[1]"), JSONObject.quote("{\"cols\":[]}"), JSONObject.quote("rows"),
                JSONObject.quote("{\"rows\":\"" + "x".repeat(640_000) + "\"}") }) {
            controller.pause();
            answer(web, raw);
            controller.resume();
            // The message is shortened so the huge value is not printed.
            assertFalse(raw.length() > 40 ? "too long" : raw, prefs().contains(KEY));
        }
        controller.pause();
        answer(web, JSONObject.quote(PROJECT));
        // The project captured on the last pause survives stop and destroy. The restart then
        // carries it to the online page.
        controller.stop().destroy();
        assertEquals(PROJECT, prefs().getString(KEY, null));

        network(true);
        MainActivity again = start("en").get();
        web = web(again);
        assertEquals(ONLINE + "calculator/en/", web.getUrl());
        finish(web);
        assertTrue(script(web).contains(JSONObject.quote(PROJECT)));
        // "false" means the page already holds the project, so no reload happens.
        answer(web, "false");
        assertEquals("the page already holds it", 0, shadowOf(web).getReloadInvocations());
        answer(web, "null");
        // After the null answer and 410 ms, no cover remains over the page.
        idle(410);
        assertNull(overlay(again));
    }

    @Test public void backClosesThePickerThenTheCoverThenHistoryThenLeaves() {
        MainActivity activity = start("en").get();
        WebView web = web(activity);
        finish(web);
        answer(web, "null");
        activity.onBackPressed();
        assertNull("the splash over the settled page", overlay(activity));
        button(activity.getWindow().getDecorView(), "English").performClick();
        // Back first closes the open language picker, then goes back in WebView history while it
        // can, and only then finishes the activity.
        activity.onBackPressed();
        assertNull(overlay(activity));
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
