package com.belbelio.streamline.protocol.capture.apc.pass_one;

/**
 * The names that a VM's frames give to numbered images (cookies), gathered in pass one.
 */
public interface ICookieTracker {
}
