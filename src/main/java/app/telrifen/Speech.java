/*
 * Bridges a WebView page to the Android TextToSpeech engine. The page calls speak, stop, voices
 * and isSpeaking through the JavaScript interface, and engine callbacks come back as
 * window.__rrtts(id, type, start, end) calls. Engine start-up is asynchronous: until it reports
 * ready, speak only remembers the latest request, and the init callback replays it. current holds
 * the id whose end, error or stop events may reach the page, so callbacks for flushed or stopped
 * utterances are dropped. Network voices are used only when the Bundled object reports that it is
 * online.
 */
package app.telrifen;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Native Android system speech → the WebView's speechSynthesis. */
final class Speech {
  private TextToSpeech tts;
  /**
   * Volatile because it is written on the engine's init callback and read on JavaScript bridge
   * threads.
   */
  private volatile boolean ready = false;
  /**
   * The id of the one utterance whose completion events are still forwarded; null means none.
   */
  private volatile String current = null;
  private final WebView web;
  /**
   * May be null, and null is treated as online.
   */
  private final Bundled net;
  /** Latest request that arrived before the engine was initialised. */
  private String[] pending = null;

  Speech(Context ctx, WebView w, Bundled n) {
    web = w;
    net = n;
    tts = new TextToSpeech(ctx.getApplicationContext(), status -> {
      // On failure ready stays false, so speak keeps queueing and voices returns an empty array.
      if (status == TextToSpeech.SUCCESS) {
        try {
          // Play speech on the media stream.
          tts.setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build());
        } catch (Throwable t) {}
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
          // start and boundary events are forwarded for any id, while end, error and stop events
          // only go through for current.
          public void onStart(String id) { emit(id, "start", 0, 0); }
          public void onDone(String id) {
            if (id.equals(current)) { current = null; emit(id, "end", 0, 0); }
          }
          public void onError(String id) {
            if (id.equals(current)) { current = null; emit(id, "error", 0, 0); }
          }
          @Override public void onError(String id, int code) { onError(id); }
          @Override public void onStop(String id, boolean interrupted) {
            if (id.equals(current)) { current = null; emit(id, "stop", 0, 0); }
          }
          @Override public void onRangeStart(String id, int start, int end, int word) {
            emit(id, "boundary", start, end);
          }
        });
        // Tell the page voices became available.
        emit("", "voices", 0, 0);
        // Speak the latest waiting request, if any.
        String[] p;
        // Marking ready, taking, clearing and replaying under the lock, once the listener exists,
        // stops a concurrent speak or stop from losing the request, playing it twice or being
        // flushed by it.
        synchronized (Speech.this) {
          p = pending; pending = null; ready = true;
          if (p != null) {
            doSpeak(p[0], p[1], p[2], p[3],
              Float.parseFloat(p[4]), Float.parseFloat(p[5]), Float.parseFloat(p[6]));
          }
        }
      }
    });
  }

  /** Push events back to the page: window.__rrtts(id,type,start,end). */
  private void emit(String id, String type, int a, int b) {
    // quote turns id and type into JavaScript string literals, and the && guard makes the call do
    // nothing when the page has no handler.
    String js = "window.__rrtts&&window.__rrtts("
      + JSONObject.quote(id) + "," + JSONObject.quote(type) + "," + a + "," + b + ")";
    // Engine callbacks arrive off the UI thread, so the script is posted to the WebView's thread.
    web.post(() -> web.evaluateJavascript(js, null));
  }

  /** Voices as a JSON array string — native names/langs only, no audio data. */
  @JavascriptInterface
  public String voices() {
    JSONArray out = new JSONArray();
    if (!ready) return out.toString();
    try {
      Voice def = tts.getDefaultVoice();
      Set<Voice> vs = tts.getVoices();
      if (vs != null) {
        for (Voice v : vs) {
          // Voices not installed on the device are hidden from the page.
          if (v.getFeatures() != null && v.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED))
            continue;
          JSONObject o = new JSONObject();
          o.put("name", v.getName());
          o.put("lang", v.getLocale().toLanguageTag());
          o.put("network", v.isNetworkConnectionRequired());
          o.put("default", def != null && def.getName().equals(v.getName()));
          out.put(o);
        }
      }
    } catch (Exception ignore) {}
    return out.toString();
  }

  @JavascriptInterface
  public void speak(String id, String text, String lang, String voice,
                    float rate, float pitch, float volume) {
    synchronized (this) {
      if (!ready) {
        // Engine initialising asynchronously: queue just the latest request.
        pending = new String[] { id, text, lang, voice, "" + rate, "" + pitch, "" + volume };
        return;
      }
    }
    doSpeak(id, text, lang, voice, rate, pitch, volume);
  }

  private void doSpeak(String id, String text, String lang, String voice,
                       float rate, float pitch, float volume) {
    try {
      // Never select a network voice unless the route is usable; local voices
      // always remain available.
      boolean routeUsable = net == null || net.online();
      boolean setVoice = false;
      // Matches the requested voice by exact name, and the break stops at the first match.
      if (voice != null && !voice.isEmpty() && tts.getVoices() != null) {
        for (Voice v : tts.getVoices()) {
          if (v.getName().equals(voice)) {
            if (!v.isNetworkConnectionRequired() || routeUsable) {
              tts.setVoice(v); setVoice = true;
            } else {
              // The requested network voice is unavailable; use an installed local
              // voice of the same language, preferring the same locale.
              Voice fallback = null;
              for (Voice c : tts.getVoices()) {
                if (!c.isNetworkConnectionRequired()
                    && (c.getFeatures() == null || !c.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED))
                    && c.getLocale().getLanguage().equals(v.getLocale().getLanguage())
                    && (fallback == null || c.getLocale().equals(v.getLocale()))) {
                  fallback = c;
                }
              }
              if (fallback != null) {
                tts.setVoice(fallback); setVoice = true;
              }
            }
            break;
          }
        }
      }
      // The language is applied only when no voice was set.
      if (!setVoice && lang != null && !lang.isEmpty())
        tts.setLanguage(Locale.forLanguageTag(lang));
      tts.setSpeechRate(Math.max(0.1f, rate));
      tts.setPitch(Math.max(0.1f, pitch));
      Bundle params = new Bundle();
      params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, Math.max(0f, Math.min(1f, volume)));
      current = id; // expected id before the engine calls back onStart
      // QUEUE_FLUSH drops anything still queued; a failed call is reported to the page as an
      // error.
      if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, id) != TextToSpeech.SUCCESS) {
        current = null; emit(id, "error", 0, 0);
      }
    } catch (Exception e) {
      current = null; emit(id, "error", 0, 0);
    }
  }

  @JavascriptInterface
  public void stop() {
    String p;
    synchronized (this) { p = pending != null ? pending[0] : null; pending = null; }
    // A request still waiting for the engine gets a stop event even though it never played.
    if (p != null) emit(p, "stop", 0, 0);
    String c = current;
    // current is cleared before tts.stop so the engine's own onStop is ignored, and exactly one
    // stop is emitted below.
    current = null;
    try { if (ready) tts.stop(); } catch (Exception ignore) {}
    if (c != null) emit(c, "stop", 0, 0);
  }

  @JavascriptInterface
  public boolean isSpeaking() {
    return ready && tts.isSpeaking();
  }

  void shutdown() {
    // Stops and releases the engine; ready is not reset afterwards.
    try { tts.stop(); tts.shutdown(); } catch (Exception ignore) {}
  }
}
