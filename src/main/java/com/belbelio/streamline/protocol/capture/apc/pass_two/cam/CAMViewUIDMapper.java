/*
 * Gives the database view UIDs for CAM views. A UID that comes without a thread passes through
 * unchanged. A UID that comes from a thread is keyed by the thread's process and the UID, and each
 * new pair is numbered in first-seen order from FIRST_PROCESS_VIEW_UID. The same pair always maps
 * to the same number.
 */
package com.belbelio.streamline.protocol.capture.apc.pass_two.cam;

import com.belbelio.streamline.analysis.model.threads.IUniqueThread;
import com.belbelio.utils.NullChecking;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Keeps a view UID given without a thread as it is. A UID given by a thread's process gets a UID
 * of its own, counted from {@link #FIRST_PROCESS_VIEW_UID}, so that two processes' views with the
 * same UID stay apart.
 */
public final class CAMViewUIDMapper implements ICAMViewUIDMapper {
    public static final int FIRST_PROCESS_VIEW_UID = 1 << 24;

    /**
     * The key joins the process UID and the view UID with a colon. Entries are never removed, so
     * numbers are never reused.
     */
    private final @NonNull Map<@NonNull String, @NonNull Integer> processViewUIDs = new HashMap<>();

    @Override
    public int map(int viewUID) {
        return viewUID;
    }

    @Override
    public int map(@NonNull IUniqueThread uniqueThread, int viewUID) {
        // A thread with no process thread stands for its own process.
        IUniqueThread process = NullChecking.neverNullOr(uniqueThread.getProcessThread(), uniqueThread);
        // The lambda reads the size before the new entry is added, so the first pair gets 16777216
        // and the second gets 16777217.
        return processViewUIDs.computeIfAbsent(process.getUID() + ":" + viewUID,
                key -> FIRST_PROCESS_VIEW_UID + processViewUIDs.size());
    }
}
