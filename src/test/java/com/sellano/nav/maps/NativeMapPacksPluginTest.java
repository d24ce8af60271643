/*
 * Drives the NativeMapPacks manifest check through the bridge as the web layer would. Each
 * manifest is sent Base64-encoded next to a signature made with a private key read from the test
 * resources. One test expects the parsed manifest back; the other expects the SIGNATURE_INVALID
 * code for a manifest changed after signing, an empty signature, and a call without the
 * signedManifest option.
 */
package com.sellano.nav.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.util.Base64;

import com.sellano.nav.Harness;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Harness.ShadowServiceWorkerController.class)
public class NativeMapPacksPluginTest {
    private static final String MANIFEST = "{\"version\":3,\"packs\":[{\"id\":\"empty-quarter\",\"bytes\":1024}]}";

    @Before
    public void launch() throws Exception {
        Harness.launch();
    }

    /** Signs with the test half of the development key whose public half the app bundles. */
    private static String sign(String manifest) throws Exception {
        // The resource holds Base64 text of a PKCS#8 RSA key, decoded to DER bytes before
        // KeyFactory builds the private key.
        String key = new String(NativeMapPacksPluginTest.class.getResourceAsStream("/release_private_key").readAllBytes(), StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(key, Base64.DEFAULT))));
        // The signature covers the manifest's raw UTF-8 bytes, while verify sends those same bytes
        // Base64-encoded as signedManifest.
        signer.update(manifest.getBytes(StandardCharsets.UTF_8));
        // NO_WRAP keeps the signature free of line breaks inside the JSON option.
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    private static JSONObject verify(String manifest, String signature) throws Exception {
        String encoded = Base64.encodeToString(manifest.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        return Harness.call("NativeMapPacks", "verifyManifest", new JSONObject().put("signedManifest", encoded).put("signature", signature));
    }

    @Test
    public void signedManifestComesBackParsed() throws Exception {
        JSONObject manifest = verify(MANIFEST, sign(MANIFEST)).getJSONObject("data");
        assertEquals(3, manifest.getInt("version"));
        assertEquals("empty-quarter", manifest.getJSONArray("packs").getJSONObject(0).getString("id"));
    }

    @Test
    public void changedManifestEmptySignatureAndMissingOptionAreRejected() throws Exception {
        // Turning 1024 into 2048 alters one pack's size, so the signature of the original text no
        // longer matches.
        String changed = MANIFEST.replace("1024", "2048");
        for (JSONObject reply : new JSONObject[]{verify(changed, sign(MANIFEST)), verify(MANIFEST, ""),
                Harness.call("NativeMapPacks", "verifyManifest", new JSONObject().put("signature", sign(MANIFEST)))}) {
            assertFalse(reply.getBoolean("success"));
            assertEquals("SIGNATURE_INVALID", reply.getJSONObject("error").getString("code"));
        }
    }
}
