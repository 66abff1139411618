/*
 * Test helper: starts MainActivity as Robolectric builds it and sends requests through its
 * WebViewClient, the way the WebView would for the page.
 */
package app.telrifen;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.Collections;
import java.util.Map;

import org.robolectric.Robolectric;

final class Page {
  /**
   * setup drives the activity through its lifecycle, so onCreate has run and the WebView is in
   * place.
   */
  final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  /**
   * onCreate passes the WebView to setContentView, which makes it the content frame's first child.
   */
  final WebView web =
    (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

  Object bridge(String name) { return shadowOf(web).getJavascriptInterface(name); }

  WebResourceResponse request(String method, String url) {
    // Calling the client directly returns what the WebView would get: null means normal loading.
    return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      // Every request looks like a subresource with no gesture and no headers.
      public boolean isForMainFrame() { return false; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return method; }
      public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    });
  }

  WebResourceResponse get(String url) { return request("GET", url); }

  /**
   * This reads the whole stream, so it suits only non-null responses.
   */
  static byte[] body(WebResourceResponse r) throws Exception { return r.getData().readAllBytes(); }
}
