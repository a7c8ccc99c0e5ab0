/*
 * Checks LicenseCrypto by the exact message of each thrown exception: device() must turn a
 * 16-hex-digit Android ID of either letter case into one 40-digit uppercase hex ID, and verify()
 * must refuse SOL1 tokens of the wrong shape, size or signature.
 */
package com.lorvorio.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;

public class LicenseCryptoTest {
  static String encode(byte[] data) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
  }

  static void refused(String token, String message) {
    // Device and time are fixed, so only the token decides the outcome; any exception type passes
    // and only its message is compared.
    assertEquals(message,
        assertThrows(Exception.class, () -> LicenseCrypto.verify(token, "DEVICE", 0L)).getMessage());
  }

  @Test
  public void deviceIdComesFromTheAndroidId() throws Exception {
    String id = LicenseCrypto.device("0123456789abcdef");
    assertTrue(id, id.matches("[0-9A-F]{40}"));
    assertEquals(id, LicenseCrypto.device("0123456789ABCDEF"));
    for (String bad : new String[] {null, "0123456789abcde", "0123456789abcdefa", "0123456789abcdeg"}) {
      assertEquals("No se pudo identificar esta tablet",
          assertThrows(Exception.class, () -> LicenseCrypto.device(bad)).getMessage());
    }
  }

  @Test
  public void tokenOfTheWrongShapeIsRefused() {
    for (String bad : new String[] {null, "SOL2.e30.AAAA", "SOL1.e30", "SOL1.e30.AA=A", "SOL1..AAAA"}) {
      refused(bad, "La licencia no tiene un formato valido");
    }
    char[] payload = new char[4096];
    Arrays.fill(payload, 'A');
    // Though it is valid Base64 throughout, a 4096-character payload must be refused as malformed.
    refused("SOL1." + new String(payload) + ".AAAA", "La licencia no tiene un formato valido");
  }

  @Test
  public void tokenSignatureIsChecked() {
    String payload = encode("{\"v\":1}".getBytes());
    // A 383-byte signature and a 2049-byte payload both fail with the generic message; only the
    // well-formed 384-byte signature of zeros reaches the signature check and fails there.
    refused("SOL1." + payload + "." + encode(new byte[383]), "Licencia invalida");
    refused("SOL1." + encode(new byte[2049]) + "." + encode(new byte[384]), "Licencia invalida");
    refused("SOL1." + payload + "." + encode(new byte[384]), "La firma de la licencia no es valida");
  }
}
