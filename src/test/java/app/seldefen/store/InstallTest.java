/*
 * Checks the plugin's install and ensureInstallPermission calls against a file written into the
 * Download/Seldefen folder, switching whether the app may request package installs. An install
 * that passes its checks starts the package installer on a FileProvider content URI. A file that
 * is missing, empty or smaller than expectedSize is rejected before any activity starts. When
 * installs are not allowed, both calls open the unknown-sources settings screen for this app.
 */
package app.seldefen.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;

public class InstallTest extends AppTest {

    /**
     * Sets what the package manager answers when asked whether this app may request package
     * installs.
     */
    private void mayInstallPackages(boolean allowed) {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(allowed);
    }

    /**
     * Expects the unknown-app-sources settings screen, opened on this app's own package URI.
     */
    private void assertSettingsScreenOpened() {
        Intent settings = started();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:app.seldefen.store", settings.getDataString());
    }

    @Test
    public void installOpensThePackageInstallerOnTheAppsFileProvider() throws Exception {
        writeDownload("app.apk", 10000);
        mayInstallPackages(true);

        resolved("install", "{\"fileName\":\"app.apk\",\"expectedSize\":10000}");

        Intent installer = started();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The file is offered through this app's fileprovider authority under the
        // seldefen_downloads root, not as a file path.
        assertEquals("content://app.seldefen.store.fileprovider/seldefen_downloads/app.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // Both flags, and no others, are needed: new task to start the installer, and read
        // permission so it can open the content URI.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.getFlags());
    }

    @Test
    public void installRejectsWhatCannotBeInstalled() throws Exception {
        mayInstallPackages(true);
        assertEquals("Missing fileName", rejected("install", "{}"));
        assertEquals("File not found", rejected("install", "{\"fileName\":\"none.apk\"}"));
        writeDownload("empty.apk", 0);
        // A zero-byte file counts as not ready even though it exists.
        assertEquals("DOWNLOAD_NOT_READY", rejected("install", "{\"fileName\":\"empty.apk\"}"));
        writeDownload("app.apk", 10000);
        // With the 10000-byte file, an expectedSize of 14097 is not ready, while 14096 at the
        // later call gets past the size check.
        assertEquals("DOWNLOAD_NOT_READY", rejected("install", "{\"fileName\":\"app.apk\",\"expectedSize\":14097}"));
        // None of the rejections so far started any activity.
        assertNull(started());

        mayInstallPackages(false);
        // This call passes every file check, so the missing install permission alone rejects it
        // and opens the settings.
        assertEquals("INSTALL_PERMISSION_REQUIRED", rejected("install", "{\"fileName\":\"app.apk\",\"expectedSize\":14096}"));
        assertSettingsScreenOpened();
    }

    @Test
    public void ensureInstallPermissionAnswersAndOpensTheSettingsWhenNotGranted() throws Exception {
        mayInstallPackages(true);
        assertTrue(resolved("ensureInstallPermission", "{}").getBoolean("granted"));
        assertNull(started());

        mayInstallPackages(false);
        assertFalse(resolved("ensureInstallPermission", "{}").getBoolean("granted"));
        assertSettingsScreenOpened();
    }
}
