/*
 * Decides per request whether the site's host is answered from assets packaged with the app or
 * left to the network. The constructor loads the file index once into a set. serve checks method,
 * host and scheme, then the stored mode and live connectivity, and only then calls open, which
 * maps the path through assetFor and streams the asset. mime is a shared extension table that
 * AppLocal also uses.
 */
package app.telrifen;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The local copy of the site. Its files ship inside the APK under assets/site/, and
 * assets/site-index.txt lists every bundled file, so requests for the site's host can be
 * answered from storage.
 *
 * The mode toggle: "auto" serves from the bundle only when the device is not online;
 * "offline" always serves from the bundle; "online" never intercepts. A path that isn't
 * bundled is never intercepted.
 */
final class Bundled {
  static final String HOST = "bundle-site.example";

  private final AssetManager assets;
  /**
   * Filled once in the constructor and never changed; an empty set makes every lookup miss.
   */
  private final Set<String> files = new HashSet<>();   // paths relative to assets/site/
  private final ConnectivityManager cm;
  private final SharedPreferences prefs;

  Bundled(Context ctx) {
    assets = ctx.getAssets();
    cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    // The mode lives under the key mode in the rr preferences file, so it survives restarts.
    prefs = ctx.getSharedPreferences("rr", Context.MODE_PRIVATE);
    try (InputStream in = assets.open("site-index.txt");
         BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
      // Blank lines are skipped, and each line must equal a path exactly as assetFor builds it,
      // without the leading slash.
      String line;
      while ((line = br.readLine()) != null) if (!line.isEmpty()) files.add(line);
    } catch (Exception ignored) { /* no bundle shipped: everything passes through */ }
  }

  String mode() {
    String m = prefs.getString("mode", "auto");
    // Any stored value other than online or offline reads as auto, so an unexpected entry falls
    // back to the default.
    return ("online".equals(m) || "offline".equals(m)) ? m : "auto";
  }

  void setMode(String m) {
    // Normalises the same way as mode(), and apply writes asynchronously.
    prefs.edit().putString("mode", ("online".equals(m) || "offline".equals(m)) ? m : "auto").apply();
  }

  boolean online() {
    try {
      Network n = cm.getActiveNetwork();
      if (n == null) return false;
      NetworkCapabilities c = cm.getNetworkCapabilities(n);
      // Both capabilities are required, so a connected but not yet validated network counts as
      // offline and auto mode serves the bundle.
      return c != null && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                       && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    } catch (Exception e) { return true; }  // can't tell - assume online
  }

  /** The bundled path for a page path, or null if not bundled. "/" -> index.html. */
  String assetFor(String page) {
    String p = page == null || page.isEmpty() ? "/" : page;
    if (p.endsWith("/")) p += "index.html";
    // Traces: / and null give index.html, /docs/ gives docs/index.html, /a.css gives a.css; only
    // names in the index resolve.
    p = p.substring(1);   // strip leading slash -> site-relative
    return files.contains(p) ? "site/" + p : null;
  }

  /** Serve a request for the site's host from the bundle, or null = let normal loading. */
  WebResourceResponse serve(WebResourceRequest req) {
    // Only GET over https to the site host is eligible; anything else loads normally.
    if (!"GET".equalsIgnoreCase(req.getMethod())) return null;
    Uri uri = req.getUrl();
    if (uri == null || !HOST.equalsIgnoreCase(uri.getHost())
        || !"https".equals(uri.getScheme())) return null;
    String mode = mode();
    if ("online".equals(mode)) return null;
    if ("auto".equals(mode) && online()) return null;   // online: load from the network
    return open(uri.getPath());                          // otherwise: serve from the bundle
  }

  /** The bundle lookup by path. Returns null when the path isn't bundled. */
  WebResourceResponse open(String path) {
    String asset = assetFor(path);
    if (asset == null) return null;
    // Any failure opening the asset returns null, which lets the request load normally.
    try {
      InputStream in = assets.open(asset, AssetManager.ACCESS_STREAMING);
      String mime = mime(asset);
      Map<String, String> h = new HashMap<>();
      h.put("X-RR-Bundled", "1");
      h.put("Cache-Control", "no-store");
      // The charset goes in the Content-Type header rather than the encoding argument, and only
      // for text, JSON and JavaScript types, e.g. text/css; charset=utf-8.
      h.put("Content-Type", mime
        + ((mime.startsWith("text/") || mime.endsWith("json") || mime.endsWith("javascript"))
            ? "; charset=utf-8" : ""));
      return new WebResourceResponse(mime, null, 200, "OK", h, in);
    } catch (Exception e) { return null; }
  }

  /** Extension -> MIME type table; anything unknown is application/octet-stream. */
  static String mime(String p) {
    // Lowercased first, so .PNG and .png both map to image/png.
    p = p.toLowerCase();
    if (p.endsWith(".html")) return "text/html";
    if (p.endsWith(".js") || p.endsWith(".mjs")) return "application/javascript";
    if (p.endsWith(".css")) return "text/css";
    if (p.endsWith(".json")) return "application/json";
    if (p.endsWith(".webmanifest")) return "application/manifest+json";
    if (p.endsWith(".svg")) return "image/svg+xml";
    if (p.endsWith(".png")) return "image/png";
    if (p.endsWith(".webp")) return "image/webp";
    if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
    if (p.endsWith(".glb")) return "model/gltf-binary";
    if (p.endsWith(".mid") || p.endsWith(".midi")) return "audio/midi";
    if (p.endsWith(".mp3")) return "audio/mpeg";
    if (p.endsWith(".txt")) return "text/plain";
    if (p.endsWith(".wasm")) return "application/wasm";
    return "application/octet-stream";
  }
}
