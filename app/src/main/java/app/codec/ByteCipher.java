package app.codec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple DES (DESede, ECB) with a 24-byte key. The data is filled with NUL bytes to whole 8-byte
 * blocks; TextCodec.decode stops at the first NUL.
 */
public final class ByteCipher {
  private final SecretKeySpec key;

  public ByteCipher(byte[] key) {
    this.key = new SecretKeySpec(key, "DESede");
  }

  public byte[] encrypt(byte[] data) throws Exception {
    byte[] padded = new byte[(data.length + 7) / 8 * 8];
    System.arraycopy(data, 0, padded, 0, data.length);
    return run(Cipher.ENCRYPT_MODE, padded);
  }

  public byte[] decrypt(byte[] data) throws Exception {
    return run(Cipher.DECRYPT_MODE, data);
  }

  private byte[] run(int mode, byte[] data) throws Exception {
    Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
    cipher.init(mode, this.key);
    return cipher.doFinal(data);
  }
}
