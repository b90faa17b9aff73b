package com.evmevia.airlink_tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1 to 3: the launch, the update check and the update download. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  @Test
  public void launchGoesFullScreenKeepsItsUpdateManagerChecksForUpdateAndSetsUpCapture() throws Exception {
    AirLinkAct act = Apps.launch();
    UpdateManager kept = act.mUpdateManager;
    int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    assertEquals(flags, act.getWindow().getAttributes().flags & flags);
    Apps.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    assertEquals(act.getString(R.string.szupdate), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    assertSame(kept, act.mUpdateManager);
    assertEquals(1, AirLinkAct.startProjection());
  }
}
