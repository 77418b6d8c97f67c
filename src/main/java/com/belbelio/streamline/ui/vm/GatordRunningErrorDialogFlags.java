/*
 * Holds the two hide flags for the "gatord is running" dialog in a copy-on-write style. Both
 * factories return an object with both flags false. Each setter returns a changed copy and leaves
 * the receiver alone. So a chain such as
 * forAndroidSubView().setHideUseButton().setHideStopButton() builds a new object at each step and
 * never alters an instance already handed out.
 */
package com.belbelio.streamline.ui.vm;

/**
 * Which buttons the "gatord is running" dialog hides.
 */
public final class GatordRunningErrorDialogFlags {
    private boolean hideUseButton;
    private boolean hideStopButton;

    /** @return the flags for the SSH sub-view: all buttons shown */
    public static GatordRunningErrorDialogFlags forSshSubView() {
        return new GatordRunningErrorDialogFlags();
    }

    /** @return the flags for the Android sub-view: all buttons shown */
    public static GatordRunningErrorDialogFlags forAndroidSubView() {
        return new GatordRunningErrorDialogFlags();
    }

    /** @return a copy that hides the "use" button */
    public GatordRunningErrorDialogFlags setHideUseButton() {
        // The receiver keeps its old flags, so a caller that drops the returned object also drops
        // the change.
        GatordRunningErrorDialogFlags f = copy();
        f.hideUseButton = true;
        return f;
    }

    /** @return a copy that hides the "stop" button */
    public GatordRunningErrorDialogFlags setHideStopButton() {
        GatordRunningErrorDialogFlags f = copy();
        f.hideStopButton = true;
        return f;
    }

    public boolean isHideUseButton() {
        return hideUseButton;
    }

    public boolean isHideStopButton() {
        return hideStopButton;
    }

    /**
     * Copies both flags, so setting one hide flag keeps any flag set earlier in the same chain.
     */
    private GatordRunningErrorDialogFlags copy() {
        GatordRunningErrorDialogFlags f = new GatordRunningErrorDialogFlags();
        f.hideUseButton = hideUseButton;
        f.hideStopButton = hideStopButton;
        return f;
    }
}
