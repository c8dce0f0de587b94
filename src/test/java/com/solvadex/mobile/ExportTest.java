/*
 * Tests export. The page posts a blob link and a file name over its port. The activity then uses
 * scripts to fetch the blob, learn its size and type, and read it back as Base64 slices. It checks
 * the bytes, stages them in a cache file starting with download-, and opens a create-document
 * picker whose result decides whether the file is written out or dropped. Every test starts from a
 * ready offline English page.
 */
package com.solvadex.mobile;

import static com.solvadex.mobile.Engine.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebMessage;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Export: a blob download from the page, copied out in slices and saved where the user chooses. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    /**
     * A blob URL on the offline asset origin; the refused case uses the same path on another
     * origin.
     */
    private static final String BLOB = "blob:https://appassets.androidplatform.net/5f0c";
    private MainActivity activity;
    private WebView web;

    @Before public void page() {
        activity = start("en").get();
        web = web(activity);
        // After ready the message port exists and the splash is gone, so click can post at once.
        ready(web);
    }
    /** The page's click hook posts [href, name] on its end of the port. */
    private void click(String href, String name) {
        // Index 0 of the pair is the activity's end, which has the callback, and index 1 is the
        // page's end; idle(0) lets the posted message be delivered.
        shadowOf(web).getCreatedPorts().get(0)[1].postMessage(new WebMessage(new JSONArray().put(href).put(name).toString()));
        idle(0);
    }
    /** Answers the blob's fetch (once still pending), its size and type, then each slice's Base64, as the page would. */
    private void copy(byte[] blob, String type) {
        // The first two answers settle the fetch step, twice because one script is still pending;
        // the 75 ms idle lets the size-and-type query go out, and the next answer settles it.
        answer(web, "null");
        answer(web, "null");
        idle(75);
        answer(web, "[" + blob.length + "," + JSONObject.quote(type) + "]");
        // For 100,000 bytes the slices are 0–48000, 48000–96000 and 96000–100000; each gets a null
        // answer first, then its Base64 text.
        for (int offset = 0; offset < blob.length; offset += 48_000) {
            assertTrue(script(web).contains("x.b.slice(" + offset + "," + Math.min(blob.length, offset + 48_000) + ")"));
            answer(web, "null");
            answer(web, JSONObject.quote(Base64.getEncoder().encodeToString(Arrays.copyOfRange(blob, offset, Math.min(blob.length, offset + 48_000)))));
        }
    }
    private static byte[] png(int size) {
        byte[] blob = new byte[size];
        new Random(7).nextBytes(blob);
        // A fixed seed gives the same bytes on every run, and the first 8 bytes are overwritten
        // with the PNG signature, so the content passes as an image.
        System.arraycopy(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' }, 0, blob, 0, 8);
        return blob;
    }
    /**
     * Staged export files are the cache entries whose names start with download-.
     */
    private String[] staged() { return activity.getCacheDir().list((dir, name) -> name.startsWith("download-")); }

    @Test public void pngIsCopiedInSlicesAndSavedWhereTheUserChooses() throws Exception {
        byte[] blob = png(100_000);
        click(BLOB, "plan/v2");
        assertTrue(script(web).contains("fetch(" + JSONObject.quote(BLOB) + ")"));
        copy(blob, "image/png");
        ShadowActivity.IntentForResult save = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        assertEquals("image/png", save.intent.getType());
        // The slash in plan/v2 becomes a dash, and the extension comes from the image/png type.
        assertEquals("plan-v2.png", save.intent.getStringExtra(Intent.EXTRA_TITLE));

        File target = File.createTempFile("saved", ".png");
        shadowOf(activity).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        // The write finishes asynchronously, so the loop sleeps and drains the looper until the
        // toast appears or 5 s pass.
        for (long deadline = System.currentTimeMillis() + 5000; !"File saved.".equals(ShadowToast.getTextOfLatestToast())
                && System.currentTimeMillis() < deadline; idle(0)) Thread.sleep(10);
        assertEquals("File saved.", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(blob, Files.readAllBytes(target.toPath()));
        // After the save the staged copy has been removed.
        assertEquals(0, staged().length);
    }

    @Test public void refusedExportsToastAndLeaveNoStagedFile() {
        click("blob:https://www.nova-group.example/5f0c", "plan.png");
        // A blob from another origin starts no fetch at all.
        assertFalse("another origin is ignored", script(web).contains("fetch("));

        click(BLOB, "plan.png");
        // A second click while the first export is still running is turned away with a toast.
        click(BLOB + "1", "other.png");
        assertEquals("A file is being saved.", ShadowToast.getTextOfLatestToast());
        byte[] text = "not an image, only text".getBytes();
        // Text bytes declared as image/png fail the format check, and nothing is left staged.
        copy(text, "image/png");
        assertEquals("Invalid export format.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, staged().length);

        click(BLOB, "plan.png");
        // The size answer promises 100 bytes but the only slice holds 60, and this mismatch ends
        // in Save failed.
        answer(web, "null");
        answer(web, "[100,\"image/png\"]");
        answer(web, "null");
        answer(web, JSONObject.quote(Base64.getEncoder().encodeToString(png(60))));
        assertEquals("Save failed.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, staged().length);

        // A download that starts through the WebView's download listener follows the same copy
        // path as a click.
        shadowOf(web).getDownloadListener().onDownloadStart(BLOB, "", "attachment; filename=plan.png", "image/png", 100);
        copy(png(100), "image/png");
        ShadowActivity.IntentForResult save = shadowOf(activity).getNextStartedActivityForResult();
        // While the picker is open, exactly one staged file waits in the cache.
        assertEquals(1, staged().length);
        shadowOf(activity).receiveResult(save.intent, Activity.RESULT_CANCELED, null);
        assertEquals("a cancelled save picker", 0, staged().length);
    }
}
