package com.sellano.nav.maps;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativeMapPacks")
public final class NativeMapPacksPlugin extends Plugin {
    // Resolves with the manifest only after its signature checks out against the bundled release
    // key. A missing option reaches verify as null and is rejected there like a bad signature.
    @PluginMethod
    public void verifyManifest(PluginCall call) {
        try {
            call.resolve(JSObject.fromJSONObject(ReleaseSignatures.verify(getContext(), call.getString("signedManifest"), call.getString("signature"))));
        } catch (Exception error) {
            call.reject(error.getMessage(), "SIGNATURE_INVALID", error);
        }
    }
}
