package com.dalsaren.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command, not part of the test run: starts MainActivity as the launcher does,
 * or with the link given as -Dlink=..., lets the page finish and prints what the app shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void start() {
    String link = System.getProperty("link", "");
    MainActivity a = MainActivityTest.start(link.isEmpty()
        ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        : new Intent(Intent.ACTION_VIEW, Uri.parse(link))).get();
    SplashView splash = a.splash;
    MainActivityTest.finishPage(a);
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    System.out.println("page loaded: " + shadowOf(a.web).getLastLoadedUrl());
    System.out.println("splash gone: " + (splash.getParent() == null));
    System.out.println("check job scheduled: " + (MainActivityTest.jobs().getPendingJob(NotifyJob.ID) != null));
  }
}
