/*
 * Runs NotifyJob's periodic check against the in-memory site and inspects what it posts. Each test
 * switches on only the checks it covers, through the same "p_" preferences the web bridge writes.
 * It then feeds the site, runs the job as the system would and compares sorted alert lines.
 * Several tests begin with a run that posts nothing, so later runs alert only on what is new. The
 * last test calls notify directly for its log and grouping.
 */
package com.dalsaren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import site.Site.Story;

public class NotifyJobTest extends OnSite {
  SharedPreferences p() { return NotifyJob.prefs(app); }

  /** A web setting, as the site stores it through MainActivity's bridge. */
  void web(String key, String value) { p().edit().putString("p_" + key, value).apply(); }

  /** Only the site's checks that a test names stay on. */
  void only(String... on) {
    // Only these three checks are switched off here; any other key is set only when a test names
    // it.
    for (String k : new String[] {"n_topics", "n_news", "n_breaking"}) web(k, "false");
    for (String k : on) web(k, "true");
  }

  NotificationManager nm() { return app.getSystemService(NotificationManager.class); }

  /** Runs the check as the system does; returns the alerts it posted. */
  List<String> run() throws Exception {
    // Clearing first makes shown() return only this run's alerts.
    nm().cancelAll();
    NotifyJob job = Robolectric.setupService(NotifyJob.class);
    // True means the job goes on in the background, so the test then polls until it reports itself
    // finished.
    assertTrue(job.onStartJob(null));
    await(() -> shadowOf(job).getIsJobFinished());
    return shown();
  }

  /** "title | text | link" of each alert shown (group summaries aside), marked when it offers a reply. */
  List<String> shown() {
    List<String> out = new ArrayList<>();
    // Single alerts have the FLAG_GROUP_SUMMARY bit clear; summaries made for grouping are
    // skipped.
    for (Notification n : shadowOf(nm()).getAllNotifications())
      if ((n.flags & Notification.FLAG_GROUP_SUMMARY) == 0) out.add(line(n));
    // Sorting removes any dependence on posting order, so results compare with List.of.
    Collections.sort(out);
    return out;
  }

  static String line(Notification n) {
    return n.extras.getString(Notification.EXTRA_TITLE) + " | " + n.extras.getString(Notification.EXTRA_TEXT)
        + " | " + shadowOf(n.contentIntent).getSavedIntent().getDataString() + (n.actions == null ? "" : " +reply");
  }

  static Story story(String slug, String titleAz, int outlets, String cat) {
    // slugAz is slug + "-az", so alerts built from the Azerbaijani fields link to e.g.
    // ".../xeber/a-az".
    return new Story(slug, slug + "-az", "Story " + slug, titleAz, cat, outlets);
  }

  @Test public void scheduleKeepsOnePeriodicJobUnlessSwitchAndRadarAreOff() {
    JobScheduler js = app.getSystemService(JobScheduler.class);
    NotifyJob.schedule(app);
    // Scheduling twice must leave a single job under NotifyJob.ID.
    NotifyJob.schedule(app);
    assertEquals(1, js.getAllPendingJobs().size());
    JobInfo job = js.getPendingJob(NotifyJob.ID);
    assertTrue(job.isPeriodic() && job.isPersisted());
    // 15 minutes: 15 * 60 * 1000 = 900000 ms.
    assertEquals(15 * 60 * 1000L, job.getIntervalMillis());
    p().edit().putBoolean("notify", false).apply();
    // With the master switch off and no keyword set, scheduling cancels the job.
    NotifyJob.schedule(app);
    assertNull(js.getPendingJob(NotifyJob.ID));
  }

  @Test public void quietHoursPostNothingAndTheMasterSwitchLeavesOnlyTheRadar() throws Exception {
    site.story(story("a", "Neft bahalaşdı", 1, "economy"));
    web("n_quiet", "true");
    TimeZone saved = TimeZone.getDefault();
    int utc = ZonedDateTime.now(ZoneOffset.UTC).getHour();
    try {
      for (int hour : new int[] {3, 12}) {
        // Picks a GMT offset that makes the local hour equal hour. With UTC at 20 and hour 3,
        // floorMod(3 - 20 + 12, 24) - 12 = 19 - 12 = 7, so GMT+07:00 gives 20 + 7 = 27, i.e. 3.
        // Offsets stay in -12..+11, and %+03d writes them as "+07" or "-05".
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", Math.floorMod(hour - utc + 12, 24) - 12)));
        // Hour 3 falls in quiet hours and hour 12 does not.
        assertEquals(hour < 8 ? 0 : 1, run().size());    // the live news, at 12 only
      }
    } finally { TimeZone.setDefault(saved); }

    web("n_quiet", "false");
    web("newsKw", "neft");
    // Master switch off: the site's checks stop while the keyword radar still runs.
    p().edit().putBoolean("notify", false).apply();
    run();                                               // the radar's first run records
    site.story(story("b", "Neft yenə bahalaşdı", 7, "economy"));   // breaking, were the site's checks on
    // Exactly one line is expected, the radar's, titled with its keyword.
    assertEquals(List.of("açar söz: neft | Neft yenə bahalaşdı | https://portal.example/xeber/b-az"), run());
  }

  @Test public void revivedTopicAlertsOnceAnHour() throws Exception {
    only("n_topics");
    site.topic(7, "Neft");
    // Entry ids count up from 100, so this first entry is 101; the run records it without
    // alerting.
    site.entry(7);
    assertEquals(List.of(), run());
    int entry = site.entry(7);
    // The second entry, 102, revives the topic and its link points to that entry.
    assertEquals(List.of("Başlıq canlandı | Neft | https://portal.example/entry/" + entry), run());
    site.entry(7);
    // A third entry within the same hour posts nothing.
    assertEquals(List.of(), run());
  }

  @Test public void liveNewsAlertsOnceInThreeHours() throws Exception {
    only("n_news");
    site.story(story("a", "Neft bahalaşdı", 3, "economy"));
    // The alert takes the Azerbaijani title and slug from the site's news list.
    assertEquals(List.of("sözaltı xəbər | Neft bahalaşdı | https://portal.example/xeber/a-az"), run());
    site.story(story("b", "Qaz ucuzlaşdı", 5, "economy"));
    // b has more outlets and now leads the list, but within three hours of the last alert nothing
    // is posted.
    assertEquals(List.of(), run());
    p().edit().putLong("last_n", 0).apply();            // three hours on: the new first item, once
    assertEquals(List.of("sözaltı xəbər | Qaz ucuzlaşdı | https://portal.example/xeber/b-az"), run());
    p().edit().putLong("last_n", 0).apply();
    // After another reset the first item is still b, which was already announced.
    assertEquals(List.of(), run());
  }

  @Test public void newsTiersAlertUpToTheirDailyLimits() throws Exception {
    // n_multi and n_az are outside only()'s off-list and are switched on here by name.
    only("n_breaking", "n_multi", "n_az");
    assertEquals(List.of(), run());                    // the first run records
    // b1..b4 get 6 to 9 outlets, m1..m3 get 4, a1..a3 are azerbaijan stories with 2, and x with 1
    // matches no tier.
    for (int i = 1; i <= 4; i++) site.story(story("b" + i, "Son " + i, 5 + i, "world"));
    for (int i = 1; i <= 3; i++) site.story(story("m" + i, "Çox " + i, 4, "world"));
    for (int i = 1; i <= 3; i++) site.story(story("a" + i, "Bakı " + i, 2, "azerbaijan"));
    site.story(story("x", "Tək", 1, "world"));
    List<String> alerts = run();
    // 3 breaking + 2 multi-source + 2 Azerbaijan = 7, one fewer than each tier was fed.
    assertEquals(7, alerts.size());
    assertEquals(3, alerts.stream().filter(a -> a.startsWith("⚡ son dəqiqə | ")).count());
    assertEquals(2, alerts.stream().filter(a -> a.startsWith("4 mənbə yazır | ")).count());
    assertEquals(2, alerts.stream().filter(a -> a.startsWith("sözaltı · Azərbaycan | ")).count());
    // b4 has the most outlets (9); breaking alerts use the English title and slug, "Story b4" and
    // b4.
    assertTrue(alerts.contains("⚡ son dəqiqə | Story b4 | https://portal.example/xeber/b4"));
  }

  @Test public void keywordRadarMatchesWordStartsOncePerStoryFiveADay() throws Exception {
    only();
    // Two comma-separated keywords.
    web("newsKw", "Neft, səz");
    site.story(story("old", "Neft köhnə", 1, "economy"));
    assertEquals(List.of(), run());                    // the first run records
    // The expected lines show "Azneft" (neft inside the word) gets nothing, while "Sezgi" counts
    // as a match for "səz".
    site.story(story("in", "Azneft hesabat verdi", 1, "economy"));
    site.story(story("fold", "Sezgi yanıltmadı", 1, "economy"));
    site.story(story("n1", "Neftçalada yağış", 1, "economy"));
    assertEquals(List.of("açar söz: neft | Neftçalada yağış | https://portal.example/xeber/n1-az",
        "açar söz: səz | Sezgi yanıltmadı | https://portal.example/xeber/fold-az"), run());
    // The same stories again: each story alerts only once.
    assertEquals(List.of(), run());
    for (int i = 2; i <= 5; i++) site.story(story("n" + i, "Neft " + i, 1, "economy"));
    // Two alerts today leave three of the five, so one of n2..n5 is dropped.
    assertEquals(3, run().size());
  }

  @Test public void jackpotAlertsWhenTheLastWinIsNewer() throws Exception {
    only();
    web("n_jack", "true");
    // Win at t = 1000; the first run records it.
    site.win("Aysel", 5000, 1000);
    assertEquals(List.of(), run());
    site.win("Kamal", 7000, 2000);
    // t = 2000 is newer than the recorded 1000, so the win is announced with name and amount.
    assertEquals(List.of("kazino cekpotu | Kamal cekpotu qazandı: +7000 | https://portal.example/casino/"), run());
  }

  @Test public void directMessagesAlertWithAReplyActionWhilePushIsNotRegistered() throws Exception {
    only();
    // The session cookie for portal.example; bell.php answers 401 without one.
    CookieManager.getInstance().setCookie("https://portal.example/", site.user("Aysel"));
    site.message("Kamal", "Aysel", "salam");
    assertEquals(List.of(), run());                    // the first poll records
    site.message("Kamal", "Aysel", "necəsən?");
    // The bell item carries Kamal's newest text, and the link comes from its href on the portal.
    assertEquals(List.of("💬 Kamal | necəsən? | https://portal.example/messages?id=Kamal +reply"), run());
    Notification.Action reply = shadowOf(nm()).getAllNotifications().stream()
        .filter(n -> n.actions != null).findFirst().get().actions[0];
    assertEquals("cavab ver", reply.title.toString());
    // The RemoteInput key must equal ReplyReceiver.KEY, under which the receiver reads the typed
    // text.
    assertEquals(ReplyReceiver.KEY, reply.getRemoteInputs()[0].getResultKey());
  }

  @Test public void notifyKeepsTheLogHidesMessageTextAndSummarisesGroups() throws Exception {
    // 81 calls, one more than the log keeps.
    for (int i = 1; i <= 81; i++) NotifyJob.notify(app, 0, "t" + i, "x", "https://portal.example/entry/" + i);
    JSONArray log = new JSONArray(p().getString("notif_log", "[]"));
    // The oldest entry is dropped; index 0 holds the newest, t81.
    assertEquals(80, log.length());
    assertEquals("t81", log.getJSONObject(0).getString("title"));

    nm().cancelAll();
    // n_hide "msg" replaces a message alert's title and text with generic ones while keeping its
    // link.
    web("n_hide", "msg");
    NotifyJob.notify(app, 0, "💬 Kamal", "salam", "https://portal.example/messages?id=Kamal");
    NotifyJob.notify(app, 0, "⚡ son dəqiqə", "Neft", "https://portal.example/xeber/neft");
    // The news alert is posted unchanged.
    assertEquals(List.of("sözaltı | yeni bildiriş | https://portal.example/messages?id=Kamal",
        "⚡ son dəqiqə | Neft | https://portal.example/xeber/neft"), shown());
    // The group summary is posted under the hash of its group key, "soz_msg".
    Notification summary = shadowOf(nm()).getNotification("soz_msg".hashCode());
    assertNotNull(summary);
    assertEquals("soz_msg", summary.getGroup());
    assertEquals("mesajlar", summary.extras.getString(Notification.EXTRA_TITLE));
  }
}
