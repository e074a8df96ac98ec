package com.cysanex.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int royal_charcoal = 2131034841;

    public static int royal_cream = 2131034842;

    public static int royal_gold = 2131034843;

    public static int status_bar = 2131034848;

    public static int white = 2131034857;
  }

  public static final class drawable {
    private drawable() {}

    public static int btn_gold_rounded = 2131165309;

    public static int ic_launcher_foreground = 2131165323;
  }

  public static final class id {
    private id() {}

    public static int logo_container = 2131230930;

    public static int offlineLayout = 2131231005;

    public static int progressBar = 2131231038;

    public static int retryButton = 2131231045;

    public static int splash_logo = 2131231089;

    public static int swipeRefresh = 2131231109;

    public static int webView = 2131231168;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131427356;

    public static int activity_splash = 2131427357;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;

    public static int ic_launcher_round = 2131558401;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131689500;
  }

  public static final class style {
    private style() {}

    public static int Theme_Hudue = 2131755559;

    public static int Theme_Hudue_Splash = 2131755560;
  }
}
