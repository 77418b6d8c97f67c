/*
 * Defines three ways to run a command on a target shell: wait for it and collect everything, get a
 * live interactive command, or get a future. A finished command is summed up by a result holding a
 * status and the output and error lines. The status is a small value type, built only through its
 * three factory methods.
 */
package com.belbelio.streamline.deviceconn;

import com.belbelio.streamline.deviceconn.lib.AsyncCommandFuture;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A shell on a target that runs commands, collecting their output and status.
 */
public interface IBasicInteractiveShell {
    /**
     * How a command ended: exited with a code, killed by a signal, or unknown.
     */
    public static final class CommandStatus {
        /**
         * The kind is 'x' for exited, 's' for signalled and 'u' for unknown. value holds the exit
         * code or signal, or -1 when unknown, and reason is empty except for unknown.
         */
        private final char kind;
        private final int value;
        private final @NonNull String reason;

        private CommandStatus(char kind, int value, @NonNull String reason) {
            this.kind = kind;
            this.value = value;
            this.reason = reason;
        }

        public static @NonNull CommandStatus unknown(@NonNull String reason) {
            return new CommandStatus('u', -1, reason);
        }

        public static @NonNull CommandStatus exited(byte code) {
            // Masking with 0xFF reads the byte as unsigned, so (byte) -1 gives 255 and the value
            // always lies in 0..255.
            return new CommandStatus('x', code & 0xFF, "");
        }

        public static @NonNull CommandStatus signalled(byte signal) {
            return new CommandStatus('s', signal & 0xFF, "");
        }

        /**
         * @return true only for an exit with code 0
         */
        public boolean isSuccessful() {
            // A signal or an unknown status never counts as success, whatever its value.
            return (kind == 'x') && (value == 0);
        }

        @Override
        public String toString() {
            switch (kind) {
            case 'x':
                return "exited with " + value;
            case 's':
                return "killed by signal " + value;
            default:
                return "unknown (" + reason + ")";
            }
        }
    }

    /**
     * The status, the output lines and the error lines of a finished command.
     */
    public static final class InteractiveCommandResult {
        public final @NonNull CommandStatus status;
        public final @NonNull List<@NonNull String> output;
        /**
         * Null when no error lines were kept, which the helpers below treat like an empty list.
         */
        public final @Nullable List<@NonNull String> errors;

        public InteractiveCommandResult(@NonNull CommandStatus status, @NonNull List<@NonNull String> output,
                @Nullable List<@NonNull String> errors) {
            this.status = status;
            this.output = output;
            this.errors = errors;
        }

        /**
         * @return the error lines, then the output lines
         */
        public @NonNull List<@NonNull String> errorsAndOutput() {
            // A new list is built on each call, so changing it leaves the result's own lists
            // untouched.
            final List<@NonNull String> result = new ArrayList<>();
            if (errors != null) {
                result.addAll(errors);
            }
            result.addAll(output);
            return result;
        }

        public @NonNull String errorsAndOutputJoined() {
            return String.join("\n", errorsAndOutput());
        }

        /**
         * @return the error lines if there are any, otherwise the output lines, joined by newlines
         */
        public @NonNull String errorsOrOutputJoined() {
            final List<@NonNull String> errors = this.errors;
            // An empty error list counts as none, so the output is shown instead; with both empty
            // the result is the empty string.
            return String.join("\n", ((errors != null) && !errors.isEmpty()) ? errors : output);
        }

        @Override
        public String toString() {
            // Example: a command that exited with 1 and printed one error line shows as exited
            // with 1, a colon, then that line.
            return status + ": " + errorsAndOutputJoined();
        }
    }

    @NonNull InteractiveCommandResult runCommandAndGetOutput(@NonNull String command, @NonNull String @NonNull... arguments)
            throws IOException;

    @NonNull IInteractiveCommand runInteractiveCommand(@NonNull String command, @NonNull String @NonNull... arguments)
            throws IOException;

    @NonNull AsyncCommandFuture runCommandAsync(@NonNull String command, @NonNull String @NonNull... arguments)
            throws IOException;
}
