/*
 * Robolectric shadow for ServiceWorkerController. getInstance returns a new controller on each
 * call, but all of them share the static settings and client, so tests can read what MainActivity
 * set up and call its client directly. reset puts back a null client and fresh settings so that
 * values do not carry from one test to the next.
 */
package com.solvadex.mobile;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The host's stand-in for the WebView engine's service worker controller, which Robolectric does
 * not shadow: it keeps the settings and the client that MainActivity hands it.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    /**
     * Null until the activity registers a client; LoadingTest calls it to check worker requests.
     */
    static ServiceWorkerClient client;
    static Settings settings = new Settings();

    /**
     * Plain fields behind each getter and setter, holding 0 or false until the activity sets them.
     */
    static final class Settings extends ServiceWorkerWebSettings {
        int cacheMode;
        boolean contentAccess, fileAccess, blockNetworkLoads;
        @Override public void setCacheMode(int mode) { cacheMode = mode; }
        @Override public int getCacheMode() { return cacheMode; }
        @Override public void setAllowContentAccess(boolean allow) { contentAccess = allow; }
        @Override public boolean getAllowContentAccess() { return contentAccess; }
        @Override public void setAllowFileAccess(boolean allow) { fileAccess = allow; }
        @Override public boolean getAllowFileAccess() { return fileAccess; }
        @Override public void setBlockNetworkLoads(boolean block) { blockNetworkLoads = block; }
        @Override public boolean getBlockNetworkLoads() { return blockNetworkLoads; }
    }

    /**
     * Replaces the real static getInstance while the shadow is active.
     */
    @Implementation protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return settings; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient value) { client = value; }
        };
    }

    @Resetter public static void reset() { client = null; settings = new Settings(); }
}
