/*
 * Returned by detectRootMode, which tries DEFAULTS_TO_ROOT, USE_SU_0 and USE_SU_C in turn, else
 * NONE.
 */
package com.belbelio.streamline.deviceconn.adb;

/**
 * How commands on an Android device get root: not at all, by default, through "su 0 ..." or through
 * "su -c ...".
 */
public enum AdbDeviceRootMode {
    NONE,
    DEFAULTS_TO_ROOT,
    USE_SU_0,
    USE_SU_C,
}
