/*
 * Stand-in for the bundled voice models, which can't be had here (the real Kokoro and Piper ONNX
 * files are hundreds of megabytes). Run by the build as `java stubs/ModelStubs.java <out dir>`, it
 * writes <out dir>/narrator/ with the files Narrator loads: tokenizer.json, kokoro-q8.onnx,
 * voices/<id>.bin for each Kokoro voice, en_AU-librivox-medium.onnx and its .onnx.json. The two
 * models are tiny ONNX graphs, hand-encoded as protobuf, that ONNX Runtime runs for real: each
 * input id becomes a short sine tone whose pitch follows the id. Kokoro's tone length shrinks as
 * speed grows and its loudness comes from the style row; Piper's length follows scales[1] and its
 * pitch moves with the speaker id.
 */
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class ModelStubs {
  static final String SYMBOLS = " .,!?;:'\"-abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZˈˌːəɪʊθðʃʒŋɹæɑɔɛ";
  static final String[] KOKORO_VOICES =
    {"bm_george", "bm_fable", "bf_emma", "bf_isabella", "af_heart", "af_bella", "am_michael"};
  static final int FLOAT = 1, INT64 = 7;

  /** A protobuf message being written: field number and wire type, then the value. */
  static final class Pb {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private void varint(long x) {
      while ((x & ~0x7FL) != 0) { out.write((int) (x & 0x7F) | 0x80); x >>>= 7; }
      out.write((int) x);
    }

    Pb num(int field, long x) { varint(field << 3); varint(x); return this; }

    Pb bytes(int field, byte[] x) { varint(field << 3 | 2); varint(x.length); out.writeBytes(x); return this; }

    Pb str(int field, String x) { return bytes(field, x.getBytes(StandardCharsets.UTF_8)); }

    Pb msg(int field, Pb x) { return bytes(field, x.out.toByteArray()); }
  }

  /** NodeProto: inputs, outputs, op type and integer attributes given as name, value pairs. */
  static Pb node(String op, String[] in, String out, Object... attrs) {
    Pb n = new Pb();
    for (String s : in) n.str(1, s);
    n.str(2, out).str(3, out).str(4, op);
    for (int k = 0; k < attrs.length; k += 2)
      n.msg(5, new Pb().str(1, (String) attrs[k]).num(3, (Integer) attrs[k + 1]).num(20, 2));
    return n;
  }

  /** TensorProto holding a constant; no dims makes a scalar. */
  static Pb constant(String name, int type, double[] values, long... dims) {
    ByteBuffer b = ByteBuffer.allocate(values.length * (type == FLOAT ? 4 : 8)).order(ByteOrder.LITTLE_ENDIAN);
    for (double v : values) if (type == FLOAT) b.putFloat((float) v); else b.putLong((long) v);
    Pb t = new Pb();
    for (long d : dims) t.num(1, d);
    return t.num(2, type).str(8, name).bytes(9, b.array());
  }

  /** ValueInfoProto; a dimension is a number, or a name when it varies. */
  static Pb value(String name, int type, Object... dims) {
    Pb shape = new Pb();
    for (Object d : dims)
      shape.msg(1, d instanceof String ? new Pb().str(2, (String) d) : new Pb().num(1, (Integer) d));
    Pb tensor = new Pb().num(1, type);
    if (dims.length > 0) tensor.msg(2, shape);
    return new Pb().str(1, name).msg(2, new Pb().msg(1, tensor));
  }

  /** ModelProto, IR 8 and opset 13, around a graph of nodes, constants, inputs and one output. */
  static byte[] model(Pb[] nodes, Pb[] constants, Pb[] inputs, Pb output) {
    Pb g = new Pb();
    for (Pb n : nodes) g.msg(1, n);
    g.str(2, "stub");
    for (Pb c : constants) g.msg(5, c);
    for (Pb i : inputs) g.msg(11, i);
    g.msg(12, output);
    return new Pb().num(1, 8).str(2, "ModelStubs").msg(7, g)
      .msg(8, new Pb().str(1, "").num(2, 13)).out.toByteArray();
  }

  static double[] d(double... v) { return v; }

  /** Tone per token: pitch 180 + 4*id Hz at 24 kHz, floor(2400/speed) samples each, times style[0][0]. */
  static byte[] kokoro() {
    double step = 2 * Math.PI / 24000;
    return model(new Pb[] {
      node("Cast", new String[] {"input_ids"}, "idf", "to", FLOAT),
      node("Reshape", new String[] {"idf", "col_shape"}, "col"),
      node("Mul", new String[] {"col", "k"}, "colk"),
      node("Add", new String[] {"colk", "base"}, "w"),
      node("Squeeze", new String[] {"speed"}, "s"),
      node("Div", new String[] {"per_token", "s"}, "lenf"),
      node("Floor", new String[] {"lenf"}, "len"),
      node("Range", new String[] {"zero", "len", "one"}, "t"),
      node("Mul", new String[] {"w", "t"}, "phase"),
      node("Sin", new String[] {"phase"}, "tone"),
      node("Gather", new String[] {"style", "idx0"}, "amp", "axis", 1),
      node("Mul", new String[] {"tone", "amp"}, "wave"),
      node("Reshape", new String[] {"wave", "row_shape"}, "waveform"),
    }, new Pb[] {
      constant("col_shape", INT64, d(-1, 1), 2),
      constant("row_shape", INT64, d(1, -1), 2),
      constant("k", FLOAT, d(4 * step)),
      constant("base", FLOAT, d(180 * step)),
      constant("per_token", FLOAT, d(2400)),
      constant("zero", FLOAT, d(0)),
      constant("one", FLOAT, d(1)),
      constant("idx0", INT64, d(0)),
    }, new Pb[] {
      value("input_ids", INT64, 1, "N"), value("style", FLOAT, 1, 256), value("speed", FLOAT, 1),
    }, value("waveform", FLOAT));
  }

  /** Tone per id: pitch 150 + 3*id + 20*sid Hz at 22050 Hz, floor(1000*scales[1]) samples each. */
  static byte[] piper() {
    double step = 2 * Math.PI / 22050;
    return model(new Pb[] {
      node("Cast", new String[] {"input"}, "idf", "to", FLOAT),
      node("Reshape", new String[] {"idf", "col_shape"}, "col"),
      node("Mul", new String[] {"col", "k"}, "colk"),
      node("Cast", new String[] {"sid"}, "sidf", "to", FLOAT),
      node("Mul", new String[] {"sidf", "sid_k"}, "sidw"),
      node("Add", new String[] {"sidw", "base"}, "voice"),
      node("Add", new String[] {"colk", "voice"}, "w"),
      node("Gather", new String[] {"scales", "idx1"}, "length_scale", "axis", 0),
      node("Mul", new String[] {"length_scale", "per_id"}, "lenf"),
      node("Floor", new String[] {"lenf"}, "len"),
      node("Range", new String[] {"zero", "len", "one"}, "t"),
      node("Mul", new String[] {"w", "t"}, "phase"),
      node("Sin", new String[] {"phase"}, "tone"),
      node("Mul", new String[] {"tone", "half"}, "wave"),
      node("Reshape", new String[] {"wave", "out_shape"}, "output"),
    }, new Pb[] {
      constant("col_shape", INT64, d(-1, 1), 2),
      constant("out_shape", INT64, d(1, 1, -1), 3),
      constant("k", FLOAT, d(3 * step)),
      constant("sid_k", FLOAT, d(20 * step)),
      constant("base", FLOAT, d(150 * step)),
      constant("per_id", FLOAT, d(1000)),
      constant("zero", FLOAT, d(0)),
      constant("one", FLOAT, d(1)),
      constant("half", FLOAT, d(0.5)),
      constant("idx1", INT64, d(1)),
    }, new Pb[] {
      value("input", INT64, 1, "N"), value("input_lengths", INT64, 1),
      value("scales", FLOAT, 3), value("sid", INT64, 1),
    }, value("output", FLOAT));
  }

  static String quote(String s) {
    return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  public static void main(String[] args) throws Exception {
    Path dir = Path.of(args[0], "narrator");
    Files.createDirectories(dir.resolve("voices"));
    StringBuilder vocab = new StringBuilder(), ids = new StringBuilder();
    int[] cps = SYMBOLS.codePoints().toArray();
    for (int k = 0; k < cps.length; k++) {
      String sym = quote(new String(Character.toChars(cps[k])));
      vocab.append(k == 0 ? "" : ",").append(sym).append(':').append(k + 1);
      ids.append(",").append(sym).append(":[").append(k + 3).append(']');
    }
    Files.writeString(dir.resolve("tokenizer.json"), "{\"model\":{\"vocab\":{" + vocab + "}}}");
    Files.writeString(dir.resolve("en_AU-librivox-medium.onnx.json"),
      "{\"audio\":{\"sample_rate\":22050},\"num_speakers\":10,"
      + "\"inference\":{\"noise_scale\":0.667,\"length_scale\":1.0,\"noise_w\":0.8},"
      + "\"phoneme_id_map\":{\"_\":[0],\"^\":[1],\"$\":[2]" + ids + "}}");
    Files.write(dir.resolve("kokoro-q8.onnx"), kokoro());
    Files.write(dir.resolve("en_AU-librivox-medium.onnx"), piper());
    // 510 style rows of 256 floats; each voice has its own loudness, rising slightly by row.
    for (int v = 0; v < KOKORO_VOICES.length; v++) {
      ByteBuffer b = ByteBuffer.allocate(510 * 256 * 4).order(ByteOrder.LITTLE_ENDIAN);
      for (int row = 0; row < 510; row++)
        for (int c = 0; c < 256; c++) b.putFloat(0.2f + 0.1f * v + 0.0001f * row);
      Files.write(dir.resolve("voices/" + KOKORO_VOICES[v] + ".bin"), b.array());
    }
  }
}
