/*
 * Qt-hosted activity whose static entry points act on the stored instance: an ongoing
 * notification, minimizing the app, analytics calls, display size and orientation, update checks
 * through UpdateManager, and screen capture. Capture runs in three steps. startProjection asks the
 * user for consent. onActivityResult turns the granted result into a virtual display that renders
 * into an ImageReader. Each new frame is then handed, on the capture looper thread, to
 * TransToQtPixmap, which passes the pixels to native code. stopProjection ends capture by posting
 * to that same thread, and every static method needs the constructor and onCreate to have run
 * first.
 */
package com.evmevia.airlink_tv;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.qtproject.qt5.android.bindings.QtActivity;

public class AirLinkAct extends QtActivity {
  private static final String TAG = AirLinkAct.class.getName();
  /**
   * Set by each constructor call; every static method below reaches the activity through it.
   */
  private static AirLinkAct m_instance;
  /**
   * Created once together with m_notificationManager and then reused, so each notifyNew call
   * overwrites the previous title, text and icon.
   */
  private static Notification.Builder m_builder;
  private static NotificationManager m_notificationManager;
  public UpdateManager mUpdateManager;

  /**
   * Links the consent activity started in startProjection to its result in onActivityResult.
   */
  private static final int REQUEST_CODE = 100;
  private MediaProjectionManager mProjectionManager;

  private ImageReader mImageReader;

  private int mWidth;
  private int mHeight;
  /**
   * Running count of frames passed to native code, used only in log lines.
   */
  private static int IMAGES_PRODUCED;

  public static TransToQtPixmap m_transImageToQt;
  private static MediaProjection MEDIA_PROJECTION;
  private static String STORE_DIRECTORY;
  /**
   * Handler on the capture looper thread started in onCreate; virtual display callbacks, frame
   * callbacks and stopProjection all run there.
   */
  private static Handler mHandler;
  /**
   * Set while a frame is being read; a callback that finds it set returns without acquiring an
   * image.
   */
  private static boolean s_bInFunReadImage;

  public AirLinkAct() {
    m_instance = this;
    s_bInFunReadImage = false;
    String msg = String.format("AirLinkAct ctor. cur ver = %d, need min ver = %d",
        Build.VERSION.SDK_INT, 8);
    Log.i("AirLink", msg);
  }

  /**
   * focus 1 makes a found update skip the confirmation dialog and start downloading at once; any
   * other value asks first.
   */
  public static void checkUpdate(int focus) {
    Log.i("AirLink", "checkUpdate called");
    m_instance.mUpdateManager.isFocusUpdate = (focus == 1);
    m_instance.mUpdateManager.checkUpdateJni();
  }

  public static void mini() {
    Log.i("AirLink", "mini called");
    // moveTaskToBack(true) sends the whole task to the background without finishing it, even when
    // this is not the task's root activity.
    m_instance.moveTaskToBack(true);
  }

  /**
   * Below API 14 the call does nothing.
   */
  public static void notify(int icontype, String t, String s) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
      notifyNew(icontype, t, s);
  }

  /**
   * icontype 3 removes the notification. 1 and 2 post or update it with icon or icon2, and any
   * other value keeps whatever icon the shared builder last had. All calls use notification id 1,
   * so there is at most one such notification.
   */
  public static void notifyNew(int icontype, String t, String s) {
    if (m_notificationManager == null) {
      m_notificationManager =
          (NotificationManager) m_instance.getSystemService(Context.NOTIFICATION_SERVICE);
      m_builder = new Notification.Builder(m_instance);
    }
    if (icontype == 3) {
      Log.i("AirLink", "cancel notify");
      m_notificationManager.cancel(1);
    } else {
      Intent notificationIntent = new Intent(m_instance, AirLinkAct.class);
      // CLEAR_TOP with SINGLE_TOP brings the running instance forward when the notification is
      // tapped, instead of stacking a new one.
      notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      PendingIntent intent =
          PendingIntent.getActivity(m_instance, 0, notificationIntent, 0);
      m_builder.setContentIntent(intent);
      if (icontype == 1) {
        m_builder.setSmallIcon(R.drawable.icon);
      } else if (icontype == 2) {
        m_builder.setSmallIcon(R.drawable.icon2);
      }
      m_builder.setContentTitle(t);
      m_builder.setContentText(s);
      // Ongoing means the user cannot swipe it away; only icontype 3 removes it.
      m_builder.setOngoing(true);
      m_notificationManager.notify(1, m_builder.getNotification());
      String cnt = "notifynew (" + t + "): " + s;
      Log.i("AirLink", cnt);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Log.i("AirLink", "AirLinkAct addFlags");
    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    if (mUpdateManager == null)
      mUpdateManager = new UpdateManager(this);

    // Starts the automatic background check; bInJniCheck is false here, so no dialog appears when
    // the app is already newest.
    mUpdateManager.checkUpdateInfo();

    // MediaProjection exists from API 21; below that mProjectionManager stays null and
    // startProjection returns 0.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      mProjectionManager = (MediaProjectionManager) getSystemService
          (Context.MEDIA_PROJECTION_SERVICE);
      // background looper thread that receives the captured frames
      new Thread() {
        @Override
        public void run() {
          // Looper.prepare must come before the Handler is created so the Handler binds to this
          // thread's queue; loop then keeps the thread alive serving it.
          Looper.prepare();
          mHandler = new Handler();
          Looper.loop();
        }
      }.start();
    }
    // dm is filled by getDisplaySize_Width; getDisplaySize_Height only reads it.
    dm = new DisplayMetrics();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_CODE) {
      // A null projection goes to the else branch and is reported to native code as a failure.
      MEDIA_PROJECTION = mProjectionManager.getMediaProjection(resultCode, data);

      if (MEDIA_PROJECTION != null) {
        // The directory must exist before capture starts; if it cannot be created, the failure is
        // reported and no display is set up.
        STORE_DIRECTORY = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Qt_screenshots/";
        File storeDirectory = new File(STORE_DIRECTORY);
        if (!storeDirectory.exists()) {
          boolean success = storeDirectory.mkdirs();
          if (!success) {
            Log.e(TAG, "failed to create file storage directory.");
            m_transImageToQt.FailedGotScreenShoot();
            return;
          }
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int density = metrics.densityDpi;
        int flags = DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC;

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Frames are captured at the default display's pixel size, e.g. 1080 x 1920, so the
        // reader's buffers match the screen.
        mWidth = size.x;
        mHeight = size.y;
        // start capture reader
        mImageReader = ImageReader.newInstance(mWidth, mHeight, PixelFormat.RGBA_8888, 2);
        // Passing mHandler here and to the listener below keeps all capture callbacks on the
        // capture thread.
        MEDIA_PROJECTION.createVirtualDisplay("screencap", mWidth, mHeight, density, flags,
            mImageReader.getSurface(), null, mHandler);
        mImageReader.setOnImageAvailableListener(new ImageAvailableListener(), mHandler);

        // Native code is told capture is ready only after the reader and listener are in place.
        m_transImageToQt.ReadyToSendScreenShoot();
      } else {
        m_transImageToQt.FailedGotScreenShoot();
      }
    }
  }

  private class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
    @Override
    public void onImageAvailable(ImageReader reader) {
      Image image = null;
      FileOutputStream fos = null;
      Bitmap bitmap = null;
      if(!s_bInFunReadImage)
      {
        s_bInFunReadImage = true;
        try {
          Log.e(TAG, "robin:captured image step 0:");
          // acquireLatestImage returns the newest queued frame and drops older ones, or null when
          // none is ready.
          image = mImageReader.acquireLatestImage();
          Log.e(TAG, "robin:captured image step 0_2:");
          if (image != null) {
            Log.e(TAG, "robin:captured image step 1:");
            Image.Plane[] planes = image.getPlanes();
            ByteBuffer buffer = planes[0].getBuffer();
            int pixelStride = planes[0].getPixelStride();
            int rowStride = planes[0].getRowStride();
            // Bytes past the visible pixels in each row. With width 1080, pixelStride 4 and
            // rowStride 4352, padding is 4352 - 4320 = 32. Native code is then told a width of
            // 1080 + 32/4 = 1088 pixels, so it can read each row as one whole stride.
            int rowPadding = rowStride - pixelStride * mWidth;

            Log.e(TAG, "robin:captured image new begin: " +  (++IMAGES_PRODUCED));
            // The buffer is handed over whole, padding included, and is only valid until
            // image.close below.
            m_transImageToQt.transToQt(mWidth + rowPadding / pixelStride, mHeight, buffer);
            Log.e(TAG, "robin:captured image new end: " +  (IMAGES_PRODUCED));
          } else {
            Log.e(TAG, "robin:captured image step 0_1:");
          }

        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          if (fos != null) {
            try {
              fos.close();
            } catch (IOException ioe) {
              ioe.printStackTrace();
            }
          }

          if (bitmap != null) {
            bitmap.recycle();
          }

          // Closing returns the buffer to the reader; while both of its two slots are held,
          // further acquires fail and no frames get through.
          if (image != null) {
            image.close();
          }
        }
        // Exceptions are caught above, so the guard is released after every frame that got past
        // the check.
        s_bInFunReadImage = false;
      }
    }
  }

  /**
   * Returns 1 if the consent screen was launched and 0 if starting it threw, e.g. when
   * mProjectionManager is null below API 21. The result arrives later in onActivityResult.
   */
  public static int startProjection() {
    int t_nRet = 0;
    try {
      m_instance.startActivityForResult(m_instance.mProjectionManager.createScreenCaptureIntent(), REQUEST_CODE);
      t_nRet = 1;
    }
    catch(Exception e)
    {
      Log.i("robin","startProjection Exception");
    }
    finally{
      Log.i("robin","startProjection finally");
    }
    return t_nRet;
  }

  public static void stopProjection()
  {
    // Stopping on the capture thread keeps it in order with the frame callbacks already queued
    // there.
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        if (MEDIA_PROJECTION != null) {
          MEDIA_PROJECTION.stop();
        }
      }
    });
  }

  /**
   * Wrappers around the MobclickAgent analytics library, each tied to the stored activity.
   */
  public static void OnResume(){
    MobclickAgent.onResume(m_instance);
  }

  public static void OnPause(){
    MobclickAgent.onPause(m_instance);
  }

  public static void OnEvent(String eventId){
    MobclickAgent.onEvent(m_instance, eventId);
  }

  public static void SetDebugMode(boolean en){
    MobclickAgent.setDebugMode(en);
  }

  public static void UpdateOnlineConfig(){
    MobclickAgent.updateOnlineConfig(m_instance);
  }

  /**
   * Sends the event with an empty attribute map and the duration as its numeric value.
   */
  public static void OnEventValue(String id, int duration){
    Map<String, String> map = new HashMap<String, String>();
    MobclickAgent.onEventValue(m_instance, id, map, duration);
  }
  static DisplayMetrics dm;
  public static int getDisplaySize_Width(){
    // Refreshes dm from the current display before returning, so a rotation is seen here.
    m_instance.getWindowManager().getDefaultDisplay().getMetrics(dm);
    return dm.widthPixels;
  }

  public static int getDisplaySize_Height(){
    // Returns the height stored by the last getDisplaySize_Width call; call that first to get a
    // current value.
    return dm.heightPixels;
  }

  public static void setScreenOrientationUNSPECIFIED(){
    // UNSPECIFIED hands the orientation choice back to the system.
    m_instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
  }
  public static void setScreenOrientationLANDSCAPE(){
    m_instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
  }
  public static void setScreenOrientationPORTRAIT(){
    m_instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
  }
}
