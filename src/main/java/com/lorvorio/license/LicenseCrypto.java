/*
 * Binds a license to one tablet and checks it. device turns an Android ID into a fixed-length hex
 * id. verify accepts a three-part token only if the RSA signature over the decoded payload checks
 * out against the embedded public key, and the signed JSON names this product, that exact device
 * id, a well-formed license id and no expiry. Every failure is reported by throwing, so a caller
 * treats a normal return as success.
 */
package com.lorvorio.license;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;

import org.json.JSONObject;

public final class LicenseCrypto {
  public static final String PRODUCT = "LORVORIO_TALLER_V1";
  public static final String PUBLIC_KEY =
      "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAmRskDJujtpUAsu6ClbKA4g6HmExQa4fEJlXPzZQnwVWhvKhGfBcpuV568himCwjYFGoU3bER1e2pXpnnHXXT6NCIM/mg6KcSl2U59w1ZyvLpXUdvkGced+dTjkSvcL5/+Ny/GmPPbryzwOahVXnjY24NBpgyOsppvh+ml4o3A/anLp1OLuQEjHkbs7UhF87aib4lmyuEuUTZHfQ3GYxGMqlTqs8ItS4f2Q6T+K5sr+QInOMoY4SvgQ5qWa8GyytkTV7sBhRO8BYvaLrDQlclq4fyBFewyMQXAZtPZAjb0hNGD7fzuezHT7KhKkAgg/p1o4XaWLG1rU/YqzQHKZnr3mC4bJaq7saEojQYOJ0xENKiwwIEmCQ5DsDb+uPjxRfJZVTvoP/2Z8DmhdJbpMUaHbHd3imx7+AnAlWaJX7/VJMJ24kEGpiUyguYQ+5ZMyjeWQlgBmERdZfvQTPSDfuoyR1q2hbEZWvhd73STO22knBq72fY48vEeVBqhtdS3mgJAgMBAAE=";

  private LicenseCrypto() {}

  // Device id: first 20 bytes of SHA-256 over product and Android ID, as upper-case hex.
  public static String device(String androidId) throws Exception {
    // The ID must be exactly 16 hex digits, and it is lower-cased before hashing, so the
    // upper-case and lower-case forms of one ID give the same device id.
    if (androidId == null || !androidId.matches("[0-9a-fA-F]{16}"))
      throw new Exception("No se pudo identificar esta tablet");
    byte[] digest =
        MessageDigest.getInstance("SHA-256")
            .digest((PRODUCT + ":" + androidId.toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8));
    StringBuilder out = new StringBuilder();
    // Twenty of the 32 digest bytes give a 40-character id, and a byte of -1 is written as "FF".
    for (int i = 0; i < 20; i++) out.append(String.format(Locale.ROOT, "%02X", digest[i]));
    return out.toString();
  }

  public static JSONObject verify(String token, String device, long nowSeconds) throws Exception {
    // The length cap and the pattern are checked before any decoding. The token is a fixed prefix,
    // then the payload and the signature in unpadded URL-safe Base64, joined by dots.
    if (token == null || token.length() > 4096
        || !token.matches("SOL1\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+"))
      throw new Exception("La licencia no tiene un formato valido");
    String[] parts = token.split("\\.");
    byte[] payload = Base64.getUrlDecoder().decode(parts[1]);
    byte[] signature = Base64.getUrlDecoder().decode(parts[2]);
    // 384 bytes is the length of a signature from a 3072-bit RSA key, and any other length is
    // rejected before verifying.
    if (payload.length > 2048 || signature.length != 384) throw new Exception("Licencia invalida");
    Signature verifier = Signature.getInstance("SHA256withRSA");
    verifier.initVerify(
        KeyFactory.getInstance("RSA")
            .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY))));
    verifier.update(payload);
    if (!verifier.verify(signature)) throw new Exception("La firma de la licencia no es valida");

    // The JSON is parsed only after the signature passes, and a missing or mistyped field makes
    // its getter throw, which also rejects the license.
    JSONObject data = new JSONObject(new String(payload, StandardCharsets.UTF_8));
    if (data.getInt("v") != 1 || !PRODUCT.equals(data.getString("product")))
      throw new Exception("Licencia de otro producto");
    if (!device.equals(data.getString("device")))
      throw new Exception("Esta licencia pertenece a otra tablet");
    if (!data.getString("license_id").matches("[A-Z0-9-]{8,80}"))
      throw new Exception("Identificador invalido");
    // Only an expiry of exactly zero passes, so every license that has a date is refused.
    if (data.getLong("expires_at") != 0L) throw new Exception("Este paquete requiere licencia permanente");
    return data;
  }
}
