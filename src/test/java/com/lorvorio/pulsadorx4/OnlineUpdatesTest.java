/*
 * Exercises OnlineUpdates against UpdateServer, a local HTTPS server started once for the class
 * that serves whatever the tests write into a temporary folder. Manifests built here pair a
 * payload with a 384-byte signature of zeros, so past the algorithm check they must fail at
 * signature verification. A download is described by a JSON object of url, sha256 and bytes; each
 * mismatch must be refused with its own Spanish message, while a matching file is kept in the
 * app's files directory under updates/<hash>/<name>.
 */
package com.lorvorio.pulsadorx4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import updates.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class OnlineUpdatesTest {
  static final String URL = "https://updates.example/software/pulsador-x4/";
  static Path folder;
  static UpdateServer server;

  @BeforeClass
  public static void start() throws Exception {
    // Folder and server are shared by every test, so each test writes or deletes latest.json or
    // its own file before relying on it.
    folder = Files.createTempDirectory("updates");
    server = new UpdateServer(folder);
  }

  @AfterClass
  public static void stop() {
    server.close();
  }

  static void refused(String message, ThrowingRunnable call) {
    assertEquals(message, assertThrows(Exception.class, call).getMessage());
  }

  static String manifest(String algorithm) throws Exception {
    Base64.Encoder base64 = Base64.getEncoder();
    return new JSONObject().put("algorithm", algorithm)
        .put("payload", base64.encodeToString("{\"schema\":1}".getBytes()))
        .put("signature", base64.encodeToString(new byte[384])).toString();
  }

  static String sha256(byte[] data) throws Exception {
    StringBuilder text = new StringBuilder();
    // Two lowercase hex digits per byte, 64 characters in all, the form download requires: the
    // same hash in uppercase is refused below.
    for (byte part : MessageDigest.getInstance("SHA-256").digest(data)) text.append(String.format("%02x", part));
    return text.toString();
  }

  /** Serves text at name and returns its SHA-256. */
  static String serve(String name, String text) throws Exception {
    byte[] data = text.getBytes(StandardCharsets.UTF_8);
    Files.write(folder.resolve(name), data);
    return sha256(data);
  }

  static File download(String url, String sha256, int bytes, String name) throws Exception {
    JSONObject selected = new JSONObject().put("url", url).put("sha256", sha256).put("bytes", bytes);
    return OnlineUpdates.download(RuntimeEnvironment.getApplication(), selected, name);
  }

  @Test
  public void manifestMustBeRs256SignedByTheMaker() {
    refused("Firma incompatible.", () -> OnlineUpdates.verify(manifest("HS256")));
    // An algorithm other than RS256 gets the same message before any signature is tried, whether
    // it comes inside a manifest or is passed directly.
    refused("Firma incompatible.", () -> OnlineUpdates.verifyPayload("none", "e30=", "AAAA"));
    refused("Firma de actualización inválida.", () -> OnlineUpdates.verify(manifest("RS256")));
  }

  @Test
  public void fetchReadsTheServedManifest() throws Exception {
    Path latest = folder.resolve("latest.json");
    Files.deleteIfExists(latest);
    refused("No se pudo consultar la versión de Internet.", OnlineUpdates::fetch);
    Files.write(latest, manifest("RS256").getBytes(StandardCharsets.UTF_8));
    refused("Firma de actualización inválida.", OnlineUpdates::fetch);
    // 262145 bytes is one past 256 KiB (262144), and fetch must refuse it as too large rather than
    // try to parse it.
    Files.write(latest, new byte[262145]);
    refused("Descarga demasiado grande.", OnlineUpdates::fetch);
  }

  @Test
  public void infoChecksTheServedManifest() throws Exception {
    Files.write(folder.resolve("latest.json"), manifest("RS256").getBytes(StandardCharsets.UTF_8));
    refused("Firma de actualización inválida.", OnlineUpdates::info);
  }

  @Test
  public void downloadKeepsAFilePinnedBySizeAndHash() throws Exception {
    String hash = serve("app.apk", "pulsador x4 build");
    File file = download(URL + "app.apk", hash, 17, "app.apk");
    Context context = RuntimeEnvironment.getApplication();
    assertEquals(new File(context.getFilesDir(), "updates/" + hash + "/app.apk"), file);
    assertEquals("pulsador x4 build", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    Files.delete(folder.resolve("app.apk"));
    // The served file has been deleted, so this call can succeed only by returning the copy
    // already kept under its hash.
    assertEquals(file, download(URL + "app.apk", hash, 17, "app.apk"));
  }

  @Test
  public void downloadRefusesWhatDoesNotMatch() throws Exception {
    String hash = serve("other.apk", "another build");
    String invalid = "Información de descarga inválida.";
    refused(invalid, () -> download(URL + "other.apk", hash.toUpperCase(), 13, "a"));
    // Sizes of 0 and 67108865, one past 64 MiB, are both refused as invalid download information.
    refused(invalid, () -> download(URL + "other.apk", hash, 0, "a"));
    refused(invalid, () -> download(URL + "other.apk", hash, 67108865, "a"));
    String origin = "Origen de actualización inválido.";
    // Plain http, the bare IP of the same server, and a path outside /software/pulsador-x4/ all
    // fail the origin check.
    refused(origin, () -> download("http://updates.example/software/pulsador-x4/other.apk", hash, 13, "a"));
    refused(origin, () -> download("https://127.0.0.1/software/pulsador-x4/other.apk", hash, 13, "a"));
    refused(origin, () -> download("https://updates.example/software/other.apk", hash, 13, "a"));
    refused("El archivo todavía no está disponible.", () -> download(URL + "missing.apk", hash, 13, "a"));
    // The served text is 13 bytes: declaring one fewer gives the size message, declaring one more
    // gives the incomplete-download one.
    refused("Tamaño de descarga incorrecto.", () -> download(URL + "other.apk", hash, 12, "a"));
    refused("Descarga incompleta.", () -> download(URL + "other.apk", hash, 14, "a"));
    String wrong = sha256("a different build".getBytes(StandardCharsets.UTF_8));
    refused("La huella de la descarga no coincide.", () -> download(URL + "other.apk", wrong, 13, "a"));
    // After a hash mismatch nothing is kept under the wrong hash, so a failed download cannot be
    // picked up and reused later.
    assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "updates/" + wrong + "/a").exists());
  }
}
