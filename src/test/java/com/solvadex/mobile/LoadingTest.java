/*
 * Calls MainActivity's WebViewClient and WebChromeClient directly. It checks which requests the
 * offline asset origin serves or refuses, how online load failures switch to the offline page, and
 * how the error cover and Try again behave offline. It also checks how links are routed, what a
 * lost renderer does, and what the page gets once it finishes. Each test starts with a saved
 * language; network(true) before start makes the activity load the online page instead.
 */
package com.solvadex.mobile;

import static com.solvadex.mobile.Engine.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The offline assets, load failures, links, a lost renderer and the page's requests. */
@RunWith(RobolectricTestRunner.class)
public class LoadingTest {
    /**
     * Fetches the client afresh for each WebView, since a restarted activity has a new one.
     */
    private static WebViewClient client(WebView web) { return shadowOf(web).getWebViewClient(); }

    @Test public void offlineAssetsAreServedAndEverythingElseRefused() throws IOException {
        WebView web = web(start("en").get());
        WebViewClient client = client(web);
        // A main-frame GET of the offline page is answered locally, with security headers and HTML
        // that refers to app.js.
        WebResourceResponse page = client.shouldInterceptRequest(web, request(OFFLINE + "en", "GET", true, false));
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertEquals("nosniff", page.getResponseHeaders().get("X-Content-Type-Options"));
        assertTrue(page.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'self'"));
        assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("app.js"));
        // This request goes through the service worker client that the activity registered, so
        // worker fetches get the same asset serving.
        WebResourceResponse script = ShadowServiceWorkerController.client.shouldInterceptRequest(
                request("https://appassets.androidplatform.net/app.js", "GET", false, false));
        assertEquals("application/javascript", script.getMimeType());
        assertTrue(script.getData().read() > 0);
        // HEAD gets 200 with an empty body, so read returns -1 at once.
        WebResourceResponse head = client.shouldInterceptRequest(web, request("https://appassets.androidplatform.net/app.js", "HEAD", false, false));
        assertEquals(200, head.getStatusCode());
        assertEquals(-1, head.getData().read());
        // A well-formed but absent asset gets 404, while the malformed or foreign requests below
        // get 403.
        assertEquals(404, client.shouldInterceptRequest(web, request("https://appassets.androidplatform.net/missing.js", "GET", false, false)).getStatusCode());
        // Refused with 403: a path holding .., an encoded space, a foreign host, and plain http on
        // the asset host.
        for (String refused : new String[] { "https://appassets.androidplatform.net/web/../index.html", "https://appassets.androidplatform.net/a%20b.js",
                "https://www.nova-group.example/app.js", "http://appassets.androidplatform.net/app.js" })
            assertEquals(refused, 403, client.shouldInterceptRequest(web, request(refused, "GET", false, false)).getStatusCode());
        // Any method other than GET or HEAD is refused, even for an asset that exists.
        assertEquals(403, client.shouldInterceptRequest(web, request("https://appassets.androidplatform.net/app.js", "POST", false, false)).getStatusCode());

        network(true);
        web = web(start("en").get());
        // Online, requests to other hosts get null, so the engine loads them itself, and the
        // offline page requested outside the main frame gets 403.
        assertNull(client(web).shouldInterceptRequest(web, request("https://www.nova-group.example/x.js", "GET", false, false)));
        assertEquals(403, client(web).shouldInterceptRequest(web, request(OFFLINE + "en", "GET", false, false)).getStatusCode());
    }

    @Test public void onlineFailuresFallBackToOffline() {
        SslErrorHandler handler = new SslErrorHandler() { };
        Consumer<WebView> httpError = web -> client(web).onReceivedHttpError(web, request(web.getUrl(), "GET", true, false),
                new WebResourceResponse("text/html", "UTF-8", 503, "Unavailable", null, null));
        Consumer<WebView> pageError = web -> client(web).onReceivedError(web, request(web.getUrl(), "GET", true, false), null);
        Consumer<WebView> certificate = web -> client(web).onReceivedSslError(web, handler,
                new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, web.getUrl()));
        // Only backToSafety without a report is allowed; showing the interstitial or proceeding
        // fails the test.
        Consumer<WebView> safeBrowsing = web -> client(web).onSafeBrowsingHit(web, request(web.getUrl(), "GET", true, false), 0, new SafeBrowsingResponse() {
            @Override public void showInterstitial(boolean allowReporting) { fail(); }
            @Override public void proceed(boolean report) { fail(); }
            @Override public void backToSafety(boolean report) { assertFalse(report); }
        });
        // No callback at all: 17 s pass while the online page is still unfinished, so a timer must
        // make the switch within that time.
        Consumer<WebView> watchdog = web -> idle(17000);
        // Each failure gets a fresh activity on a validated network in Turkish, and must replace
        // the online tr URL with the offline lang=tr URL.
        for (Consumer<WebView> failure : List.of(httpError, pageError, certificate, safeBrowsing, watchdog)) {
            network(true);
            WebView web = web(start("tr").get());
            assertEquals(ONLINE + "calculator/tr/", web.getUrl());
            failure.accept(web);
            assertEquals(OFFLINE + "tr", web.getUrl());
        }
    }

    @Test public void offlineFailureShowsTheErrorCoverAndTryAgainReloads() {
        MainActivity activity = start("en").get();
        WebView web = web(activity);
        // An offline main-frame error puts up the error cover.
        client(web).onReceivedError(web, request(web.getUrl(), "GET", true, false), null);
        assertTrue(texts(overlay(activity)).contains("The app could not open."));
        // A finish after the error, even with ready's script answered, leaves the cover up.
        ready(web);
        assertTrue("the engine's own error page leaves the cover", texts(overlay(activity)).contains("Try again"));
        button(overlay(activity), "Try again").performClick();
        // Try again reloads the offline URL and shows the splash title again until the page is
        // ready.
        assertEquals(OFFLINE + "en", shadowOf(web).getLastLoadedUrl());
        assertTrue(texts(overlay(activity)).contains("NOVA Calculator"));
        ready(web);
        assertNull(overlay(activity));
    }

    @Test public void linksLoadInPlaceOpenElsewhereOrAreBlocked() {
        MainActivity activity = start("en").get();
        WebView web = web(activity);
        WebViewClient client = client(web);
        // A fragment on the same page stays in the WebView (false); another language's offline URL
        // and an outside link are taken over (true), and without a gesture no app is started.
        assertFalse(client.shouldOverrideUrlLoading(web, request(OFFLINE + "en#rows", "GET", true, false)));
        assertTrue(client.shouldOverrideUrlLoading(web, request(OFFLINE + "fa", "GET", true, false)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/", "GET", true, false)));
        assertNull("no gesture, no other app", shadowOf(activity).getNextStartedActivity());
        for (String link : new String[] { "https://example.org/", "mailto:info@nova-group.example", "tel:+100" }) {
            // With a gesture, https, mailto and tel links go to another app as ACTION_VIEW.
            assertTrue(client.shouldOverrideUrlLoading(web, request(link, "GET", true, true)));
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(link, view.getDataString());
        }
        // The intent scheme is blocked even with a gesture.
        assertTrue(client.shouldOverrideUrlLoading(web, request("intent://x", "GET", true, true)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // checkActivities(true) makes an intent with no matching app fail to start, which the
        // activity reports with a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/", "GET", true, true)));
        assertEquals("No app can open this link.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void lostRendererShowsTheViewerStoppedAndCloseEndsTheApp() {
        MainActivity activity = start("en").get();
        WebView web = web(activity);
        // Returning true tells the engine the app handled the loss; the WebView is removed and
        // destroyed.
        assertTrue(client(web).onRenderProcessGone(web, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        }));
        assertNull(web(activity));
        assertTrue(shadowOf(web).wasDestroyCalled());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The viewer stopped. Open the app again.", shadowOf(dialog).getMessage().toString());
        // The activity finishes only after the looper runs the button's work.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test public void readyWiresThePageAndPermissionsAndFilesAreDenied() {
        MainActivity activity = start("en").get();
        WebView web = web(activity);
        boolean[] denied = { false };
        // A camera permission request from the page is always denied, never granted.
        shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(OFFLINE); }
            @Override public String[] getResources() { return new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE }; }
            @Override public void grant(String[] resources) { fail(); }
            @Override public void deny() { denied[0] = true; }
        });
        assertTrue(denied[0]);
        // Starts with a non-null marker, so the null afterwards proves the callback ran.
        Uri[][] files = { { Uri.EMPTY } };
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> files[0] = value, null));
        assertNull("the Calculator declines the file chooser", files[0]);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        finish(web);
        // On finish, the first script hides the install elements and hooks download links.
        assertTrue(script(web).contains("for(const id of ['install','install-app']){const el=document.getElementById(id);if(el)el.hidden=true;}"));
        assertTrue(script(web).contains("closest('a[download]')"));
        // Answering ready's script creates one port pair with a callback on the activity's end,
        // and clears history.
        answer(web, "null");
        assertEquals(1, shadowOf(web).getCreatedPorts().size());
        assertNotNull(shadowOf(web).getCreatedPorts().get(0)[0].getWebMessageCallback());
        assertTrue(shadowOf(web).wasClearHistoryCalled());
        // The cover is gone 410 ms later.
        idle(410);
        assertNull(overlay(activity));
    }
}
