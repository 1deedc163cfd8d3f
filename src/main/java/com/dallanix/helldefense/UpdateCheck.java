/*
 * The in-app update check that MainActivity.onStart starts. It asks Play's AppUpdateManager for
 * the update info and, when an update is available and an immediate update is allowed, starts the
 * immediate update flow for the activity. Any failure, such as a missing Play store or no
 * network, is ignored so the app goes on.
 */
package com.dallanix.helldefense;

import android.app.Activity;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

final class UpdateCheck {

  static final int REQUEST_CODE = 1501;

  private UpdateCheck() {}

  static void check(Activity activity) {
    try {
      check(activity, AppUpdateManagerFactory.create(activity));
    } catch (Exception ignored) {}
  }

  static void check(Activity activity, AppUpdateManager manager) {
    manager.getAppUpdateInfo().addOnSuccessListener(info -> {
      if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE
          || !info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) return;
      try {
        manager.startUpdateFlowForResult(info, activity,
          AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE), REQUEST_CODE);
      } catch (Exception ignored) {}
    });
  }
}
