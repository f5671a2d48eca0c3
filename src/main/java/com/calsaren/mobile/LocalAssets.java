/*
 * Serves bundled app assets to a WebView under one of two origins: the UI, or the geometry
 * processor with a strict Content-Security-Policy. setup locks the WebView's settings down.
 * shouldOverrideUrlLoading keeps main-frame navigation on the entry page. shouldInterceptRequest
 * answers each request from the APK assets under this client's root, or with an empty 404.
 */
package com.calsaren.mobile;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class LocalAssets extends WebViewClient {
  static final String UI_ORIGIN = "https://appassets.androidplatform.net";
  static final String PROCESSOR_ORIGIN = "https://geometry.app.example";
  private final Context context;
  final String origin;
  final String root;
  final String entry;

  LocalAssets(Context context, boolean processor) {
    // Keeps the application context, so this client does not hold on to an activity.
    this.context = context.getApplicationContext();
    origin = processor ? PROCESSOR_ORIGIN : UI_ORIGIN;
    root = processor ? "processor" : "ui";
    // For example, the UI client's entry is the UI origin followed by /ui/index.html.
    entry = origin + "/" + root + "/" + (processor ? "processor.html" : "index.html");
  }

  static void setup(WebView view, boolean domStorage) {
    WebSettings settings = view.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(domStorage);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setSupportMultipleWindows(false);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setMediaPlaybackRequiresUserGesture(true);
    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    // With network loads blocked, pages can only get what shouldInterceptRequest serves.
    settings.setBlockNetworkLoads(true);
    view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
  }

  boolean isEntry(String value) {
    if (value == null) return false;
    int fragment = value.indexOf('#');
    // The fragment is ignored, so entry URLs that differ only after '#' still count as the entry.
    return entry.equals(fragment >= 0 ? value.substring(0, fragment) : value);
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    // Returning true cancels the load, so the only navigation allowed is a main-frame load of the
    // entry page.
    return !request.isForMainFrame() || !isEntry(request.getUrl().toString());
  }

  private static WebResourceResponse missing() {
    return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
  }

  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
    Uri uri = request.getUrl();
    String path = uri.getEncodedPath();
    // Only plain GETs for files under this client's asset root are served.
    if (!"GET".equals(request.getMethod()) || !origin.equals(uri.getScheme() + "://" + uri.getEncodedAuthority()) || path == null || !path.startsWith("/" + root + "/") || uri.getEncodedQuery() != null || !path.matches("/[A-Za-z0-9_./-]+") || path.contains("//") || path.contains("/.") || path.endsWith("/")) return missing();
    Map<String, String> headers = new HashMap<>();
    headers.put("X-Content-Type-Options", "nosniff");
    headers.put("Cache-Control", "no-store");
    // Only the processor gets this policy, which blocks its scripts from making any network
    // connection.
    if (root.equals("processor")) headers.put("Content-Security-Policy", "default-src 'none'; script-src 'self'; worker-src 'self'; connect-src 'none'; frame-src 'none'; base-uri 'none'; object-src 'none'");
    String type = path.endsWith(".html") ? "text/html" : path.endsWith(".js") ? "application/javascript" : path.endsWith(".css") ? "text/css" : path.endsWith(".woff2") ? "font/woff2" : path.endsWith(".png") ? "image/png" : path.endsWith(".webp") ? "image/webp" : path.endsWith(".svg") ? "image/svg+xml" : path.endsWith(".txt") ? "text/plain" : "application/octet-stream";
    try {
      // The leading slash is dropped so the URL path maps to an asset path: /ui/app.js opens
      // ui/app.js. A missing asset falls through to the 404.
      InputStream stream = context.getAssets().open(path.substring(1));
      // A charset is given only for text and JavaScript types; binary types get null.
      return new WebResourceResponse(type, type.startsWith("text/") || type.contains("javascript") ? "UTF-8" : null, 200, "OK", headers, stream);
    } catch (IOException error) { return missing(); }
  }
}
