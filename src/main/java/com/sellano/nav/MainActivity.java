/*
 * Activity hosting the Capacitor bridge, with the recorder and map pack plugins added to it.
 */
package com.sellano.nav;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.sellano.nav.maps.NativeMapPacksPlugin;
import com.sellano.nav.recording.NativeRecorderPlugin;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge.
        registerPlugin(NativeRecorderPlugin.class);
        registerPlugin(NativeMapPacksPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
