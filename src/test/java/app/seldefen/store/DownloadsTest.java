/*
 * Drives the ApkDownloader plugin's download, progress, cancel and progress-listener calls through
 * the bridge as the page would, and checks what lands in Robolectric's shadow DownloadManager and
 * what the page gets back. Tests edit the shadow row's byte counts and status to stand for the
 * download service moving on. They then wait in real time so the plugin's watcher can poll, and
 * idle the main looper so its events reach the recorded scripts. A listener is added with
 * addListener before the download, so its callback id collects every progress event. Tests that
 * leave a download in the queue cancel it at the end.
 */
package app.seldefen.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.os.Build;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.Set;

public class DownloadsTest extends AppTest {

    /**
     * The shadow of the activity's download service, the same queue the plugin enqueues into, so
     * requests and rows can be read and edited here.
     */
    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * The URL's last segment and the fileName are the same name, so checks can use either one.
     */
    private long download(String fileName) throws Exception {
        return resolved("download", "{\"url\":\"https://example.com/" + fileName + "\",\"fileName\":\"" + fileName + "\"}")
                .getLong("downloadId");
    }

    /**
     * Edits the queued row in place, as the download service would while it works; the plugin's
     * later queries and polls read these values.
     */
    private void setRow(long id, long bytesSoFar, long total, int status) {
        ShadowDownloadManager.ShadowRequest row = shadowOf(downloads().getRequest(id));
        row.setBytesSoFar(bytesSoFar);
        row.setTotalSize(total);
        row.setStatus(status);
    }

    /** The "progress" events the page's listener has got after waiting for the watcher's polls. */
    private List<JSONObject> eventsAfter(String listenerId, long millis) throws Exception {
        // Real time has to pass because the watcher polls on its own schedule, and idling the
        // looper alone would not run those polls.
        Thread.sleep(millis);
        // What the watcher sent is only delivered to the page, and so to the recorded scripts,
        // once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        return answers(listenerId);
    }

    @Test
    public void downloadEnqueuesTheApkIntoTheSeldefenFolder() throws Exception {
        long id = download("store.apk");

        DownloadManager.Request request = downloads().getRequest(id);
        assertEquals("https://example.com/store.apk", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/Seldefen/store.apk"));
        assertEquals("store.apk", shadowOf(request).getTitle());
        assertEquals("Downloading store.apk", shadowOf(request).getDescription());
        assertEquals("application/vnd.android.package-archive", shadowOf(request).getMimeType());

        // An empty url is rejected, and the count staying at 1 shows that nothing was enqueued for
        // it.
        assertEquals("Missing url", rejected("download", "{\"url\":\"\"}"));
        assertEquals(1, downloads().getRequestCount());
        // Cancelled so this download and its watcher do not keep running into later tests.
        resolved("cancel", "{\"downloadId\":" + id + "}");
    }

    @Test
    public void downloadOnAndroid9AsksForLegacyStorageFirst() throws Exception {
        // SDK_INT is a static field, so setting it to P (Android 9) takes the legacy storage path
        // for this test only, until the finally block restores it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            // Posted rather than resolved, because the answer only comes once the permission
            // dialog has been answered.
            String callbackId = post("download", "{\"url\":\"https://example.com/app.apk\"}");
            // Nothing is enqueued while the permission request is still open.
            assertEquals(0, downloads().getRequestCount());

            assertEquals(Set.of(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                    allowRequestedPermissions());
            // The call left pending before the dialog is answered afterwards; with no fileName
            // given, the title app.apk comes from the URL's last segment.
            long id = answers(callbackId).get(0).getJSONObject("data").getLong("downloadId");
            assertEquals("app.apk", shadowOf(downloads().getRequest(id)).getTitle());
            resolved("cancel", "{\"downloadId\":" + id + "}");
        } finally {
            // Restored even when an assertion fails, so later tests do not run as Android 9.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void progressEventsFollowTheDownloadUntilItEnds() throws Exception {
        String listenerId = post("addListener", "{\"eventName\":\"progress\"}");
        long id = download("app.apk");

        setRow(id, 300, 1000, DownloadManager.STATUS_RUNNING);
        // Uses the last event, since polls made before setRow may have reported the row's earlier
        // state.
        List<JSONObject> events = eventsAfter(listenerId, 400);
        JSONObject running = events.get(events.size() - 1).getJSONObject("data");
        assertEquals(id, running.getLong("downloadId"));
        assertEquals("app.apk", running.getString("fileName"));
        assertEquals(300, running.getLong("downloaded"));
        assertEquals(1000, running.getLong("total"));
        assertEquals(DownloadManager.STATUS_RUNNING, running.getInt("status"));
        // A running row reports reason 0.
        assertEquals(0, running.getInt("reason"));

        setRow(id, 1000, 1000, DownloadManager.STATUS_SUCCESSFUL);
        // A longer wait, so that at least one poll sees the successful row.
        events = eventsAfter(listenerId, 1500);
        JSONObject done = events.get(events.size() - 1).getJSONObject("data");
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, done.getInt("status"));
        assertEquals(1000, done.getLong("downloaded"));
        // After the ended download, a further 500 ms brings no new events, so the watcher has
        // stopped.
        assertEquals("the events stop once the download has ended", events.size(), eventsAfter(listenerId, 500).size());
    }

    @Test
    public void progressEventsEndWhenTheDownloadIsRemovedElsewhere() throws Exception {
        String listenerId = post("addListener", "{\"eventName\":\"progress\"}");
        long id = download("app.apk");
        // as when the user cancels it from the notification
        ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).remove(id);

        List<JSONObject> events = eventsAfter(listenerId, 1500);
        // A row that has disappeared is reported with status -1, and that event is the last one.
        assertEquals(-1, events.get(events.size() - 1).getJSONObject("data").getInt("status"));
        assertEquals("the events stop once the row is gone", events.size(), eventsAfter(listenerId, 500).size());
    }

    @Test
    public void progressAnswersTheRowTheFileOrAnUnknownDownload() throws Exception {
        long id = download("app.apk");
        setRow(id, 4096, 8192, DownloadManager.STATUS_RUNNING);
        JSONObject row = resolved("progress", "{\"downloadId\":" + id + "}");
        assertEquals(4096, row.getLong("downloaded"));
        assertEquals(8192, row.getLong("total"));
        assertEquals(DownloadManager.STATUS_RUNNING, row.getInt("status"));
        assertEquals(0, row.getInt("reason"));

        // The row drops to 0 bytes while the file on disk holds 2048, so the answer reports the
        // file's 2048 bytes both as fileSize and as downloaded.
        setRow(id, 0, 8192, DownloadManager.STATUS_RUNNING);
        writeDownload("app.apk", 2048);
        JSONObject onDisk = resolved("progress", "{\"downloadId\":" + id + ",\"fileName\":\"app.apk\"}");
        assertEquals(2048, onDisk.getLong("fileSize"));
        assertEquals(2048, onDisk.getLong("downloaded"));
        resolved("cancel", "{\"downloadId\":" + id + "}");

        // After cancel the row is gone, so status is -1, but fileSize still comes from the file
        // that was kept on disk.
        JSONObject unknown = resolved("progress", "{\"downloadId\":" + id + ",\"fileName\":\"app.apk\"}");
        assertEquals(-1, unknown.getInt("status"));
        assertEquals(2048, unknown.getLong("fileSize"));
        // Even with no downloadId the call resolves with status -1 rather than being rejected.
        assertEquals(-1, resolved("progress", "{}").getInt("status"));
    }

    @Test
    public void cancelRemovesTheDownloadStopsItsEventsAndKeepsThePartialFile() throws Exception {
        String listenerId = post("addListener", "{\"eventName\":\"progress\"}");
        long id = download("app.apk");
        File partial = writeDownload("app.apk", 500);

        resolved("cancel", "{\"downloadId\":" + id + ",\"fileName\":\"app.apk\"}");

        // Cancel takes the request out of the shadow queue.
        assertNull(downloads().getRequest(id));
        // The partly written file is kept at its full 500 bytes.
        assertEquals(500, partial.length());
        // The event count after 300 ms equals the count after a further 500 ms, so no watcher is
        // still polling the cancelled download.
        int events = eventsAfter(listenerId, 300).size();
        assertEquals(events, eventsAfter(listenerId, 500).size());
    }
}
