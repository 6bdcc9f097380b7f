/*
 * Builds a home-screen widget with four buttons, each of which opens this app on a different hash
 * route through a custom-scheme view link. onUpdate builds the same layout for every placed
 * instance, and go creates each button's launch intent.
 */
package com.dalsaren.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

/** Masaüstü widget-i: hər düymə öz deep-link-ini açır. */
public class DeskWidget extends AppWidgetProvider {
  /**
   * The route is URI-encoded so that its '#' and '/' stay inside the h query parameter. setPackage
   * limits the intent to this app, and FLAG_IMMUTABLE stops the launcher from changing it.
   */
  static PendingIntent go(Context c, int code, String h) {
    return PendingIntent.getActivity(c, code,
        new Intent(Intent.ACTION_VIEW, Uri.parse("sozalti://go?h=" + Uri.encode(h))).setPackage(c.getPackageName()),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }
  @Override public void onUpdate(Context c, AppWidgetManager mgr, int[] ids) {
    for (int id : ids) {
      RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget);
      v.setOnClickPendingIntent(R.id.w_yaz, go(c, 1, "#/yaz"));
      v.setOnClickPendingIntent(R.id.w_dm, go(c, 2, "#/dm"));
      v.setOnClickPendingIntent(R.id.w_rnd, go(c, 3, "#/r"));
      v.setOnClickPendingIntent(R.id.w_bell, go(c, 4, "#/bildiris"));
      mgr.updateAppWidget(id, v);
    }
  }
}
