/*
 * Turns text into mono float PCM with one of two bundled ONNX models, and keeps at most one of
 * them loaded at a time. Voice ids starting with "au_" go to the Piper session, with a speaker
 * number parsed from the id. All other ids go to the Kokoro session, with a style row taken from
 * that voice's table. Loading either model closes the other, so alternating between the two voice
 * families reloads a model on each switch. warm and synth are synchronized, so the sessions,
 * lookup tables, caches and timing fields are only touched by one caller at a time.
 */
package app.telrifen;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.LongBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * On-device neural TTS — Kokoro and Piper ONNX models bundled inside the APK
 * (assets/narrator), run offline through ONNX Runtime. Only text in → PCM out.
 */
final class Narrator {

  /** The only voices in the package. */
  static final String[][] VOICES = {
    {"bm_george", "George · British man", "en-GB"},
    {"bm_fable", "Fable · British man", "en-GB"},
    {"bf_emma", "Emma · British woman", "en-GB"},
    {"bf_isabella", "Isabella · British woman", "en-GB"},
    {"af_heart", "Heart · American woman", "en-US"},
    {"af_bella", "Bella · American woman", "en-US"},
    {"am_michael", "Michael · American man", "en-US"},
    // Speaker ids inside the bundled Piper model.
    {"au_5", "Banjo · Australian man", "en-AU"},
    {"au_6", "Flynn · Australian man", "en-AU"},
    {"au_3", "Kirra · Australian woman", "en-AU"},
    {"au_9", "Willow · Australian woman", "en-AU"},
    {"au_1", "Bindi · Australian woman", "en-AU"},
  };

  /**
   * Created lazily by env() and shared by both sessions and every input tensor; this class never
   * closes it.
   */
  private OrtEnvironment env;
  /**
   * At most one of kokoro and piper is non-null, because each loader closes and clears the other
   * before creating its own session.
   */
  private OrtSession kokoro;
  private OrtSession piper;
  /**
   * Code point to Kokoro token id, built once from tokenizer.json and kept across model switches.
   */
  private Map<Integer, Integer> vocab;
  /**
   * Parsed Piper config, kept after the Piper session is closed so a reload skips parsing.
   */
  private JSONObject pCfg;
  /**
   * Style tables keyed by voice id and never evicted; only reached from synth, so access is
   * serialized by its lock.
   */
  private final Map<String, float[]> voiceCache = new HashMap<>();
  private final AssetManager assets;
  /** Last synthesis and model load timings, in ms. */
  long lastMs = 0, lastLoadMs = 0;

  /**
   * Only keeps the asset manager; no model is loaded until warm or synth runs.
   */
  Narrator(Context ctx) { this.assets = ctx.getAssets(); }

  /** Voice catalogue as JSON — just ids and labels. */
  static String info() {
    try {
      JSONArray vs = new JSONArray();
      for (String[] v : VOICES) {
        JSONObject o = new JSONObject();
        o.put("id", v[0]); o.put("label", v[1]); o.put("lang", v[2]);
        // Piper voices advertise their own speed of 1, which overrides the catalogue-wide 0.95.
        if (v[0].startsWith("au_")) o.put("speed", 1);
        vs.put(o);
      }
      JSONObject r = new JSONObject();
      r.put("ok", true);
      r.put("voices", vs);
      r.put("defaultVoice", "bm_george");
      r.put("speed", 0.95);
      return r.toString();
    } catch (Exception e) { return "{\"ok\":false}"; }
  }

  /**
   * Any failure from the telemetry switch is swallowed, and the environment is still used.
   */
  private void env() {
    if (env == null) {
      env = OrtEnvironment.getEnvironment();
      try { env.setTelemetry(false); } catch (Throwable t) { /* optional SDK call */ }
    }
  }

  private OrtSession.SessionOptions opts() throws Exception {
    OrtSession.SessionOptions o = new OrtSession.SessionOptions();
    // At most 4 threads.
    o.setIntraOpNumThreads(Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors())));
    o.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);
    return o;
  }

  /** Map an uncompressed asset instead of copying the model into the heap. */
  private MappedByteBuffer map(String asset) throws Exception {
    // openFd only succeeds for assets stored uncompressed in the APK. The map covers just this
    // asset's slice of the package, from its start offset for its length, and the mapping stays
    // valid after the channel and descriptor are closed.
    try (AssetFileDescriptor afd = assets.openFd(asset);
         FileInputStream in = new FileInputStream(afd.getFileDescriptor())) {
      FileChannel ch = in.getChannel();
      return ch.map(FileChannel.MapMode.READ_ONLY, afd.getStartOffset(), afd.getLength());
    }
  }

  /**
   * Reads the whole stream as UTF-8 and closes it; used for the JSON configs.
   */
  private static String read(InputStream in) throws Exception {
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    byte[] buf = new byte[16384];
    int n;
    while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
    in.close();
    return bo.toString("UTF-8");
  }

  /** Load the pipeline for the given voice. No-op if already loaded. */
  synchronized void warm(String voiceId) throws Exception {
    if (voiceId != null && voiceId.startsWith("au_")) {
      loadPiper();
    } else {
      loadKokoro();
    }
  }

  private void loadKokoro() throws Exception {
    // The early return also leaves lastLoadMs unchanged, so it reports the most recent real load.
    if (kokoro != null) return;
    close(piper);
    piper = null;
    long t0 = System.currentTimeMillis();
    env();
    if (vocab == null) {
      JSONObject tj = new JSONObject(read(assets.open("narrator/tokenizer.json")));
      JSONObject v = tj.getJSONObject("model").getJSONObject("vocab");
      vocab = new HashMap<>();
      Iterator<String> keys = v.keys();
      while (keys.hasNext()) {
        String k = keys.next();
        // Only the first code point of each vocab key is used, so a key sharing its first code
        // point with an earlier one overwrites that entry.
        vocab.put(k.codePointAt(0), v.getInt(k));
      }
    }
    try (OrtSession.SessionOptions o = opts()) {
      kokoro = env.createSession(map("narrator/kokoro-q8.onnx"), o);
    }
    // Measures environment setup, tokenizer parsing (first time only) and session creation
    // together.
    lastLoadMs = System.currentTimeMillis() - t0;
  }

  private void loadPiper() throws Exception {
    if (piper != null) return;
    close(kokoro);
    kokoro = null;
    long t0 = System.currentTimeMillis();
    env();
    if (pCfg == null) {
      // Piper's phoneme map, speaker count, sample rate and inference scales all come from this
      // config.
      pCfg = new JSONObject(read(assets.open("narrator/en_AU-librivox-medium.onnx.json")));
    }
    try (OrtSession.SessionOptions o = opts()) {
      piper = env.createSession(map("narrator/en_AU-librivox-medium.onnx"), o);
    }
    lastLoadMs = System.currentTimeMillis() - t0;
  }

  private void close(OrtSession s) {
    // Close failures are ignored, so a model switch proceeds even if the old session cannot be
    // closed cleanly.
    if (s != null) {
      try { s.close(); } catch (Exception ignored) {}
    }
  }

  /** Kokoro style table for a voice: little-endian floats, cached per id. */
  private float[] voice(String id) throws Exception {
    // Accepts only two lowercase letters, an underscore and lowercase letters, so the id cannot
    // form any other asset path. Piper ids such as au_5 never reach this method.
    if (!id.matches("^[a-z]{2}_[a-z]+$")) throw new IllegalArgumentException("bad voice");
    float[] cached = voiceCache.get(id);
    if (cached != null) return cached;
    InputStream in = assets.open("narrator/voices/" + id + ".bin");
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    byte[] buf = new byte[65536];
    int n;
    while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
    in.close();
    // Every 4 bytes become one float, and a trailing partial group is dropped. Each 256-float row
    // is one style vector.
    FloatBuffer fb = ByteBuffer.wrap(bo.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
    float[] out = new float[fb.remaining()];
    fb.get(out);
    voiceCache.put(id, out);
    return out;
  }

  /** Returns Object[]{float[] mono pcm, int sampleRate}. */
  synchronized Object[] synth(String text, String voiceId, float speed) throws Exception {
    long t0 = System.currentTimeMillis();
    // For "au_5", substring(3) gives speaker 5; a non-numeric suffix throws NumberFormatException.
    // lastMs includes any model load triggered inside.
    Object[] r = voiceId.startsWith("au_")
      ? piperSynth(text, Integer.parseInt(voiceId.substring(3)), speed)
      : new Object[] { kokoroSynth(text, voiceId, speed), 24000 };
    lastMs = System.currentTimeMillis() - t0;
    return r;
  }

  private float[] kokoroSynth(String text, String voiceId, float speed) throws Exception {
    loadKokoro();
    List<Long> ids = new ArrayList<>();
    // Token 0 pads both ends of the sequence.
    ids.add(0L);
    int i = 0;
    while (i < text.length()) {
      int cp = text.codePointAt(i);
      i += Character.charCount(cp);
      // Characters missing from the vocabulary are dropped silently.
      Integer t = vocab.get(cp);
      if (t != null) ids.add((long) t);
      if (ids.size() >= 511) break; // at most 510 tokens between the two pads
    }
    ids.add(0L);
    // Only the two pads remain when no character mapped.
    if (ids.size() <= 2) return new float[0]; // nothing speakable

    float[] table = voice(voiceId);
    // The style row index is the count of real tokens, capped at 509. For example, two mapped
    // characters give ids of size 4, so row 2 is used, which is floats 512..767. The table must
    // hold (row+1)*256 floats or arraycopy throws.
    int row = Math.min(Math.max(ids.size() - 2, 0), 509);
    float[] style = new float[256];
    System.arraycopy(table, row * 256, style, 0, 256);

    long[] ida = new long[ids.size()];
    for (int k = 0; k < ida.length; k++) ida[k] = ids.get(k);

    Map<String, OnnxTensor> feeds = new HashMap<>();
    // The finally block closes every tensor created so far, even when creation or run fails
    // partway.
    try {
      feeds.put("input_ids", OnnxTensor.createTensor(env,
        LongBuffer.wrap(ida), new long[] { 1, ida.length }));
      feeds.put("style", OnnxTensor.createTensor(env,
        FloatBuffer.wrap(style), new long[] { 1, 256 }));
      feeds.put("speed", OnnxTensor.createTensor(env,
        FloatBuffer.wrap(new float[] { speed }), new long[] { 1 }));
      try (OrtSession.Result res = kokoro.run(feeds)) {
        // Prefers the output named waveform, otherwise uses the first output.
        OnnxTensor wav = (OnnxTensor) res.get("waveform").orElse(res.get(0));
        FloatBuffer fb = wav.getFloatBuffer();
        // The samples are copied out because the buffer belongs to the result, which the try block
        // closes.
        float[] out = new float[fb.remaining()];
        fb.get(out);
        return out;
      }
    } finally {
      for (OnnxTensor t : feeds.values()) t.close();
    }
  }

  private static int[] mapIds(JSONObject map, String key) throws Exception {
    JSONArray a = map.optJSONArray(key);
    // A symbol absent from the phoneme map yields an empty array, so it adds nothing.
    if (a == null) return new int[0];
    int[] r = new int[a.length()];
    for (int k = 0; k < r.length; k++) r[k] = a.getInt(k);
    return r;
  }

  private Object[] piperSynth(String text, int sid, float speed) throws Exception {
    loadPiper();
    JSONObject pmap = pCfg.getJSONObject("phoneme_id_map");
    JSONObject inf = pCfg.optJSONObject("inference");
    List<Long> ids = new ArrayList<>();
    // The sequence is built as BOS, pad, then each mapped character followed by pad, then EOS. If
    // every symbol maps to one id, "ab" becomes ^ _ a _ b _ $, which is 7 ids.
    int[] pad = mapIds(pmap, "_");
    int[] bos = mapIds(pmap, "^");
    for (int x : bos) ids.add((long) x);
    for (int x : pad) ids.add((long) x);
    for (int i = 0; i < text.length(); ) {
      int cp = text.codePointAt(i);
      i += Character.charCount(cp);
      int[] seg = mapIds(pmap, new String(Character.toChars(cp)));
      // Unmapped characters are skipped without a trailing pad.
      if (seg.length == 0) continue;
      for (int x : seg) ids.add((long) x);
      for (int x : pad) ids.add((long) x);
    }
    int[] eos = mapIds(pmap, "$");
    for (int x : eos) ids.add((long) x);
    int rate = 22050;
    JSONObject audio = pCfg.optJSONObject("audio");
    if (audio != null) rate = audio.optInt("sample_rate", 22050);
    // With single-id BOS, pad and EOS, 3 ids means no character mapped, so empty audio is returned
    // with the rate.
    if (ids.size() <= 3) return new Object[] { new float[0], rate };

    int speakers = pCfg.optInt("num_speakers", 1);
    // Clamps the speaker into 0..num_speakers-1; a single-speaker config always uses 0.
    int speaker = Math.max(0, Math.min(speakers - 1, sid));
    // Speakers 0 and 8 get 1.25, speaker 2 gets 1.08, and all others get 1.0.
    float accent = speaker == 0 ? 1.25f
      : speaker == 8 ? 1.25f
      : speaker == 2 ? 1.08f
      : 1.0f; // per-speaker length multiplier
    float noise = inf == null ? 0.667f : (float) inf.optDouble("noise_scale", 0.667);
    float length = inf == null ? 1.0f : (float) inf.optDouble("length_scale", 1.0);
    float noiseW = inf == null ? 0.8f : (float) inf.optDouble("noise_w", 0.8);
    // A non-positive speed falls back to 1.
    float rateMul = speed > 0 ? speed : 1.0f;

    long[] ida = new long[ids.size()];
    for (int k = 0; k < ida.length; k++) ida[k] = ids.get(k);
    Map<String, OnnxTensor> feeds = new HashMap<>();
    try {
      feeds.put("input", OnnxTensor.createTensor(env,
        LongBuffer.wrap(ida), new long[] { 1, ida.length }));
      feeds.put("input_lengths", OnnxTensor.createTensor(env,
        LongBuffer.wrap(new long[] { ida.length }), new long[] { 1 }));
      // Higher speed shortens the output. For example, length 1.0 with speaker 0 at speed 1 gives
      // 1.25, and at speed 2 gives 0.625.
      float lengthScale = length * accent / rateMul;
      feeds.put("scales", OnnxTensor.createTensor(env,
        FloatBuffer.wrap(new float[] { noise, lengthScale, noiseW }), new long[] { 3 }));
      // The speaker id is only fed to a multi-speaker model.
      if (speakers > 1) {
        feeds.put("sid", OnnxTensor.createTensor(env,
          LongBuffer.wrap(new long[] { speaker }), new long[] { 1 }));
      }
      try (OrtSession.Result res = piper.run(feeds)) {
        FloatBuffer fb = ((OnnxTensor) res.get(0)).getFloatBuffer();
        float[] out = new float[fb.remaining()];
        fb.get(out);
        return new Object[] { out, rate };
      }
    } finally {
      for (OnnxTensor t : feeds.values()) t.close();
    }
  }

  /** float[] → little-endian raw f32le bytes. */
  static byte[] toBytes(float[] pcm) {
    // 4 bytes per sample, so 24000 samples become 96000 bytes.
    ByteBuffer b = ByteBuffer.allocate(pcm.length * 4).order(ByteOrder.LITTLE_ENDIAN);
    b.asFloatBuffer().put(pcm);
    return b.array();
  }
}
