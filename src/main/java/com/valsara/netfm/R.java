package com.valsara.netfm;

public final class R {
  private R() {}

  public static final class array {
    public static int recommendations = 0x7f030000;

    private array() {}
  }

  public static final class color {
    public static int accent = 0x7f060019;
    public static int border = 0x7f060022;
    public static int button_bottom = 0x7f06002d;
    public static int button_icon = 0x7f06002e;
    public static int button_top = 0x7f060031;
    public static int canvas = 0x7f060034;
    public static int control_surface = 0x7f060044;
    public static int coral = 0x7f060045;
    public static int dial_bottom = 0x7f06006c;
    public static int dial_top = 0x7f06006d;
    public static int header = 0x7f060076;
    public static int header_seam = 0x7f060077;
    public static int indicator = 0x7f06007a;
    public static int launcher_background = 0x7f06007b;
    public static int list_header = 0x7f06007c;
    public static int primary_text = 0x7f06030e;
    public static int secondary_text = 0x7f060315;
    public static int speaker_dot = 0x7f06031a;
    public static int surface = 0x7f06031b;
    public static int tray = 0x7f060324;

    private color() {}
  }

  public static final class drawable {
    public static int ic_back = 0x7f08009f;
    public static int ic_clock = 0x7f0800a7;
    public static int ic_close = 0x7f0800a9;
    public static int ic_equalizer = 0x7f0800aa;
    public static int ic_heart = 0x7f0800ab;
    public static int ic_liked = 0x7f0800ad;
    public static int ic_list = 0x7f0800ae;
    public static int ic_mail = 0x7f0800b2;
    public static int ic_moon = 0x7f0800b3;
    public static int ic_more = 0x7f0800b4;
    public static int ic_next = 0x7f0800b9;
    public static int ic_pin = 0x7f0800ba;
    public static int ic_play = 0x7f0800bb;
    public static int ic_power = 0x7f0800bc;
    public static int ic_prev = 0x7f0800bd;
    public static int ic_privacy = 0x7f0800be;
    public static int ic_radio = 0x7f0800bf;
    public static int ic_star = 0x7f0800c1;
    public static int launcher_foreground = 0x7f0800c2;

    private drawable() {}
  }

  public static final class mipmap {
    public static int radio = 0x7f0e0000;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f10001c;
    public static int app_open_unit = 0x7f10001d;
    public static int banner_unit = 0x7f10001f;
    public static int remove_ads_product = 0x7f1000cf;
    public static int video_unit = 0x7f1000de;

    private string() {}
  }

  public static final class style {
    public static int RadioTheme = 0x7f110144;

    private style() {}
  }
}
