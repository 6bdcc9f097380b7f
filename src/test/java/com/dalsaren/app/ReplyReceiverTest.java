/*
 * Sends ReplyReceiver the intent a notification's reply action produces and checks both ends. The
 * site must receive the message from the signed-in user. The notification under the given id must
 * be redrawn with a sent mark or the site's error, and a blank reply sends and shows nothing.
 */
package com.dalsaren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.CookieManager;

import org.junit.Test;

import site.Site.Message;

public class ReplyReceiverTest extends OnSite {
  /** What the system hands the receiver when text is typed into a message notification. */
  Intent reply(String peer, String text, int nid) {
    // peer names the recipient and nid the notification to redraw.
    Intent it = new Intent(app, ReplyReceiver.class).putExtra("peer", peer).putExtra("nid", nid);
    Bundle typed = new Bundle();
    typed.putCharSequence(ReplyReceiver.KEY, text);
    // Stores the typed text as RemoteInput results under ReplyReceiver.KEY, as the system does.
    RemoteInput.addResultsToIntent(new RemoteInput[] {new RemoteInput.Builder(ReplyReceiver.KEY).build()}, it, typed);
    return it;
  }

  Notification shown(int nid) {
    return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(nid);
  }

  void signIn(String user) {
    CookieManager.getInstance().setCookie("https://site.example/", site.user(user));
    // Kamal needs a session so the site's send accepts him as a recipient; his cookie is not used.
    site.user("Kamal");
  }

  @Test public void replyIsSentWithTheSessionAndShownInPlace() throws Exception {
    signIn("Aysel");
    app.sendBroadcast(reply("Kamal", " salam ", 5123));
    await(() -> shown(5123) != null);
    assertEquals("💬 Kamal", shown(5123).extras.getString(Notification.EXTRA_TITLE));
    // The surrounding spaces of " salam " are gone in both the notification and the stored
    // message.
    assertEquals("✓ göndərildi: salam", shown(5123).extras.getString(Notification.EXTRA_TEXT));
    Message m = site.messages().get(0);
    assertEquals("Aysel → Kamal: salam", m.from + " → " + m.to + ": " + m.content);
  }

  @Test public void anErrorShowsItsMessageAndABlankReplySendsNothing() throws Exception {
    signIn("Aysel");
    // Nobody has no session, so the site answers "istifadəçi tapılmadı".
    app.sendBroadcast(reply("Nobody", "salam", 7));
    await(() -> shown(7) != null);
    assertEquals("göndərilmədi: istifadəçi tapılmadı", shown(7).extras.getString(Notification.EXTRA_TEXT));

    app.sendBroadcast(reply("Kamal", "   ", 8));
    // One idle runs any pending work; there is nothing to await, since nothing is expected.
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shown(8));
    assertTrue(site.messages().isEmpty());
  }
}
