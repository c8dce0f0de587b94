/*
 * Shared helpers for the Robolectric tests. They set the shadow network and the saved language
 * before MainActivity starts, and move the main looper's clock so that timed steps fire. They also
 * search the view tree for the cover, buttons and WebView, and drive the shadow WebView by
 * replaying page callbacks and answering the script it evaluated last. A test usually calls start,
 * then web, then ready. After each action it answers the pending script, so the answers must come
 * in the same order as the activity evaluates its scripts.
 */
package com.solvadex.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Plays the system's and the WebView engine's part for the tests: the network, the page's callbacks and its script answers. */
final class Engine {
    /**
     * Prefix of the offline page's URL; tests append a language code such as en or tr.
     */
    static final String OFFLINE = "https://appassets.androidplatform.net/index.html?lang=";
    static final String ONLINE = "https://www.nova-group.example/apps-preview/";

    /**
     * Gives the active network a fresh capability set, which holds NET_CAPABILITY_VALIDATED only
     * when validated is true.
     */
    static void network(boolean validated) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (validated) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }
    /** The activity's getPreferences(): named by its class, less the package where it is inside the package. */
    static SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        // For a.b.MainActivity in package a.b the name is MainActivity; in package a.b.c, as for
        // the .tilestudio build, the full a.b.MainActivity is kept.
        String name = MainActivity.class.getName(), inside = app.getPackageName() + ".";
        return app.getSharedPreferences(name.startsWith(inside) ? name.substring(inside.length()) : name, Context.MODE_PRIVATE);
    }
    /** Starts the activity as the launcher does, with a saved language, past the 420 ms splash. */
    static ActivityController<MainActivity> start(String language) {
        // commit writes synchronously, unlike apply, so the activity built on the next line
        // already reads the language.
        prefs().edit().putString("beta-language-v1", language).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(420);
        return controller;
    }
    /**
     * Moves the paused main looper's clock forward and runs every task due by then; idle(0) runs
     * only the tasks that are already due.
     */
    static void idle(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    /**
     * Depth-first, with the parent before its children, so index 0 of the result is the first
     * match in tree order.
     */
    static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        return found;
    }
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        for (TextView text : views(view, TextView.class)) texts.add(text.getText().toString());
        return texts;
    }
    static WebView web(Activity activity) {
        List<WebView> webs = views(activity.getWindow().getDecorView(), WebView.class);
        // Null once the WebView has left the window; tests use this to see that it was torn down.
        return webs.isEmpty() ? null : webs.get(0);
    }
    /** The cover over the page (splash, picker or error), or null. */
    static View overlay(Activity activity) {
        // Assumes the content view's first child is a container whose child 1, when present, is
        // the cover; child 0 is never returned.
        ViewGroup shell = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return shell.getChildCount() > 1 ? shell.getChildAt(1) : null;
    }
    static Button button(View view, String text) {
        for (Button button : views(view, Button.class)) if (text.equals(button.getText().toString())) return button;
        // Fails the test with the missing text instead of returning null.
        throw new AssertionError("no button " + text);
    }

    /**
     * Only the latest script and its callback are reachable, so each answer goes to whatever the
     * activity evaluated last.
     */
    static String script(WebView web) { return shadowOf(web).getLastEvaluatedJavascript(); }
    static void answer(WebView web, String value) { shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(value); }
    /**
     * Replays the finish for the WebView's current URL, as the engine would report it.
     */
    static void finish(WebView web) { shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl()); }
    /** The page finishes, ready()'s script answers, and the splash's 410 ms pass. */
    static void ready(WebView web) { finish(web); answer(web, "null"); idle(410); }

    /**
     * Builds a request that is never a redirect and has no headers; the method string passes
     * through as given, so HEAD and POST can be tested.
     */
    static WebResourceRequest request(String url, String method, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
