/*
 * Holds one report from a refresh, in one of three kinds, made only by the three factories.
 * Success is judged by a non-null result.
 */
package com.belbelio.streamline.ui.vm;

import org.eclipse.jdt.annotation.Nullable;

/**
 * One report of a refresh: its progress, its result or its failure.
 */
public final class DeviceRefreshCallbackResult<R> {
    private final @Nullable R result;
    private final float progress;
    private final boolean failure;

    private DeviceRefreshCallbackResult(@Nullable R result, float progress, boolean failure) {
        this.result = result;
        this.progress = progress;
        this.failure = failure;
    }

    public static <R> DeviceRefreshCallbackResult<R> success(R result) {
        return new DeviceRefreshCallbackResult<>(result, 1.0f, false);
    }

    public static <R> DeviceRefreshCallbackResult<R> failure() {
        return new DeviceRefreshCallbackResult<>(null, 0.0f, true);
    }

    /** @param progress from 0 to 1, or -1 when unknown */
    public static <R> DeviceRefreshCallbackResult<R> progress(float progress) {
        return new DeviceRefreshCallbackResult<>(null, progress, false);
    }

    public boolean isSuccess() {
        // success(null) gives a report whose result is null, so it reads as progress 1.0, not as
        // success.
        return result != null;
    }

    public boolean isFailure() {
        return failure;
    }

    public boolean isProgress() {
        // A progress report is any report with neither a result nor a failure.
        return result == null && !failure;
    }

    public @Nullable R getResult() {
        return result;
    }

    public float getProgress() {
        return progress;
    }
}
