/*
 * Stand-in for Qt 5 for Android's QtActivity, which no registry serves. Like Qt's loader, it loads
 * the app's native library named by the activity's android.app.lib_name meta-data; here it looks
 * for it on java.library.path, where the build puts the stand-in library (stubs/native).
 */
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.File;

public class QtActivity extends Activity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ActivityInfo info;
    try {
      info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
    } catch (PackageManager.NameNotFoundException e) {
      throw new RuntimeException(e);
    }
    String lib = System.mapLibraryName(info.metaData.getString("android.app.lib_name"));
    for (String dir : System.getProperty("java.library.path").split(File.pathSeparator)) {
      File file = new File(dir, lib);
      if (file.exists()) {
        System.load(file.getAbsolutePath());
        // Only loads the library; Qt's QtActivity also starts the Qt application.
        return;
      }
    }
    throw new UnsatisfiedLinkError("no " + lib + " on java.library.path");
  }
}
