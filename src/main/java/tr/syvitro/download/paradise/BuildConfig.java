package tr.syvitro.download.paradise;

public final class BuildConfig {
  public final static boolean DEBUG = BuildMode.DEBUG;
}
