package com.dalsaren.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/** Əsas ekran: sayt WebView-də, üstündə SplashView; widget və bildiriş linklərini açır. */
public class MainActivity extends Activity {
  static final String HOME = "https://site.example/";
  WebView web;
  SplashView splash;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    final FrameLayout root = new FrameLayout(this);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.addJavascriptInterface(new Bridge(), "Android");
    web.setWebViewClient(new WebViewClient() {
      @Override public void onPageFinished(WebView v, String url) {
        // The splash leaves after the first page only; later pages load under the site's own UI.
        if (splash != null) { splash.dismiss(root); splash = null; }
        // Push stays unregistered until a page has set the session cookie, so every page retries.
        if (!NotifyJob.prefs(MainActivity.this).getBoolean("fcm_ok", false)) PushService.ensure(MainActivity.this);
      }
    });
    root.addView(web);
    root.addView(splash = new SplashView(this));
    setContentView(root);
    NotifyJob.schedule(this);
    web.loadUrl(link(getIntent()));
  }

  @Override protected void onNewIntent(Intent it) {
    super.onNewIntent(it);
    setIntent(it);
    web.loadUrl(link(it));
  }

  /** http(s) linki olduğu kimi, sozalti://go?h=H saytın H hissəsi, qalanı ana səhifə. */
  static String link(Intent it) {
    Uri u = it == null ? null : it.getData();
    if (u == null) return HOME;
    String s = u.getScheme();
    if ("http".equals(s) || "https".equals(s)) return u.toString();
    if ("sozalti".equals(s) && "go".equals(u.getHost())) {
      String h = u.getQueryParameter("h");
      return h == null ? HOME : HOME + h;
    }
    return HOME;
  }

  /** Saytın JavaScript körpüsü: web ayarları, ana açar və bildiriş mərkəzi. */
  class Bridge {
    @JavascriptInterface public void setPref(String key, String value) {
      NotifyJob.prefs(MainActivity.this).edit().putString("p_" + key, value).apply();
      NotifyJob.schedule(MainActivity.this);
    }

    @JavascriptInterface public void setNotify(boolean on) {
      NotifyJob.prefs(MainActivity.this).edit().putBoolean("notify", on).apply();
      NotifyJob.schedule(MainActivity.this);
    }

    @JavascriptInterface public String notifLog() {
      return NotifyJob.prefs(MainActivity.this).getString("notif_log", "[]");
    }
  }
}
