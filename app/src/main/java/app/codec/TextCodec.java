/*
 * Encrypts text and encodes it as Base64, and reverses that, putting a fixed marker in front of
 * the plaintext so that decode can tell whether decryption gave back a message that encode wrote.
 * Each call builds a new ByteCipher from the key bytes. Any exception, or a key that is not 24
 * characters long, gives an empty string.
 */
package app.codec;

import java.util.Base64;

public final class TextCodec {
  
  private static final String key = "CHANGE_ME_24_BYTE_KEY___";
  private static final String prefix = "_viva_";
  
  public static String encode(String msg) {
    if (key.length() != 24) {
      return "";
    } else {
      try {
        String str = prefix + msg;
        Base64.Encoder encoder = Base64.getEncoder();
        ByteCipher cipher = new ByteCipher(key.getBytes());
        return new String(encoder.encode(cipher.encrypt(str.getBytes())));
      } catch (Exception e) {
        return "";
      }
    }
  }
  
  public static String decode(String msg) {
    if (key.length() != 24) {
      return "";
    } else {
      String ret;
      try {
        ret = "";
        // The MIME decoder skips line breaks and other non-Base64 characters, so wrapped input
        // still decodes.
        Base64.Decoder decoder = Base64.getMimeDecoder();
        ByteCipher cipher = new ByteCipher(key.getBytes());
        String decode = new String(cipher.decrypt(decoder.decode(msg)));
        // Only a result that starts with the marker is accepted. Anything else gives an empty
        // string.
        if (decode.indexOf(prefix) == 0) {
          decode = decode.substring(prefix.length());
          // stop at the first NUL padding character
          for (int i = 0; (i < decode.length()) && 
            (decode.charAt(i) != 0); i++)
            ret += decode.charAt(i);
        } else {
          ret = "";
        }
        return ret;
      } catch (Exception e) {
        ret = "";
      }
      return ret;
    }
  }
}
