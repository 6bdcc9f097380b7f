/*
 * Shows up to four news headlines in a home-screen widget, fetched as a JSON array from a web API,
 * plus a label that switches between two feeds and a reload button. Both taps send broadcasts back
 * to this provider. onReceive flips the stored mode on a toggle, then for a toggle, a reload or
 * the system update action it runs refresh on a background thread. refresh reads the mode from
 * shared preferences, downloads the list and rebuilds every placed instance.
 */
package com.dalsaren.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RemoteViews;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/** Xəbər widget-i: ilk bir-neçə başlıq + «əsas / son» keçidi + ↻. API-dən (xeber.php) çəkir. */
public class NewsWidget extends AppWidgetProvider {
  /**
   * Custom actions that bc addresses only to this component, so no other receiver gets them.
   */
  static final String A_TOG = "com.dalsaren.app.NEWS_TOGGLE", A_REF = "com.dalsaren.app.NEWS_REFRESH";
  static final int[] ROWS = {R.id.n1, R.id.n2, R.id.n3, R.id.n4};

  @Override public void onReceive(final Context c, Intent it) {
    String a = it.getAction();
    if (A_TOG.equals(a)) {
      SharedPreferences p = NotifyJob.prefs(c);
      // A missing nw_mode counts as "main", so the first toggle stores "latest". apply updates the
      // in-memory value at once, so the refresh started below already sees the new mode.
      p.edit().putString("nw_mode", "main".equals(p.getString("nw_mode", "main")) ? "latest" : "main").apply();
    }
    if (A_TOG.equals(a) || A_REF.equals(a) || AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(a)) {
      // goAsync keeps the broadcast alive while the network call runs off the main thread. finish
      // in the finally block releases it even when refresh throws.
      final PendingResult pr = goAsync();
      new Thread(new Runnable() { public void run() {
        try { refresh(c); } catch (Exception ignore) {} finally { pr.finish(); }
      } }).start();
    } else super.onReceive(c, it);
  }

  static PendingIntent bc(Context c, int code, String act) {
    return PendingIntent.getBroadcast(c, code, new Intent(act).setComponent(new ComponentName(c, NewsWidget.class)),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }
  static PendingIntent open(Context c, int code, String url) {
    return PendingIntent.getActivity(c, code, new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(c, MainActivity.class),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  static void refresh(Context c) throws Exception {
    AppWidgetManager mgr = AppWidgetManager.getInstance(c);
    ComponentName cn = new ComponentName(c, NewsWidget.class);
    int[] ids = mgr.getAppWidgetIds(cn);
    // With no placed widgets, the download is skipped entirely.
    if (ids.length == 0) return;
    boolean main = "main".equals(NotifyJob.prefs(c).getString("nw_mode", "main"));
    // arr stays null after any connection, read or parse failure. The row loop then puts a message
    // in the first row and blanks the others.
    JSONArray arr = null;
    try {
      URL u = new URL("https://news.example/api/xeber.php?action=" + (main ? "topstories" : "latest") + "&lang=az");
      HttpURLConnection uc = (HttpURLConnection) u.openConnection();
      uc.setConnectTimeout(8000); uc.setReadTimeout(12000); uc.setRequestProperty("User-Agent", "SozaltiApp (widget)");
      try (InputStream in = uc.getInputStream(); ByteArrayOutputStream bo = new ByteArrayOutputStream()) {
        byte[] b = new byte[8192]; int n; while ((n = in.read(b)) > 0) bo.write(b, 0, n);
        arr = new JSONArray(bo.toString("UTF-8"));
      } finally { uc.disconnect(); }
    } catch (Exception ignore) { /* ofline/xəta — boş göstər */ }

    for (int id : ids) {
      RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_news);
      v.setTextViewText(R.id.n_mode, (main ? "əsas xəbərlər" : "son xəbərlər") + "  ⇄");
      v.setOnClickPendingIntent(R.id.n_mode, bc(c, 11, A_TOG));
      v.setOnClickPendingIntent(R.id.n_ref, bc(c, 12, A_REF));
      // Rows past the array's length stay blank; for example, two items fill n1 and n2 and leave
      // n3 and n4 empty. The title_az and slug_az fields fall back to title and slug when empty.
      for (int i = 0; i < ROWS.length; i++) {
        String title = "", slug = "";
        if (arr != null && i < arr.length()) {
          JSONObject o = arr.getJSONObject(i);
          title = o.optString("title_az", ""); if (title.isEmpty()) title = o.optString("title", "");
          slug = o.optString("slug_az", ""); if (slug.isEmpty()) slug = o.optString("slug", "");
        }
        if (arr == null && i == 0) title = "bağlantı yoxdur — ↻ bas";
        v.setTextViewText(ROWS[i], title);
        // A row only becomes tappable when it has a slug. Request codes 20 to 23 give each row its
        // own activity intent.
        if (!slug.isEmpty()) v.setOnClickPendingIntent(ROWS[i], open(c, 20 + i, "https://news.example/xeber/" + Uri.encode(slug)));
      }
      mgr.updateAppWidget(id, v);
    }
  }
}
