/*
 * Contract every target launcher implements. It has a description and connect, which performs the
 * launch and returns a GatordConnection. Two default methods give the command and the resolution
 * unless a launcher overrides them.
 */
package com.belbelio.streamline.ui.vm;

import com.belbelio.streamline.common.report.model.ResolutionMode;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A target a capture can be started on; cheap to create, it does no I/O until launched.
 */
public interface ITargetLauncher {
    /** @return a short text naming the target, for titles and lists */
    @NonNull
    String getDescription();

    /**
     * Launches: starts gatord where the launcher does so, and connects to it.
     *
     * @return the connection, whose closing undoes the launch
     */
    @NonNull
    GatordConnection connect() throws IOException;

    /** @return the command that gatord runs on the target when the capture starts, "" for none */
    default @NonNull String commandArguments() {
        // The empty default means no command; launchers that start a program override this.
        return "";
    }

    /** @return how finely gatord samples the capture */
    default @NonNull ResolutionMode getResolutionMode() {
        // Every launcher that does not override this reports NORMAL.
        return ResolutionMode.NORMAL;
    }
}
