package com.belbelio.streamline.ui.vm;

/**
 * Base of the callbacks of a device refresh; C names the kind of callback.
 */
public abstract class AbstractDeviceRefreshCallback<C> implements IPackageRefreshCallback {
}
