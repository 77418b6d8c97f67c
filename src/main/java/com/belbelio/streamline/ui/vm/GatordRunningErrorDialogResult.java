/*
 * The three answers the dialog can give; the action handler's method may also return null instead
 * of one of these.
 */
package com.belbelio.streamline.ui.vm;

/**
 * The choice made in the "gatord is running" dialog.
 */
public enum GatordRunningErrorDialogResult {
    CANCEL, STOP, USE
}
