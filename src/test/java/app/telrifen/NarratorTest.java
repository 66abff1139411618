/*
 * Robolectric tests of the /rr/narrator/ endpoints, reached through Page as the page would reach
 * them. They check the voice catalogue, warm-up, and the tts body, which is raw little-endian
 * float samples, for the au_ family and the other voice family. They also check that malformed
 * requests give HTTP errors. Each test gets a fresh Page, because JUnit builds a new instance per
 * test method.
 */
package app.telrifen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NarratorTest {
  static final String RR = "https://appassets.androidplatform.net/rr/narrator/";

  private final Page page = new Page();

  /**
   * This fails the test unless the reply is a 200 octet-stream, so callers only ever compare
   * bodies.
   */
  private byte[] tts(String query) throws Exception {
    WebResourceResponse r = page.get(RR + "tts?" + query);
    assertEquals(200, r.getStatusCode());
    assertEquals("application/octet-stream", r.getMimeType());
    return Page.body(r);
  }

  private static boolean audible(byte[] body) {
    // Any trailing bytes short of a whole float are ignored. A sample louder than 0.01 in
    // magnitude counts as sound, so all-zero output fails.
    FloatBuffer fb = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
    while (fb.hasRemaining()) if (Math.abs(fb.get()) > 0.01f) return true;
    return false;
  }

  @Test
  public void infoListsTheCatalogue() throws Exception {
    JSONObject info = new JSONObject(new String(Page.body(page.get(RR + "info")), "UTF-8"));
    JSONArray voices = info.getJSONArray("voices");
    assertEquals(12, voices.length());
    assertEquals("bm_george", info.getString("defaultVoice"));
    for (int k = 0; k < voices.length(); k++) {
      JSONObject v = voices.getJSONObject(k);
      // A speed entry appears on exactly the au_ voices and on none of the others.
      assertEquals(v.getString("id").startsWith("au_"), v.has("speed"));
    }
  }

  @Test
  public void warmLoadsEitherFamily() throws Exception {
    for (String voice : new String[] {"bf_emma", "au_3"}) {
      WebResourceResponse r = page.get(RR + "warm?voice=" + voice);
      assertEquals(200, r.getStatusCode());
      // The body must hold exactly these two keys, with a whole number of milliseconds.
      assertTrue(new String(Page.body(r), "UTF-8").matches("\\{\"ok\":true,\"loadMs\":\\d+\\}"));
    }
  }

  @Test
  public void kokoroSpeaksTheTextInTheVoiceAtTheSpeed() throws Exception {
    WebResourceResponse r = page.get(RR + "tts?voice=bf_emma&ph=hello");
    assertEquals("24000", r.getResponseHeaders().get("X-Sample-Rate"));
    byte[] emma = Page.body(r);
    // The body must be non-empty, a whole number of 4-byte floats, and audible.
    assertTrue(emma.length > 0 && emma.length % 4 == 0 && audible(emma));
    // A higher speed has to give fewer samples.
    assertTrue(tts("voice=bf_emma&speed=2&ph=hello").length
      < tts("voice=bf_emma&speed=1&ph=hello").length);
    assertFalse(java.util.Arrays.equals(emma, tts("voice=bf_isabella&ph=hello")));
    // A ph of two percent-encoded § signs still gets a 200, but with an empty body.
    assertArrayEquals(new byte[0], tts("voice=bf_emma&ph=%C2%A7%C2%A7"));
  }

  @Test
  public void piperSpeaksWithTheSpeakersLength() throws Exception {
    WebResourceResponse r = page.get(RR + "tts?voice=au_5&speed=1&ph=hello");
    assertEquals("22050", r.getResponseHeaders().get("X-Sample-Rate"));
    byte[] five = Page.body(r);
    assertTrue(audible(five));
    // Speaker 0's accent stretches each sound by 1.25 against speaker 5's 1.0.
    assertEquals(five.length * 5 / 4, tts("voice=au_0&speed=1&ph=hello").length);
  }

  @Test
  public void badRequestsGetErrorsNotCrashes() throws Exception {
    // An uppercase prefix, an au_ index of 12, and a missing ph each get 400.
    assertEquals(400, page.get(RR + "tts?voice=AF_x&ph=hi").getStatusCode());
    assertEquals(400, page.get(RR + "tts?voice=au_12&ph=hi").getStatusCode());
    assertEquals(400, page.get(RR + "tts?voice=bf_emma").getStatusCode());
    // A well-formed name with no voice behind it gets 500 with a non-empty body instead of
    // throwing.
    WebResourceResponse r = page.get(RR + "tts?voice=bf_nobody&ph=hi");
    assertEquals(500, r.getStatusCode());
    assertTrue(Page.body(r).length > 0);
  }
}
