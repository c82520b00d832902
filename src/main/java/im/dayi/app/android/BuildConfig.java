package im.dayi.app.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "im.dayi.app.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "yingyongbao_t";
  public static final int VERSION_CODE = 201602020;
  public static final String VERSION_NAME = "2.0.0";
  public static final boolean RELEASE = true;
  public static final String WEB_ROOT = "http://web.example/";
  public static final String WEB_ROOT_SOCKET = "ws://push.example:5566/ws";
  public static final String WEB_ROOT_HEART_BEAT = "http://beat.example:9801/";
}
