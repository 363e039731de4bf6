package net.valnoria.mobilecabinet;

public final class BuildConfig {
    public static final String APPLICATION_ID = "net.valnoria.mobilecabinet";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 61;
    public static final String VERSION_NAME = "1.10";

    public static final long TIMESTAMP = 1614953360504L;

    public static final boolean DEBUG = Boolean.parseBoolean("false");
}
