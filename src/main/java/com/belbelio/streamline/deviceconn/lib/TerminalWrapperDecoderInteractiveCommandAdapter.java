/*
 * Turns a command whose output is encoded by a terminal wrapper into a separate interactive
 * command with its own STDOUT, STDERR, child PID and exit status. A worker thread reads encoded
 * lines from the input source and passes each to a decoder. The decoder's consumer callbacks write
 * decoded bytes into two piped streams, and they record the reported PID and exit or signal status
 * in atomics. Async readers on the pipe read ends fill line buffers that the query methods drain.
 * The adapter counts as connected while the worker or either reader is still running.
 */
package com.belbelio.streamline.deviceconn.lib;

import com.belbelio.streamline.deviceconn.IBasicInteractiveShell;
import com.belbelio.streamline.deviceconn.IInteractiveCommand;
import com.belbelio.streamline.deviceconn.ITerminalConnection;
import com.belbelio.utils.function.IThrowingSupplier;
import com.belbelio.utils.function.Throwing;

import java.io.Closeable;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Starts its worker thread from the constructor, so decoding begins as soon as an instance exists;
 * callers only read the buffers and status that the worker and readers fill.
 */
public class TerminalWrapperDecoderInteractiveCommandAdapter implements IProcessInteractiveCommand {

    /**
     * Shared sentinel status. The callbacks assert against it by identity to check that only one
     * exit or signal is recorded, so it must stay a single instance.
     */
    private static final IBasicInteractiveShell.@NonNull CommandStatus STATUS_UNKNOWN = IBasicInteractiveShell.CommandStatus.unknown("no signal/exit recieved by terminal wrapper");

    /**
     * Receives the PID from the latest onPid callback, or 0 if none has arrived yet.
     */
    public interface IRemoteKiller {
        /**
         * Interrupt the remote process with the given PID.
         */
        void interrupt(int pid) throws Exception;

        /**
         * Kill the remote process with the given PID.
         */
        void kill(int pid) throws Exception;
    }

    /**
     * Supplies encoded lines to the worker thread. readNextLines may block, and once isConnected
     * is false, one more call must return whatever output is left.
     */
    public interface ICommandInputSource extends Closeable {
        /**
         * Adapts a plain interactive command to the source contract. Each call returns at most one
         * line while connected, then the whole remaining output after disconnect.
         */
        static @NonNull ICommandInputSource wrap(@NonNull IInteractiveCommand commandToAdapt) {
            return new ICommandInputSource() {
                @Override
                public void close() throws IOException {
                    commandToAdapt.close();
                }

                @Override
                public boolean isConnected() {
                    return commandToAdapt.isConnected();
                }

                @Override
                public @NonNull List<@NonNull String> readNextLines() throws IOException {
                    // Spins on nextLineOrWait, skipping null and incomplete lines, until it finds
                    // a complete line or the command disconnects.
                    while (commandToAdapt.isConnected()) {
                        final ITerminalConnection.TerminalLine line = commandToAdapt.nextLineOrWait();
                        if ((line != null) && line.complete) {
                            return Arrays.asList(line.line);
                        }
                    }
                    // Reached only after disconnect: drains everything left so the worker's final
                    // call sees the tail of the output.
                    return commandToAdapt.collectAllRemainingOutputAndWaitForExit();
                }

                @Override
                public void send(@NonNull String text) throws IOException {
                    commandToAdapt.send(text);
                }

            };
        }

        boolean isConnected();

        @NonNull List<@NonNull String> readNextLines() throws IOException;

        void send(@NonNull String string) throws IOException;
    }

    /**
     * 0 means no PID reported yet; onPid asserts it is set only once.
     */
    private final @NonNull AtomicInteger childPid = new AtomicInteger(0);
    /**
     * Starts as STATUS_UNKNOWN and is swapped exactly once by onExit or onSignal; it stays unknown
     * if the stream ends without either.
     */
    private final @NonNull AtomicReference<IBasicInteractiveShell.@NonNull CommandStatus> exitCode;
    private final @NonNull ICommandInputSource inputSource;
    @SuppressWarnings("resource")
    private final @NonNull IRemoteKiller killer;
    @SuppressWarnings("resource")
    private final @NonNull PipedInputStream pipeStdErr_R;
    @SuppressWarnings("resource")
    private final @NonNull PipedOutputStream pipeStdErr_W;
    @SuppressWarnings("resource")
    private final @NonNull PipedInputStream pipeStdOut_R;
    @SuppressWarnings("resource")
    private final @NonNull PipedOutputStream pipeStdOut_W;

    @SuppressWarnings("resource")
    private final @NonNull AbstractAsyncByteReaderLineReaderAndLogger processStdErr;

    @SuppressWarnings("resource")
    private final @NonNull AbstractAsyncByteReaderLineReaderAndLogger processStdOut;
    /**
     * Both buffers exist even when discarding, so nextLine and getErrorLines simply return nothing
     * for a discarded stream.
     */
    @SuppressWarnings("resource")
    private final @NonNull LineBuffer stdErrBuffer = new LineBuffer();
    @SuppressWarnings("resource")
    private final @NonNull LineBuffer stdOutBuffer = new LineBuffer();
    private final TerminalWrapperDecoder.@NonNull IDataConsumer consumer;
    @SuppressWarnings("resource")
    private final @NonNull TerminalWrapperDecoder decoder;
    private final @NonNull WorkerThread thread;

    /**
     * @param inputSource
     *                         the source of terminal wrapper encoded lines,
     *                         which are decoded into separate STDOUT and STDERR
     *                         streams.
     * @param discardStdOutLines
     *                         Should lines of the decoded STDOUT stream be
     *                         discarded instead of being buffered?
     * @param discardStdErrLines
     *                         Should lines of the decoded STDERR stream be
     *                         discarded instead of being buffered?
     * @param stdOutConsumerFactory
     *                         A factory for a consumer of the decoded STDOUT
     *                         data.
     * @param stdErrConsumerFactory
     *                         A factory for a consumer of the decoded STDERR
     *                         data.
     * @param killer
     *                         A remote kill handler used to interrupt or kill
     *                         the child process reported by the terminal
     *                         wrapper.
     * 
     * @throws IOException
     *                         IF a low-level IO error occurs during pipe
     *                         creation.
     */
    public TerminalWrapperDecoderInteractiveCommandAdapter(final @NonNull ICommandInputSource inputSource, final boolean discardStdOutLines,
            final boolean discardStdErrLines,
            final @NonNull IThrowingSupplier<AbstractAsyncByteReaderLineReaderAndLogger.@NonNull IByteConsumer, IOException> stdOutConsumerFactory,
            final @NonNull IThrowingSupplier<AbstractAsyncByteReaderLineReaderAndLogger.@NonNull IByteConsumer, IOException> stdErrConsumerFactory,
            final @NonNull IRemoteKiller killer) throws IOException {
        this.inputSource = inputSource;
        this.killer = killer;
        this.exitCode = new AtomicReference<>(STATUS_UNKNOWN);
        this.pipeStdOut_W = new PipedOutputStream();
        this.pipeStdErr_W = new PipedOutputStream();
        // Connects each read end to its write end; the decoder callbacks write on the worker
        // thread while the async readers consume on their own threads.
        this.pipeStdOut_R = new PipedInputStream(this.pipeStdOut_W);
        this.pipeStdErr_R = new PipedInputStream(this.pipeStdErr_W);
        // The decoded STDOUT pipe feeds either the line buffer or the null line consumer,
        // depending on discardStdOutLines; the STDERR reader below mirrors this.
        this.processStdOut = new AsyncInputStreamLineReaderAndLogger(// 
                "tw-exec-out", Charset.defaultCharset(),// 
                this.pipeStdOut_R,// 
                true,//
                (discardStdOutLines ? AbstractAsyncByteReaderLineReaderAndLogger.ILineConsumer.NULL_LINE_CONSUMER : this.stdOutBuffer),// 
                stdOutConsumerFactory);
        this.processStdErr = new AsyncInputStreamLineReaderAndLogger(// 
                "tw-exec-err", Charset.defaultCharset(),// 
                this.pipeStdErr_R,// 
                true,//
                (discardStdErrLines ? AbstractAsyncByteReaderLineReaderAndLogger.ILineConsumer.NULL_LINE_CONSUMER : this.stdErrBuffer),// 
                stdErrConsumerFactory);
        // Runs on the worker thread. It routes decoded payload bytes into the matching pipe and
        // records PID and termination status for the query methods.
        this.consumer = new TerminalWrapperDecoder.IDataConsumer() {
            @Override
            public void onDebug(boolean child, @NonNull String string) throws IOException {
                System.err.printf("Terminal Wrapper: %sDEBUG: %s%n", (child ? "CHILD " : ""), string);
            }

            @Override
            public void onError(boolean child, @NonNull String string) throws IOException {
                System.err.printf("Terminal Wrapper: %sERROR: %s%n", (child ? "CHILD " : ""), string);
            }

            @Override
            public void onExit(int exitCode) throws IOException {
                // Exit codes must fit in one byte, e.g. 255 passes but 256 fails the assertion;
                // the byte cast below relies on this.
                assert (exitCode & ~0xFF) == 0;
                // getAndSet returns the previous status so the next assertion can detect a second
                // exit or signal report.
                final IBasicInteractiveShell.CommandStatus x = TerminalWrapperDecoderInteractiveCommandAdapter.this.exitCode.getAndSet(IBasicInteractiveShell.CommandStatus.exited((byte) exitCode));
                assert x == STATUS_UNKNOWN;
            }

            @Override
            public void onPid(int pid) {
                final int x = TerminalWrapperDecoderInteractiveCommandAdapter.this.childPid.getAndSet(pid);
                assert x == 0;
            }

            @Override
            public void onSignal(int signal, @NonNull String name) throws IOException {
                assert (signal & ~0xFF) == 0;
                final IBasicInteractiveShell.CommandStatus x = TerminalWrapperDecoderInteractiveCommandAdapter.this.exitCode.getAndSet(IBasicInteractiveShell.CommandStatus.signalled((byte) signal));
                assert x == STATUS_UNKNOWN;
            }

            @Override
            public void onStdErr(byte @NonNull [] data) throws IOException {
                // Blocks when the pipe is full, until the STDERR reader drains it.
                TerminalWrapperDecoderInteractiveCommandAdapter.this.pipeStdErr_W.write(data);
            }

            @Override
            public void onStdOut(byte @NonNull [] data) throws IOException {
                TerminalWrapperDecoderInteractiveCommandAdapter.this.pipeStdOut_W.write(data);
            }
        };

        // Must be built after the consumer and pipes, because the worker thread started next feeds
        // it immediately.
        this.decoder = new TerminalWrapperDecoder(this.consumer);

        this.thread = new WorkerThread();
        this.thread.start();
    }

    /**
     * A convenience wrapper around
     * {@link #TerminalWrapperDecoderInteractiveCommandAdapter(ICommandInputSource, boolean, boolean, IThrowingSupplier, IThrowingSupplier, IRemoteKiller)} 
     * that simply adapts the handling of a particular command stream.
     */
    public TerminalWrapperDecoderInteractiveCommandAdapter(final @NonNull IInteractiveCommand commandToAdapt, final boolean discardStdOutLines,
        final boolean discardStdErrLines,
        final @NonNull IThrowingSupplier<AbstractAsyncByteReaderLineReaderAndLogger.@NonNull IByteConsumer, IOException> stdOutConsumerFactory,
        final @NonNull IThrowingSupplier<AbstractAsyncByteReaderLineReaderAndLogger.@NonNull IByteConsumer, IOException> stdErrConsumerFactory,
        final @NonNull IRemoteKiller killer) throws IOException {
        // The wrapped command becomes the input source, so close also closes that command.
        this(ICommandInputSource.wrap(commandToAdapt), discardStdOutLines, discardStdErrLines, stdOutConsumerFactory, stdErrConsumerFactory, killer);
    }

    @Override
    public void close() throws IOException {
        // Waits for decoding and both readers to finish before closing, so no output is cut off.
        try {
            waitForExit();
        } finally {
            // Write ends close before the readers and read ends, letting readers see end of
            // stream; the input source closes last.
            Throwing.closeAll(this.pipeStdOut_W, this.pipeStdErr_W, // 
                    this.processStdOut, this.processStdErr, // 
                    this.pipeStdOut_R, this.pipeStdErr_R, // 
                    this.inputSource);
        }
    }

    @Override
    public @NonNull List<@NonNull String> collectAllRemainingOutputAndWaitForExit() throws IOException {
        // Waits first, so the loop below mostly drains data that has already been decoded.
        waitForExit();
        final @NonNull List<@NonNull String> result = new ArrayList<>();
        ITerminalConnection.TerminalLine line;
        // Keeps looping while a line is available or either reader still runs, because buffered
        // data may still arrive after the worker ends.
        while ((((line = this.stdOutBuffer.nextLine()) != null) || this.processStdOut.isRunning() || this.processStdErr.isRunning())) {
            if ((line != null) && line.complete) {
                result.add(line.line);
            } else {
                // Null or incomplete line with readers still running: poll again shortly instead
                // of spinning hard.
                try {
                    // wait for the data to *finish* flowing...
                    Thread.sleep(1);
                } catch (final InterruptedException e) {
                }
            }
        }
        return result;
    }

    @Override
    public @Nullable List<@NonNull String> getErrorLines() {
        final @NonNull List<@NonNull String> result = new ArrayList<>();
        ITerminalConnection.TerminalLine line;
        // Drains the STDERR buffer once; incomplete lines are consumed but not returned, and lines
        // arriving later are left for the next call.
        while ((line = this.stdErrBuffer.nextLine()) != null) {
            if (line.complete) {
                result.add(line.line);
            }
        }
        return result;
    }

    @Override
    public IBasicInteractiveShell.@Nullable CommandStatus getExitCode() {
        // Status is only reported after disconnect, so a caller never sees the unknown placeholder
        // while decoding is still under way.
        if (isConnected()) {
            return null;
        }
        return this.exitCode.get();
    }

    @Override
    public void interrupt() throws Exception {
        // If no PID has been reported yet, the killer receives 0.
        final int pid = this.childPid.get();
        this.killer.interrupt(pid);
    }

    @Override
    public boolean isConnected() {
        // All three must stop: the worker can finish before the readers have pushed the last piped
        // bytes into the buffers.
        if (!this.thread.isAlive() && !this.processStdOut.isRunning() && !this.processStdErr.isRunning()) {
            // decoding and both stream readers have finished
            return false;
        }
        return true;
    }

    @Override
    public void kill() throws Exception {
        final int pid = this.childPid.get();
        this.killer.kill(pid);
    }

    @Override
    public ITerminalConnection.@Nullable TerminalLine nextLine() throws IOException {
        return this.stdOutBuffer.nextLine();
    }

    @Override
    public void send(@NonNull String text) throws IOException {
        this.inputSource.send(text);
    }

    @Override
    public IBasicInteractiveShell.@NonNull CommandStatus waitForExitInterruptible() throws InterruptedException {
        // Polls every 100 ms rather than joining, since three threads determine the connected
        // state.
        while (isConnected()) {
            Thread.sleep(100);
        }
        return this.exitCode.get();
    }

    /**
     * Owns the decode loop and the pipe write ends; closing those ends is what lets the async
     * readers finish.
     */
    private class WorkerThread extends Thread {

        public WorkerThread() {
            super(WorkerThread.class.getSimpleName());
        }

        @Override
        public void run() {
            try {
                while (true) {
                    // Checks the source before reading, so after disconnect the remaining lines
                    // are read exactly once before the loop exits.
                    if (!TerminalWrapperDecoderInteractiveCommandAdapter.this.inputSource.isConnected()) {
                        // source is gone: decode whatever remains, then stop
                        for (final @NonNull String line : TerminalWrapperDecoderInteractiveCommandAdapter.this.inputSource.readNextLines()) {
                            TerminalWrapperDecoderInteractiveCommandAdapter.this.decoder.onNextLine(line);
                        }
                        break;
                    } else {
                        // While connected, this call may block until new encoded lines arrive.
                        final @NonNull List<@NonNull String> lines = TerminalWrapperDecoderInteractiveCommandAdapter.this.inputSource.readNextLines();
                        for (final @NonNull String l : lines) {
                            TerminalWrapperDecoderInteractiveCommandAdapter.this.decoder.onNextLine(l);
                        }
                    }
                }
            } catch (final IOException e) {
                // A read or decode failure ends the loop early; the finally block still closes the
                // pipes so the readers can terminate.
                e.printStackTrace();
            } finally {
                try {
                    // Closing the write ends signals end of stream to both readers; without it,
                    // isConnected could stay true indefinitely.
                    Throwing.closeAll(TerminalWrapperDecoderInteractiveCommandAdapter.this.pipeStdOut_W, TerminalWrapperDecoderInteractiveCommandAdapter.this.pipeStdErr_W);
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
