package com.lorvirio;

/**
 * Holder of the app-wide flags that the other classes read. Nothing starts it as a screen.
 */
public class BootScreenActivity {
    public static boolean debug;
    public static boolean debugLog;
    public static boolean debugTrace;
    public static boolean verboseLog;
    public static boolean isLogEnabled;
    public static boolean isTestMode;
    public static boolean showAd;
}
