/*
 * Hosts the web UI in a WebView and bridges it to UiChannel over a web message channel. When the
 * entry page finishes loading, one port goes to the page and the other is wrapped in a Link whose
 * ChunkChannel carries JSON requests with an id and op; each reply echoes the id. A reply flagged
 * as rotated moves the bridge to a fresh channel, which the page must acknowledge with READY.
 * Navigation, protocol errors and render crashes tear the link down, and back presses go to the
 * page, which may answer with app.exit.
 */
package com.calsaren.mobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class MainActivity extends Activity {
  private static final String READY = "procut.ready";
  private static final String SESSION = "procut.session:";
  private static final int PICK_SVG = 0x5f6;

  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Posted by rotate and removed by closeRetiring; if the page does not acknowledge a new channel
   * within ten seconds, the bridge fails.
   */
  private final Runnable abandonTransfer = this::bridgeFailed;

  private UiChannel service;
  private AppUpdater updater;
  private WebView page;
  private Link link;
  private Runnable unregisterBack;
  /**
   * Set when back is forwarded to the page; it allows exactly one app.exit and is cleared by
   * rotation and disconnect.
   */
  private boolean pendingExit;
  private Consumer<Uri> pendingPick;
  /**
   * The old port during a rotation, kept open until the page sends READY on the new one.
   */
  private WebMessagePort retiring;

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    PackageInfo webView = WebView.getCurrentWebViewPackage();
    if (webView == null || webView.versionName == null
        || !modernWebView(webView.versionName)) {
      showUnavailable();
      return;
    }
    WebView.setWebContentsDebuggingEnabled(false);
    service = new UiChannel(this);
    page = new WebView(this);
    page.setId(R.id.procut_ui);
    LocalAssets.setup(page, true);
    LocalAssets assets = new LocalAssets(this, false) {
      @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
        // Every navigation drops the current link, so a new page never inherits the old channel.
        disconnect();
      }

      @Override public void onPageFinished(WebView view, String url) {
        // Binds once per load: only for the current WebView on the entry page, while no link
        // exists and the activity is not finishing.
        if (page != view || !isEntry(url) || !isEntry(view.getUrl())
            || link != null || isFinishing()) return;
        WebMessagePort[] ports = view.createWebMessageChannel();
        service.activatePage();
        try {
          link = new Link(ports[0]);
          view.postWebMessage(new WebMessage("procut.ui", new WebMessagePort[] { ports[1] }),
              Uri.parse(origin));
        } catch (RuntimeException failure) {
          bridgeFailed();
        }
      }

      @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        disconnect();
        releasePage();
        showUnavailable();
        // Returning true stops the crash from ending the app; the dead WebView is destroyed and
        // the notice shown instead.
        return true;
      }
    };
    page.setWebViewClient(assets);
    page.setOnApplyWindowInsetsListener((view, insets) -> {
      // From API 30, padding for system bars, cutout and keyboard keeps the page clear of them;
      // below that, no padding is applied.
      if (Build.VERSION.SDK_INT >= 30) {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
            | WindowInsets.Type.displayCutout()
            | WindowInsets.Type.ime());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      }
      return insets;
    });
    TextView banner = new TextView(this);
    LinearLayout screen = new LinearLayout(this);
    screen.setOrientation(LinearLayout.VERTICAL);
    screen.addView(banner);
    screen.addView(page,
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(screen);
    page.loadUrl(assets.entry);
    updater = new AppUpdater(this, banner);
    updater.start();
  }

  private static boolean modernWebView(String version) {
    try {
      // Only the major part is compared: 123.0.1 gives 123 and passes, while a non-numeric major
      // such as beta throws and counts as too old.
      return Integer.parseInt(version.split("\\.", 2)[0]) >= 123;
    } catch (NumberFormatException ignored) {
      return false;
    }
  }

  private void showUnavailable() {
    TextView notice = new TextView(this);
    notice.setText(R.string.webview_error);
    notice.setGravity(Gravity.CENTER);
    setContentView(notice);
  }

  private void receive(Link link, String raw) {
    // Messages on a replaced link, or during a port replacement, are ignored.
    if (!link.live() || service.replacingPort()) return;
    try {
      JSONObject message = new JSONObject(raw);
      Object id = message.get("id");
      Object operation = message.get("op");
      // Silently drops requests whose id is not a positive whole number within the bound, such as
      // 0 or 1.5, or whose op is not a string; unparsable JSON or a missing id or op throws
      // instead and fails the bridge.
      if (!(id instanceof Number) || ((Number) id).longValue() <= 0
          || ((Number) id).longValue() > DomainService.SAFE
          || ((Number) id).doubleValue() != ((Number) id).longValue()
          || !(operation instanceof String)) return;
      // app.exit is honoured only after a back press was forwarded; otherwise it gets an
      // unavailable error.
      if ("app.exit".equals(operation)) {
        if (pendingExit) {
          pendingExit = false;
          link.wire.send(new JSONObject().put("id", id).put("value", JSONObject.NULL).toString());
          finish();
        } else {
          link.wire.send(new JSONObject().put("id", id).put("error", "unavailable").toString());
        }
        return;
      }
      // The callback rechecks the link, so a reply for a link that has since been replaced or
      // disconnected is dropped.
      service.dispatch((String) operation, message.opt("payload"), (value, rotated) -> {
        if (!link.live()) return;
        try {
          JSONObject reply = new JSONObject().put("id", id);
          // BRIDGE_ERROR is compared by identity and reported as unavailable, without a value.
          if (value == UiChannel.BRIDGE_ERROR) {
            reply.put("error", "unavailable");
          } else {
            reply.put("value", value == null ? JSONObject.NULL : value);
          }
          if (rotated) rotate(link, reply.toString());
          else link.wire.send(reply.toString());
        } catch (Exception failure) {
          bridgeFailed();
        }
      });
    } catch (Exception failure) {
      bridgeFailed();
    }
  }

  // Sends the reply over the old port together with a fresh channel; the old port
  // is closed once the page acknowledges, or the bridge fails after a timeout.
  private void rotate(Link old, String reply) {
    // The session prefix plus the reply must fit in 8_192 characters; a longer reply throws, and
    // the reply callback turns that into bridgeFailed.
    int ackBudget = 8_192 - SESSION.length();
    if (reply.length() > ackBudget) throw new IllegalStateException("Invalid Android auth reply");
    WebMessagePort[] ports = page.createWebMessageChannel();
    // The new link is installed first, so the old Link no longer counts as live; its wire closes
    // so no further chunks go out on it.
    link = new Link(ports[0]);
    pendingExit = false;
    old.wire.close();
    retiring = old.port;
    retiring.postMessage(new WebMessage(SESSION + reply, new WebMessagePort[] { ports[1] }));
    main.postDelayed(abandonTransfer, 10_000);
  }

  private void closeRetiring() {
    main.removeCallbacks(abandonTransfer);
    if (retiring != null) {
      retiring.close();
      retiring = null;
    }
  }

  private void bridgeFailed() {
    disconnect();
    showUnavailable();
  }

  private void event(String name) {
    Link active = link;
    // Events are dropped when nothing is connected; a send failure disconnects without showing the
    // notice.
    if (active == null || !active.live() || service.replacingPort()) return;
    try {
      active.wire.send(new JSONObject().put("event", name).toString());
    } catch (Exception failure) {
      disconnect();
    }
  }

  private void requestBack() {
    // With a live page, back is delegated and pendingExit lets the page reply with app.exit;
    // otherwise the task moves to the back when it is the root, or the activity finishes.
    if (link != null && link.live()) {
      pendingExit = true;
      event("back");
      return;
    }
    if (isTaskRoot() && moveTaskToBack(false)) return;
    finishAfterTransition();
  }

  @Override protected void onStart() {
    super.onStart();
    // From API 33, back goes through the predictive callback registered while started; onKeyDown
    // and onKeyUp handle it below that.
    if (Build.VERSION.SDK_INT >= 33 && page != null) {
      unregisterBack = PredictiveBack.register(this);
    }
  }

  @Override protected void onStop() {
    if (unregisterBack != null) {
      unregisterBack.run();
      unregisterBack = null;
    }
    super.onStop();
  }

  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (Build.VERSION.SDK_INT >= 33 || keyCode != KeyEvent.KEYCODE_BACK || page == null) {
      return super.onKeyDown(keyCode, event);
    }
    event.startTracking();
    return true;
  }

  @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
    if (Build.VERSION.SDK_INT >= 33 || keyCode != KeyEvent.KEYCODE_BACK || page == null) {
      return super.onKeyUp(keyCode, event);
    }
    // Acts only on release of a tracked, uncancelled press, so a cancelled gesture does nothing.
    if (event.isTracking() && !event.isCanceled()) requestBack();
    return true;
  }

  /**
   * Returns null when the picker launched, or an error code; only one pick may be pending at a
   * time.
   */
  String pickSvg(Consumer<Uri> delivery) {
    if (pendingPick != null) return "BUSY";
    if (isFinishing() || isDestroyed()) return "CANCELLED";
    Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType("*/*")
        .putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
          "image/svg+xml", "text/xml", "application/xml", "application/octet-stream" });
    pendingPick = delivery;
    try {
      startActivityForResult(request, PICK_SVG);
      return null;
    } catch (ActivityNotFoundException absent) {
      pendingPick = null;
      return "IO_ERROR";
    }
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request != PICK_SVG) return;
    Consumer<Uri> active = pendingPick;
    // Cleared before delivery so the consumer may start another pick; only content URIs are passed
    // on, and a cancelled pick or any other scheme delivers null.
    pendingPick = null;
    Uri selected = result == RESULT_OK && data != null ? data.getData() : null;
    if (active != null) {
      active.accept(selected != null && ContentResolver.SCHEME_CONTENT.equals(selected.getScheme())
          ? selected : null);
    }
  }

  private void cancelPick() {
    Consumer<Uri> active = pendingPick;
    pendingPick = null;
    // Delivers null so a waiting caller is released when the activity is destroyed.
    if (active != null) active.accept(null);
  }

  @Override protected void onResume() {
    super.onResume();
    if (service != null) service.foreground(true);
    if (updater != null) updater.resume();
  }

  @Override protected void onPause() {
    if (service != null) service.foreground(false);
    event("background");
    super.onPause();
  }

  private void disconnect() {
    pendingExit = false;
    Link closing = link;
    // link is nulled before its ports close, so anything checking live() from here on sees this
    // link as gone.
    link = null;
    if (closing != null) {
      closing.wire.close();
      closing.port.close();
    }
    closeRetiring();
    if (service != null) service.invalidatePage();
  }

  private void releasePage() {
    WebView view = page;
    page = null;
    if (view != null) {
      if (view.getParent() instanceof ViewGroup) {
        ((ViewGroup) view.getParent()).removeView(view);
      }
      view.destroy();
    }
  }

  @Override protected void onDestroy() {
    // The pick is cancelled and the bridge torn down before the service closes and the WebView is
    // destroyed.
    cancelPick();
    disconnect();
    if (service != null) service.close();
    if (updater != null) updater.close();
    releasePage();
    super.onDestroy();
  }

  private static final class PredictiveBack {
    static Runnable register(MainActivity activity) {
      OnBackInvokedDispatcher dispatcher = activity.getOnBackInvokedDispatcher();
      OnBackInvokedCallback callback = activity::requestBack;
      dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
      return () -> dispatcher.unregisterOnBackInvokedCallback(callback);
    }
  }

  private final class Link {
    final WebMessagePort port;
    final ChunkChannel wire;

    Link(WebMessagePort port) {
      this.port = port;
      this.wire = new ChunkChannel(
          text -> port.postMessage(new WebMessage(text)),
          text -> receive(this, text));
      port.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
        @Override public void onMessage(WebMessagePort sender, WebMessage message) {
          // Messages carrying ports are refused: their ports are closed and, if this link is live,
          // the bridge fails.
          if (closePorts(message)) {
            if (live()) bridgeFailed();
            return;
          }
          if (!live() || service.replacingPort()) return;
          try {
            String text = message.getData();
            // While a rotation awaits its acknowledgement, the first message on the new link must
            // be READY; anything else fails the bridge.
            if (retiring != null) {
              if (!READY.equals(text)) throw new IllegalStateException("Invalid Android session ACK");
              closeRetiring();
            } else {
              wire.receive(text);
            }
          } catch (RuntimeException failure) {
            bridgeFailed();
          }
        }
      }, main);
    }

    private boolean live() {
      // Live means this is still the current link and the service still owns the page.
      return link == this && service.ownsPage();
    }
  }

  private static boolean closePorts(WebMessage message) {
    WebMessagePort[] ports = message.getPorts();
    if (ports == null || ports.length == 0) return false;
    for (WebMessagePort port : ports) port.close();
    return true;
  }
}
