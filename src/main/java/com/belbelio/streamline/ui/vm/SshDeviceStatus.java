package com.belbelio.streamline.ui.vm;

/**
 * The state of an SSH target as seen by the device model's status check.
 */
public enum SshDeviceStatus {
    /** Reachable, nothing listens on the gatord port. */
    AVAILABLE,
    /** A gatord of the login user (or any, for root) listens on the port. */
    UNAVAILABLE_KILLABLE_GATORD_RUNNING,
    /** A gatord of another user listens on the port. */
    UNAVAILABLE_UNKILLABLE_GATORD_RUNNING,
    /** A gatord process runs but does not listen on the port. */
    UNAVAILABLE_GATORD_PROCESS_FOUND,
    /** Another program listens on the gatord port. */
    UNAVAILABLE_NON_GATORD_USING_PORT,
    /** Not reached (yet). */
    UNAVAILABLE_UNKNOWN
}
