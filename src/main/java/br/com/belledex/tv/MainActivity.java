/*
 * Hosts the Capacitor web app; the plugin is registered before super.onCreate because the bridge
 * is built there from the registered plugins.
 */
package br.com.belledex.tv;

import android.os.Bundle;

import androidx.activity.EdgeToEdge;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(BelleDexNativePlugin.class);
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
    }
}
