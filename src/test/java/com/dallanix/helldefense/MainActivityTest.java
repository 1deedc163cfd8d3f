/*
 * Robolectric tests that start MainActivity and drive it through the JavaScript bridges it
 * registers on its WebView, calling them the way the page does. The @Before step builds a fully
 * set-up activity for each test. Tests then call bridge methods by reflection through call, read
 * the private bgm and synth fields by reflection, and check the results through Robolectric
 * shadows of the WebView, vibrator, toasts and started intents. Lifecycle steps go through the
 * shared ActivityController. Several checks depend on call order, such as the page-finished
 * callback that must come before any script is expected.
 */
package com.dallanix.helldefense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * Kept so tests can move the activity through later lifecycle states after setup.
   */
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  /**
   * The shadow of this view records the registered interfaces, the last loaded URL and the last
   * evaluated script with its callback.
   */
  private WebView web;

  @Before
  public void launch() {
    // Gives raw/bgm a length, so MediaPlayer.create can prepare it as on a device.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
    // setup() runs the activity through create, start and resume, so each test begins with a
    // resumed activity.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    web = activity.findViewById(R.id.webview);
  }

  private ShadowWebView page() { return shadowOf(web); }

  /** Calls a bridge method the way the page does, through the name it was registered under. */
  private Object call(String bridge, String method, Object... args) throws Exception {
    // The lookup returns null for an unregistered name, and getClass then throws, failing the
    // test.
    Object target = page().getJavascriptInterface(bridge);
    // Methods are matched by name and argument count only, not by parameter types. Boxed arguments
    // such as Integer 5 are unboxed by reflection for int parameters.
    for (Method m : target.getClass().getDeclaredMethods()) {
      if (m.getName().equals(method) && m.getParameterCount() == args.length) {
        // Lets invoke reach the method even when the bridge class or method is not public.
        m.setAccessible(true);
        return m.invoke(target, args);
      }
    }
    // Reached only when no declared method has that name and argument count.
    throw new NoSuchMethodException(bridge + "." + method);
  }

  private MediaPlayer bgm() throws Exception {
    // bgm is private, so it is read by reflection; the destroy test expects it to be null
    // afterwards.
    Field f = MainActivity.class.getDeclaredField("bgm");
    f.setAccessible(true);
    return (MediaPlayer) f.get(activity);
  }

  private Vibrator vibrator() {
    // VibratorManager exists only from API 31, so this helper needs the test SDK to be at least
    // that level.
    return ((VibratorManager) activity.getSystemService(VibratorManager.class)).getDefaultVibrator();
  }

  @Test
  public void launchLoadsThePageWithJavaScript() {
    assertTrue(web.getSettings().getJavaScriptEnabled());
    assertEquals("file:///android_asset/index.html", page().getLastLoadedUrl());
    System.out.println("MainActivity loaded " + page().getLastLoadedUrl());
  }

  @Test
  public void pageAssetIsPackaged() throws Exception {
    // open throws if index.html is missing from the assets, which fails the test before any string
    // check.
    String html = new String(activity.getAssets().open("index.html").readAllBytes(), "UTF-8");
    // Each entry is a bridge call or window hook that the page must mention. The assertion message
    // names the missing entry.
    for (String use : new String[] {"AndroidUI.version(", "AndroidUI.setBar(", "AndroidHD.load(",
        "AndroidHD.save(", "AndroidHD.clear(", "AndroidSound.setEnabled(", "AndroidSound.setBgm(",
        "AndroidSound.setVibrate(", "AndroidSound.tap(", "AndroidSound.vibrate(30)",
        "__insets", "__onBack", "__hdPause", "__hdResume"}) {
      assertTrue(use, html.contains(use));
    }
  }

  @Test
  public void saveBridgeStoresNormalizedStateAndClearRestoresDefaults() throws Exception {
    // The defaults are written with the same Json helper, so the comparison is against the exact
    // text that load returns.
    String defaults = Json.stringify(SaveCodec.defaults());
    assertEquals(defaults, call("AndroidHD", "load"));
    // Stage 40 with no maxStage comes back with maxStage 40, because save returns the normalized
    // state.
    String saved = (String) call("AndroidHD", "save", "{\"gold\":1234,\"stage\":40,\"tab\":\"char\"}");
    Map<String, Object> state = Json.map(Json.tryParse(saved));
    assertEquals(1234, ((Number) state.get("gold")).intValue());
    assertEquals(40, state.get("maxStage"));
    assertEquals("char", state.get("tab"));
    assertEquals(saved, call("AndroidHD", "load"));
    // Text that is not JSON leaves the stored game in place, and save returns that stored text.
    assertEquals("text that is no save keeps the stored game", saved, call("AndroidHD", "save", "not json"));
    assertEquals(saved, call("AndroidHD", "load"));
    call("AndroidHD", "clear");
    assertEquals(defaults, call("AndroidHD", "load"));
    // Writes bad text straight into the "helldefense" preferences under "state.v1". commit is
    // synchronous, so the following load sees it and falls back to the defaults.
    activity.getSharedPreferences("helldefense", 0).edit().putString("state.v1", "not json").commit();
    assertEquals(defaults, call("AndroidHD", "load"));
    assertEquals("SH 지옥 수비대 v1.5", call("AndroidUI", "version"));
  }

  @Test
  public void musicWaitsForThePageAndFollowsTheLifecycle() throws Exception {
    // The same player instance is checked across every lifecycle step.
    MediaPlayer p = bgm();
    assertFalse(p.isPlaying());
    // Pausing and resuming alone must not start music until the page enables bgm.
    controller.pause().resume();
    assertFalse("no music before the page chooses", p.isPlaying());
    call("AndroidSound", "setBgm", true);
    assertTrue(p.isPlaying());
    // After the page enables bgm, pause stops the player and resume restarts it.
    controller.pause();
    assertFalse(p.isPlaying());
    controller.resume();
    assertTrue(p.isPlaying());
    call("AndroidSound", "setBgm", false);
    assertFalse(p.isPlaying());
    assertFalse((Boolean) call("AndroidSound", "isBgm"));
    call("AndroidSound", "setEnabled", false);
    assertFalse((Boolean) call("AndroidSound", "isEnabled"));
  }

  @Test
  public void effectsPlayThroughTheSynthOnlyWhileEnabled() throws Exception {
    Field f = MainActivity.class.getDeclaredField("synth");
    f.setAccessible(true);
    // Replaces the synth's private track with the recording track from ToneSynthTest, so written
    // samples can be counted.
    java.util.concurrent.BlockingQueue<short[]> written = ToneSynthTest.record((ToneSynth) f.get(activity));
    call("AndroidSound", "tap");
    // 573 is the same tap length that ToneSynthTest expects.
    assertEquals(573, ToneSynthTest.next(written).length);
    call("AndroidSound", "setEnabled", false);
    call("AndroidSound", "merge");
    // The 300 ms wait returning null means the merge effect wrote nothing while sound was
    // disabled.
    assertNull(written.poll(300, java.util.concurrent.TimeUnit.MILLISECONDS));
  }

  @Test
  public void vibrationIsClampedAndCanBeTurnedOff() throws Exception {
    // The assertions fix the clamp at these values: 5 ms becomes 10 and 200 ms becomes 90.
    call("AndroidSound", "vibrate", 5);
    assertEquals(10, shadowOf(vibrator()).getMilliseconds());
    call("AndroidSound", "vibrate", 200);
    assertEquals(90, shadowOf(vibrator()).getMilliseconds());
    call("AndroidSound", "setVibrate", false);
    call("AndroidSound", "vibrate", 30);
    // The duration is still 90 from the previous call, so no new vibration was started while
    // vibration was off.
    assertEquals(90, shadowOf(vibrator()).getMilliseconds());
  }

  @Test
  public void guideOpensTheBlogInABrowserOrToastsWithout() throws Exception {
    assertEquals(MainActivity.BLOG_URL, call("AndroidGuide", "blogUrl"));
    call("AndroidGuide", "openGuide");
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals(MainActivity.BLOG_URL, started.getDataString());
    assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));

    // checkActivities(true) makes startActivity throw when no activity resolves the intent, and
    // openBrand then shows the toast instead.
    shadowOf(activity.getApplication()).checkActivities(true);
    call("AndroidGuide", "openBrand");
    assertTrue(ShadowToast.showedToast("브라우저를 열 수 없습니다"));
  }

  @Test
  public void setBarColoursTheStatusBarAndIgnoresBadHex() throws Exception {
    // A dark bar colour turns light status-bar appearance off, which gives light icons.
    call("AndroidUI", "setBar", "#202020");
    assertEquals(Color.parseColor("#202020"), activity.getWindow().getStatusBarColor());
    assertFalse(WindowCompat.getInsetsController(activity.getWindow(),
        activity.getWindow().getDecorView()).isAppearanceLightStatusBars());
    call("AndroidUI", "setBar", "#F3EEF7");
    // An unparsable colour is ignored, so the bar keeps #F3EEF7 with light appearance.
    call("AndroidUI", "setBar", "not-a-colour");
    assertEquals(Color.parseColor("#F3EEF7"), activity.getWindow().getStatusBarColor());
    assertTrue(WindowCompat.getInsetsController(activity.getWindow(),
        activity.getWindow().getDecorView()).isAppearanceLightStatusBars());
  }

  @Test
  public void scriptsWaitForThePageThenInsetsAndHooksAreSent() {
    // Pausing before the page has loaded must evaluate nothing.
    controller.pause();
    assertNull("nothing is sent before the page loads", page().getLastEvaluatedJavascript());
    // Calls the WebViewClient directly to simulate the end of the page load.
    page().getWebViewClient().onPageFinished(web, "file:///android_asset/index.html");
    // The insets are the first script sent. The "window.__insets&&" guard skips the call if the
    // page has no such hook.
    assertTrue(page().getLastEvaluatedJavascript().startsWith("window.__insets&&window.__insets("));
    controller.resume();
    // Resume and pause each evaluate their own guarded hook once the page has loaded.
    assertEquals("window.__hdResume&&window.__hdResume();", page().getLastEvaluatedJavascript());
    controller.pause();
    assertEquals("window.__hdPause&&window.__hdPause();", page().getLastEvaluatedJavascript());
  }

  @Test
  @SuppressWarnings("deprecation")
  public void backGoesToThePageFirstAndOtherwiseMovesTheTaskBack() {
    // Back asks the page first through __onBack and waits for the answer in a callback.
    activity.onBackPressed();
    assertTrue(page().getLastEvaluatedJavascript().contains("__onBack"));
    // A reply of "1" means the page handled back. A reply of "0" moves the task to the back.
    page().getLastEvaluatedJavascriptCallback().onReceiveValue("1");
    assertFalse(shadowOf(activity).isTaskMovedToBack());
    page().getLastEvaluatedJavascriptCallback().onReceiveValue("0");
    assertTrue(shadowOf(activity).isTaskMovedToBack());
  }

  @Test
  public void destroyRemovesTheBridgesAndMusic() throws Exception {
    // The shadow is taken before destroy so its interface registry can still be checked
    // afterwards.
    ShadowWebView shadow = page();
    controller.pause().stop().destroy();
    for (String name : new String[] {"AndroidHD", "AndroidSound", "AndroidUI", "AndroidGuide"}) {
      assertNull(name, shadow.getJavascriptInterface(name));
    }
    assertNull(bgm());
  }
}
