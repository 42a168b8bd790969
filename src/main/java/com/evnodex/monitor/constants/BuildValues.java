/*
 * Holds build flags, default service hosts and proxy settings as static final constants; because
 * they are compile-time constants, they are inlined into the code that reads them.
 */
package com.evnodex.monitor.constants;

// Variable values that depend on the build target.
public class BuildValues {
    public static final boolean FORCE_LANDSCAPE = false;

    public static final boolean IS_DEBUG = false;
    public static final boolean IAB_TEST_MODE = false;

    public static final String ANGELCARE_API_DEFAULT_HOST = "api.service-host.example";
    public static final String ANGELCARE_PUSH_DEFAULT_HOST = "push.service-host.example:444";
    public static final String PROXY_HOST = "";
    public static final int PROXY_PORT = -1;

}
