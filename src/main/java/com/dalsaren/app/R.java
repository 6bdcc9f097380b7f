package com.dalsaren.app;

public final class R {
  private R() {}
  public static final class drawable {
    public static int ic_bg = 2130968597;
    public static int ic_bg_dark = 2130968598;
    public static int ic_bg_green = 2130968599;
    public static int ic_bg_paper = 2130968600;
    public static int ic_classic = 2130968601;
    public static int ic_fg = 2130968602;
    public static int ic_fg_classic = 2130968603;
    public static int splash = 2130968616;
    public static int splash_logo = 2130968617;
    private drawable() {}
  }
  public static final class mipmap {
    public static int ic_launcher = 2131230720;
    public static int ic_launcher_classic = 2131230721;
    public static int ic_launcher_dark = 2131230722;
    public static int ic_launcher_green = 2131230723;
    private mipmap() {}
  }
  public static final class id {
    public static int n1 = 2131034167;
    public static int n2 = 2131034168;
    public static int n3 = 2131034169;
    public static int n4 = 2131034170;
    public static int n_mode = 2131034171;
    public static int n_ref = 2131034172;
    public static int w_bell = 2131034193;
    public static int w_dm = 2131034194;
    public static int w_rnd = 2131034195;
    public static int w_yaz = 2131034196;
    private id() {}
  }
  public static final class layout {
    public static int widget = 2131165191;
    public static int widget_news = 2131165192;
    private layout() {}
  }
  public static final class string {
    public static int gcm_defaultSenderId = 2131361811;
    public static int google_api_key = 2131361812;
    public static int google_app_id = 2131361813;
    public static int google_crash_reporting_api_key = 2131361814;
    public static int google_storage_bucket = 2131361815;
    public static int project_id = 2131361816;
    public static int sc_bell = 2131361817;
    public static int sc_casino = 2131361818;
    public static int sc_dm = 2131361819;
    public static int sc_home = 2131361820;
    public static int sc_lenta = 2131361821;
    public static int sc_mil = 2131361822;
    public static int sc_msg = 2131361823;
    public static int sc_rnd = 2131361824;
    public static int sc_yaz = 2131361825;
    public static int w_desc = 2131361827;
    public static int w_news_desc = 2131361828;
    private string() {}
  }
  public static final class style {
    public static int Splash = 2131427328;
    private style() {}
  }
  public static final class xml {
    public static int shortcuts = 2131558400;
    public static int widget_info = 2131558401;
    public static int widget_news_info = 2131558402;
    private xml() {}
  }
}
