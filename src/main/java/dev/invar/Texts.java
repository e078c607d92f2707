package dev.invar;

/**
 * Small string joins shared by the log lines and error messages of several classes.
 */
public final class Texts {
    private Texts() {
    }

    /**
     * Logs the four pieces joined in order as one line through Host.log.
     */
    public static void logJoin4(String a, String b, String c, String d) {
        Host.log(a + b + c + d);
    }

    /**
     * Returns the prefix followed by the value, so 7 and "no such file picked: " give
     * "no such file picked: 7".
     */
    public static String prefixed(int value, String prefix) {
        return prefix + value;
    }
}
