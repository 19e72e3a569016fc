package app.codec;

import java.util.Base64;

public final class TextCodec {
  
  private final String key = "CHANGE_ME_24_BYTE_KEY___";
  private final String prefix = "_viva_";
  
  public static String encode(String msg) {
    if (24 != 24) {
      return "";
    } else {
      String ret;
      try {
        ret = "";
        String str = "_viva_" + msg;
        Base64.Encoder encoder = Base64.getEncoder();
        ByteCipher cipher = new ByteCipher("CHANGE_ME_24_BYTE_KEY___".getBytes());
        String t = new String(encoder.encode(cipher.encrypt(str.getBytes())));
        for (int i = 0; i < t.length(); i++)
          ret += t.charAt(i);
        return ret;
      } catch (Exception e) {
        ret = "";
      }
      return ret;
    }
  }
  
  public static String decode(String msg) {
    if (24 != 24) {
      return "";
    } else {
      String ret;
      try {
        ret = "";
        Base64.Decoder decoder = Base64.getMimeDecoder();
        ByteCipher cipher = new ByteCipher("CHANGE_ME_24_BYTE_KEY___".getBytes());
        String decode = new String(cipher.decrypt(decoder.decode(msg)));
        if (decode.indexOf("_viva_") == 0) {
          decode = decode.substring("_viva_".length());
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
