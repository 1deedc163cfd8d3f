package com.dallanix.helldefense;

public final class R {
  private R() {}

  public static final class color {
    public static int blue = 2130837506;
    public static int ember = 2130837509;
    public static int ink = 2130837510;
    public static int paper = 2130837513;
    public static int white = 2130837514;
    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 2130968582;
    public static int ic_launcher_foreground = 2130968583;
    private drawable() {}
  }

  public static final class id {
    public static int root = 2131034170;
    public static int webview = 2131034192;
    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131165184;
    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131230720;
    public static int ic_launcher_round = 2131230721;
    private mipmap() {}
  }

  public static final class raw {
    public static int bgm = 2131296256;
    private raw() {}
  }

  public static final class string {
    public static int app_name = 2131361793;
    private string() {}
  }

  public static final class style {
    public static int Theme_SHHellDefense = 2131427333;
    public static int Theme_SHRoulette = 2131427334;
    private style() {}
  }
}
