/*
 * Drives MainActivity under Robolectric. It checks which URL the WebView loads for launcher and
 * link intents, and how the splash and push setup follow the first finished page. It also checks
 * how the JavaScript bridge stores settings and reschedules the check job, and that the splash
 * paints its logo. finishPage plays the WebView's part by calling onPageFinished itself.
 */
package com.dalsaren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.webkit.WebView;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  static ActivityController<MainActivity> start(Intent it) {
    // setup() takes the activity through create, start and resume, so onCreate has loaded the
    // first URL and scheduled the job before any assertion.
    return Robolectric.buildActivity(MainActivity.class, it).setup();
  }

  static void finishPage(MainActivity a) {
    ShadowWebView w = shadowOf(a.web);
    // The shadow WebView loads nothing, so the client's callback is invoked by hand with the last
    // requested URL.
    w.getWebViewClient().onPageFinished(a.web, w.getLastLoadedUrl());
  }

  static JobScheduler jobs() {
    return RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
  }

  @Test public void launcherOpensHomeUnderSplashThatLeavesAfterThePage() {
    MainActivity a = start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
    assertEquals("https://site.example/", shadowOf(a.web).getLastLoadedUrl());
    SplashView splash = a.splash;
    assertNotNull(splash.getParent());
    assertNotNull(jobs().getPendingJob(NotifyJob.ID));
    finishPage(a);
    assertNotNull("the splash fades out after the page, never at once", splash.getParent());
    // fcm_ok is unset in a fresh test, so onPageFinished calls PushService.ensure, which must have
    // stored a token.
    assertNotNull("push token fetched after the page", NotifyJob.prefs(a).getString("fcm_token", null));
    // Advances the main looper by 770 ms, after which the splash's dismissal must have detached it
    // from the root.
    ShadowLooper.idleMainLooper(450 + 320, TimeUnit.MILLISECONDS);
    assertNull(splash.getParent());
  }

  @Test public void deskWidgetAndNotificationLinksOpenTheirPages() {
    ActivityController<MainActivity> c = start(new Intent(Intent.ACTION_VIEW, Uri.parse("sozalti://go?h=%23%2Fdm")));
    // getQueryParameter decodes "%23%2Fdm" to "#/dm", which link appends to HOME.
    assertEquals("https://site.example/#/dm", shadowOf(c.get().web).getLastLoadedUrl());
    // newIntent reaches onNewIntent on the running activity, which loads the https link unchanged.
    c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/messages?id=Ali")));
    assertEquals("https://portal.example/messages?id=Ali", shadowOf(c.get().web).getLastLoadedUrl());
  }

  @Test public void bridgeStoresSettingsAndHandsBackTheLog() throws Exception {
    MainActivity a = start(new Intent(Intent.ACTION_MAIN)).get();
    // The object registered under "Android" in onCreate, the same one the page's JavaScript calls.
    MainActivity.Bridge b = (MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("Android");
    b.setPref("newsKw", "neft, qaz");
    b.setNotify(false);
    assertEquals("neft, qaz", NotifyJob.prefs(a).getString("p_newsKw", null));
    // With the master switch off, a non-empty keyword alone keeps the job scheduled; clearing it
    // cancels the job.
    assertNotNull("keyword radar keeps the job", jobs().getPendingJob(NotifyJob.ID));
    b.setPref("newsKw", "");
    assertNull(jobs().getPendingJob(NotifyJob.ID));
    NotifyJob.notify(a, 1, "Başlıq canlandı", "neft", "https://portal.example/entry/5");
    assertEquals("https://portal.example/entry/5", new JSONArray(b.notifLog()).getJSONObject(0).getString("url"));
  }

  /**
   * NATIVE graphics mode makes Canvas drawing write real pixels into the bitmap.
   */
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  @Test public void splashDrawsTheLogoOnceFadedIn() throws Exception {
    SplashView s = new SplashView(RuntimeEnvironment.getApplication());
    s.layout(0, 0, 360, 640);
    Thread.sleep(600);   // its frames follow the wall clock
    Bitmap bm = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
    s.draw(new Canvas(bm));
    // The probe sits at the horizontal centre and 42% of the height: 640 * 0.42 = 268.8 truncates
    // to 268, so the pixel read is (180, 268).
    assertEquals("splash_logo, opaque at the centre", 0xFF3DDC97, bm.getPixel(180, (int) (640 * 0.42f)));
  }
}
