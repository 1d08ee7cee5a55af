/*
 * Hosts the Capacitor bridge, registering the ApkDownloader plugin before super.onCreate builds
 * that bridge.
 */
package app.seldefen.store;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(ApkDownloader.class);
        super.onCreate(savedInstanceState);
    }
}
