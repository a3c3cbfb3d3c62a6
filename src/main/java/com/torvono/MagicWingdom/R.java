package com.torvono.MagicWingdom;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
  public static final class attr {
  }
  public static final class drawable {
    public static final int close=0x7f020000;
    public static final int facebook_icon=0x7f020001;
    public static final int icon=0x7f020002;
    public static final int icon170=0x7f020003;
  }
  public static final class layout {
    public static final int main=0x7f030000;
  }
  public static final class id {
    public static final int layout_main=0x7f050000;
  }
  public static final class string {
    public static final int app_name=0x7f040000;
    public static final int unlicensed_dialog_title=0x7f040001;
    public static final int unlicensed_dialog_body=0x7f040002;
    public static final int buy_button=0x7f040003;
    public static final int quit_button=0x7f040004;
    public static final int retry_button=0x7f040005;
    public static final int view_license_check=0x7f040006;
    public static final int xperiaplayoptimized_content=0x7f040007;
  }
}
