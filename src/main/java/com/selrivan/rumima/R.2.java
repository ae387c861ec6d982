package com.selrivan.rumima;

/**
 *  Wrapper for all resources.
 */
public final class R {
  private R() {}

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    public static int ic_launcher_round = 2131558401;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131689500;

    private string() {}
  }

  public static final class style {
    public static int Rumima_Dialog_Alert = 2131755349;

    public static int Rumima_Dialog_Button = 2131755350;

    public static int Rumima_Dialog_Button_End = 2131755351;

    public static int Rumima_Dialog_Button_Neutral = 2131755352;

    public static int Rumima_Dialog_Button_Start = 2131755353;

    public static int Theme_Rumima = 2131755641;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 2131886080;

    public static int network_security_config = 2131886081;

    private xml() {}
  }
}
