package com.evmevia.airlink_tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start, not a test: serves the update server's files on 127.0.0.1, launches the app's
 * launcher activity pointed at it, and prints what the screen then shows.
 * Run it with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test
  public void start() throws Exception {
    AirLinkAct act = Apps.launch();
    // The flags onCreate set are read back from the window's layout attributes.
    int flags = act.getWindow().getAttributes().flags;
    System.out.println("full screen: " + ((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0));
    System.out.println("keeps the screen on: " + ((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0));
    // Null when the launch ended in the up-to-date log line, and the lines below then throw.
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    System.out.println("dialog: " + shadowOf(dialog).getTitle());
    System.out.println("  " + shadowOf(dialog).getMessage());
    // Both buttons must exist, as on the new-version dialog.
    System.out.println("  [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
        + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
  }
}
