/*
 * Checks UpdateCheck.check with Play's FakeAppUpdateManager. An available update that allows the
 * immediate type opens the immediate flow, while no update opens nothing. Both checks start before
 * the looper runs.
 */
package com.dallanix.helldefense;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

  @Test
  public void anAvailableUpdateStartsTheImmediateFlowAndNoneStartsNothing() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    FakeAppUpdateManager available = new FakeAppUpdateManager(activity);
    // Offers version code 2 with the immediate type allowed.
    available.setUpdateAvailable(2, AppUpdateType.IMMEDIATE);
    UpdateCheck.check(activity, available);
    FakeAppUpdateManager none = new FakeAppUpdateManager(activity);
    none.setUpdateNotAvailable();
    UpdateCheck.check(activity, none);
    // Runs the posted success listeners on the main looper before the assertions.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(available.isImmediateFlowVisible());
    assertFalse(none.isImmediateFlowVisible());
  }
}
