package com.dalsaren.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import site.Site;

/** Tests whose jobs call the site: the stand-in runs for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class OnSite {
  Site site;
  Application app;

  @Before public void startSite() throws Exception {
    site = Site.start();
    app = RuntimeEnvironment.getApplication();
  }

  @After public void stopSite() { site.stop(); }

  /** Runs the main looper until the background work that a job started is done. */
  static void await(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    if (!done.getAsBoolean()) throw new AssertionError("timed out");
  }
}
