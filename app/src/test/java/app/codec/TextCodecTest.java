/*
 * Checks that TextCodec.encode yields text without line feeds that decodes back even with a CRLF
 * inserted, and that input that is not Base64, or sixteen zero bytes, decodes to an empty string.
 */
package app.codec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TextCodecTest
{
  @Test
  void roundTripAcrossBlocksAndLineBreaks()
  {
    String text = "UID>>>2.0>>>F>>>R>>>0>>>0>>>0>>>END>>>한글";
    String enc = TextCodec.encode(text);
    assertEquals(-1, enc.indexOf('\n'));
    assertEquals(text, TextCodec.decode(enc));
    // a saved file read with its line breaks still decodes
    assertEquals(text, TextCodec.decode(enc.substring(0, 8) + "\r\n" + enc.substring(8)));
    assertEquals("", TextCodec.decode("not a policy"));
    assertEquals("", TextCodec.decode(java.util.Base64.getEncoder().encodeToString(new byte[16])));
  }
}
