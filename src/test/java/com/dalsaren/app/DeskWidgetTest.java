/*
 * Checks that each of the desk widget's four buttons starts a view intent for this app's own
 * sozalti link, whose h parameter carries a percent-encoded page hash.
 */
package com.dalsaren.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class DeskWidgetTest {
  @Test public void eachButtonOpensItsDeepLinkInThisApp() {
    Application app = RuntimeEnvironment.getApplication();
    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    // Creates one widget from the layout and takes its inflated view, so its buttons can be
    // clicked directly.
    View v = widgets.getViewFor(widgets.createWidget(DeskWidget.class, R.layout.widget));
    int[] buttons = {R.id.w_yaz, R.id.w_dm, R.id.w_rnd, R.id.w_bell};
    // Percent-encoded hashes: "%23%2Fdm" decodes to "#/dm", which MainActivity.link appends to its
    // home address.
    String[] hashes = {"%23%2Fyaz", "%23%2Fdm", "%23%2Fr", "%23%2Fbildiris"};
    for (int i = 0; i < buttons.length; i++) {
      v.findViewById(buttons[i]).performClick();
      // Each call takes the next started activity, so the i-th click is checked against the i-th
      // intent.
      Intent started = shadowOf(app).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, started.getAction());
      assertEquals("sozalti://go?h=" + hashes[i], started.getDataString());
      // The package restricts the intent to this app, so no other app can answer the link.
      assertEquals("com.dalsaren.app", started.getPackage());
    }
  }
}
