/*
 * Handles the inline-reply action of a message notification. onReceive reads the typed text under
 * KEY, plus the "peer" and "nid" extras. It then keeps the broadcast alive with goAsync(), and on
 * a worker thread posts the text to apisender.php using the WebView session cookie. Afterwards it
 * re-posts notification nid with a success or failure line, and finishes the pending result in
 * every case.
 */
package com.dalsaren.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/** Bildirim çekmecesinden geri dönüş: RemoteInput yazısını yakalar, apisender.php'ye
 *  (WebView çerezlerini paylaşan oturumla) gönderir; sonucu bildirimde gösterir. */
public class ReplyReceiver extends BroadcastReceiver {

  /**
   * Key under which the RemoteInput result is looked up in the reply intent's results bundle.
   */
  static final String KEY = "reply";

  @Override public void onReceive(Context ctx, Intent intent) {
    Bundle input = RemoteInput.getResultsFromIntent(intent);
    CharSequence cs = input == null ? null : input.getCharSequence(KEY);
    final String text = cs == null ? "" : cs.toString().trim();
    final String peer = intent.getStringExtra("peer");
    final int nid = intent.getIntExtra("nid", 0);
    // Blank replies (after trim) or a missing peer end here: nothing is sent, and the original
    // notification is left as it is.
    if (text.isEmpty() || peer == null) return;

    // goAsync() lets the broadcast outlive onReceive while the network call runs; r.finish() in
    // the finally block below releases it.
    final PendingResult r = goAsync();
    new Thread(() -> {
      // This default text is shown when there is no auth cookie, the status is not 200, or any
      // exception occurs.
      String result = "göndərilmədi · tətbiqi açıb yaz";
      try {
        String cookie = CookieManager.getInstance().getCookie("https://site.example/");
        if (cookie != null && cookie.contains("auth=")) {
          HttpURLConnection c = (HttpURLConnection) new URL("https://site.example/apisender.php").openConnection();
          c.setRequestMethod("POST"); c.setDoOutput(true);
          c.setConnectTimeout(8000); c.setReadTimeout(10000);
          c.setRequestProperty("Cookie", cookie);
          c.setRequestProperty("Origin", "https://site.example");
          c.setRequestProperty("User-Agent", "DefterApp (reply)");
          c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
          // The peer goes in mwhoami, the subject is sent empty and the reply text goes in
          // mcontent, each URL-encoded.
          String form = "mwhoami=" + URLEncoder.encode(peer, "UTF-8")
                      + "&msubject=&mcontent=" + URLEncoder.encode(text, "UTF-8");
          try (OutputStream os = c.getOutputStream()) { os.write(form.getBytes("UTF-8")); }
          if (c.getResponseCode() == 200) {
            try (InputStream in = c.getInputStream()) {
              ByteArrayOutputStream b = new ByteArrayOutputStream();
              byte[] buf = new byte[2048]; int k;
              while ((k = in.read(buf)) > 0 && b.size() < 8000) b.write(buf, 0, k);
              JSONObject j = new JSONObject(b.toString("UTF-8"));
              // Only status "success" gives the check-mark line with the echoed text; otherwise
              // the server's "message" field is appended.
              result = "success".equals(j.optString("status")) ? "✓ göndərildi: " + text
                                                               : "göndərilmədi: " + j.optString("message");
            }
          }
          c.disconnect();
        }
      } catch (Exception ignored) {}
      // Re-posting under the same nid replaces the notification the reply came from.
      // setOnlyAlertOnce keeps the update from alerting again.
      try {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        nm.notify(nid, new Notification.Builder(ctx, NotifyJob.CH)
            .setSmallIcon(R.drawable.splash_logo)
            .setContentTitle("💬 " + peer).setContentText(result)
            .setStyle(new Notification.BigTextStyle().bigText(result))
            .setAutoCancel(true).setOnlyAlertOnce(true).build());
      } finally { r.finish(); }
    }).start();
  }
}
