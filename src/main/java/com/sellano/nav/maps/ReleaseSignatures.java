/*
 * Checks an RSA SHA-256 signature over a Base64 manifest and parses the signed bytes as JSON. The
 * public key is read from a raw resource holding Base64 text of an X.509 encoded key. A missing,
 * oversized or badly signed input raises SecurityException.
 */
package com.sellano.nav.maps;

import android.content.Context;
import android.util.Base64;

import com.sellano.nav.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONObject;

public final class ReleaseSignatures {
    public static JSONObject verify(Context context, String signedManifest, String signature) throws Exception {
        // Input caps are 131072 characters for the manifest and 2048 for the signature.
        if (signedManifest == null || signature == null || signedManifest.length() > 131072 || signature.length() > 2048) {
            throw new SecurityException("Invalid signed manifest");
        }
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        try (InputStream stream = context.getResources().openRawResource(R.raw.release_public_key)) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = stream.read(buffer)) != -1) key.write(buffer, 0, read);
        }
        // The resource text is Base64-decoded before parsing, so it must be PEM body text without
        // header lines.
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(key.toString("UTF-8"), Base64.DEFAULT)));
        byte[] payload = Base64.decode(signedManifest, Base64.DEFAULT);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(publicKey);
        verifier.update(payload);
        if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) throw new SecurityException("Release signature invalid");
        // Only bytes that passed verification are parsed.
        return new JSONObject(new String(payload, "UTF-8"));
    }

}
