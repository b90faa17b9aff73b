/*
 * Drives screen capture through the same path a real device takes. The test asks for projection
 * consent, answers with a system result that carries a recording IMediaProjection proxy, and then
 * checks what reaches Qt through the "Qt" log tag. The cases cover granted consent creating the
 * "screencap" virtual display and later stopping it, refused consent, a storage directory that
 * cannot be created, and a raw frame handed to Qt.
 */
package com.evmevia.airlink_tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.compat.Compatibility;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.view.Display;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/** Screen capture for mirroring, with the test in the system's part. */
@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureTest {
  /** Asks for consent as Qt does; returns the system's consent request. */
  private static ShadowActivity.IntentForResult askConsent(AirLinkAct act) {
    // startProjection returns 1 and launches the consent screen for a result, which the next line
    // takes as the request.
    assertEquals(1, AirLinkAct.startProjection());
    return shadowOf(act).getNextStartedActivityForResult();
  }

  /** The system's consent: a projection token that answers as IMediaProjection and records the calls. */
  private static Intent consent(List<String> calls) {
    Binder token = new Binder();
    // The proxy answers every IMediaProjection call: asBinder gives back the token, boolean
    // methods report true and all others return null.
    IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
        IMediaProjection.class.getClassLoader(), new Class<?>[] {IMediaProjection.class},
        (proxy, method, args) -> {
          // Each call is recorded by name, which lets the stop test wait for "stop".
          calls.add(method.getName());
          if (method.getName().equals("asBinder")) {
            return token;
          }
          return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
        });
    // Attaching the interface lets code that receives the binder get this proxy back as a local
    // IMediaProjection.
    token.attachInterface(projection, IMediaProjection.class.getName());
    Bundle extras = new Bundle();
    extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
    // devices apply the virtual display's callback rule from targetSdk 34 only
    Compatibility.setOverrides(new Compatibility.ChangeConfig(
        Collections.emptySet(), Collections.singleton(269849258L)));
    return new Intent().putExtras(extras);
  }

  @Test
  public void consentStartsTheCaptureTellsQtAndStopStopsIt() throws Exception {
    AirLinkAct act = Apps.launch();
    ShadowActivity.IntentForResult request = askConsent(act);
    // A copy-on-write list lets the proxy record calls from whichever thread makes them while the
    // test thread polls the list.
    List<String> calls = new CopyOnWriteArrayList<>();
    shadowOf(act).receiveResult(request.intent, Activity.RESULT_OK, consent(calls));
    assertTrue(Apps.log("Qt").contains("callNativeGotScreenShotPermission"));
    assertTrue(Arrays.stream(act.getSystemService(DisplayManager.class).getDisplays())
        .map(Display::getName).anyMatch("screencap"::equals));
    AirLinkAct.stopProjection();
    // The stop may be delivered asynchronously, so the test polls for up to ten seconds instead of
    // asserting at once.
    Apps.await(() -> calls.contains("stop"));
  }

  @Test
  public void storeDirectoryThatCannotBeMadeTellsQt() throws Exception {
    AirLinkAct act = Apps.launch();
    // Resolving "sdcard" under a regular temporary file gives a directory that cannot be created,
    // because its parent is a file.
    File notAFolder = File.createTempFile("storage", null);
    ShadowEnvironment.setExternalStorageDirectory(notAFolder.toPath().resolve("sdcard"));
    shadowOf(act).receiveResult(askConsent(act).intent, Activity.RESULT_OK, consent(new CopyOnWriteArrayList<>()));
    // Even with consent granted, exactly one failure message reaches Qt and no success message
    // does.
    assertEquals(Collections.singletonList("callNativeFailedGotScreenShotPermission"), Apps.log("Qt"));
  }

  @Test
  public void refusedConsentTellsQt() throws Exception {
    AirLinkAct act = Apps.launch();
    shadowOf(act).receiveResult(askConsent(act).intent, Activity.RESULT_CANCELED, null);
    assertTrue(Apps.log("Qt").contains("callNativeFailedGotScreenShotPermission"));
  }

  @Test
  public void frameReachesQtWhole() throws Exception {
    Apps.launch();
    // 3 by 2 pixels at 4 bytes each makes 24 bytes.
    byte[] frame = new byte[4 * 3 * 2];
    long sum = 0;
    for (int i = 0; i < frame.length; i++) {
      // Each byte is the low 8 bits of i times 37. For example, i = 7 gives 259, stored as 3, and
      // it adds 3 to the unsigned sum.
      frame[i] = (byte) (i * 37);
      sum += frame[i] & 0xff;
    }
    TransToQtPixmap.transToQt(3, 2, ByteBuffer.wrap(frame));
    // The log line carries width, height, byte count and the sum, so one dropped or altered byte
    // changes the line.
    assertEquals(Collections.singletonList("callNativeQtCreateFile 3 2 24 " + sum), Apps.log("Qt"));
  }
}
