/*
 * Turns the view UIDs that sources give into database view UIDs. A UID is mapped either alone or
 * scoped to the process of a given thread.
 */
package com.belbelio.streamline.protocol.capture.apc.pass_two.cam;

import com.belbelio.streamline.analysis.model.threads.IUniqueThread;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Maps the view UIDs that a VM's sources give to the view UIDs of the database.
 */
public interface ICAMViewUIDMapper {
    /**
     * For a view UID that no thread's process owns.
     */
    int map(int viewUID);

    /**
     * @return the view of that UID made by the thread's process
     */
    int map(@NonNull IUniqueThread uniqueThread, int viewUID);
}
