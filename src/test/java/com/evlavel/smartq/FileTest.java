/*
 * Exercises the page's file chooser and the download path of the Robolectric-driven activity. The
 * first test calls the WebChromeClient's onShowFileChooser directly and answers the activity it
 * starts. It checks that the chosen Uri reaches the page callback, once through the document
 * picker and once through the camera after permissions are allowed. The second test queues two
 * download requests as service intents, runs DownloadService on them in order and inspects the one
 * DownloadManager request it enqueued. The nested shadow supplies parseResult, which the picker
 * path needs to turn a result Intent into Uris.
 */
package com.evlavel.smartq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;

import com.evlavel.smartq.service.DownloadService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import app.config.AppConfig;

/** The page's file chooser and camera capture; downloads. */
@Config(shadows = FileTest.ShadowFileChooserParams.class)
public class FileTest extends ShellTest {

    /** Host: the WebView provider's parseResult, which Robolectric has no provider for (a picked item's Uri). */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        /**
         * Returns a one-element array only for RESULT_OK with a data Uri. A cancel, a null Intent
         * or an Intent without data all give null, so the page callback receives null for them.
         */
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[] {data.getData()} : null;
        }
    }

    /**
     * Builds FileChooserParams in MODE_OPEN with a single empty accept type, so the test can check
     * that the picker widens it to every MIME type. The capture flag decides whether the camera
     * path is taken. createIntent returns null, so the picker Intent asserted below comes from the
     * code under test.
     */
    private static WebChromeClient.FileChooserParams chooser(final boolean capture) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {""}; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    @Test
    public void chosenFileAndCameraPictureReachThePage() {
        start();
        AtomicReference<Uri[]> files = new AtomicReference<Uri[]>();
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();

        // files::set is the ValueCallback, so files holds whatever array the chooser finally
        // delivers.
        chrome.onShowFileChooser(activity.webView, files::set, chooser(false));
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        Intent open = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        assertArrayEquals(new String[] {"*/*"}, open.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        Uri doc = Uri.parse("content://docs/1");
        // Answers the picker with RESULT_OK and a data Uri, which the shadow parseResult turns
        // into a one-element array.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(doc));
        assertArrayEquals(new Uri[] {doc}, files.get());

        chrome.onShowFileChooser(activity.webView, files::set, chooser(true));
        // The capture activity is only started once the camera permissions are granted here.
        allow(AppConfig.cameraVideoPermissions);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri picture = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The EXTRA_OUTPUT Uri belongs to the FileProvider authority. The camera result below
        // carries no data, so the Uri delivered to the page must be the one prepared before
        // capture.
        assertEquals("kr.ac.dit.smartcampus.fileprovider", picture.getAuthority());
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {picture}, files.get());
    }

    @Test
    public void downloadsAreQueuedWithTheCookieInsideDownloadsOnly() throws Exception {
        start();
        // The cookie is set on the download host so the enqueued request can be checked for it as
        // a header.
        CookieManager.getInstance().setCookie("https://files.example/d", "SID=abc");
        // This first request names a file with parent-directory steps. Its intent is kept as
        // refused and must not lead to any enqueued download.
        link("download&fileName=" + Uri.encode("../../secret.txt") + "&url=" + Uri.encode("https://files.example/d?id=0"));
        allow(AppConfig.mediaPermissionsNoStorage);
        Intent refused = shadowOf(app).getNextStartedService();
        // The second request arrives through the WebView's DownloadListener, with the file name
        // percent-encoded inside Content-Disposition.
        shadowOf(activity.webView).getDownloadListener().onDownloadStart("https://files.example/d?id=1", "ua",
                "attachment; filename=\"%EB%B3%B4%EA%B3%A0%EC%84%9C.pdf\"", "application/pdf", 10);
        allow(AppConfig.mediaPermissionsNoStorage);
        Intent report = shadowOf(app).getNextStartedService();

        // Building the service with the first intent and calling create must already put it in the
        // foreground on the app's notification channel.
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, refused).create();
        assertEquals(AppConfig.deepLinkHost, shadowOf(service.get()).getLastForegroundNotification().getChannelId());
        // Start id 1 handles the refused request and start id 2 handles the report. Only the
        // report stores a download id in prefs, and the test polls for that with await.
        service.startCommand(0, 1);
        service.withIntent(report).startCommand(0, 2);
        await(() -> SmartQUtils.Prefs.getPref(AppConfig.downloadIdPref) != null);

        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // A count of exactly one shows that the path-escaping name was dropped, not enqueued under
        // another name.
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(Long.parseLong(SmartQUtils.Prefs.getPref(AppConfig.downloadIdPref)));
        assertEquals("https://files.example/d?id=1", shadowOf(request).getUri().toString());
        assertEquals(Collections.singletonList(Pair.create("cookie", "SID=abc")), shadowOf(request).getRequestHeaders());
        // The decoded name lands directly in the Download directory, with no subdirectory taken
        // from the header.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/보고서.pdf"));
    }
}
