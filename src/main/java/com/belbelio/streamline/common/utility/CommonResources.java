/*
 * Gives access to data files bundled on the class path through small handles that open a fresh
 * stream on each call.
 */
package com.belbelio.streamline.common.utility;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The built-in data files of the common layer, read from the class path:
 * {@code /com/belbelio/streamline/common/events.xml} (the counter catalogue) and
 * {@code /com/belbelio/streamline/common/pmus.xml} (the processor PMUs), kept in
 * {@code src/main/resources}.
 */
public final class CommonResources {
    /**
     * One class-path resource.
     */
    public static final class Resource {
        private final @NonNull String path;

        /**
         * The constructor is package-private, so only code in this package creates resources.
         */
        Resource(@NonNull String path) {
            this.path = path;
        }

        /**
         * @return a new stream over the resource, which the caller closes
         * @throws FileNotFoundException if the resource is missing
         */
        public @NonNull InputStream open() throws IOException {
            // The leading '/' makes the path absolute, resolved from the class path root rather
            // than this class's package. A missing resource comes back as null and is turned into
            // FileNotFoundException, so callers never see null.
            final InputStream result = CommonResources.class.getResourceAsStream(path);
            if (result == null) {
                throw new FileNotFoundException(path);
            }
            return result;
        }
    }

    /** The built-in events.xml. */
    public static final @NonNull Resource RESOURCES_EVENTS_XML = new Resource("/com/belbelio/streamline/common/events.xml");

    /** The built-in pmus.xml. */
    public static final @NonNull Resource RESOURCES_PMUS_XML = new Resource("/com/belbelio/streamline/common/pmus.xml");

    private CommonResources() {
    }
}
