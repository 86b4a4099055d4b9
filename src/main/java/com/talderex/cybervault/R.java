package com.talderex.cybervault;

public final class R {
  private R() {}
  public static final class drawable {
    private drawable() {}
    public static int ic_vault = 2130771968;
  }
  public static final class xml {
    private xml() {}
    public static int data_extraction_rules = 2130903040;
  }
  public static final class style {
    private style() {}
    public static int AppTheme = 2130837504;
  }
}
