package co.prironia.pay;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black=0x7f050021;
    public static int ic_launcher_background=0x7f050041;
    public static int purple_200=0x7f050058;
    public static int purple_500=0x7f050059;
    public static int purple_700=0x7f05005a;
    public static int teal_200=0x7f050067;
    public static int teal_700=0x7f050068;
    public static int white=0x7f05006d;
  }

  public static final class drawable {
    private drawable() {}

    public static int prironia_logo=0x7f07006b;
    public static int ic_launcher_background=0x7f070074;
    public static int ic_launcher_foreground=0x7f070075;
    public static int outline_adjust_24=0x7f070083;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0c0000;
    public static int ic_launcher_foreground=0x7f0c0001;
    public static int ic_launcher_round=0x7f0c0002;
  }

  public static final class string {
    private string() {}

    public static int app_name=0x7f0e001c;
    public static int com_google_firebase_crashlytics_mapping_file_id=0x7f0e0026;
    public static int com_google_firebase_crashlytics_version_control_info=0x7f0e0027;
    public static int gcm_defaultSenderId=0x7f0e003e;
    public static int google_api_key=0x7f0e003f;
    public static int google_app_id=0x7f0e0040;
    public static int google_crash_reporting_api_key=0x7f0e0041;
    public static int google_storage_bucket=0x7f0e0042;
    public static int project_id=0x7f0e0080;
  }

  public static final class style {
    private style() {}

    public static int Theme_Firuxpayapp=0x7f0f010f;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules=0x7f110000;
    public static int data_extraction_rules=0x7f110001;
    public static int file_paths=0x7f110002;
  }
}
