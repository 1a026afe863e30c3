// Stand-in for the host's trace log: errors always go to standard error, info lines only when the
// system property "trace" is true.
package com.valtarex.lib.debug;

public class Trace {

    private static boolean infoEnabled() {
        return Boolean.getBoolean("trace");
    }

    public static void logInfo(String context, String message) {
        if (infoEnabled()) {
            System.err.println("INFO  " + context + ": " + message);
        }
    }

    public static void logError(String context, String message) {
        System.err.println("ERROR " + context + ": " + message);
    }

    public static void logError(String context, String message, Throwable t) {
        logError(context, message + (t == null ? "" : " (" + t + ")"));
        if (infoEnabled() && t != null) {
            t.printStackTrace();
        }
    }
}
