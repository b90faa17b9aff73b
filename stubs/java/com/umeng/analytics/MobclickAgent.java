/*
 * Stand-in for the Umeng analytics SDK's MobclickAgent (the 5.x line, which no registry serves):
 * each call writes the event and its values to Android's log under the tag "MobclickAgent".
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {
  private static final String TAG = "MobclickAgent";

  public static void onResume(Context context) {
    Log.i(TAG, "onResume " + context.getClass().getSimpleName());
  }

  public static void onPause(Context context) {
    Log.i(TAG, "onPause " + context.getClass().getSimpleName());
  }

  public static void onEvent(Context context, String eventId) {
    Log.i(TAG, "onEvent " + eventId);
  }

  public static void onEventValue(Context context, String id, Map<String, String> map, int duration) {
    Log.i(TAG, "onEventValue " + id + " " + map + " " + duration);
  }

  public static void setDebugMode(boolean debug) {
    Log.i(TAG, "setDebugMode " + debug);
  }

  public static void updateOnlineConfig(Context context) {
    Log.i(TAG, "updateOnlineConfig " + context.getClass().getSimpleName());
  }
}
