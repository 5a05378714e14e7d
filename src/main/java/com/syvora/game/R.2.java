package com.syvora.game;

public final class R {
  private R() {}

  public static final class drawable {
    public static int splash_icon = 2131165231;

    private drawable() {}
  }

  public static final class mipmap {
    public static int icon = 2131427328;

    public static int icon_background = 2131427329;

    public static int icon_foreground = 2131427330;

    private mipmap() {}
  }

  public static final class string {
    public static int godot_project_name_string = 2131558436;

    private string() {}
  }

  public static final class style {
    public static int GodotAppMainTheme = 2131623943;

    public static int GodotAppSplashTheme = 2131623944;

    private style() {}
  }

  public static final class xml {
    public static int cadangan_baru = 2131755008;

    public static int cadangan_lama = 2131755009;

    private xml() {}
  }
}
