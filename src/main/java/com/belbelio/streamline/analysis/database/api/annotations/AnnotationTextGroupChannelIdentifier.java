/*
 * Builds value identifiers for annotation channels and groups through three factories. Each
 * factory fixes the kind and keeps only the thread's UID, plus a title for async and push/pop.
 * Equality and hashing cover all four fields, so identifiers can key maps and sets.
 */
package com.belbelio.streamline.analysis.database.api.annotations;

import com.belbelio.streamline.analysis.model.threads.IUniqueThread;

import java.util.Objects;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Names one annotation text channel or group: a user channel of a thread, or an async or
 * push/pop channel of a thread and title.
 */
public final class AnnotationTextGroupChannelIdentifier {
    /**
     * How the channel was made.
     */
    public enum Kind {
        USER, ASYNC, PUSH_POP
    }

    public final @NonNull Kind kind;
    public final int threadUID;
    /**
     * Null only for USER identifiers, since user is the one factory that passes no title.
     */
    public final @Nullable String title;
    public final int id;

    /**
     * Private so every instance comes from a factory, and its kind always matches whether it has a
     * title.
     */
    private AnnotationTextGroupChannelIdentifier(@NonNull Kind kind, int threadUID, @Nullable String title, int id) {
        this.kind = kind;
        this.threadUID = threadUID;
        this.title = title;
        this.id = id;
    }

    public static @NonNull AnnotationTextGroupChannelIdentifier user(@NonNull IUniqueThread thread, int id) {
        return new AnnotationTextGroupChannelIdentifier(Kind.USER, thread.getUID(), null, id);
    }

    public static @NonNull AnnotationTextGroupChannelIdentifier async(@NonNull IUniqueThread thread,
            @NonNull String title, int id) {
        return new AnnotationTextGroupChannelIdentifier(Kind.ASYNC, thread.getUID(), title, id);
    }

    public static @NonNull AnnotationTextGroupChannelIdentifier pushPop(@NonNull IUniqueThread thread,
            @NonNull String title, int id) {
        return new AnnotationTextGroupChannelIdentifier(Kind.PUSH_POP, thread.getUID(), title, id);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AnnotationTextGroupChannelIdentifier)) {
            return false;
        }
        AnnotationTextGroupChannelIdentifier that = (AnnotationTextGroupChannelIdentifier) obj;
        // Objects.equals lets two null titles match, as two USER identifiers of the same thread
        // and id need.
        return kind == that.kind && threadUID == that.threadUID && id == that.id && Objects.equals(title, that.title);
    }

    @Override
    public int hashCode() {
        return Objects.hash(kind, threadUID, title, id);
    }

    @Override
    public String toString() {
        // Example: a push/pop channel of thread 7 titled load with id 3 prints as
        // PUSH_POP:7:load:3, while a USER channel of thread 7 with id 3 prints as USER:7:3.
        return kind + ":" + threadUID + ":" + (title != null ? title + ":" : "") + id;
    }
}
