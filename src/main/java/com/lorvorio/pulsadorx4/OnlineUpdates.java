/*
 * Checks for signed updates and downloads them from one HTTPS host. fetch requests the manifest
 * with a cache-busting query, reads at most 256 KiB and passes it to verify, which checks an
 * RSA-SHA256 signature over the Base64 payload before parsing it. info compares the manifest's
 * Android versionCode with APP_CODE. download takes one manifest entry and fetches its URL through
 * the same host check. It enforces the declared size and SHA-256 and caches the file under a
 * folder named by that hash.
 */
package com.lorvorio.pulsadorx4;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;

import org.json.JSONObject;

public final class OnlineUpdates {
    public static final int APP_CODE = 11;
    public static final String APP_VERSION = "0.11-Licencia";
    public static final String MANIFEST = "https://updates.example/software/pulsador-x4/latest.json";
    static final String PUBLIC_KEY = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAkK0tXhFu4HfrxGzgrHrtnFL/GmOoijbFnFGmuzmHwiFxLwakzdIPEscDGYcoFlzhZXvifbrET8UAsEWJKtH+631Qbs2KQo3vv+pIea/zOv5Hbc+92iUTmtpd0hgsZqRiZtCixtQIDeiIcMBMX6CgKVH1hzQn/KSmuyWuELY0sx++syXHM0BDVgSckwOdQDcPiEooTPTRL8aDKjk2UuggYW3efMyPBJSNBFU1E1tTAnVX3FR9nO8xY4Gfd2wX2YuLQ+S8NFsTiOlAkbHtTy5b8/YkoUYTIh8One73gKxTIZZvHAPnQJDNF7GiyBQw4CVKvRjg4Tq4RIgx+okMJewGazxmoRvx03eOMWgeS61U3ZihWS9d0g3DvA4JC/o/MClvvY+L1j4v+3W9w9q4QPTB10VKjB2Tci9+z3KG/cD6ZdMt1Uj/cQQ000NocEUnvbMmlqytgCp/Mw9Z0KOLjWsaq+gXll1zCe5wGhwQl/B+3DyABf0MgItX85XHvn+ni8vdAgMBAAE=";

    /**
     * Throws as soon as the buffered total exceeds limit: with a limit of 262144, a 262144-byte
     * body is returned and a 262145-byte body throws.
     */
    static byte[] read(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] chunk = new byte[16384];
        int count;
        while ((count = in.read(chunk)) != -1) {
            output.write(chunk, 0, count);
            if (output.size() > limit) {
                throw new IOException("Descarga demasiado grande.");
            }
        }
        return output.toByteArray();
    }

    /**
     * The envelope carries algorithm, payload and signature as strings, and the product and schema
     * are checked only on the decoded, signature-verified payload.
     */
    public static JSONObject verify(String raw) throws Exception {
        JSONObject envelope = new JSONObject(raw);
        if (!envelope.getString("algorithm").equals("RS256")) {
            throw new SecurityException("Firma incompatible.");
        }
        byte[] data = verifyPayload(envelope.getString("algorithm"),
                envelope.getString("payload"), envelope.getString("signature"));
        JSONObject payload = new JSONObject(new String(data, StandardCharsets.UTF_8));
        if (payload.getInt("schema") != 1 || !payload.getString("product").equals("LORVORIO-PULSADOR-X4")) {
            throw new SecurityException("Canal incompatible.");
        }
        return payload;
    }

    public static byte[] verifyPayload(String algorithm, String encoded, String signature) throws Exception {
        if (!algorithm.equals("RS256")) {
            throw new SecurityException("Firma incompatible.");
        }
        // Uses standard Base64, not the URL-safe alphabet, for the payload, the signature and the
        // key, and malformed input throws IllegalArgumentException.
        byte[] data = Base64.getDecoder().decode(encoded);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY))));
        verifier.update(data);
        if (!verifier.verify(Base64.getDecoder().decode(signature))) {
            throw new SecurityException("Firma de actualización inválida.");
        }
        return data;
    }

    // Only HTTPS from the update host and path is accepted; redirects are not followed.
    static HttpURLConnection request(String address) throws Exception {
        URL link = new URL(address);
        // The host must equal the name exactly, so subdomains and other hosts fail. The path
        // prefix test ignores the query string.
        if (!link.getProtocol().equals("https")
            || !link.getHost().equals("updates.example")
            || !link.getPath().startsWith("/software/pulsador-x4/")) {
            throw new SecurityException("Origen de actualización inválido.");
        }
        HttpURLConnection connection = (HttpURLConnection) link.openConnection();
        connection.setRequestProperty("User-Agent", "LORVORIO-Pulsador-X4/0.11 (Android)");
        // Without following redirects, a 3xx reply keeps its own status code, which fetch and
        // download reject because they accept only 200.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(20000);
        connection.setRequestProperty("Cache-Control", "no-cache");
        return connection;
    }

    public static JSONObject fetch() throws Exception {
        // The millisecond timestamp makes each manifest URL distinct, and because getPath excludes
        // the query, the URL still passes the check in request.
        HttpURLConnection connection = request(MANIFEST + "?t=" + System.currentTimeMillis());
        try {
            if (connection.getResponseCode() != 200) {
                throw new IOException("No se pudo consultar la versión de Internet.");
            }
            try (InputStream input = connection.getInputStream()) {
                return verify(new String(read(input, 262144), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }

    static String hash(File target) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(target)) {
            byte[] chunk = new byte[16384];
            int count;
            while ((count = input.read(chunk)) != -1) {
                digest.update(chunk, 0, count);
            }
        }
        StringBuilder text = new StringBuilder();
        for (byte part : digest.digest()) {
            // Masking gives values from 0 to 255, and lower-case hex yields 64 characters, the
            // same form download requires of the manifest's sha256.
            text.append(String.format(Locale.US, "%02x", part & 255));
        }
        return text.toString();
    }

    public static File download(Context context, JSONObject selected, String expectedName) throws Exception {
        String sha256 = selected.getString("sha256");
        int bytes = selected.getInt("bytes");
        // The hash must already be lower case to compare equal with hash(), and the size must lie
        // between 1 byte and 64 MiB (67108864).
        if (!sha256.matches("[0-9a-f]{64}") || bytes < 1 || bytes > 67108864) {
            throw new SecurityException("Información de descarga inválida.");
        }
        // Keying the folder by the expected hash keeps the files of different releases apart.
        File folder = new File(context.getFilesDir(), "updates/" + sha256);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("No se pudo preparar la descarga.");
        }
        File target = new File(folder, expectedName);
        // A file from an earlier download is reused only when both its length and its hash still
        // match, which skips the network.
        if (target.isFile() && target.length() == bytes && hash(target).equals(sha256)) {
            return target;
        }
        // Data goes to a ".part" file first, so the target is replaced only after the size and the
        // hash have been verified.
        File partial = new File(folder, expectedName + ".part");
        HttpURLConnection connection = request(selected.getString("url"));
        try {
            if (connection.getResponseCode() != 200) {
                throw new IOException("El archivo todavía no está disponible.");
            }
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(partial)) {
                byte[] chunk = new byte[32768];
                int total = 0, count;
                while ((count = input.read(chunk)) != -1) {
                    total += count;
                    // Reading stops as soon as the stream passes the declared size. An int total
                    // is enough because the size is capped at 64 MiB.
                    if (total > bytes) throw new SecurityException("Tamaño de descarga incorrecto.");
                    output.write(chunk, 0, count);
                }
                // A short stream is rejected here: with 1000 declared bytes, receiving 999 throws.
                if (total != bytes) throw new IOException("Descarga incompleta.");
            }
        } finally {
            connection.disconnect();
        }
        // Hashing runs after try-with-resources has closed the output, so every written byte is in
        // the file.
        if (!hash(partial).equals(sha256)) {
            throw new SecurityException("La huella de la descarga no coincide.");
        }
        // An existing target is deleted first because File.renameTo may fail when the destination
        // exists.
        if (target.exists() && !target.delete()) {
            throw new IOException("No se pudo actualizar el archivo.");
        }
        if (!partial.renameTo(target)) {
            throw new IOException("No se pudo conservar la descarga.");
        }
        return target;
    }

    public static JSONObject info() throws Exception {
        JSONObject remote = fetch().getJSONObject("apps");
        JSONObject application = remote.getJSONObject("android");
        return new JSONObject()
            .put("current", APP_VERSION)
            .put("version", application.getString("version"))
            .put("available", application.getInt("versionCode") > APP_CODE);
    }
}
