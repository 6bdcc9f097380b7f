/*
 * Drives the news widget against the in-memory site. A placed widget asks for headlines, and the
 * refresh broadcast fills four rows from the top stories. The toggle then switches to the latest
 * feed, and a stopped site shows an offline hint in the first row. Each broadcast is followed by
 * polling until the mode label or first row changes.
 */
package com.dalsaren.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;

import site.Site.Story;

public class NewsWidgetTest extends OnSite {
  ShadowAppWidgetManager widgets() { return shadowOf(AppWidgetManager.getInstance(app)); }

  String text(int id) { return ((TextView) widgets().getViewFor(1).findViewById(id)).getText().toString(); }

  /** The host binds widget 1 to the provider and the system sends the first update. */
  void place() throws Exception {
    widgets().bindAppWidgetId(1, new ComponentName(app, NewsWidget.class));
    send(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
  }

  /** Sends one of the widget's broadcasts and waits until the widget shows something new. */
  void send(String action) throws Exception {
    // Null before the first update, so any inflated view counts as a change.
    String before = widgets().getViewFor(1) == null ? null : text(R.id.n_mode) + text(R.id.n1);
    app.sendBroadcast(new Intent(action).setComponent(new ComponentName(app, NewsWidget.class)));
    // A broadcast that leaves both texts as they were makes await give up after its 200 tries.
    await(() -> widgets().getViewFor(1) != null && !(text(R.id.n_mode) + text(R.id.n1)).equals(before));
  }

  @Test public void refreshShowsTheFirstFourHeadlinesAndTheToggleSwitchesToLatest() throws Exception {
    place();
    assertEquals("", text(R.id.n1));
    site.story(new Story("oil", "neft", "Oil", "Neft", "economy", 9));
    // Ties at one outlet keep the feed's newest-first order, so top stories run oil (9), Story 4,
    // Story 3, Story 2, and Story 1 falls off the four rows.
    for (int i = 1; i <= 4; i++) site.story(new Story("s" + i, null, "Story " + i, null, "world", 1));
    send(NewsWidget.A_REF);
    assertEquals("əsas xəbərlər  ⇄", text(R.id.n_mode));
    // The first row shows the Azerbaijani title, "Neft" rather than "Oil", and opens its
    // Azerbaijani slug.
    assertEquals("Neft", text(R.id.n1));
    assertEquals("Story 4", text(R.id.n2));
    assertEquals("Story 2", text(R.id.n4));
    widgets().getViewFor(1).findViewById(R.id.n1).performClick();
    Intent open = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    assertEquals("https://news.example/xeber/neft", open.getDataString());

    // Latest is newest first, so oil, fed first, sinks to fifth place below Story 1.
    send(NewsWidget.A_TOG);
    assertEquals("son xəbərlər  ⇄", text(R.id.n_mode));
    assertEquals("Story 4", text(R.id.n1));
    assertEquals("Story 1", text(R.id.n4));
  }

  @Test public void withTheSiteDownTheFirstRowShowsTheOfflineHint() throws Exception {
    site.story(new Story("oil", "neft", "Oil", "Neft", "economy", 9));
    place();
    assertEquals("Neft", text(R.id.n1));
    // With the server stopped the refresh cannot connect, and the expected text in the first row
    // changes to the hint.
    site.stop();
    send(NewsWidget.A_REF);
    assertEquals("bağlantı yoxdur — ↻ bas", text(R.id.n1));
  }
}
