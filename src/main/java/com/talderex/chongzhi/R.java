package com.talderex.chongzhi;

/** Application resource ID constants. */
public final class R {

  private R() {}

  public static final class id {

    private id() {}

    public static int btnDownload = 2131230818;

    public static int cardBottom = 2131230823;

    public static int cardContent = 2131230824;

    public static int cardProgress = 2131230825;

    public static int ivBackground = 2131230950;

    public static int ivIcon = 2131230951;

    public static int ivLogo = 2131230952;

    public static int llFeatureContainer = 2131230965;

    public static int progressBar = 2131231065;

    public static int tvDesc = 2131231199;

    public static int tvDownloadStatus = 2131231200;

    public static int tvProgressPercent = 2131231201;

    public static int tvStatus = 2131231202;

    public static int tvStatusBadge = 2131231203;

    public static int tvTitle = 2131231204;

    public static int tvVersionTitle = 2131231205;
  }

  public static final class layout {

    private layout() {}

    public static int activity_main = 2131427356;

    public static int item_feature = 2131427373;
  }

  public static final class color {

    private color() {}

    public static int accent = 2131034137;

    public static int black = 2131034146;

    public static int ic_launcher_background = 2131034207;

    public static int primary = 2131034833;

    public static int primary_dark = 2131034834;

    public static int purple_200 = 2131034843;

    public static int purple_500 = 2131034844;

    public static int purple_700 = 2131034845;

    public static int teal_200 = 2131034858;

    public static int teal_700 = 2131034859;

    public static int white = 2131034862;
  }

  public static final class drawable {

    private drawable() {}

    public static int bg_bottom_gradient = 2131165305;

    public static int bg_gradient_mask = 2131165306;

    public static int bg_gradient_overlay = 2131165307;

    public static int bg_mobile = 2131165308;

    public static int bg_poster = 2131165309;

    public static int bg_status_badge = 2131165310;

    public static int btn_download_bg = 2131165315;

    public static int btn_download_gold = 2131165316;

    public static int divider_transparent_12 = 2131165326;

    public static int divider_transparent_16 = 2131165327;

    public static int feature_row_bg = 2131165328;

    public static int glow_effect = 2131165329;

    public static int ic_download = 2131165333;

    public static int ic_feature_arrow = 2131165334;

    public static int ic_feature_bag = 2131165335;

    public static int ic_feature_bolt = 2131165336;

    public static int ic_feature_circle = 2131165337;

    public static int ic_feature_gift = 2131165338;

    public static int ic_feature_hammer = 2131165339;

    public static int ic_feature_map = 2131165340;

    public static int ic_feature_paw = 2131165341;

    public static int ic_feature_person = 2131165342;

    public static int ic_feature_sparkles = 2131165343;

    public static int ic_feature_star = 2131165344;

    public static int ic_launcher_background = 2131165346;

    public static int ic_launcher_foreground = 2131165347;

    public static int logo_new = 2131165356;

    public static int progress_drawable = 2131165428;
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

    public static int Theme_CrossInstaller = 2131755544;
  }

  public static final class xml {

    private xml() {}

    public static int file_paths = 2131886080;
  }
}
