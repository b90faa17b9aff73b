/*
 * Checks, under Robolectric, the static methods AirLinkAct exposes for minimising, the status
 * notification, analytics, display size and requested orientation. Every test first launches the
 * activity through Apps.launch. It then reads the effect from Robolectric shadows or from the log
 * lines that Apps collects by tag.
 */
package com.evmevia.airlink_tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ActivityInfo;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

/** Minimise, notification, analytics, display size and orientation, as Qt calls them. */
@RunWith(RobolectricTestRunner.class)
public class AirLinkActTest {
  @Test
  public void miniMovesTheTaskToTheBack() throws Exception {
    AirLinkAct act = Apps.launch();
    // mini takes no activity argument, so the assertion shows that the static call reaches the
    // instance Apps.launch created.
    AirLinkAct.mini();
    assertTrue(shadowOf(act).isTaskMovedToBack());
  }

  @Test
  public void notifyPostsTheOngoingNotificationWithEachIconAndCancelsIt() throws Exception {
    AirLinkAct act = Apps.launch();
    ShadowNotificationManager posted =
        shadowOf((NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE));
    // Kind 1 posts notification id 1 with the given title and text, the first icon and the ongoing
    // flag. Tapping it reopens AirLinkAct.
    AirLinkAct.notify(1, "AirLink", "mirroring");
    Notification shown = posted.getNotification(1);
    assertEquals("AirLink", shown.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("mirroring", shown.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(R.drawable.icon, shown.getSmallIcon().getResId());
    assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertEquals(AirLinkAct.class.getName(),
        shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    // Kind 2 posts again under the same id 1, so the test reads id 1 back and only the small icon
    // has changed to icon2.
    AirLinkAct.notify(2, "AirLink", "stopped");
    assertEquals(R.drawable.icon2, posted.getNotification(1).getSmallIcon().getResId());
    // With kind 3 the test expects no notification left, so the count drops from one to zero; the
    // empty title and text are not checked.
    AirLinkAct.notify(3, "", "");
    assertEquals(0, posted.size());
  }

  @Test
  public void analyticsReachMobclickAgent() throws Exception {
    Apps.launch();
    // Each static call must reach MobclickAgent once and in the order made, and the activity's
    // simple class name stands in the lines that carry a context.
    AirLinkAct.OnResume();
    AirLinkAct.OnPause();
    AirLinkAct.OnEvent("connect");
    AirLinkAct.OnEventValue("mirror", 42);
    AirLinkAct.SetDebugMode(true);
    AirLinkAct.UpdateOnlineConfig();
    // OnEventValue passes an empty map, printed as {}, and the value 42 as the duration.
    assertEquals(Arrays.asList("onResume AirLinkAct", "onPause AirLinkAct", "onEvent connect",
        "onEventValue mirror {} 42", "setDebugMode true", "updateOnlineConfig AirLinkAct"),
        Apps.log("MobclickAgent"));
  }

  @Test
  @Config(qualifiers = "w480dp-h800dp-mdpi")
  public void displaySizeIsTheScreensInPixels() throws Exception {
    Apps.launch();
    assertEquals(480, AirLinkAct.getDisplaySize_Width());
    assertEquals(800, AirLinkAct.getDisplaySize_Height());
  }

  @Test
  public void orientationIsSetAsRequested() throws Exception {
    AirLinkAct act = Apps.launch();
    // Each setter replaces the previous request, so the three asserts also show that a later call
    // overrides an earlier one.
    AirLinkAct.setScreenOrientationLANDSCAPE();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, act.getRequestedOrientation());
    AirLinkAct.setScreenOrientationPORTRAIT();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, act.getRequestedOrientation());
    AirLinkAct.setScreenOrientationUNSPECIFIED();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, act.getRequestedOrientation());
  }
}
