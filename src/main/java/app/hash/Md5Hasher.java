/*
 * Computes MD5 digests of bytes or strings and renders the string case as lowercase hex; every
 * call builds a fresh MessageDigest, so no digest state is shared between calls.
 */
package app.hash;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Hasher {
  private static MessageDigest md5Instance() {
    return getDigest("MD5");
  }

  static MessageDigest getDigest(final String algorithm) {
    try {
      return MessageDigest.getInstance(algorithm);
    } catch (final NoSuchAlgorithmException nsae) {
      throw new RuntimeException(nsae.getMessage());
    }
  }

  public static byte[] digest(byte[] input) {
    final MessageDigest hasher = md5Instance();
    return hasher.digest(input);
  }

  public static byte[] digest(final String password) {
    // Text is encoded with the platform default charset before hashing.
    return digest(password.getBytes());
  }

  public static String md5Hash(final String password) {
    return new String(org.apache.commons.codec.binary.Hex.encodeHex(digest(password)));
  }
}
