package dev.gallanor;

/**
 * CPU profiler for the native core, driven by {@link CoreProfileReceiver}.
 */
final class CoreProfile {
    /**
     * Static native entry points only; never instantiated.
     */
    private CoreProfile() {}

    /** Profiles the core for the given seconds and writes the result to the given path. */
    public static native void sample(int seconds, String outPath);

    /** Returns native statistics as text. */
    public static native String shellStats();
}
