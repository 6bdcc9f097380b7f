/*
 * Runs a periodic background job that polls several JSON endpoints and posts Android notifications
 * for new items. The scheduled entry point starts a worker thread that calls check, which applies
 * the quiet-hour and master-switch gates and then runs the site, news, keyword, extras and
 * direct-message checks in that order, each isolated by its own catch. Every check diffs the
 * fetched items against a string set saved in shared preferences, so that only unseen entries
 * produce alerts. Every alert goes through notify, which logs it, derives the notification id and
 * group, and can hide its text.
 */
package com.dalsaren.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

// Fonda yoxlayan iş — API-ləri çəkib son bildirişləri kanala çıxarır.
public class NotifyJob extends JobService {
  /**
   * Channel id shared by every notification and group summary posted here.
   */
  static final String CH = "bell";
  /**
   * Job id used for scheduling, cancelling and the pending check, so at most one periodic job
   * exists.
   */
  static final int ID = 61;
  /**
   * Locale used when lowercasing keywords and titles, so the keyword list and matched texts are
   * folded the same way.
   */
  static final Locale AZ = new Locale("az");

  /**
   * One private preference store holds the switches, seen sets, daily counters and the
   * notification log for every method below.
   */
  static SharedPreferences prefs(Context c){ return c.getSharedPreferences("sozalti", Context.MODE_PRIVATE); }

  static void schedule(Context c) {
    try {
      JobScheduler js = c.getSystemService(JobScheduler.class);
      // Açarlar bağlı və açar söz filtrləri boşdursa işi tamamilə söndür
      if (!prefs(c).getBoolean("notify", true) && !kwActive(prefs(c))) {
        js.cancel(ID); return;
      }
      // Returning early when a job is already pending keeps its existing 15-minute period from
      // being restarted on every call.
      if (js.getPendingJob(ID) != null) return;
      js.schedule(new JobInfo.Builder(ID, new ComponentName(c, NotifyJob.class))
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        .setPeriodic(15*60*1000L)
        .setPersisted(true).build());
    } catch (Exception ignored) {}
  }

  /**
   * The work runs on its own thread so that network calls stay off the thread that delivers job
   * callbacks. Returning true tells the system the job is still running until jobFinished is
   * called, and false there means no retry is asked for.
   */
  @Override public boolean onStartJob(JobParameters p) {
    new Thread(() -> {
      try { check(this); } catch (Exception ignored) {}
      jobFinished(p, false);
    }).start();
    return true;
  }
  /**
   * Returning true asks the system to reschedule when it stops the job early. The worker thread is
   * not interrupted here.
   */
  @Override public boolean onStopJob(JobParameters p){ return true; }

  // Sayt ayarı (web prefs) — yoxdursa varsayılan dəyər
  static boolean on(SharedPreferences pr, String k, boolean def){
    // Web settings are stored as strings under "p_"+k, so any stored value other than "true"
    // counts as off, and a missing key yields def.
    String v = pr.getString("p_"+k, null);
    return v == null ? def : "true".equals(v);
  }

  /**
   * Each sub-check is wrapped separately so that one failed request does not stop the rest. The
   * extras check catches its own errors, and a failure in the direct-message part escapes to the
   * job thread.
   */
  static void check(Context c) throws Exception {
    SharedPreferences p = prefs(c);
    int hh = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
    // Only hours 0 to 7 are silent: at 07:59 hh is 7 and the job returns, while at 08:00 it runs.
    if (on(p, "n_quiet", false) && hh < 8) return;   // gecə 00-08 sakit
    // Açar söz filtrləri işləyə bilsin deyə ana açarla dayanmır; yalnız sayt istəkləri süzülür
    if (!p.getBoolean("notify", true)) { try { checkKeywords(c); } catch (Exception ignored) {} return; }
    try { checkSite(c); } catch (Exception ignored) {}
    try { checkNews(c); } catch (Exception ignored) {}
    try { checkKeywords(c); } catch (Exception ignored) {}
    checkExtras(c);
    if (!on(p, "n_dm", true)) return;
    // FCM işləyirsə DM-ləri burada çəkmirik; yoxsa DM-ləri də çəkirik.
    if (p.getBoolean("fcm_ok", false)) return;
    // Cookies are read from the WebView store so that the request carries the signed-in web
    // session. Without an "auth=" cookie there is nothing to fetch.
    String cookies = CookieManager.getInstance().getCookie("https://portal.example/");
    if (cookies == null || !cookies.contains("auth=")) return;

    HttpURLConnection con = (HttpURLConnection) new URL("https://portal.example/api/bell.php").openConnection();
    con.setConnectTimeout(8000); con.setReadTimeout(12000);
    con.setRequestProperty("Cookie", cookies);
    con.setRequestProperty("User-Agent", "SozaltiApp/0.6 (job)");
    String body;
    try (InputStream in = con.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buf = new byte[8192]; int n;
      while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
      body = out.toString("UTF-8");
    } finally { con.disconnect(); }
    JSONArray items = new JSONObject(body).optJSONArray("items");
    if (items == null) return;

    Set<String> lastSeen = new HashSet<>(p.getStringSet("seen", new HashSet<>()));
    Set<String> nowSeen = new HashSet<>();
    // While the "seen" key is absent, every item is only recorded. This keeps the first run after
    // install from alerting for the whole backlog.
    boolean firstRun = !p.contains("seen");          // ilk yoxlamada yalnız yaddaşa yaz
    for (int i = 0; i < items.length(); i++) {
      JSONObject it = items.getJSONObject(i);
      // The dedupe key joins kind, title, count and text, so a changed count or text for the same
      // sender counts as a new item.
      String key = it.optString("kind") + "|" + it.optString("title") + "|" + it.optInt("count") + "|" + it.optString("text");
      nowSeen.add(key);
      if (firstRun || lastSeen.contains(key)) continue;
      String k = it.optString("kind");
      String title = "dm".equals(k) ? "💬 " + it.optString("title") : it.optString("title");
      String href = it.optString("href", "/bildirisler");
      if ("dm".equals(k)) {
        // URLEncoder turns spaces into '+', so replacing '+' with %20 keeps a name like "Ali Veli"
        // readable in the path as Ali%20Veli.
        try { href = "/messages?id=" + java.net.URLEncoder.encode(it.optString("title"), "UTF-8").replace("+", "%20"); } catch (Exception ignored) {}
      }
      // The id falls in 100 to 999, although notify recomputes its own id from the title, url and
      // text.
      notify(c, 100 + Math.abs(key.hashCode() % 900), title, it.optString("text"), "https://portal.example" + href);
    }
    // The set is replaced by the current list rather than merged, so items that drop off the feed
    // and reappear alert again.
    p.edit().putStringSet("seen", nowSeen).apply();
  }

  // Sadə GET sorğusu
  static String httpGet(String url) throws Exception {
    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
    con.setConnectTimeout(8000); con.setReadTimeout(12000);
    con.setRequestProperty("User-Agent", "SozaltiApp (job)");
    try (InputStream in = con.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buf = new byte[8192]; int n;
      while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
      return out.toString("UTF-8");
    } finally { con.disconnect(); }
  }

  // Milyonçu xatırlatma + kazino cekpot hadisəsi — müstəqil
  static void checkExtras(Context c) {
    SharedPreferences p = prefs(c);
    // 1) Milyonçu — hər gün, axşam saat 18-dən
    try {
      if (on(p, "n_mil", false)) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        // The key is year plus day of year, for example "2025-40", which changes at midnight so
        // the reminder fires at most once per calendar day.
        String day = cal.get(java.util.Calendar.YEAR) + "-" + cal.get(java.util.Calendar.DAY_OF_YEAR);
        // The reminder fires on the first run at or after 18:00 whose day key differs from the
        // stored one. After that, runs on the same day skip it.
        if (cal.get(java.util.Calendar.HOUR_OF_DAY) >= 18 && !day.equals(p.getString("last_mil", ""))) {
          notify(c, 4, "Milyonçu", "Bu günkü suallara cavab ver — 1 000 000 ₼ səni gözləyir", "https://portal.example/lab/milyoncu/");
          p.edit().putString("last_mil", day).apply();
        }
      }
    } catch (Exception ignored) {}
    // 2) Kazino cekpot — ən son qalibi izlə, dəyişəndə xəbər
    try {
      if (on(p, "n_jack", false)) {
        JSONObject jp = new JSONObject(httpGet("https://portal.example/api/casino-jp.php"));
        JSONObject last = jp.optJSONObject("last");
        long t = last == null ? 0 : last.optLong("t");
        if (t > 0) {
          // The first timestamp ever seen is only stored. An alert needs an existing jp_t that the
          // new last.t exceeds.
          if (p.contains("jp_t") && t > p.getLong("jp_t", 0))
            notify(c, 5, "kazino cekpotu", last.optString("n") + " cekpotu qazandı: +" + last.optLong("a"), "https://portal.example/casino/");
          p.edit().putLong("jp_t", t).apply();
        }
      }
    } catch (Exception ignored) {}
  }

  // Yeni başlıq (max saatda 1) və gündəmdəki canlı xəbər (max 3 saatda 1)
  static void checkSite(Context c) throws Exception {
    SharedPreferences p = prefs(c);
    long now = System.currentTimeMillis();
    boolean wantTopics = on(p, "n_topics", true);
    boolean wantNews = on(p, "n_news", true);
    // With both switches off the endpoint is never called, and the saved seen_t set stays
    // unchanged.
    if (!wantTopics && !wantNews) return;            // hər ikisi də söndürülüb — API-yə getmə
    HttpURLConnection con = (HttpURLConnection) new URL("https://portal.example/api/pult.php").openConnection();
    con.setConnectTimeout(8000); con.setReadTimeout(12000);
    con.setRequestProperty("User-Agent", "SozaltiApp (job)");
    String body;
    try (InputStream in = con.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buf = new byte[8192]; int n;
      while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
      body = out.toString("UTF-8");
    } finally { con.disconnect(); }
    JSONObject o = new JSONObject(body);

    // Yeni başlıq: gündəmdəki hər id-də son entry dəyişibsə = yeni yazı. Saatlıq limitdən sonra.
    if (wantTopics) {
      JSONArray son = o.optJSONArray("son");
      Set<String> prev = p.getStringSet("seen_t", null);
      Set<String> nowSeen = new HashSet<>();
      int newer = 0; String topTitle = null, topHref = null; int topLast = 0;
      for (int i = 0; son != null && i < son.length(); i++) {
        JSONObject it = son.getJSONObject(i);
        // The key is id:last, so a topic whose latest entry id changes from 7:120 to 7:125 counts
        // as new. The first changed topic supplies the title and link.
        String key = it.optInt("id") + ":" + it.optInt("last");
        nowSeen.add(key);
        // When prev is null on the first run, newer stays 0 and the run only seeds seen_t.
        if (prev != null && !prev.contains(key)) { newer++; if (topTitle == null) { topTitle = it.optString("title"); topHref = it.optString("url"); topLast = it.optInt("last"); } }
      }
      // seen_t is saved before the rate-limit test, so topics that change within the one-hour
      // window are absorbed and never alerted later.
      p.edit().putStringSet("seen_t", nowSeen).apply();
      if (newer > 0 && now - p.getLong("last_t", 0) > 60*60*1000L) {
        String ttl = newer == 1 ? "Başlıq canlandı" : newer + " başlıqda yazırlar";
        // With newer=3 the text reads "<title> və daha 2". The link points at the new entry when
        // last is positive, and otherwise at the topic url.
        notify(c, 2, ttl, topTitle + (newer > 1 ? " və daha " + (newer-1) : ""), topLast > 0 ? ("https://portal.example/entry/" + topLast) : topHref);
        p.edit().putLong("last_t", now).apply();
      }
    }

    // Canlı xəbər: yeni əsas çıxanda max 3 saatda 1 xəbərdarlıq
    JSONArray news = o.optJSONArray("news");
    // seen_n keeps the link of the last item announced, so an item that stays first is announced
    // once; a new first item waits until three hours have passed since last_n.
    JSONObject b = news != null && news.length() > 0 ? news.getJSONObject(0) : null;
    String top = b == null ? null : b.optString("url", b.optString("title"));
    if (wantNews && top != null && !top.equals(p.getString("seen_n", null)) && now - p.getLong("last_n", 0) > 3*3600*1000L) {
      notify(c, 3, "sözaltı xəbər", b.optString("title"), b.optString("url", "https://portal.example/xeber"));
      p.edit().putLong("last_n", now).putString("seen_n", top).apply();
    }
  }

  // Xəbər trigger-ləri — gündəmdəki əsas xəbərdən, gündəlik limitlə
  static void checkNews(Context c) throws Exception {
    SharedPreferences p = prefs(c);
    boolean brk = on(p, "n_breaking", true);   // ⚡ son dəqiqə → 1 gündə 3, varsayılan açıq
    boolean multi = on(p, "n_multi", false);   // çox mənbədən → 1 gündə 2, susmuş
    boolean az = on(p, "n_az", false);         // 🇦🇿 Azərbaycan → 1 gündə 2, susmuş
    // With every trigger off the endpoint is never called, and seen_top keeps its old contents.
    if (!brk && !multi && !az) return;               // hamısı sönüb — API-yə getmə
    HttpURLConnection con = (HttpURLConnection) new URL("https://portal.example/api/xeber.php?action=topstories&lang=az").openConnection();
    con.setConnectTimeout(8000); con.setReadTimeout(12000);
    con.setRequestProperty("User-Agent", "SozaltiApp (job)");
    String body;
    try (InputStream in = con.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buf = new byte[8192]; int n;
      while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
      body = out.toString("UTF-8");
    } finally { con.disconnect(); }
    JSONArray arr = new JSONArray(body);

    Set<String> prev = p.getStringSet("seen_top", null);
    Set<String> now = new HashSet<>();
    // The date string makes the daily counter keys below, so each limit resets when the local date
    // changes.
    String day = new java.text.SimpleDateFormat("yyyyMMdd", Locale.US).format(new java.util.Date());

    for (int i = 0; i < arr.length(); i++) {
      JSONObject it = arr.getJSONObject(i);
      String slug = it.optString("slug");
      if (slug.isEmpty()) continue;
      now.add(slug);
      if (prev != null && !prev.contains(slug)) {
        int outlets = it.optInt("outlets", 0);
        String cat = it.optString("cat");
        String which = null; int lim = 0;
        // Only one tier is chosen, in priority order: 7 outlets with breaking news on gives "b",
        // and 5 outlets gives "m" when multi is on. A full "b" quota skips the story instead of
        // falling back to a lower tier.
        if (brk && outlets >= 6)               { which = "b"; lim = 3; }
        else if (multi && outlets >= 4)        { which = "m"; lim = 2; }
        else if (az && "azerbaijan".equals(cat) && outlets >= 2) { which = "a"; lim = 2; }
        if (which == null) continue;
        String k = "cnt_" + which + "_" + day;
        int cnt = p.getInt(k, 0);
        if (cnt >= lim) continue;
        String title = it.optString("title");
        String head = which.equals("b") ? "⚡ son dəqiqə" : which.equals("a") ? "sözaltı · Azərbaycan" : outlets + " mənbə yazır";
        // Story ids fall in 10 to 89 here, before notify recomputes them.
        notify(c, 10 + Math.abs(slug.hashCode()) % 80, head, title, "https://portal.example/xeber/" + slug);
        p.edit().putInt(k, cnt + 1).apply();
      }
    }
    // The seen list is replaced by the current feed, and slugs with no value are left out of it.
    p.edit().putStringSet("seen_top", now).apply();
  }

  // ── Xəbər radarı: istifadəçinin açar sözləri xəbər lentində görünəndə xəbərdarlıq ──
  static List<String> kwList(SharedPreferences p) {
    List<String> out = new java.util.ArrayList<>();
    String s = p.getString("p_newsKw", null); if (s == null) return out;
    // Splitting on commas, trimming and lowercasing keeps only distinct words of two or more
    // chars. " Neft , a, neft" gives [neft].
    for (String t : s.split(",")) { String w = t.trim().toLowerCase(AZ); if (w.length() >= 2 && !out.contains(w)) out.add(w); }
    return out;
  }
  // Açar yoxdursa və ya sönük olsa — radar işləməsin
  static boolean kwActive(SharedPreferences p) {
    String v = p.getString("p_newsKwOn", null);
    // An explicit "0" or "false" turns the radar off. Any other value, or none, leaves it on while
    // at least one keyword exists.
    if (v != null && ("0".equals(v) || "false".equals(v))) return false;
    return !kwList(p).isEmpty();
  }
  // Az→ascii (səz = sez) — yazılış fərqləri tutulsun
  static String fold(String s) {
    // Maps each Azerbaijani lowercase letter to one ASCII char, so the length is kept and "şəhər"
    // becomes "seher". Uppercase input is not mapped, so callers lowercase first.
    StringBuilder b = new StringBuilder(s.length());
    for (char ch : s.toCharArray()) {
      switch (ch) {
        case 'ə': b.append('e'); break; case 'ı': b.append('i'); break; case 'ö': b.append('o'); break;
        case 'ü': b.append('u'); break; case 'ç': b.append('c'); break; case 'ğ': b.append('g'); break;
        case 'ş': b.append('s'); break; default: b.append(ch); break;
      }
    }
    return b.toString();
  }
  // Yalnız sözün ÖZÜ — hərf/rəqəm sərhədindən sonra (selam tuta, alam tutmasın). Suffiks açıq qalır.
  static boolean wordStart(String hay, String w) {
    // Every occurrence is tried, not just the first. For w "alam" in "selam", index 2 follows 'e'
    // and is rejected, while in "salam alam" the second hit follows a space and matches.
    int i = hay.indexOf(w);
    while (i >= 0) {
      if (i == 0 || !Character.isLetterOrDigit(hay.charAt(i - 1))) return true;
      i = hay.indexOf(w, i + 1);
    }
    return false;
  }
  // Şərtləri OR-la gəzirik: geri qayıdan AÇAR SÖZÜN ÖZÜDÜR (başlıqdakı substring yox)
  static String kwMatch(List<String> kws, String... texts) {
    for (String t : texts) {
      if (t == null || t.isEmpty()) continue;
      // Both the lowercase text and its folded form are searched, against the keyword and its
      // fold, so "sez" in a keyword matches "səz" in a title and the reverse. The first keyword
      // found is returned as stored.
      String lo = t.toLowerCase(AZ), flo = fold(lo);
      for (String w : kws)
        if (wordStart(lo, w) || wordStart(flo, fold(w))) return w;
    }
    return null;
  }

  static void checkKeywords(Context c) throws Exception {
    SharedPreferences p = prefs(c);
    if (!kwActive(p)) return;
    List<String> kws = kwList(p);
    Set<String> seen = p.getStringSet("seen_kw", null);
    // A missing seen_kw means the first run: the feeds are only recorded, with no alerts.
    boolean first = (seen == null);                    // ilk işə salmada yalnız yaddaşa yaz
    java.util.LinkedHashSet<String> now = new java.util.LinkedHashSet<>();
    // Old keys are carried over, unlike the other checks, so a story leaving one feed and
    // returning later does not alert twice.
    if (seen != null) now.addAll(seen);                // əvvəlki lent də qorunsun
    String day = new java.text.SimpleDateFormat("yyyyMMdd", Locale.US).format(new java.util.Date());
    String ck = "cnt_kw_" + day;
    // The count is read once, raised in the loop and saved at the end, so a run can send at most 5
    // minus the day's count.
    int cnt = p.getInt(ck, 0);                         // gündə max 5 xəbərdarlıq
    List<String> batch = new java.util.ArrayList<>(); // yalnız uğurlu dövrdəkilər
    for (String lang : new String[]{"az", "en"}) {
      JSONArray arr;
      try {
        arr = new JSONArray(httpGet("https://portal.example/api/xeber.php?action=latest&lang=" + lang));
      } catch (Exception ignored) { continue; }
      for (int i = 0; i < arr.length(); i++) {
        JSONObject it = arr.optJSONObject(i); if (it == null) continue;
        // Azerbaijani items prefer slug_az, with slug as the fallback. English items always use
        // slug, so the same story gets separate az: and en: keys.
        String slug = it.optString("slug_az", ""); if (!"az".equals(lang) || slug.isEmpty()) slug = it.optString("slug", "");
        if (slug.isEmpty()) continue;
        String key = lang + ":" + slug;
        batch.add(key);
        if (first || now.contains(key)) continue;    // ilk dövrdə bildiriş yoxdur
        String title = "az".equals(lang) ? it.optString("title_az", "") : "";
        if (title.isEmpty()) title = it.optString("title", "");
        // Both title fields are searched in either language, but the displayed title prefers
        // title_az only for the az feed.
        String hit = kwMatch(kws, it.optString("title", ""), it.optString("title_az", ""));
        if (hit != null && cnt < 5) {
          String u = "az".equals(lang) ? "https://portal.example/xeber/" + slug : "https://portal.example/news/story/" + slug;
          notify(c, 200 + Math.abs(key.hashCode()) % 100, "açar söz: " + hit, title, u);
          cnt++;
        }
      }
    }
    // When both fetches failed or returned nothing, the seen set and counter are left as they
    // were.
    if (batch.isEmpty()) return;                       // təzə çəkilmə yoxdu — yaddaşa toxunma
    // Removing and re-adding moves this run's keys to the end of the insertion order. For example,
    // 290 old keys plus 40 fetched, 10 of them overlapping, give 320, and trimming keeps the last
    // 300.
    now.removeAll(batch); now.addAll(batch);           // yeniləri ARXAYA at — köhnələr çıxsın
    List<String> st = new java.util.ArrayList<>(now);
    List<String> trimmed = st.size() > 300 ? st.subList(st.size() - 300, st.size()) : st;
    p.edit().putStringSet("seen_kw", new HashSet<>(trimmed)).putInt(ck, cnt).apply();
  }

  // Mətn gizləmə: "hamısı" hər yerdə, "mesaj" yalnız xəbər/lab/kazino xaricindəki bildirişlərdə
  // ======== XƏBƏRDARLIQ MƏRKƏZİ (client-side) ========
  static boolean hideText(String mode, String url) {
    // Mode "msg" hides content except on news, explainer, casino and lab links. For example, a
    // /messages url is hidden and a /xeber/... url is shown. Any other mode shows everything.
    if ("all".equals(mode)) return true;
    if ("msg".equals(mode)) {
      String u = url == null ? "" : url;
      return !(u.contains("/xeber") || u.contains("/news") || u.contains("/nedir/")
            || u.contains("/casino") || u.contains("/lab/"));
    }
    return false;
  }
  static void notify(Context c, int id, String title, String text, String url) {
    // ➊ Xəbərdarlıq mərkəzinə yaz (80 saxla)
    try {
      SharedPreferences pp = prefs(c);
      // The log is newest first: the new record plus at most 79 older ones, giving 80 entries.
      JSONArray old = new JSONArray(pp.getString("notif_log", "[]"));
      JSONArray nw = new JSONArray();
      JSONObject rec = new JSONObject();
      rec.put("t", System.currentTimeMillis() / 1000);
      rec.put("title", title); rec.put("text", text); rec.put("url", url);
      nw.put(rec);
      for (int i = 0; i < old.length() && i < 79; i++) nw.put(old.get(i));
      pp.edit().putString("notif_log", nw.toString()).apply();
    } catch (Exception ignore) {}
    // Cins — qrup açarı üçün
    String ch = "act";
    // The url decides the group: /messages goes to msg, /xeber or /news goes to news, and anything
    // else goes to act.
    if (url != null && url.contains("/messages")) ch = "msg";
    else if (url != null && (url.contains("/xeber") || url.contains("/news"))) ch = "news";
    // Bildiriş id-si: DM-də göndərənin adından, qalanında başlıq+url+mətndən
    if ("msg".equals(ch) && title != null && (title.startsWith("✉") || title.startsWith("💬"))) {
      // A leading ✉ (with an optional variation selector) or 💬 and any following spaces are
      // stripped, then "💬 " is added. Both forms from one sender thus share one title and one id
      // in 5000 to 5899, and a newer message replaces the older one.
      title = "💬 " + title.replaceFirst("^(✉\\uFE0F?|💬)\\s*", "");
      id = Math.abs(title.hashCode() % 900) + 5000;
    } else {
      // Other alerts take ids from 10000 to 1058575, from the low 20 bits of the combined hash, so
      // identical content replaces itself instead of stacking.
      id = 10000 + ((title + "|" + url + "|" + text).hashCode() & 0xFFFFF);
    }
    // Bildirişə cavab üçün göndərənin adı — yalnız DM mesajlarında
    String dmPeer = null;
    if (title != null && title.startsWith("💬 ") && url != null && url.contains("/messages?id="))
      dmPeer = title.substring(3).trim();
    // Mətn gizləmə açıqdırsa bildiriş hamıya eyni, içərik yalnız tətbiqin içində
    String hm = prefs(c).getString("p_n_hide", "");
    // This runs after the id is chosen, so hidden alerts keep their real ids. Clearing dmPeer also
    // removes the reply action, which would otherwise reveal the sender.
    if (hideText(hm, url)) { title = "sözaltı"; text = "yeni bildiriş"; dmPeer = null; }
    NotificationManager nm = c.getSystemService(NotificationManager.class);
    // Creating a channel that already exists leaves its user settings in place, so calling this on
    // every alert only ensures the channel exists.
    nm.createNotificationChannel(new NotificationChannel(CH, "Bildirişlər", NotificationManager.IMPORTANCE_DEFAULT));
    Intent intent = new Intent(c, MainActivity.class).setAction(Intent.ACTION_VIEW).setData(Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // Using id as the request code keeps each notification's PendingIntent separate instead of
    // letting FLAG_UPDATE_CURRENT overwrite the intent of another.
    PendingIntent pi = PendingIntent.getActivity(c, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder b = new Notification.Builder(c, CH)
      .setSmallIcon(R.drawable.splash_logo)
      .setContentTitle(title).setContentText(text)
      .setStyle(new Notification.BigTextStyle().bigText(text))
      .setContentIntent(pi).setAutoCancel(true);
    // Cavab düyməsi — yalnız DM bildirişlərində, Android 12+ panel-içi cavab
    if (dmPeer != null && !dmPeer.isEmpty() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
      android.app.RemoteInput ri = new android.app.RemoteInput.Builder(ReplyReceiver.KEY).setLabel("cavab yaz…").build();
      // The unique data URI keeps these broadcast intents distinct, because extras alone do not
      // make intents differ when the system matches PendingIntents.
      Intent replyIntent = new Intent(c, ReplyReceiver.class)
        .putExtra("peer", dmPeer).putExtra("nid", id)
        .setData(Uri.parse("sozreply://" + id));
      // The reply intent must be mutable so the system can add the typed RemoteInput text when the
      // user replies.
      PendingIntent rpi = PendingIntent.getBroadcast(c, id, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
      b.addAction(new Notification.Action.Builder(null, "cavab ver", rpi).addRemoteInput(ri).setAllowGeneratedReplies(false).build());
    }
    // Qruplaşdırma — növ başına bir qrup
    String grp = "soz_" + ch;
    b.setGroup(grp);
    nm.notify(id, b.build());
    // Qrupun özəti
    PendingIntent opi = PendingIntent.getActivity(c, grp.hashCode(),
      new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    String ctl = "msg".equals(ch) ? "mesajlar" : "news".equals(ch) ? "xəbərlər" : "sözaltı";
    // Each group gets one summary whose id is the group name's hash. GROUP_ALERT_CHILDREN makes
    // only the child alerts sound, not the summary refreshed on each post.
    nm.notify(grp.hashCode(), new Notification.Builder(c, CH)
      .setSmallIcon(R.drawable.splash_logo).setContentTitle(ctl).setGroup(grp).setGroupSummary(true)
      .setGroupAlertBehavior(Notification.GROUP_ALERT_CHILDREN)
      .setContentIntent(opi).setAutoCancel(true).build());
  }
}
