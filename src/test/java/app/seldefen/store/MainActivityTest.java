/*
 * Smoke test that the activity's bridge holds the ApkDownloader plugin and that a page-style call
 * reaches it: progress for an id with no download resolves with status -1.
 */
package app.seldefen.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void startsTheBridgeWithThePluginAndAnswersThePage() throws Exception {
        assertNotNull(activity.getBridge().getPlugin("ApkDownloader"));

        JSONObject progress = resolved("progress", "{\"downloadId\":424242}");
        System.out.println("page called ApkDownloader.progress({downloadId: 424242}), got " + progress);
        assertEquals(-1, progress.getInt("status"));
    }
}
