/*
 * Stores the messaging token and turns incoming push messages into notifications. When a new token
 * arrives, or when ensure() fetches the current one, it is saved under "fcm_token" in
 * NotifyJob.prefs and handed to register(). register() posts it to the site's push-register
 * endpoint on a background thread, but only when the WebView cookie jar holds an auth cookie; a
 * 200 reply sets "fcm_ok". Display itself is left to NotifyJob.notify.
 */
package com.dalsaren.app;

import android.content.Context;
import android.webkit.CookieManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/** FCM — token'ı saklar, gelen mesajları bildirim olarak gösterir. */
public class PushService extends FirebaseMessagingService {

  @Override public void onNewToken(String token) {
    NotifyJob.prefs(this).edit().putString("fcm_token", token).apply();
    register(this, token);
  }

  @Override public void onMessageReceived(RemoteMessage msg) {
    Map<String, String> d = msg.getData();
    String title = d.get("title"), body = d.get("body"), url = d.get("url");
    // Data fields take priority; the notification payload only fills the title or body that the
    // data map left null.
    if (msg.getNotification() != null) {           // notification-mesajı gelirse de karşıla
      if (title == null) title = msg.getNotification().getTitle();
      if (body == null)  body  = msg.getNotification().getBody();
    }
    // The notification id is millis % 700 + 200, so it stays within 200..899. For example, a clock
    // ending in ...1234 gives 534 + 200 = 734. Missing fields fall back to a fixed title, an empty
    // body and the site root.
    NotifyJob.notify(this, (int) (System.currentTimeMillis() % 700) + 200,
        title == null ? "defter" : title, body == null ? "" : body,
        url == null ? "https://site.example/" : url);
  }

  /** Oturum açıksa token'ı arka planda sunucuya kaydeder. */
  static void register(Context ctx, String token) {
    new Thread(() -> {
      try {
        String cookie = CookieManager.getInstance().getCookie("https://site.example/");
        // Without the session cookie the server cannot tie the token to a user, so no request is
        // made and "fcm_ok" is left unchanged.
        if (cookie == null || !cookie.contains("auth=")) return;   // oturum yok
        HttpURLConnection c = (HttpURLConnection) new URL("https://site.example/api/push-register.php").openConnection();
        c.setRequestMethod("POST"); c.setDoOutput(true);
        c.setConnectTimeout(8000); c.setReadTimeout(10000);
        c.setRequestProperty("Cookie", cookie);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream os = c.getOutputStream()) {
          // The token is URL-encoded because the body is sent as an urlencoded form.
          os.write(("token=" + URLEncoder.encode(token, "UTF-8")).getBytes("UTF-8"));
        }
        // Only an exact 200 marks registration as done; any other status leaves "fcm_ok" as it
        // was.
        if (c.getResponseCode() == 200) NotifyJob.prefs(ctx).edit().putBoolean("fcm_ok", true).apply();
        c.disconnect();
      } catch (Exception ignored) {}
    }).start();
  }

  /** Güncel token'ı çeker, saklar ve kaydeder. */
  static void ensure(Context ctx) {
    try {
      // getToken() is asynchronous: the listener runs only on success, and register() then starts
      // its own thread. Any throwable from the call itself is swallowed, so callers never see an
      // error.
      FirebaseMessaging.getInstance().getToken().addOnSuccessListener(t -> {
        if (t != null) { NotifyJob.prefs(ctx).edit().putString("fcm_token", t).apply(); register(ctx, t); }
      });
    } catch (Throwable ignored) {}
  }
}
