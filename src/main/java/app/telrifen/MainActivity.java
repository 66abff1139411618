/*
 * The app's one screen: a WebView made in code that shows the site. Its client hands every request
 * first to AppLocal (the /rr/ endpoints and runtime files) and then to Bundled (the offline copy
 * of the site); null from both lets the WebView load normally. The page reaches the system speech
 * engine through RRSpeech and the bundle's mode toggle through RRBundle.
 */
package app.telrifen;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Starts the WebView shell and joins Bundled, AppLocal and Speech to it. */
public final class MainActivity extends Activity {
  private WebView web;
  private Speech speech;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    WebView.setWebContentsDebuggingEnabled(getResources().getBoolean(R.bool.rr_webdebug));
    web = new WebView(this);
    setContentView(web);
    web.getSettings().setJavaScriptEnabled(true);
    web.getSettings().setUserAgentString(
      web.getSettings().getUserAgentString() + " TelriFen/" + BuildConfigVersion.NAME);
    Bundled bundled = new Bundled(this);
    AppLocal local = new AppLocal(this);
    web.setWebViewClient(new WebViewClient() {
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
        WebResourceResponse r = local.serve(req);
        return r != null ? r : bundled.serve(req);
      }
    });
    speech = new Speech(this, web, bundled);
    web.addJavascriptInterface(speech, "RRSpeech");
    web.addJavascriptInterface(new Object() {
      @JavascriptInterface public String mode() { return bundled.mode(); }
      @JavascriptInterface public void setMode(String m) { bundled.setMode(m); }
    }, "RRBundle");
    web.loadUrl("https://" + Bundled.HOST + "/");
  }

  @Override
  protected void onDestroy() {
    speech.shutdown();
    web.destroy();
    super.onDestroy();
  }
}
