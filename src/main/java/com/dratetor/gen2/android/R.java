package com.dratetor.gen2.android;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
  private R() {}

  public static final class drawable {
    public static int launcher_layer_full = 0x7f07005d;

    public static int launcher_layer_mono = 0x7f07005e;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_round = 0x7f0c0001;

    private mipmap() {}
  }

  public static final class string {
    /** Отображаемое имя приложения. */
    public static int app_name = 0x7f0d001e;

    private string() {}
  }

  public static final class style {
    public static int Theme_Rpm = 0x7f0e010e;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f100000;

    public static int files = 0x7f100001;

    private xml() {}
  }
}
