/*
 * Robolectric tests of the download path: the chooser that follows a lookup, the
 * storage-permission flow before DownloadManager, the fall back to MyDownloadService when enqueue
 * is refused, the handling of download broadcasts, and frame extraction. Volley replies reach the
 * activity's request listeners on the calling thread through DELIVERY. idle() then drains the main
 * looper so that posted dialogs and toasts exist before the asserts.
 */
package com.fenbelor.wfbdownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import com.android.volley.ExecutorDelivery;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenbelor.wfbdownloader.model.Video;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    static final String VIDEO = "https://video.xx.fbcdn.net/v.mp4";
    /**
     * Runnable::run as executor makes postResponse and postError call the listeners at once on the
     * test thread instead of posting them.
     */
    static final ExecutorDelivery DELIVERY = new ExecutorDelivery(Runnable::run);

    /**
     * Runs what is queued on the main looper; dialogs and toasts the activity posts can only be
     * found after this.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Adds a 400 x 224 video with no title as the tapped video, so its chooser label is the bare
     * size "400 x 224".
     */
    static void tap(BrowseActivity activity) {
        Video video = new Video();
        video.setUrl(VIDEO);
        video.setWidth("400");
        video.setHeight("224");
        activity.videos.add(video);
    }

    /** Opens the chooser on the tapped video as a failed lookup does. */
    static AlertDialog chooser(BrowseActivity activity) {
        // An error delivered to the lookup for id "1" opens the chooser with only the tapped
        // video; idle lets the dialog be posted before it is fetched.
        tap(activity);
        DELIVERY.postError(activity.requestFromFBAPI("1"), new VolleyError());
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static ShadowDownloadManager downloads(BrowseActivity activity) {
        return shadowOf((DownloadManager) activity.getSystemService(BrowseActivity.DOWNLOAD_SERVICE));
    }

    @Test
    public void failedLookupOpensChooserWithTappedVideo() {
        BrowseActivity activity = BrowseActivityTest.launch();
        activity.processVideo(VIDEO, "42", "https://img/p.jpg", "400", "224");
        assertTrue(activity.pd.isShowing());
        // processVideo starts a real lookup, so the looper is drained until the video dialog is
        // added, giving up after 20 seconds; the progress dialog shows before and is gone after.
        for (long end = System.currentTimeMillis() + 20000; !activity.videoDialog.isAdded(); idle()) {
            if (System.currentTimeMillis() > end) fail("the lookup never ended");
        }
        assertFalse(activity.pd.isShowing());
        assertArrayEquals(new CharSequence[] {"400 x 224"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
    }

    @Test
    public void graphReplyAddsTheSourceVideoAtNativeSize() {
        BrowseActivity activity = BrowseActivityTest.launch();
        activity.pd.show();
        tap(activity);
        // "source" becomes the URL and "name" the title, and of the two "format" entries the
        // "native" one gives 1280 x 720 rather than 130 x 73; the new video follows the tapped
        // one.
        DELIVERY.postResponse(activity.requestFromFBAPI("42"), Response.success("{\"source\":\"https://x/hd.mp4\",\"name\":\"Cats\",\"format\":"
                + "[{\"filter\":\"130x130\",\"width\":130,\"height\":73},{\"filter\":\"native\",\"width\":1280,\"height\":720}]}", null));
        idle();
        assertFalse(activity.pd.isShowing());
        assertArrayEquals(new CharSequence[] {"400 x 224", "Cats (1280 x 720)"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        assertEquals("https://x/hd.mp4", activity.videos.get(1).getUrl());
    }

    @Test
    public void pickingDownloadsIntoMoviesAndCancelClears() {
        BrowseActivity activity = BrowseActivityTest.launch();
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        // With the permission granted, item 0 goes straight to DownloadManager: the request keeps
        // the video URL and saves into Movies under a hex-and-dash name ending in .mp4, and a
        // downloading toast is shown.
        shadowOf(chooser(activity)).clickOnItem(0);
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads(activity).getRequest(0));
        assertEquals(VIDEO, request.getUri().toString());
        assertTrue(request.getDestination().getPath().matches(".*/Movies/[-0-9a-f]+\\.mp4"));
        assertEquals(activity.getString(R.string.is_downloading), ShadowToast.getTextOfLatestToast());

        // Cancelling a second chooser empties the video list through the listener's onCancel.
        chooser(activity).cancel();
        idle();
        assertTrue(activity.videos.isEmpty());
    }

    @Test
    public void grantedRequestRunsThePendingDownload() {
        BrowseActivity activity = BrowseActivityTest.launch();
        // Without the grant, picking only asks for WRITE_EXTERNAL_STORAGE and queues nothing;
        // feeding back a granted result then runs the pending download.
        shadowOf(chooser(activity)).clickOnItem(0);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {STORAGE}, asked.requestedPermissions);
        assertEquals(0, downloads(activity).getRequestCount());
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(VIDEO, shadowOf(downloads(activity).getRequest(0)).getUri().toString());
    }

    @Test
    public void rationaleAllowAsksAgainAndDenyOrRefusalSaysDenied() {
        BrowseActivity activity = BrowseActivityTest.launch();
        // With a rationale wanted, picking first shows a rationale dialog; its positive button
        // asks again, and a denied answer toasts the denied text.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        String denied = activity.getString(R.string.permission_denied);
        shadowOf(chooser(activity)).clickOnItem(0);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_contacts_rationale), shadowOf(rationale).getMessage());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(denied, ShadowToast.getTextOfLatestToast());

        // Cleared so that the next assert cannot pass on the earlier toast; the negative button
        // must produce the denied toast itself.
        ShadowToast.reset();
        shadowOf(chooser(activity)).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(denied, ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads(activity).getRequestCount());
    }

    /**
     * Shadow whose enqueue always throws, so downloadVideo has to take its fall back to the
     * service.
     */
    @Implements(DownloadManager.class)
    public static class RefusingDownloadManager extends ShadowDownloadManager {
        @Implementation
        protected long enqueue(DownloadManager.Request request) {
            throw new IllegalArgumentException("Unknown URL content://downloads/my_downloads");
        }
    }

    @Test
    @Config(shadows = RefusingDownloadManager.class)
    public void refusedRequestFallsBackToTheDownloadService() throws Exception {
        byte[] served = "not really an mp4".getBytes();
        // Port 0 picks a free local port; the server returns the fixed bytes at /v.mp4, so the
        // service performs a real HTTP download.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v.mp4", exchange -> {
            exchange.sendResponseHeaders(200, served.length);
            exchange.getResponseBody().write(served);
            exchange.close();
        });
        server.start();
        try {
            BrowseActivity activity = BrowseActivityTest.launch();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/v.mp4";
            // The refused enqueue makes downloadVideo start MyDownloadService with URL, title and
            // file name extras.
            activity.downloadVideo(url, "Cats");
            Intent started = shadowOf(activity.getApplication()).getNextStartedService();
            assertEquals(MyDownloadService.class.getName(), started.getComponent().getClassName());
            assertEquals(url, started.getStringExtra(MainActivity.url_pref_name));
            assertEquals("Cats", started.getStringExtra(MainActivity.title_pref_name));
            String name = started.getStringExtra(MainActivity.filename_pref_name);

            // The write may finish after startCommand returns, so the file is polled every 50 ms,
            // for up to 20 seconds, until it holds all the served bytes.
            Robolectric.buildService(MyDownloadService.class, started).create().startCommand(0, 1);
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), name);
            for (long end = System.currentTimeMillis() + 20000; file.length() < served.length; Thread.sleep(50)) {
                if (System.currentTimeMillis() > end) fail("the service never wrote " + file);
            }
            assertArrayEquals(served, Files.readAllBytes(file.toPath()));
        } finally {
            // Stopped in finally, so the port is released even when an assert fails.
            server.stop(0);
        }
    }

    @Test
    public void downloadEventsToastOrOpenDownloads() {
        BrowseActivity activity = BrowseActivityTest.launch();
        // The completion broadcast toasts download_completed, and the notification-click broadcast
        // opens the system downloads list.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle();
        assertEquals(activity.getString(R.string.download_completed), ShadowToast.getTextOfLatestToast());
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        idle();
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void firstFrameOfAVideoOrAThrowableWithTheCause() throws Throwable {
        HashMap<String, String> headers = new HashMap<>();
        Bitmap frame = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        // The shadow retriever returns this 4 x 3 frame for this path with empty headers.
        ShadowMediaMetadataRetriever.addFrame("/sdcard/a.mp4", headers, 1, frame);
        assertTrue(frame.sameAs(BrowseActivity.retriveVideoFrameFromVideo("/sdcard/a.mp4")));

        // A source that throws makes the method throw a Throwable whose message ends with the
        // cause's message, "unreadable".
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/b.mp4", headers), new IllegalArgumentException("unreadable"));
        try {
            BrowseActivity.retriveVideoFrameFromVideo("/sdcard/b.mp4");
            fail();
        } catch (Throwable expected) {
            assertTrue(expected.getMessage(), expected.getMessage().endsWith("unreadable"));
        }
    }
}
