/*
 * One constant per landing-page sub-view; the scene view model's active sub-view property holds
 * one of them.
 */
package com.belbelio.streamline.ui.vm;

/**
 * The sub-views of the landing page, one per kind of target.
 */
public enum SubView {
    TCP, ANDROID, SSH
}
