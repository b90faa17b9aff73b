/*
 * Tests the launch, the update check, and the update download and install against the local update
 * server that Apps.launch points UpdateManager at. With the served version newer than the
 * installed one, the launch check ends in the update dialog, and the tests drive it by pressing
 * its buttons or by calling checkUpdate with 0 or 1. Outcomes are read from the latest alert
 * dialog, the next started activity and the "Qt" log tag, with Apps.await polling while background
 * work finishes.
 */
package com.evmevia.airlink_tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.WindowManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import updateserver.UpdateServer;

/** The launch, the update check, the update download and install. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  private static AlertDialog shown() {
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  /**
   * Runs the main looper after the click, so that work the handler posts has run before the caller
   * asserts.
   */
  private static void press(int button) throws InterruptedException {
    shown().getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void launchGoesFullScreenKeepsItsUpdateManagerChecksForUpdateAndSetsUpCapture() throws Exception {
    AirLinkAct act = Apps.launch();
    // Kept to show that the launch does not replace the UpdateManager that Apps.launch installed
    // before setup.
    UpdateManager kept = act.mUpdateManager;
    int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    assertEquals(flags, act.getWindow().getAttributes().flags & flags);
    // The szupdate title shows that the check run by the launch found a newer version on the
    // server.
    assertEquals(act.getString(R.string.szupdate), shadowOf(shown()).getTitle());
    assertSame(kept, act.mUpdateManager);
    // A return of 1 shows that capture is ready right after launch.
    assertEquals(1, AirLinkAct.startProjection());
  }

  @Test
  public void newerVersionAsksWithTheResourcesStringsAndLaterTellsQt() throws Exception {
    AirLinkAct act = Apps.launch();
    assertEquals(act.getString(R.string.updateMsg), shadowOf(shown()).getMessage());
    assertEquals(act.getString(R.string.szdl), shown().getButton(AlertDialog.BUTTON_POSITIVE).getText());
    assertEquals(act.getString(R.string.szlater), shown().getButton(AlertDialog.BUTTON_NEGATIVE).getText());
    press(AlertDialog.BUTTON_NEGATIVE);
    // Declining the offer reports updateMsgNo 1 to Qt; the report may come after the click, hence
    // the wait.
    Apps.await(() -> Apps.log("Qt").contains("updateMsgNo 1"));
  }

  @Test
  public void focusedCheckGoesStraightToTheDownload() throws Exception {
    AirLinkAct act = Apps.launch();
    // Argument 1 skips the offer dialog: the download starts, showing the szsoftupdate progress
    // dialog, and then the installer opens.
    AirLinkAct.checkUpdate(1);
    Apps.await(() -> shadowOf(act).peekNextStartedActivity() != null);
    assertEquals(act.getString(R.string.szsoftupdate), shadowOf(shown()).getTitle());
  }

  @Test
  public void checkFromQtWhenCurrentSaysSo() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    // A versionCode of 2, set before launch, makes the installed app current against the served
    // version.json, so the check ends in the "newest version" tip.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
    AirLinkAct act = Apps.launch();
    AirLinkAct.checkUpdate(0);
    Apps.await(() -> shown() != null);
    assertEquals(act.getString(R.string.sztip), shadowOf(shown()).getTitle());
    assertEquals(act.getString(R.string.sznewestver), shadowOf(shown()).getMessage());
    assertEquals(act.getString(R.string.szok), shown().getButton(AlertDialog.BUTTON_POSITIVE).getText());
  }

  @Test
  public void checkFromQtWithoutNetworkLetsTheNextCheckRun() throws Exception {
    AirLinkAct act = Apps.launch();
    ConnectivityManager connectivity = act.getSystemService(ConnectivityManager.class);
    NetworkInfo network = connectivity.getActiveNetworkInfo();
    // With no active network, the check must still finish and clear bInJniCheck, or a later check
    // from Qt would not run.
    shadowOf(connectivity).setActiveNetworkInfo(null);
    AirLinkAct.checkUpdate(1);
    Apps.await(() -> !act.mUpdateManager.bInJniCheck);
    shadowOf(connectivity).setActiveNetworkInfo(network);
    // Restoring the network and checking again must reach the installer, which shows that the
    // earlier failed check left nothing blocking.
    AirLinkAct.checkUpdate(1);
    Apps.await(() -> shadowOf(act).peekNextStartedActivity() != null);
  }

  @Test
  public void downloadSavesTheApkAndStartsTheInstaller() throws Exception {
    AirLinkAct act = Apps.launch();
    press(AlertDialog.BUTTON_POSITIVE);
    Apps.await(() -> shadowOf(act).peekNextStartedActivity() != null);
    // The installer is an ACTION_VIEW intent on a file URI of the apk under savePath, typed as an
    // Android package archive.
    Intent installer = shadowOf(act).getNextStartedActivity();
    File apk = new File(act.mUpdateManager.savePath, "airlink2.apk");
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    assertEquals("file://" + apk, installer.getData().toString());
    assertEquals("application/vnd.android.package-archive", installer.getType());
    // Byte-for-byte equality with the served file shows that the whole download was written.
    assertArrayEquals(Files.readAllBytes(UpdateServer.FILES.resolve("airlink2.apk")), Files.readAllBytes(apk.toPath()));
  }

  @Test
  public void downloadKeepsATamperedApkNameInsideSavePath() throws Exception {
    AirLinkAct act = Apps.launch();
    AlertDialog launchDialog = shown();
    act.mUpdateManager.downPath = UpdateServer.URL + "tampered/"; // its apkname is ../airlink2.apk
    AirLinkAct.checkUpdate(0);
    // Waits for a dialog other than the launch one, meaning the check against the tampered
    // version.json has finished.
    Apps.await(() -> shown() != launchDialog);
    press(AlertDialog.BUTTON_POSITIVE);
    Apps.await(() -> shadowOf(act).peekNextStartedActivity() != null);
    File apk = new File(act.mUpdateManager.savePath, "airlink2.apk");
    assertEquals("file://" + apk, shadowOf(act).getNextStartedActivity().getData().toString());
    assertTrue(apk.isFile());
    // The apk must land in savePath itself and not one directory above, despite the "../" in the
    // served name.
    assertFalse(new File(apk.getParentFile().getParentFile(), "airlink2.apk").exists());
  }

  @Test
  public void cancelledDownloadTellsQtAndTheNextDownloadStillInstalls() throws Exception {
    AirLinkAct act = Apps.launch();
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals(act.getString(R.string.szsoftupdate), shadowOf(shown()).getTitle());
    // The negative button on the progress dialog cancels the download, which reports updateMsgNo 2
    // to Qt.
    press(AlertDialog.BUTTON_NEGATIVE);
    Apps.await(() -> Apps.log("Qt").contains("updateMsgNo 2"));
    Thread.sleep(500); // the cancelled download ends, and what it started is set aside
    shadowOf(Looper.getMainLooper()).idle();
    // Clearing started activities keeps anything from the cancelled download from satisfying the
    // next wait.
    shadowOf(act).clearNextStartedActivities();
    // A fresh focused check must still reach the installer after a cancellation.
    AirLinkAct.checkUpdate(1);
    Apps.await(() -> shadowOf(act).peekNextStartedActivity() != null);
  }

  @Test
  public void failedDownloadShowsTheError() throws Exception {
    AirLinkAct act = Apps.launch();
    // Pointing apkUrl at a file the server lacks makes the download get a 404.
    act.mUpdateManager.apkUrl = UpdateServer.URL + "missing.apk";
    press(AlertDialog.BUTTON_POSITIVE);
    // The failure shows the errorStr message in a dialog titled sztip; polling covers the
    // background thread reporting it.
    Apps.await(() -> act.getString(R.string.errorStr).equals(shadowOf(shown()).getMessage()));
    assertEquals(act.getString(R.string.sztip), shadowOf(shown()).getTitle());
  }
}
