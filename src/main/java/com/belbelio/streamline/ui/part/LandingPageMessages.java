/*
 * Constant texts for the landing page: window titles, adb and package status lines, target help,
 * and dialog captions. Those with {0} and {1} are MessageFormat patterns that
 * LandingPageActionHandler fills in.
 */
package com.belbelio.streamline.ui.part;

/**
 * The texts of the landing page.
 */
public final class LandingPageMessages {
    public static final String TITLE = "Start";
    public static final String TITLE_NO_ACTIVITY_SPECIFIED = "No activity specified";
    public static final String NO_ACTIVITY_NAME_SPECIFIED = "Enter the name of the activity to start, or clear the override.";
    /**
     * The adb status lines are shown one at a time as the adb path is looked for and checked.
     */
    public static final String ADB_INITIALIZING = "Looking for adb...";
    public static final String ADB_FAILED_NO_PATH = "No adb path is set.";
    public static final String ADB_SUCCESS = "adb found.";
    public static final String ADB_FAILED_BUT_EXIST_IN_PATH = "The adb path set is not valid; a valid adb is on the search path.";
    public static final String ADB_FAILED_INVALID_EXE = "The adb path set is not a valid adb.";
    public static final String NO_DEVICE_SELECTED = "No device selected.";
    public static final String NO_PACKAGES_DETECTED_WITH_FILTER = "No package matches the filter.";
    public static final String NO_DEBUGGABLE_PACKAGES_DETECTED = "No debuggable package found.";
    public static final String NO_PACKAGES_DETECTED = "No package found.";
    public static final String HELP_TITLE = "Help";
    public static final String HELP_ANDROID = "Android: connect the device with USB debugging on, so that 'adb devices' lists it. "
            + "Choose the device, then a debuggable package (or any package on a rooted device). "
            + "The capture starts gatord on the device through adb and starts the package's activity.";
    public static final String HELP_STREAMLINE_ME = "TCP: start gatord on the target yourself, then enter its host and port "
            + "(8080 by default). Arguments are passed to the capture.";
    public static final String HELP_LINUX = "Linux over SSH: targets are read from the SSH config file (Host entries). "
            + "The login user needs the right to run gatord; a non-root user needs a command path. "
            + "The capture starts gatord through the SSH connection and forwards its port.";
    public static final String SSH_CONFIGURATION_TITLE = "SSH target";
    /**
     * {0}: the target's description.
     */
    public static final String COUNTER_CONFIGURATION_TITLE = "Counter configuration - {0}";
    public static final String ADVANCED_SETTINGS_TITLE = "Advanced settings";
    public static final String ADB_PATH_TITLE = "adb path";
    public static final String ADB_PATH_PROMPT = "Path of the adb executable:";
    public static final String START_CAPTURE_TITLE = "Start capture";
    /**
     * {0}: the target's description; {1}: the capture folder.
     */
    public static final String CAPTURING = "Capturing from {0} into {1}.";
    /**
     * {0}: the target's description; {1}: the message of the IOException from the capture.
     */
    public static final String CAPTURE_FAILED = "The capture from {0} failed: {1}";
    /**
     * {0}: the capture folder; {1}: the message of the failure from the import.
     */
    public static final String IMPORT_FAILED = "The import of {0} failed: {1}";
    /**
     * Ends the running capture, unlike BUTTON_STOP, which stops a gatord that was already running
     * on the target.
     */
    public static final String BUTTON_STOP_CAPTURE = "Stop";
    public static final String BUTTON_STOP = "Stop gatord";
    public static final String BUTTON_USE = "Use running gatord";

    private LandingPageMessages() {
    }
}
