package com.evmevia.airlink_tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import updateserver.UpdateServer;

/** Launches the app as Android does, pointed at the stand-in update server, and waits on it. */
final class Apps {
  static AirLinkAct launch() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    // Starts whatever the manifest names as launcher; the cast below fails if that is not
    // AirLinkAct.
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    AirLinkAct act = (AirLinkAct) controller.get();
    // Set before setup(), which runs onCreate, so the launch's update check reaches the local
    // server.
    act.mUpdateManager = new UpdateManager(act);
    act.mUpdateManager.downPath = UpdateServer.start();
    act.mUpdateManager.savePath = new File(app.getCacheDir(), "airlink") + "/";
    controller.setup();
    // the launch's update check ends in the new-version dialog, or in a log line when current
    await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
        || log("Updater").contains("You have newest versoin."));
    return act;
  }

  /** Runs the main looper until shown holds, for at most ten seconds. */
  static void await(BooleanSupplier shown) throws InterruptedException {
    // 200 rounds of 50 ms make the ten seconds; idling first runs posted work before each check.
    for (int i = 0; i < 200; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (shown.getAsBoolean()) {
        return;
      }
      Thread.sleep(50);
    }
    throw new AssertionError("not shown within ten seconds");
  }

  /** The messages logged under tag: "Qt" for what the Qt side received. */
  static List<String> log(String tag) {
    return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
  }
}
