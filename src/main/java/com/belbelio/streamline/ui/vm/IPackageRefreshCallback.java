/*
 * Single-method callback, so a lambda fits; each call carries a wrapped result holding a list of
 * packages.
 */
package com.belbelio.streamline.ui.vm;

import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Receives the progress and result of a package listing.
 */
public interface IPackageRefreshCallback {
    void withResult(@NonNull DeviceRefreshCallbackResult<@NonNull List<@NonNull IAndroidPackage>> result);
}
