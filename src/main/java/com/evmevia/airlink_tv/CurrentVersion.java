/*
 * Returns the versionCode that the package manager reports for the context's own installed
 * package.
 */
package com.evmevia.airlink_tv;

import android.content.Context;
import android.content.pm.PackageManager;

public class CurrentVersion {
  public static int getVerCode(Context context) throws PackageManager.NameNotFoundException {
    return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
  }
}
