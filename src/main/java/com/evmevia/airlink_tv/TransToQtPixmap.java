/*
 * Forwards screen capture events and frame pixels from AirLinkAct to three native methods. Each
 * frame is first copied out of its ByteBuffer into a Java byte array.
 */
package com.evmevia.airlink_tv;

import android.util.Log;

import java.nio.ByteBuffer;

public class TransToQtPixmap{
  private static final String TAG = TransToQtPixmap.class.getName();

  public static void transToQt(int width, int height, ByteBuffer buffer){
    Log.e(TAG, "transToQt before");
    // Copies capacity bytes starting at the buffer's position, so the whole plane, row padding
    // included, reaches native code along with the padded width.
    byte[] bmpByte = new byte[buffer.capacity()];
    Log.e(TAG, "transToQt step 0");
    buffer.get(bmpByte, 0, bmpByte.length);
    Log.e(TAG, "transToQt step 1");
    callNativeQtCreateFile(width, height, bmpByte);
    Log.e(TAG, "transToQt over");
  }

  public static void ReadyToSendScreenShoot(){
    callNativeGotScreenShotPermission();
  }
  public static void FailedGotScreenShoot(){
    callNativeFailedGotScreenShotPermission();
  }

  private static native void callNativeQtCreateFile(int width, int height, byte[] buffer);
  private static native void callNativeGotScreenShotPermission();
  private static native void callNativeFailedGotScreenShotPermission();
}
