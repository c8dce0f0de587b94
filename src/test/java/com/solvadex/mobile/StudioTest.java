/*
 * Tests the studio build, whose package ends in .tilestudio. It checks its title and online URL,
 * and image picking: the page's file input opens a chooser or the camera, and the result goes back
 * through one pending callback. It also checks Back, which asks a page function first, then the
 * WebView history, then finishes the activity. page() makes a ready offline English page, and
 * choose() resets chosen to an empty array so that a later null or array proves the callback ran.
 */
package com.solvadex.mobile;

import static com.solvadex.mobile.Engine.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/** The Tile Studio app (its package ends in .tilestudio): its start, photo import and Back. */
@RunWith(RobolectricTestRunner.class)
public class StudioTest {
    private MainActivity activity;
    private WebView web;
    private Uri[] chosen;
    /**
     * Every choose call passes this same callback, which stores the page's result in chosen.
     */
    private final ValueCallback<Uri[]> page = value -> chosen = value;

    private void page() {
        activity = start("en").get();
        web = web(activity);
        ready(web);
    }
    private static WebChromeClient.FileChooserParams params(boolean capture) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] { "image/*" }; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }
    /** The page's file input asks, as the engine passes it on; returns the started picker or camera. */
    private Intent choose(boolean capture) {
        // A non-null marker, replaced by whatever the activity hands back.
        chosen = new Uri[0];
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, page, params(capture)));
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test public void startsWithItsOwnTitleAndStudioUrl() {
        network(true);
        MainActivity studio = start("tr").get();
        assertEquals("com.solvadex.mobile.tilestudio", studio.getPackageName());
        assertTrue(texts(overlay(studio)).contains("NOVA Karo Stüdyosu"));
        assertEquals(ONLINE + "studio/tr/", web(studio).getUrl());
    }

    @Test public void documentPickerHandsThePickedImageToThePage() {
        page();
        // Types .png names as image/png and everything else as text/plain, so the activity's type
        // check can accept or refuse a picked URI.
        ShadowContentResolver.registerProviderInternal("files.example", new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public String getType(Uri uri) { return uri.getLastPathSegment().endsWith(".png") ? "image/png" : "text/plain"; }
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        });
        Intent chooser = choose(false);
        // Without capture, a chooser wraps ACTION_OPEN_DOCUMENT for images and offers the camera
        // as an extra choice.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent document = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, document.getAction());
        assertEquals("image/*", document.getType());
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

        Uri tile = Uri.parse("content://files.example/tile.png");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(tile));
        assertArrayEquals(new Uri[] { tile }, chosen);
        // Picking a document leaves no shot file in cache/camera, even though the camera was
        // offered.
        assertEquals(0, new File(activity.getCacheDir(), "camera").list().length);

        // A content URI typed as text and a file URI are both refused, and the page receives null.
        for (Uri refused : new Uri[] { Uri.parse("content://files.example/notes.txt"), Uri.fromFile(new File("/tmp/tile.png")) }) {
            shadowOf(activity).receiveResult(choose(false), Activity.RESULT_OK, new Intent().setData(refused));
            assertNull(refused.toString(), chosen);
        }
        // A cancelled picker also gives the page null.
        shadowOf(activity).receiveResult(choose(false), Activity.RESULT_CANCELED, null);
        assertNull(chosen);

        // A second request answers the first pending callback with null before its own picker
        // starts.
        Uri[][] first = { new Uri[0] };
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> first[0] = value, params(false));
        choose(false);
        assertNull("a second request cancels the first", first[0]);
    }

    @Test public void cameraShotGoesToThePageThroughTheAppsProvider() throws Exception {
        page();
        Intent camera = choose(true);
        // With capture the camera intent is started directly, not inside a chooser.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        // The authority is the package name plus .camera, which CameraProvider serves.
        assertEquals("com.solvadex.mobile.tilestudio.camera", shot.getAuthority());
        // Writes three bytes through the resolver, as a camera app would; the provider maps the
        // URI to cache/camera and the last segment.
        try (OutputStream out = activity.getContentResolver().openOutputStream(shot, "w")) { out.write(new byte[] { (byte) 0xff, (byte) 0xd8, (byte) 0xff }); }
        File file = new File(new File(activity.getCacheDir(), "camera"), shot.getLastPathSegment());
        assertEquals(3, file.length());
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] { shot }, chosen);
        // The shot is still there 89 s after the result and gone by 90 s.
        idle(89_000);
        assertTrue(file.exists());
        idle(1_000);
        assertFalse(file.exists());

        // This time nothing is written, so the empty shot is refused with null and its file
        // removed.
        camera = choose(true);
        shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertNull("an empty shot", chosen);
        assertFalse(new File(new File(activity.getCacheDir(), "camera"), shot.getLastPathSegment()).exists());
    }

    @Test public void backAsksThePageThenHistoryThenLeaves() {
        page();
        // Back first evaluates a script that calls the page's elsaStudioBack if it is defined; the
        // answer true means the page handled it, so nothing else happens.
        activity.onBackPressed();
        assertEquals("typeof elsaStudioBack==='function'&&elsaStudioBack()", script(web));
        answer(web, "true");
        shadowOf(web).setCanGoBack(true);
        // With false and history available, goBack is called once and the activity stays.
        activity.onBackPressed();
        answer(web, "false");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(web).setCanGoBack(false);
        // With false and no history, Back finishes the activity.
        activity.onBackPressed();
        answer(web, "false");
        assertTrue(activity.isFinishing());
    }
}
