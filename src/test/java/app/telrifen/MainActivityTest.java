/*
 * Robolectric tests that start MainActivity through Page and check what its WebViewClient and its
 * two JavaScript bridges do. They cover the start-up load, whether bundled pages are served under
 * each RRBundle mode and connectivity state, how /rr/ runtime files are served, and the RRSpeech
 * bridge's queueing and event scripts. The helpers drive shared Robolectric state: online rewrites
 * the active network's capabilities, and scripts drains the main looper. A test therefore sets up
 * voices or connectivity before it reads results.
 */
package app.telrifen;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.webkit.WebResourceResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  static final String SITE = "https://bundle-site.example/";
  static final String RR = "https://appassets.androidplatform.net/rr/";

  /**
   * With set non-null this calls setMode, and invoke returns null for that void method. With set
   * null it reads the mode back.
   */
  private static Object mode(Page page, String set) throws Exception {
    Object b = page.bridge("RRBundle");
    // Reflection is needed because the RRBundle bridge is an anonymous class, so no static type
    // names its methods.
    if (set != null) return b.getClass().getMethod("setMode", String.class).invoke(b, set);
    return b.getClass().getMethod("mode").invoke(b);
  }

  /** Connectivity as the device reports it: validated internet, or nothing usable. */
  private static void online(Page page, boolean on) {
    ConnectivityManager cm =
      (ConnectivityManager) page.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A capabilities object with nothing added stands for a network that offers no usable
    // internet.
    NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
    if (on) {
      shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
      shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }
    // Only the currently active network's capabilities are replaced, so a later call simply
    // overrides an earlier one.
    shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
  }

  /** Runs the main looper task by task and collects each script sent to the page. */
  private static List<String> scripts(Page page) {
    List<String> out = new ArrayList<>();
    ShadowWebView web = shadowOf(page.web);
    ShadowLooper looper = shadowOf(getMainLooper());
    // Compared by reference, so a new script counts even when its text equals the previous one,
    // provided it is a distinct string object.
    String last = web.getLastEvaluatedJavascript();
    // The shadow keeps only the last evaluated script, so tasks run one at a time to let each
    // script be seen before the next replaces it.
    while (!looper.isIdle()) {
      looper.runOneTask();
      if (web.getLastEvaluatedJavascript() != last) out.add(last = web.getLastEvaluatedJavascript());
    }
    return out;
  }

  private static Voice voice(String name, Locale locale, boolean network, Set<String> features) {
    return new Voice(name, locale, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, network, features);
  }

  @Test
  public void startLoadsTheSiteWithBothBridges() {
    Page page = new Page();
    assertEquals(SITE, shadowOf(page.web).getLastLoadedUrl());
    // RRSpeech is the Speech object itself, so tests can call its methods directly.
    assertTrue(page.bridge("RRSpeech") instanceof Speech);
    assertNotNull(page.bridge("RRBundle"));
  }

  @Test
  public void bundledSiteFollowsTheModeAndConnectivity() throws Exception {
    Page page = new Page();
    mode(page, "offline");
    WebResourceResponse r = page.get(SITE);
    // This header marks a response as taken from the offline copy.
    assertEquals("1", r.getResponseHeaders().get("X-RR-Bundled"));
    assertEquals("text/html; charset=utf-8", r.getResponseHeaders().get("Content-Type"));
    assertTrue(new String(Page.body(r), "UTF-8").contains("rr/app.js"));
    // A null result leaves the request to the WebView's normal loading: a missing file, a POST and
    // plain http are never answered from the bundle.
    assertNull(page.get(SITE + "missing.html"));
    assertNull(page.request("POST", SITE));
    assertNull(page.get("http://bundle-site.example/"));

    mode(page, "online");
    online(page, false);
    // In online mode the bundle is skipped even when there is no connectivity.
    assertNull(page.get(SITE));

    mode(page, "auto");
    // Connectivity is still off from the earlier call, so auto serves the bundle. Once a validated
    // internet connection appears, it stops.
    assertNotNull(page.get(SITE));
    online(page, true);
    assertNull(page.get(SITE));
  }

  @Test
  public void modeToggleSurvivesARestart() throws Exception {
    Page page = new Page();
    mode(page, "offline");
    // A fresh Bundled reads the same mode, which shows the choice is stored beyond one instance.
    assertEquals("offline", new Bundled(page.activity).mode());
    mode(page, "sometimes");
    // An unrecognised value reads back as auto, not as the earlier offline.
    assertEquals("auto", mode(page, null));
  }

  @Test
  public void runtimeFilesAreServedFlatOnly() throws Exception {
    Page page = new Page();
    WebResourceResponse r = page.get(RR + "app.js");
    assertEquals(200, r.getStatusCode());
    assertEquals("application/javascript", r.getMimeType());
    assertTrue(new String(Page.body(r), "UTF-8").contains("__rrtts"));
    // Nested paths, names containing "..", and files outside /rr/ get a 404 rather than null, so
    // the appassets host never falls through to the network.
    assertEquals(404, page.get(RR + "a/b.js").getStatusCode());
    assertEquals(404, page.get(RR + "x..js").getStatusCode());
    assertEquals(404, page.get("https://appassets.androidplatform.net/app.js").getStatusCode());
    // The same path on another host is left to the WebView.
    assertNull(page.get("https://example.org/rr/app.js"));
  }

  @Test
  public void systemSpeechQueuesUntilReadyAndReportsEvents() {
    // Voices must be registered before Page exists, because onCreate makes the TextToSpeech
    // instance.
    ShadowTextToSpeech.addVoice(voice("en-local", Locale.UK, false, Collections.emptySet()));
    ShadowTextToSpeech.addVoice(voice("en-missing", Locale.UK, false,
      Set.of(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)));
    Page page = new Page();
    Speech speech = (Speech) page.bridge("RRSpeech");
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    // Before the engine reports init, the voice list is an empty JSON array.
    assertEquals("[]", speech.voices());

    speech.speak("u1", "hello", "en-GB", "", 1f, 1f, 1f);
    // Speech asked for before init is held back rather than spoken or dropped.
    assertNull(shadowOf(tts).getLastSpokenText());
    shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    assertEquals("hello", shadowOf(tts).getLastSpokenText());
    // The expected order is a voices event with an empty id, then start and end for u1.
    assertEquals(List.of(
      "window.__rrtts&&window.__rrtts(\"\",\"voices\",0,0)",
      "window.__rrtts&&window.__rrtts(\"u1\",\"start\",0,0)",
      "window.__rrtts&&window.__rrtts(\"u1\",\"end\",0,0)"), scripts(page));
    assertTrue(speech.voices().contains("\"en-local\""));
    // A voice flagged as not installed is left out of the list.
    assertFalse(speech.voices().contains("en-missing"));

    speech.speak("u2", "again", "", "", 1f, 1f, 1f);
    speech.stop();
    // Stopping right after a second request yields exactly one stop event.
    assertEquals(1, scripts(page).stream().filter(s -> s.contains("\"stop\"")).count());
  }

  @Test
  public void networkVoiceOfflineFallsBackToALocalOne() {
    ShadowTextToSpeech.addVoice(voice("en-net", Locale.US, true, Collections.emptySet()));
    ShadowTextToSpeech.addVoice(voice("en-local", Locale.UK, false, Collections.emptySet()));
    ShadowTextToSpeech.addVoice(voice("fr-local", Locale.FRANCE, false, Collections.emptySet()));
    Page page = new Page();
    // The network goes offline before speak, so the request for the network voice cannot use it.
    online(page, false);
    Speech speech = (Speech) page.bridge("RRSpeech");
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    speech.speak("u1", "hello", "en-US", "en-net", 1f, 1f, 1f);
    // The local voice that shares en's language wins over fr-local, even though its country
    // differs from the requested en-US.
    assertEquals("en-local", shadowOf(tts).getCurrentVoice().getName());
  }
}
