package com.belbelio.streamline.common.xml.spe;

/**
 * The class of operation that an SPE operation-type packet describes.
 */
public enum SpeOperationTypeClass {
	/** Other operations */
	OTHER,
	/** Loads, stores and atomics */
	LOAD_STORE,
	/** Branches */
	BRANCH
}
