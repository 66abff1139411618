/*
 * Routes WebView requests for the asset host under /rr/ either to the narrator or to files in
 * assets/rrapp/. serve filters by host, dispatches on the path after /rr/, and turns any Throwable
 * into a plain-text 500, so the WebView never sees an exception.
 */
package app.telrifen;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves /rr/* on the WebView asset host: the narrator endpoints, backed by the native
 * Narrator, and the runtime files bundled under assets/rrapp/.
 */
final class AppLocal {
  static final String HOST = "appassets.androidplatform.net";

  private final AssetManager assets;
  final Narrator narrator;

  AppLocal(Context ctx) {
    assets = ctx.getAssets();
    narrator = new Narrator(ctx);
  }

  /**
   * A new map per call keeps the tts X- headers out of other replies, and Expose-Headers lets
   * cross-origin scripts read them.
   */
  private static Map<String, String> headers() {
    Map<String, String> h = new HashMap<>();
    h.put("Access-Control-Allow-Origin", "*");
    h.put("Access-Control-Expose-Headers", "X-Sample-Rate, X-Synth-Ms, X-Load-Ms");
    h.put("Cache-Control", "no-store");
    return h;
  }

  private static WebResourceResponse text(int status, String type, String body) {
    try {
      return new WebResourceResponse(type, "utf-8", status, status == 200 ? "OK" : "Error",
        headers(), new ByteArrayInputStream(body.getBytes("UTF-8")));
    } catch (Exception e) { return null; }
  }

  /** Intercept appassets.androidplatform.net/rr/*. Handlers: narrator/info,
   *  narrator/warm?voice=, narrator/tts?voice=&speed=&ph= (raw audio samples,
   *  X-Sample-Rate/X-Synth-Ms/X-Load-Ms exposed), and <file> from assets/rrapp/.
   *  null = not ours. */
  WebResourceResponse serve(WebResourceRequest req) {
    Uri uri = req.getUrl();
    // null hands the request back to normal loading, while this host with a path outside /rr/ gets
    // a 404 instead.
    if (uri == null || !HOST.equalsIgnoreCase(uri.getHost())) return null;
    String p = uri.getPath() == null ? "" : uri.getPath();
    if (!p.startsWith("/rr/")) return text(404, "text/plain", "not found");
    String what = p.substring("/rr/".length());
    try {
      if (what.equals("narrator/info")) return text(200, "application/json", Narrator.info());
      if (what.equals("narrator/warm")) {
        narrator.warm(uri.getQueryParameter("voice"));
        return text(200, "application/json", "{\"ok\":true,\"loadMs\":" + narrator.lastLoadMs + "}");
      }
      if (what.equals("narrator/tts")) {
        String voice = uri.getQueryParameter("voice");
        String ph = uri.getQueryParameter("ph");
        // The voice must match in full: bf_abc or au_3 pass, while AF_x or au_12 get 400.
        if (voice == null || ph == null || !voice.matches("^([ab][fm]_[a-z]+|au_\\d)$"))
          return text(400, "text/plain", "bad request");
        float speed = 0.95f;
        try { speed = Float.parseFloat(uri.getQueryParameter("speed")); } catch (Exception ignore) {}
        // A missing or unparsable speed keeps 0.95, as do non-positive and NaN values; the rest
        // clamp to [0.5, 2.0], so 3 gives 2.0 and 0.3 gives 0.5.
        speed = Math.max(0.5f, Math.min(2.0f, speed > 0 ? speed : 0.95f));
        if (ph.length() > 2000) ph = ph.substring(0, 2000);
        // Element 0 is cast to the float samples and element 1 is sent as the sample rate.
        Object[] r = narrator.synth(ph, voice, speed);
        Map<String, String> h = headers();
        h.put("X-Sample-Rate", String.valueOf(r[1]));
        h.put("X-Synth-Ms", String.valueOf(narrator.lastMs));
        h.put("X-Load-Ms", String.valueOf(narrator.lastLoadMs));
        return new WebResourceResponse("application/octet-stream", null, 200, "OK", h,
          new ByteArrayInputStream(Narrator.toBytes((float[]) r[0])));
      }
      // Slashes fail the pattern and .. is rejected separately since dots pass it, so only flat
      // names are served: a/b.js and x..js get 404.
      if (what.contains("..") || !what.matches("^[A-Za-z0-9_.-]+$")) return text(404, "text/plain", "not found");
      String mime = Bundled.mime(what);
      // A charset is passed only for text and JavaScript types.
      boolean isText = mime.startsWith("text/") || mime.endsWith("javascript");
      return new WebResourceResponse(mime, isText ? "utf-8" : null, 200, "OK", headers(),
        assets.open("rrapp/" + what));
    } catch (Throwable t) {
      Log.w("TelriFen", "applocal " + what, t);
      return text(500, "text/plain", String.valueOf(t));
    }
  }
}
