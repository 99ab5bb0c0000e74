package app.vellevel.systems;

public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int additional_trusted_origins = 0x7f030000;
  }

  public static final class color {
    private color() {}

    public static int line = 0x7f060039;

    public static int navy = 0x7f060046;

    public static int white = 0x7f06005f;
  }

  public static final class drawable {
    private drawable() {}

    public static int splash = 0x7f08006b;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_foreground = 0x7f0d0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0e001d;

    public static int asset_statements = 0x7f0e001e;
  }

  public static final class xml {
    private xml() {}

    public static int filepaths = 0x7f110000;
  }
}
