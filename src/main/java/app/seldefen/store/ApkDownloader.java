/*
 * Exposes a Capacitor plugin that downloads an APK through the system DownloadManager into a
 * subfolder of the public Downloads directory, reports its progress, and hands the finished file
 * to the package installer. A download call queues the request and resolves with its download id.
 * A background watcher thread then polls that id every 150 ms and emits "progress" events until
 * the download ends or is cancelled, and the progress method returns the same figures on demand.
 * Watcher threads and their stop flags sit in two maps keyed by download id, shared with cancel.
 * Install checks that the file size is stable before launching the installer, and the remaining
 * methods open the download folder, the install-permission settings or a browser, trying fallbacks
 * in order.
 */
package app.seldefen.store;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Aliases group runtime permissions so requestPermissionForAliases can ask for a set by name;
 * download requests storageLegacy only on API 28 and below.
 */
@CapacitorPlugin(
        name = "ApkDownloader",
        permissions = {
                @Permission(alias = "storageLegacy", strings = {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                }),
                @Permission(alias = "media", strings = {
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO,
                        Manifest.permission.READ_MEDIA_AUDIO
                })
        }
)
public class ApkDownloader extends Plugin {

    // Subfolder under the public Downloads directory; publicApkDir, the DownloadManager
    // destination and the document id in openDownloadsFolder all build paths from it, so they
    // point at the same folder.
    private static final String PUBLIC_SUBDIR = "Seldefen";
    // Live watcher thread per download id, touched only under the plugin's monitor: the
    // synchronized start and stop methods and the watcher's own exit block.
    private final Map<Long, Thread> watchers = new HashMap<>();
    // Stop flag per download id, read by the watcher loop without the lock, hence a concurrent
    // map; true asks the loop to exit at its next check.
    private final Map<Long, Boolean> watcherStop = new ConcurrentHashMap<>();

    // Returns Downloads/<PUBLIC_SUBDIR> and creates it when absent; the mkdirs result is not
    // checked, so callers get a File even if the directory could not be made.
    private static File publicApkDir() {
        File base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File dir = new File(base, PUBLIC_SUBDIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    @PluginMethod
    public void download(PluginCall call) {
        // Only API 28 and below need the legacy write permission to place files in public
        // Downloads; newer versions go straight to the download.
        if (needsLegacyWritePermission()) {
            // Save the original call and ask for permission
            saveCall(call);
            // The callback name must match storagePermsCallback below, because Capacitor looks it
            // up by this string and passes the saved call back to it.
            requestPermissionForAliases(new String[] { "storageLegacy" }, call, "storagePermsCallback");
            return;
        }
        proceedDownload(call);
    }

    // True only on API 28 or lower while WRITE_EXTERNAL_STORAGE is not granted; on API 29 and
    // above it is false whatever the grant state.
    private boolean needsLegacyWritePermission() {
        Context context = getContext();
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
    }

    // Runs the same download path as the direct case; the grant result is not checked here.
    @PermissionCallback
    private void storagePermsCallback(PluginCall call) {
        // Called after legacy permission prompt
        proceedDownload(call);
    }

    // Reads url (required), fileName (default app.apk) and title (default fileName); for example
    // {url: u} saves to Downloads/<subdir>/app.apk with the title app.apk.
    private void proceedDownload(PluginCall call) {
        String url = call.getString("url");
        String fileName = call.getString("fileName", "app.apk");
        String title = call.getString("title", fileName);

        if (url == null || url.isEmpty()) {
            call.reject("Missing url");
            return;
        }

        Context context = getContext();
        // Calling publicApkDir first makes sure the folder exists before DownloadManager is asked
        // to write into it.
        File targetDir = publicApkDir();
        File destination = new File(targetDir, fileName);
        if (destination.exists()) {
            // Wipe previous file first so DownloadManager creates a fresh one
            //noinspection ResultOfMethodCallIgnored
            destination.delete();
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(title);
        request.setDescription("Downloading " + fileName);
        request.setMimeType("application/vnd.android.package-archive");
        // The system notification stays visible after the download completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Public Downloads/Seldefen
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, PUBLIC_SUBDIR + "/" + fileName);
        // Allowing metered and roaming networks means the download is not held back waiting for
        // another connection.
        request.setAllowedOverMetered(true);
        request.setAllowedOverRoaming(true);

        // getSystemService can return null when the service is unavailable, so the call is
        // rejected instead of failing on enqueue.
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null) {
            call.reject("Download service unavailable");
            return;
        }
        long downloadId;
        // enqueue can throw; the exception message, or a generic text when it has none, becomes
        // the rejection.
        try {
            downloadId = manager.enqueue(request);
        } catch (Exception e) {
            Log.w("ApkDownloader", "enqueue failed", e);
            call.reject(e.getMessage() != null ? e.getMessage() : "Download failed");
            return;
        }

        // The call resolves as soon as the request is queued, not when the download finishes;
        // callers pass this id back to progress and cancel.
        JSObject ret = new JSObject();
        ret.put("downloadId", downloadId);
        call.resolve(ret);

        // Start watcher thread to emit periodic progress events regardless of UI query polling
        startProgressWatcher(downloadId, fileName);
    }

    // Synchronized together with stopProgressWatcher, so replacing a watcher for an id and
    // registering the new thread happen as one step with respect to cancel.
    private synchronized void startProgressWatcher(final long id, final String fileName) {
        // Ends any earlier watcher for the same id, by flag and interrupt, before the flag is
        // reset to false for the new one.
        stopProgressWatcher(id); // cleanup if existing
        watcherStop.put(id, false);
        // Each pass queries the download row, emits a progress event and sleeps 150 ms; the loop
        // exits on the stop flag, an interrupt, or the fifth pass that sees a terminal status.
        Thread t = new Thread(() -> {
            // The manager is looked up once per thread; if it were null, every query would throw
            // inside the try below, report status -1, and the thread would end after five passes.
            Context ctx = getContext();
            DownloadManager mgr = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
            int terminalCount = 0;
            while (true) {
                Boolean stop = watcherStop.get(id);
                if (stop != null && stop) break;
                JSObject data = new JSObject();
                data.put("downloadId", id);
                data.put("fileName", fileName);
                // Defaults describe a missing row: status -1, zero bytes and no local URI.
                long downloaded = 0;
                long total = 0;
                int status = -1;
                int reason = 0;
                String localUri = null;
                Cursor cursor = null;
                try {
                    // Query errors are swallowed so one failed read does not end the watcher; that
                    // pass reports the defaults and counts as terminal.
                    cursor = mgr.query(new DownloadManager.Query().setFilterById(id));
                    if (cursor != null && cursor.moveToFirst()) {
                        // getColumnIndexOrThrow throws if a column is absent, which the catch
                        // turns into default values for this pass.
                        downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                        reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                        localUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
                    }
                } catch (Exception ignored) {
                } finally {
                    if (cursor != null) cursor.close();
                }
                // Falls back to the on-disk size when DownloadManager reports no bytes yet; for
                // example 0 reported with a 2048-byte file on disk gives downloaded 2048.
                long fileSize = fileSizeFor(fileName, localUri);
                if (downloaded <= 0 && fileSize > 0) {
                    downloaded = fileSize;
                }
                data.put("downloaded", downloaded);
                data.put("total", total);
                data.put("status", status);
                data.put("reason", reason);
                // fileSize is added only when positive, so listeners can tell a measured size from
                // none.
                if (fileSize > 0) data.put("fileSize", fileSize);
                // Listener errors are ignored so a bridge failure does not stop polling.
                try { notifyListeners("progress", data); } catch (Exception ignored) {}
                // stop logic: after five polls reporting SUCCESSFUL (8), FAILED (16) or no row (-1, e.g. removed)
                if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED || status == -1) {
                    // The count is never reset by a later non-terminal pass, so five terminal
                    // passes in total end the loop, which is at least four 150 ms sleeps (about
                    // 600 ms) after a download finishes.
                    terminalCount++;
                    if (terminalCount >= 5) break; // give some grace cycles
                }
                try {
                    Thread.sleep(150);
                } catch (InterruptedException ie) {
                    // An interrupt from stopProgressWatcher lands here while the thread sleeps, so
                    // cancel ends the loop without waiting for the next flag check.
                    break;
                }
            }
            // Cleanup takes the same monitor as start and stop because watchers is a plain
            // HashMap.
            synchronized (ApkDownloader.this) {
                watchers.remove(id);
                watcherStop.remove(id);
            }
        }, "ApkDownloader-watch-" + id);
        // Daemon, so a running watcher does not keep the process alive.
        t.setDaemon(true);
        // Registered before start while the lock is still held, so the thread's exit-time remove
        // cannot run before this put.
        watchers.put(id, t);
        t.start();
    }

    // Sets the flag before interrupting so a thread between sleeps also sees it; for an id with no
    // watcher this only leaves a true flag in watcherStop.
    private synchronized void stopProgressWatcher(long id) {
        watcherStop.put(id, true);
        Thread t = watchers.remove(id);
        if (t != null) {
            t.interrupt();
        }
    }

    @PluginMethod
    public void progress(PluginCall call) {
        // isNull is true for a missing or JSON-null key, giving a null id; any other value goes
        // through optLong, which yields 0 for a non-numeric value.
        Long downloadId = call.getData().isNull("downloadId") ? null : call.getData().optLong("downloadId");
        String fileName = call.getString("fileName");

        // Defaults returned when there is no id or no row: 0 of 0 bytes with status -1.
        JSObject ret = new JSObject();
        ret.put("downloaded", 0);
        ret.put("total", 0);
        ret.put("status", -1);

        // Set only when the query throws; it keeps the on-disk fallback below from rewriting the
        // error response.
        boolean failed = false;
        if (downloadId == null) {
            try { ret.put("status", -1); } catch (Exception ignored) {}
        } else {
            Cursor cursor = null;
            try {
                Context context = getContext();
                DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
                cursor = manager.query(query);
                // Same field mapping as the watcher, so a polled result and a progress event for
                // one download carry the same keys.
                if (cursor != null && cursor.moveToFirst()) {
                    long downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    long bytesTotal = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                    String localUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
                    long fileSize = fileSizeFor(fileName, localUri);
                    if (downloaded <= 0 && fileSize > 0) {
                        downloaded = fileSize;
                    }
                    ret.put("downloaded", downloaded);
                    ret.put("total", bytesTotal);
                    ret.put("status", status);
                    ret.put("reason", reason);
                    if (fileSize > 0) {
                        ret.put("fileSize", fileSize);
                    }
                    Log.d("ApkDownloader", "progress id=" + downloadId + " status=" + status + " reason=" + reason + " " + downloaded + "/" + bytesTotal);
                } else {
                    ret.put("status", -1);
                    Log.d("ApkDownloader", "progress id=" + downloadId + " no row");
                }
            } catch (Exception e) {
                failed = true;
                Log.w("ApkDownloader", "progress error", e);
                ret.put("status", -1);
                ret.put("error", e.getMessage());
            } finally {
                if (cursor != null) cursor.close();
            }
        }

        // Fall back to the size on disk unless the query failed
        if (!failed && fileName != null && !ret.has("fileSize")) {
            // Runs when there was no id, no row, or the row gave no size. With no localUri only
            // the file under publicApkDir is measured, and a positive size also replaces
            // downloaded; for example, no id and a 5000-byte file give downloaded 5000, total 0,
            // status -1.
            long fileSize = fileSizeFor(fileName, null);
            if (fileSize > 0) {
                ret.put("fileSize", fileSize);
                ret.put("downloaded", fileSize);
            }
        }

        call.resolve(ret);
    }

    // Returns the larger of the file under publicApkDir and the file at localUri's path, or 0 when
    // neither exists or both checks fail; for example sizes 0 and 3000 give 3000.
    private long fileSizeFor(String fileName, String localUri) {
        long size = 0;
        if (fileName != null) {
            try {
                File dest = new File(publicApkDir(), fileName);
                if (dest.exists()) {
                    size = Math.max(0, dest.length());
                }
            } catch (Exception ignored) {}
        }
        try {
            if (localUri != null) {
                Uri uri = Uri.parse(localUri);
                String path = uri.getPath();
                if (path != null) {
                    File f = new File(path);
                    if (f.exists()) size = Math.max(size, f.length());
                }
            }
        } catch (Exception ignored) {}
        return size;
    }

    @PluginMethod
    public void install(PluginCall call) {
        String fileName = call.getString("fileName");
        // Only null is rejected here; a name that points at no file is caught by the existence
        // check below.
        if (fileName == null) {
            call.reject("Missing fileName");
            return;
        }

        Context context = getContext();
        File target = new File(publicApkDir(), fileName);
        if (!target.exists()) {
            call.reject("File not found");
            return;
        }
        // expectedSize is optional; 0 or absent skips the size match.
        long expected = call.getData().optLong("expectedSize", 0L);
        long size = target.length();
        // An empty file counts as not ready.
        if (size <= 0) {
            call.reject("DOWNLOAD_NOT_READY");
            return;
        }
        // Allows up to 4096 bytes of difference: expected 1,000,000 with 996,000 on disk passes
        // (4,000 off), while 995,000 is rejected (5,000 off).
        if (expected > 0 && Math.abs(expected - size) > 4096) {
            call.reject("DOWNLOAD_NOT_READY");
            return;
        }
        // Waits 250 ms and re-reads the length; any change means the file is still being written,
        // so the call is rejected as not ready. The calling thread is blocked for that time.
        try {
            Thread.sleep(250);
        } catch (InterruptedException ignored) {}
        if (target.length() != size) {
            call.reject("DOWNLOAD_NOT_READY");
            return;
        }

        // When permission is missing, the helper has already opened the settings screen, so the
        // caller is told to retry after granting.
        if (!ensureUnknownAppSourcesGranted(context)) {
            call.reject("INSTALL_PERMISSION_REQUIRED");
            return;
        }

        // The authority must match a FileProvider declared as <package>.fileprovider whose paths
        // cover this folder, otherwise getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(
                context,
                context.getPackageName() + ".fileprovider",
                target
        );
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI; NEW_TASK allows the start from a
        // context that is not an activity.
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(installIntent);
        // Resolves once the installer is launched, not when installation finishes.
        call.resolve();
    }

    // Returns true before Android O, where no per-app install permission exists, or when installs
    // are already allowed. Otherwise it opens the unknown-sources settings page for this package,
    // ignoring any failure to do so, and returns false, so the caller sees false even if the user
    // then grants access there.
    private boolean ensureUnknownAppSourcesGranted(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }
        if (context.getPackageManager().canRequestPackageInstalls()) {
            return true;
        }
        try {
            Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.getPackageName()));
            settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(settings);
        } catch (Exception ignored) {}
        return false;
    }

    @PluginMethod
    public void ensureInstallPermission(PluginCall call) {
        // Same check and settings prompt as install; granted false means the user was sent to
        // settings and should call again.
        boolean granted = ensureUnknownAppSourcesGranted(getContext());
        JSObject ret = new JSObject();
        ret.put("granted", granted);
        call.resolve(ret);
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        // Same id parsing as progress: a missing or null key means no DownloadManager entry is
        // touched.
        Long downloadId = call.getData().isNull("downloadId") ? null : call.getData().optLong("downloadId");
        String fileName = call.getString("fileName");

        Context context = getContext();
        // Preserve partial file by renaming instead of removing it
        File partial = null;
        File kept = null;
        try {
            if (fileName != null) {
                partial = new File(publicApkDir(), fileName);
                // Only a non-empty file is preserved; an empty or missing file is left to
                // DownloadManager.
                if (partial.exists() && partial.length() > 0) {
                    kept = new File(publicApkDir(), fileName + ".keep");
                    // An old .keep file is removed first so the rename target is free.
                    try { if (kept.exists()) { kept.delete(); } } catch (Exception ignored) {}
                    // Attempt rename to keep; if rename fails, fallback to leaving file untouched
                    if (!partial.renameTo(kept)) {
                        kept = null; // rename failed, keep nothing
                    }
                }
            }
        } catch (Exception ignored) {}
        // DownloadManager.remove deletes the entry and its downloaded file, which is why the
        // partial file was moved aside first.
        if (downloadId != null) {
            try {
                DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                if (manager != null) {
                    manager.remove(downloadId);
                }
                // Stops further progress events for this id; a watcher already partway through a
                // pass may still send one.
                stopProgressWatcher(downloadId);
            } catch (Exception ignored) {}
        }
        // If we kept a renamed file, attempt to restore original name
        try {
            // Restoring the name lets later install or progress calls see the partial bytes under
            // the original fileName; if the restore fails they stay in fileName.keep.
            if (kept != null && partial != null) {
                kept.renameTo(partial);
            }
        } catch (Exception ignored) {}
        // Always resolves; failures in the steps above are ignored.
        call.resolve();
    }

    @PluginMethod
    public void openDownloadsFolder(PluginCall call) {
        Context context = getContext();
        // Also compute the classic public Downloads/Seldefen directory as a fallback
        File dir = publicApkDir();

        // On Android 11+ (API 30+), send the user to the all-files access settings if not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            // The per-app settings screen is tried first, then the global one; either ends the
            // call with ALL_FILES_PERMISSION_REQUIRED, and if neither resolves the code falls
            // through to the folder attempts below.
            try {
                Intent appSettings = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + context.getPackageName()));
                appSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (appSettings.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(appSettings);
                    call.reject("ALL_FILES_PERMISSION_REQUIRED");
                    return;
                }
                // Fallback to global all-files settings screen if per-app action not available
                Intent globalSettings = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                globalSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (globalSettings.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(globalSettings);
                    call.reject("ALL_FILES_PERMISSION_REQUIRED");
                    return;
                }
            } catch (Exception ignored) {}
        }
        // 1) Try the SAF document for primary:Download/Seldefen with read permission
        try {
            // The document id primary:Download/<subdir> addresses the folder on primary storage
            // through the external storage documents provider. Of the five attempts, the first
            // whose intent resolves to an activity is started and resolves the call.
            Uri folderUri = DocumentsContract.buildDocumentUri(
                    "com.android.externalstorage.documents",
                    "primary:Download/" + PUBLIC_SUBDIR
            );
            Intent safIntent = new Intent(Intent.ACTION_VIEW);
            safIntent.setDataAndType(folderUri, DocumentsContract.Document.MIME_TYPE_DIR);
            safIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            if (safIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(safIntent);
                call.resolve();
                return;
            }
        } catch (Exception ignored) {}

        // 2) Try a direct SAF URI view without the directory MIME type (some file managers accept it)
        try {
            Uri folderUri = DocumentsContract.buildDocumentUri(
                    "com.android.externalstorage.documents",
                    "primary:Download/" + PUBLIC_SUBDIR
            );
            Intent direct = new Intent(Intent.ACTION_VIEW);
            direct.setData(folderUri);
            direct.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            if (direct.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(direct);
                call.resolve();
                return;
            }
        } catch (Exception ignored) {}

        // 3) Fallback to a direct file directory view (some file managers accept resource/folder)
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(dir), "resource/folder");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Intent chooser = Intent.createChooser(intent, "Open Downloads");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Resolution is checked on the plain intent but the chooser is started, so the user
            // picks among the matching apps.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(chooser);
                call.resolve();
                return;
            }
        } catch (Exception ignored) {
        }

        // 4) Try VIEW_DOWNLOADS which is supported by some Android implementations
        try {
            Intent view = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
            view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (view.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(view);
                call.resolve();
                return;
            }
        } catch (Exception ignored) {}

        // 5) Last resort: launch a known file manager directly
        String[] knownExplorers = new String[] {
                // AOSP / Google
                "com.android.documentsui",
                "com.google.android.documentsui",
                "com.android.externalstorage",
                // OEMs
                "com.mi.android.globalFileexplorer",
                "com.huawei.filemanager",
                "com.sec.android.app.myfiles",
                "com.coloros.filemanager",
                "com.mediatek.filemanager",
                // Generic file manager
                "com.android.fileexplorer",
                // ES File Explorer legacy
                "com.estrongs.android.pop"
        };
        // Packages are tried in list order; getLaunchIntentForPackage gives null for one that is
        // not installed, and the first installed one opens at its own start screen, not at the
        // folder.
        for (String pkg : knownExplorers) {
            try {
                Intent launch = context.getPackageManager().getLaunchIntentForPackage(pkg);
                if (launch != null) {
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launch);
                    call.resolve();
                    return;
                }
            } catch (Exception ignored) {
            }
        }

        // Reached only when every attempt above failed or found no handler.
        call.reject("NO_FILE_MANAGER");
    }

    @PluginMethod
    public void openExternal(PluginCall call) {
        String url = call.getString("url");
        // An empty or absent url is rejected before any intent is built.
        if (url == null || url.isEmpty()) {
            call.reject("Missing url");
            return;
        }
        try {
            Context context = getContext();
            Uri uri = Uri.parse(url);
            // Try to prefer Chrome explicitly
            String[] chromePkgs = new String[] {
                "com.android.chrome", // Chrome
                "com.chrome.beta",
                "com.chrome.dev",
                "com.chrome.canary"
            };
            // getPackageInfo throws when a listed browser package is not installed, which moves on
            // to the next entry; a failure to start it also moves on.
            for (String pkg : chromePkgs) {
                try {
                    context.getPackageManager().getPackageInfo(pkg, 0);
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    i.setPackage(pkg);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                    call.resolve();
                    return;
                } catch (Exception ignored) {}
            }
            // Otherwise use generic VIEW; if multiple browsers, system chooser will appear
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // When no app can handle the URL, startActivity throws and the outer catch rejects
            // with NO_BROWSER.
            context.startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("NO_BROWSER", e);
        }
    }
}
