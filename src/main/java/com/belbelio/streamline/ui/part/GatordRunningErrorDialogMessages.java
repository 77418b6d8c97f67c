/*
 * Constant header and body texts for the dialog offered when a gatord, or another program on its
 * port, is already running on the target; each situation has a header, and the body depends on
 * whether the running process can be stopped or reused. The header with the package placeholder is
 * meant for MessageFormat.
 */
package com.belbelio.streamline.ui.part;

/**
 * The texts of the dialog shown when gatord already runs on the target.
 */
public final class GatordRunningErrorDialogMessages {
    public static final String HEADER_GATOR_UNAVAILABLE = "gatord is already running on the target.";
    public static final String HEADER_NON_GATOR_RUNNING = "Another program uses the gatord port on the target.";
    public static final String HEADER_GATOR_INVALID_VERSION = "A gatord of another version is running on the target.";
    /** {0}: the process gatord waits for. */
    public static final String HEADER_GATOR_RUNNING_WITH_PACKAGE = "gatord is already running on the target, waiting for {0}.";
    /**
     * Same wording as BODY_GATOR_INVALID_VERSION_KILLABLE; the two constants are separate, so
     * either text can change on its own.
     */
    public static final String BODY_GATOR_KILLABLE_NEVER_USE = "Stop it to start a new capture.";
    public static final String BODY_CANNOT_PERFORM_CAPTURE = "No capture can be made until it stops.";
    public static final String BODY_GATOR_UNAVAILABLE = "Stop it to start a new capture, or use the running gatord.";
    public static final String BODY_GATOR_INVALID_VERSION_KILLABLE = "Stop it to start a new capture.";
    public static final String BODY_GATOR_INVALID_VERSION_UNKILLABLE = "It cannot be stopped from here; no capture can be made until it stops.";
    public static final String BODY_GATOR_RUNNING_WITH_PACKAGE_REMOVED = "Its package is no longer installed. Stop it to start a new capture.";

    /**
     * Private so the class holds only constants and is never instantiated.
     */
    private GatordRunningErrorDialogMessages() {
    }
}
