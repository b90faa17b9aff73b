/*
 * Checks a JSON version file on a server, compares its version code with the installed one, and if
 * the server's is newer offers, downloads and installs the new APK. Network work runs on worker
 * threads. Every dialog and progress update goes through mHandler, which binds to the thread that
 * constructs the manager, the main thread when built in AirLinkAct.onCreate. The download thread
 * and the cancel button share progress and interceptFlag. The native updateMsgNo is told 1 when
 * the user postpones the update and 2 when a download is cancelled.
 */
package com.evmevia.airlink_tv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateManager {

  /**
   * Default download URL, replaced by dlurl once the version file is read.
   */
  public String apkUrl = "http://downloads.example/airlink/android/airlink2.apk";//url

  public String savePath = "/sdcard/airlink/"; // save apk path

  /**
   * Replaced by the file-name part of the version file's apkname.
   */
  public String apkname = "airlink2.apk"; // apk name

  /* find .ver path */
  public String downPath = "http://updates.example/updater/";
  public String appVersion = "version.json";
  /**
   * Set by the cancel button; the download loop checks it after each chunk and stops.
   */
  private boolean interceptFlag = false;
  /**
   * When true, the notice dialog is skipped and the download starts at once.
   */
  public boolean isFocusUpdate = false;

  private Context mContext;
  /**
   * 0 until the version file is read, and -1 after a malformed entry.
   */
  private int newVerCode = 0;
  private String newVerName = "";


  /**
   * Message codes handled by mHandler; worker threads send them so that dialogs and views are only
   * touched on the handler's thread.
   */
  private static final int DOWN_UPDATE = 1;

  private static final int DOWN_OVER = 2;
  private static final int SHOW_NOTI = 3;
  private static final int SHOW_ERR = 4;
  private static final int CHECK_UPDATE_JNI = 5;
  private static final int SHOW_NOTI2 = 6;

  private static final String TAG = "Updater";

  /**
   * Built-in defaults, kept when initLanguage cannot load the matching resource string.
   */
  private String updateMsg = "检测到有新版本,立即更新?";
  private String errorStr = "下载文件时发生错误!";
  private String sztip = "提示";
  private String szok = "确定";
  private String szlater = "以后再说";
  private String szdling = "正在下载";
  private String szupdate = "更新";
  private String szsoftupdate = "软件版本更新";
  private String sznewestver = "已经是最新版本";
  private String szdl = "下载";
  private String szcancel = "取消";

  private Dialog noticeDialog;

  private Dialog downloadDialog;

  private ProgressBar mProgress;


  /**
   * Percentage written by the download thread and read by DOWN_UPDATE.
   */
  private int progress;

  private Thread downLoadThread;

  /**
   * savePath must end with a separator, since the two parts are joined directly.
   */
  public String getSaveFileName() {
    return savePath+apkname;
  }

  /**
   * Created with no Looper argument, so it binds to the constructing thread, which must already
   * have a looper.
   */
  private Handler mHandler = new Handler(){
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case DOWN_UPDATE:
          mProgress.setProgress(progress);
          // Shows the downloading text followed by the percentage, e.g. "42% ...".
          tv.setText(String.format("%s %d%% ...", szdling, progress));

          break;
        case DOWN_OVER:
          installApk();
          break;
        case SHOW_NOTI:
          showNoticeDialog();
          break;
        case SHOW_ERR:
          new AlertDialog.Builder(mContext).setTitle(sztip)
              .setMessage(errorStr)
              .setPositiveButton(szok, null)
              .show();
          break;
        case CHECK_UPDATE_JNI:
          checkUpdateInfo();
          break;
        case SHOW_NOTI2:
          showNewestDialog();
          break;
      }
    };
  };

  /**
   * Loads the strings in order; a missing resource stops at that string and leaves it and all
   * later ones at their defaults.
   */
  public void initLanguage()
  {
    try {
      updateMsg = mContext.getResources().getString(R.string.updateMsg);
      errorStr = mContext.getResources().getString(R.string.errorStr);
      sztip = mContext.getResources().getString(R.string.sztip);
      szok = mContext.getResources().getString(R.string.szok);
      szlater = mContext.getResources().getString(R.string.szlater);
      szdling = mContext.getResources().getString(R.string.szdling);
      szupdate = mContext.getResources().getString(R.string.szupdate);
      szsoftupdate = mContext.getResources().getString(R.string.szsoftupdate);
      sznewestver = mContext.getResources().getString(R.string.sznewestver);
      szdl = mContext.getResources().getString(R.string.szdl);
      szcancel = mContext.getResources().getString(R.string.szcancel);
    }catch (Resources.NotFoundException e){
    }
  }

  /**
   * True while a check requested through checkUpdateJni runs. It drops repeat requests and lets
   * checkToUpdate tell the user when there is no newer version.
   */
  boolean bInJniCheck = false;
  public UpdateManager(Context context) {
    this.mContext = context;
  }

  TextView tv = null;
  public void checkUpdateJni()
  {
    if(!bInJniCheck) {
      bInJniCheck = true;
      mHandler.sendEmptyMessage(CHECK_UPDATE_JNI);
    }
  }

  /**
   * Runs the check on a new thread; with no network it ends quietly and only clears bInJniCheck.
   */
  public void checkUpdateInfo(){
    new Thread(new Runnable() {
      public void run() {
        Looper.prepare();
        try {
          if(isNetworkAvailable())
          {
            checkToUpdate();
          }
        } catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
        }
        bInJniCheck = false;
      }}).start();
  }

  /**
   * False when there is no active network, when it reports itself unavailable, or when the lookup
   * throws.
   */
  private boolean isNetworkAvailable() {
    boolean t_Ret = false;
    try
    {
      ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo netWorkInfo = cm.getActiveNetworkInfo();
      if(netWorkInfo == null || !netWorkInfo.isAvailable()) {
        t_Ret = false;
      }  else {
        t_Ret = true;
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return t_Ret;
  }

  /**
   * Dialogs are posted rather than shown, because this runs on the worker thread.
   */
  private void checkToUpdate() throws PackageManager.NameNotFoundException {
    initLanguage();
    if (getServerVersion()) {
      int vercode = CurrentVersion.getVerCode(mContext);
      // An update is offered only when the server code is strictly higher, e.g. 12 against an
      // installed 11; equal codes count as newest.
      if (newVerCode > vercode) {
        String c = String.format("newVerCode = %d, currentCode = %d", newVerCode, vercode);
        Log.i(TAG, c);
        mHandler.sendEmptyMessage(SHOW_NOTI);
      } else {
        Log.i(TAG, "You have newest versoin.");
        if(bInJniCheck) {
          mHandler.sendEmptyMessage(SHOW_NOTI2);
        }
      }
    }
  }

  private boolean getServerVersion() {
    boolean t_Ret = false;
    try {
      String newVerJSON = GetUpdateInfo.getUpdataVerJSON(downPath + appVersion);
      JSONArray jsonArray = new JSONArray(newVerJSON);
      // An empty array still returns true with newVerCode unchanged, 0 at first, so no update is
      // offered.
      if (jsonArray.length() > 0) {
        // Reads the second entry; a one-element array throws here, and the outer catch returns
        // false.
        JSONObject obj = jsonArray.getJSONObject(1); //second vars
        try {
          newVerCode = Integer.parseInt(obj.getString("verCode"));
          newVerName = obj.getString("verName");
          apkUrl = obj.getString("dlurl");
          // Keeps only the last path segment, e.g. "files/airlink3.apk" becomes "airlink3.apk", so
          // the file is saved directly under savePath.
          apkname = new File(obj.getString("apkname")).getName();
        } catch (Exception e) {
          Log.e(TAG, e.getMessage());
          newVerCode = -1;
          newVerName = "";
          return t_Ret;
        }
      }
      t_Ret = true;
    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
    }
    return t_Ret;
  }

  /**
   * Skips the question when isFocusUpdate is set. Otherwise the download starts only if the user
   * agrees, and declining reports 1 to native code.
   */
  private void showNoticeDialog(){
    if(isFocusUpdate)
    {
      showDownloadDialog();
    }else{
      AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
      builder.setTitle(szupdate);
      builder.setMessage(updateMsg);
      builder.setPositiveButton(szdl, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          showDownloadDialog();
        }
      });
      builder.setNegativeButton(szlater, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          updateMsgNo(1);
        }

      });
      noticeDialog = builder.create();
      noticeDialog.show();
    }
  }
  private void showNewestDialog(){
    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
    builder.setTitle(sztip);
    builder.setMessage(sznewestver);
    builder.setPositiveButton(szok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }

    });
    noticeDialog = builder.create();
    noticeDialog.show();
  }

  /**
   * Shows the progress dialog and starts the download thread right away; cancel sets interceptFlag
   * and reports 2 to native code.
   */
  private void showDownloadDialog(){
    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
    builder.setTitle(szsoftupdate);

    final LayoutInflater inflater = LayoutInflater.from(mContext);
    View v = inflater.inflate(R.layout.progress, null);
    mProgress = (ProgressBar)v.findViewById(R.id.progress);
    mProgress.setIndeterminate(true);
    tv = (TextView)v.findViewById(R.id.textView1);
    builder.setView(v);
    builder.setNegativeButton(szcancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        interceptFlag = true;
        updateMsgNo(2);
      }
    });
    downloadDialog = builder.create();
    downloadDialog.show();

    downloadApk();
  }

  /**
   * Streams the APK in 1 KB chunks and posts progress after each read.
   */
  private Runnable mdownApkRunnable = new Runnable() {
    public void run() {
      try {
        URL url = new URL(apkUrl);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.connect();
        int length = conn.getContentLength();
        InputStream is = conn.getInputStream();

        File file = new File(savePath);
        if(!file.exists()){
          // mkdir creates only the last directory level, so the parent of savePath must already
          // exist.
          file.mkdir();
        }
        String apkFile = getSaveFileName();
        File ApkFile = new File(apkFile);
        FileOutputStream fos = new FileOutputStream(ApkFile);
        int count = 0;
        byte buf[] = new byte[1024];

        do{
          int numread = is.read(buf);
          count += numread;
          // Progress is bytes read over the reported length, e.g. 256000 of 1024000 bytes gives
          // 25.
          progress =(int)(((float)count / length) * 100);

          mHandler.sendEmptyMessage(DOWN_UPDATE);
          // A read of zero or less ends the stream: the dialog closes and DOWN_OVER triggers
          // installApk. A cancel leaves through the loop condition instead, so no install follows.
          if(numread <= 0){
            downloadDialog.dismiss();
            mHandler.sendEmptyMessage(DOWN_OVER);
            break;
          }
          fos.write(buf,0,numread);
        }while(!interceptFlag);

        fos.close();
        is.close();
      } catch(MalformedURLException e) {
        downloadDialog.dismiss();
        mHandler.sendEmptyMessage(SHOW_ERR);
      } catch(IOException e) {
        downloadDialog.dismiss();
        mHandler.sendEmptyMessage(SHOW_ERR);
      }
    }
  };

  private static native void updateMsgNo(int msgNo);

  private void downloadApk(){
    Log.i(TAG, getSaveFileName());
    // Reset before each download so an earlier cancel does not stop this one.
    interceptFlag = false;
    downLoadThread = new Thread(mdownApkRunnable);
    downLoadThread.start();
  }

  /**
   * Returns quietly when no file was saved. Otherwise it opens the saved APK by file URI with the
   * package-archive type, so the system installer handles it.
   */
  private void installApk(){
    File apkfile = new File(getSaveFileName());
    if (!apkfile.exists()) {
      return;
    }
    Intent i = new Intent(Intent.ACTION_VIEW);
    i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
        "application/vnd.android.package-archive");
    mContext.startActivity(i);
  }
}
