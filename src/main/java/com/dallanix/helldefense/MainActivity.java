/*
 * Hosts a full-screen WebView that loads a local HTML game from the app assets and connects it to
 * Android through four JavaScript bridges: saved state, sound and vibration, status-bar UI, and
 * external guide links. Window insets are converted to dp, cached in lastTop/lastBottom, and
 * pushed into the page once pageReady is set by onPageFinished. Lifecycle callbacks pause and
 * resume a looping background track and call the page's optional __hdPause/__hdResume hooks. Back
 * presses are offered to the page first. Bridge methods run on the WebView's JavaScript thread, so
 * any view or window work is posted to the UI thread.
 */
package com.dallanix.helldefense;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class MainActivity extends ComponentActivity {

  private static final String PREFS = "helldefense";
  private static final String KEY_STATE = "state.v1";
  /** 가이드·브랜드 링크 URL — 외부 브라우저로 연다. */
  static final String BLOG_URL = "https://blog.example/helldefense/guide";

  private WebView webView;
  /**
   * Set only in onPageFinished; until then callJs and pushInsets skip script evaluation.
   */
  private boolean pageReady;
  /**
   * The latest insets in dp, kept so they can be replayed once the page has loaded.
   */
  private int lastTop;
  private int lastBottom;

  private ToneSynth synth;

  /* BGM — raw/bgm 한 곡을 MediaPlayer 로 무한 반복 재생한다. */
  private MediaPlayer bgm;
  /**
   * These flags are volatile because bridge calls write them on the JavaScript thread while
   * lifecycle callbacks read them on the main thread.
   */
  private volatile boolean bgmOn = true;
  /** true 면 웹 쪽이 setBgm 으로 BGM 켜기/끄기를 결정한 상태.
      결정 전엔 재생을 시작하지 않는다. */
  private volatile boolean bgmChosen;
  private volatile boolean vibrateOn = true;
  private Vibrator vibrator;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    EdgeToEdge.enable(this);
    setContentView(R.layout.activity_main);

    View root = findViewById(R.id.root);
    webView = findViewById(R.id.webview);

    getWindow().setStatusBarColor(Color.parseColor("#FFFFFF"));
    getWindow().setNavigationBarColor(Color.parseColor("#F3EEF7"));
    setLightStatusBar(true);

    // Pixels are divided by density because the page works in CSS pixels; for example, a top inset
    // of 84 px at density 2.625 becomes 32. Returning CONSUMED stops the insets from padding the
    // views, so the page must apply its own safe spacing.
    ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
      Insets sys = insets.getInsets(WindowInsetsCompat.Type.systemBars()
        | WindowInsetsCompat.Type.displayCutout());
      float d = getResources().getDisplayMetrics().density;
      int top = Math.round(sys.top / d);
      int bottom = Math.round(sys.bottom / d);
      pushInsets(top, bottom);
      return WindowInsetsCompat.CONSUMED;
    });

    webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    webView.setVerticalScrollBarEnabled(false);
    webView.setHorizontalScrollBarEnabled(false);
    webView.setLongClickable(false);
    webView.setHapticFeedbackEnabled(false);
    // Returning true swallows the long press, so no text-selection or context menu appears over
    // the game.
    webView.setOnLongClickListener(v -> true);

    WebSettings s = webView.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setSupportZoom(false);
    s.setBuiltInZoomControls(false);
    s.setDisplayZoomControls(false);
    s.setTextZoom(100);
    s.setLoadWithOverviewMode(false);
    s.setUseWideViewPort(true);
    s.setAllowContentAccess(false);
    s.setAllowFileAccess(true);
    s.setGeolocationEnabled(false);
    s.setMediaPlaybackRequiresUserGesture(false);
    s.setBlockNetworkLoads(true);
    s.setCacheMode(WebSettings.LOAD_NO_CACHE);

    // The page reaches these objects by these global names; onDestroy removes the same four names.
    webView.addJavascriptInterface(new StateBridge(), "AndroidHD");
    webView.addJavascriptInterface(new SoundBridge(), "AndroidSound");
    webView.addJavascriptInterface(new UiBridge(), "AndroidUI");
    webView.addJavascriptInterface(new GuideBridge(), "AndroidGuide");

    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        // The inset listener may have fired before the page existed, when pushInsets skipped the
        // script, so the cached values are sent again here.
        pageReady = true;
        pushInsets(lastTop, lastBottom);
      }
    });
    webView.loadUrl("file:///android_asset/index.html");

    synth = new ToneSynth();
    synth.init();
    prepareBgm();

    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // On API 31 and later the vibrator comes from VibratorManager; any failure leaves it null,
        // and vibrate() then does nothing.
        VibratorManager vm = (VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
        vibrator = (vm == null) ? null : vm.getDefaultVibrator();
      } else {
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
      }
    } catch (Exception ignored) {
      vibrator = null;
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    pauseBgm();
    // The && guard makes this a no-op when the page defines no pause hook.
    callJs("window.__hdPause&&window.__hdPause();");
  }

  @Override
  protected void onResume() {
    super.onResume();
    /* 결정된 ON 일 때만 다시 켠다 — 결정 전(bgmChosen=false)엔 재생하지 않는다. */
    if (bgmChosen && bgmOn) startBgm();
    callJs("window.__hdResume&&window.__hdResume();");
  }

  /* ── BGM ──────────────────────────────────────────────────── */

  /** raw/bgm 으로 반복 재생 플레이어를 만든다. 생성에 실패하면 bgm 은 null 로 남는다. */
  private void prepareBgm() {
    try {
      MediaPlayer p = MediaPlayer.create(this, R.raw.bgm);
      if (p == null) return;
      p.setLooping(true);
      p.setVolume(0.55f, 0.55f);
      bgm = p;
      // Music starts right away only if the page has already chosen BGM on; otherwise it waits for
      // setBgm.
      if (bgmChosen && bgmOn) startBgm();
    } catch (Exception ignored) {
      bgm = null;
    }
  }

  private void startBgm() {
    MediaPlayer p = bgm;
    // The bgmChosen check is repeated here so that no caller can start music before the page has
    // decided.
    if (p == null || !bgmChosen) return;
    try { if (!p.isPlaying()) p.start(); } catch (Exception ignored) {}
  }

  private void pauseBgm() {
    MediaPlayer p = bgm;
    if (p == null) return;
    try { if (p.isPlaying()) p.pause(); } catch (Exception ignored) {}
  }

  private void releaseBgm() {
    // The field is cleared first, so start or pause calls made during or after release see null
    // and return.
    MediaPlayer p = bgm; bgm = null;
    if (p != null) {
      try { p.stop(); } catch (Exception ignored) {}
      try { p.release(); } catch (Exception ignored) {}
    }
  }

  private void callJs(final String js) {
    // Scripts sent before the page is ready are dropped, not queued; only insets are replayed
    // later.
    if (webView == null || !pageReady) return;
    try { webView.evaluateJavascript(js, null); } catch (Exception ignored) {}
  }

  /** 시스템 바 + 디스플레이 컷아웃 인셋을 웹 쪽으로 전달(세로 안전거리용). */
  private void pushInsets(int top, int bottom) {
    lastTop = top;
    lastBottom = bottom;
    if (webView == null || !pageReady) return;
    String js = "window.__insets&&window.__insets(" + top + "," + bottom + ");";
    webView.evaluateJavascript(js, null);
  }

  private void setLightStatusBar(boolean light) {
    try {
      WindowInsetsControllerCompat c =
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
      c.setAppearanceLightStatusBars(light);
    } catch (Exception ignored) {}
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onBackPressed() {
    if (webView == null) { super.onBackPressed(); return; }
    // The result arrives as JSON text, so a page that handled the back press yields "1". In every
    // other case the task moves to the background instead of finishing, which keeps the activity
    // and game state alive.
    webView.evaluateJavascript("(window.__onBack&&window.__onBack())?1:0",
      value -> {
        if (!"1".equals(value)) moveTaskToBack(true);
      });
  }

  @Override
  protected void onDestroy() {
    // Media and synth are released first; the bridges are then detached and the page blanked
    // before the WebView is destroyed.
    releaseBgm();
    if (synth != null) { synth.release(); synth = null; }
    if (webView != null) {
      webView.removeJavascriptInterface("AndroidHD");
      webView.removeJavascriptInterface("AndroidSound");
      webView.removeJavascriptInterface("AndroidUI");
      webView.removeJavascriptInterface("AndroidGuide");
      webView.loadUrl("about:blank");
      webView.destroy();
      webView = null;
    }
    super.onDestroy();
  }

  /* ── 외부 브라우저 ─────────────────────────────────────── */

  /** 가이드·블로그 링크를 외부 브라우저/앱으로 연다. */
  private void openExternal(String url) {
    try {
      Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      // BROWSABLE limits the match to apps that can open web links; if no app matches,
      // startActivity throws and a toast is shown instead.
      i.addCategory(Intent.CATEGORY_BROWSABLE);
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(i);
    } catch (Exception e) {
      Toast.makeText(this, "브라우저를 열 수 없습니다", Toast.LENGTH_SHORT).show();
    }
  }

  /** 가이드/브랜드 링크 — 둘 다 BLOG_URL 을 외부 브라우저로 연다. */
  private class GuideBridge {
    @JavascriptInterface public void openGuide() {
      // Bridge calls arrive off the main thread, so starting the activity is posted to the UI
      // thread.
      runOnUiThread(() -> openExternal(BLOG_URL));
    }
    @JavascriptInterface public void openBrand() {
      runOnUiThread(() -> openExternal(BLOG_URL));
    }
    /** 블로그 URL 을 돌려준다. */
    @JavascriptInterface public String blogUrl() {
      return BLOG_URL;
    }
  }

  /* ── 업데이트 확인 ─────────────────────────────────────── */

  /** 앱이 시작될 때마다 업데이트를 확인한다(UpdateCheck.check). */
  @Override
  protected void onStart() {
    super.onStart();
    // onStart also runs each time the activity returns from being stopped, so the check repeats on
    // every return, not only at process start.
    UpdateCheck.check(this);
  }

  /* ── 앱/UI 브리지 (버전 표시·상태바) ──────────────────── */

  private class UiBridge {
    @JavascriptInterface public String version() {
      return "SH 지옥 수비대 v1.5";
    }

    @JavascriptInterface public void setBar(String hex) {
      runOnUiThread(() -> {
        try {
          // For example, "#F3EEF7" gives a luminance of 0.299·243 + 0.587·238 + 0.114·247 ≈ 240.5,
          // which is above 165, so the status bar gets dark icons.
          int color = Color.parseColor(hex);
          getWindow().setStatusBarColor(color);
          double lum = (0.299 * Color.red(color) + 0.587 * Color.green(color)
            + 0.114 * Color.blue(color));
          // A hex string that fails to parse throws inside the try, and the bar keeps its previous
          // colour.
          setLightStatusBar(lum > 165);
        } catch (Exception ignored) {}
      });
    }
  }

  /* ── 세이브 브리지 ────────────────────────────────────── */

  private class StateBridge {
    @JavascriptInterface public String load() {
      String raw = getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_STATE, null);
      // Stored text is run through SaveCodec.normalize; if nothing is stored or normalization
      // returns null, serialized defaults are returned instead.
      String norm = (raw == null) ? null : SaveCodec.normalize(raw);
      if (norm == null) return Json.stringify(SaveCodec.defaults());
      return norm;
    }

    @JavascriptInterface public String save(String json) {
      String norm = SaveCodec.normalize(json);
      // Input that fails normalization does not overwrite anything, and the page gets back the
      // current stored state. On success the normalized form is returned, which the page should
      // adopt.
      if (norm == null) return load();
      getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_STATE, norm).apply();
      return norm;
    }

    @JavascriptInterface public String version() {
      return "1.5";
    }

    @JavascriptInterface public void clear() {
      // After clear, the next load returns the serialized defaults.
      getSharedPreferences(PREFS, MODE_PRIVATE).edit().remove(KEY_STATE).apply();
    }
  }

  /* ── 사운드/진동 브리지 ───────────────────────────────── */

  private class SoundBridge {
    @JavascriptInterface public void setEnabled(boolean on) {
      if (synth != null) synth.setEnabled(on);
    }

    @JavascriptInterface public boolean isEnabled() {
      return synth != null && synth.isEnabled();
    }

    @JavascriptInterface public void shoot() { if (synth != null) synth.shoot(); }
    @JavascriptInterface public void hit() { if (synth != null) synth.hit(); }
    @JavascriptInterface public void merge() { if (synth != null) synth.merge(); }
    @JavascriptInterface public void boss() { if (synth != null) synth.boss(); }
    @JavascriptInterface public void win() { if (synth != null) synth.win(); }
    @JavascriptInterface public void rebirth() { if (synth != null) synth.rebirth(); }
    @JavascriptInterface public void tap() { if (synth != null) synth.tap(); }
    @JavascriptInterface public void fail() { if (synth != null) synth.fail(); }
    @JavascriptInterface public void coin() { if (synth != null) synth.coin(); }
    @JavascriptInterface public void zap() { if (synth != null) synth.zap(); }
    @JavascriptInterface public void fever() { if (synth != null) synth.fever(); }

    /* ── BGM(무한 반복) ─────────────── */
    @JavascriptInterface public void setBgm(boolean on) {
      bgmOn = on;
      // Both fields are written before the UI task is posted, and the task reads bgmOn when it
      // runs, so rapid toggles settle on the last value.
      bgmChosen = true; /* 웹 쪽이 켜기/끄기를 결정한 상태로 기록 */
      runOnUiThread(() -> { if (bgmOn) startBgm(); else pauseBgm(); });
    }
    @JavascriptInterface public boolean isBgm() { return bgmOn; }

    @JavascriptInterface public void setVibrate(boolean on) { vibrateOn = on; }
    @JavascriptInterface public boolean isVibrate() { return vibrateOn; }

    /** 햅틱 진동 — 길이는 10..90ms 로 제한한다. 진동기가 없으면 아무것도 하지 않는다. */
    @JavascriptInterface public void vibrate(int ms) {
      if (!vibrateOn) return;
      // For example, 5 ms becomes 10 and 200 ms becomes 90.
      final int dur = Math.max(10, Math.min(90, ms));
      runOnUiThread(() -> {
        Vibrator v = vibrator;
        if (v == null || !v.hasVibrator()) return;
        try {
          // API 26 and later need a VibrationEffect; older versions take the duration directly.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(dur, VibrationEffect.DEFAULT_AMPLITUDE));
          } else {
            v.vibrate(dur);
          }
        } catch (Exception ignored) {}
      });
    }
  }
}
