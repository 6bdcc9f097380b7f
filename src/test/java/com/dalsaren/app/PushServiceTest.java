/*
 * Checks PushService in two ways. An incoming message becomes a notification with its title, body
 * and url, falling back to a default title and the home page. A token, whether delivered to
 * onNewToken or fetched by ensure, is saved in prefs and then registered with the site for the
 * signed-in user.
 */
package com.dalsaren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.webkit.CookieManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushServiceTest extends OnSite {
  Notification posted(String title) {
    for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
      if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
    throw new AssertionError("no notification " + title);
  }

  static String link(Notification n) { return shadowOf(n.contentIntent).getSavedIntent().getDataString(); }

  @Test public void aMessageBecomesANotification() {
    PushService s = Robolectric.setupService(PushService.class);
    // The data pair "url" sets the link; title and body come from the notification part.
    s.onMessageReceived(new RemoteMessage(Map.of("url", "https://portal.example/entry/9"), "Yeni yazı", "mətn"));
    Notification n = posted("Yeni yazı");
    assertEquals("mətn", n.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("https://portal.example/entry/9", link(n));
    // With neither a url nor a notification part, the title is "defter" and the link is HOME.
    s.onMessageReceived(new RemoteMessage(Map.of(), null, null));
    assertEquals("https://site.example/", link(posted("defter")));
  }

  @Test public void aNewTokenIsStoredAndRegisteredWithTheSession() throws Exception {
    // push-register.php reads this session cookie; without it the site answers 401.
    CookieManager.getInstance().setCookie("https://site.example/", site.user("Aysel"));
    Robolectric.setupService(PushService.class).onNewToken("tok-1");
    // The token is in prefs right away; registration is then awaited through fcm_ok.
    assertEquals("tok-1", NotifyJob.prefs(app).getString("fcm_token", null));
    await(() -> NotifyJob.prefs(app).getBoolean("fcm_ok", false));
    // The site stored the token for Aysel, found through her session cookie.
    assertEquals("tok-1", site.pushToken("Aysel"));
  }

  @Test public void ensureFetchesStoresAndRegistersTheToken() throws Exception {
    CookieManager.getInstance().setCookie("https://site.example/", site.user("Aysel"));
    // The Task here calls its listener at once, so ensure has saved the token by the time it
    // returns.
    PushService.ensure(app);
    String token = NotifyJob.prefs(app).getString("fcm_token", null);
    assertNotNull(token);
    await(() -> NotifyJob.prefs(app).getBoolean("fcm_ok", false));
    assertEquals(token, site.pushToken("Aysel"));
  }
}
