package com.calsaren.mobile;

public final class R {
  private R() {}

  public static final class drawable {
    public static int procut = 0x7f010000;

    private drawable() {}
  }

  public static final class id {
    public static int procut_ui = 0x7f020000;

    private id() {}
  }

  public static final class string {
    public static int api_origin = 0x7f030000;
    public static int app_name = 0x7f030001;
    public static int nesting_origin = 0x7f030002;
    public static int sa_confirm_message = 0x7f030003;
    public static int sa_confirm_send = 0x7f030004;
    public static int sa_confirm_title = 0x7f030005;
    public static int sa_travel_off = 0x7f030006;
    public static int sa_travel_on = 0x7f030007;
    public static int webview_error = 0x7f030008;

    private string() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f040000;
    public static int network_security_config = 0x7f040001;

    private xml() {}
  }
}
