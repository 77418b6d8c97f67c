package com.belbelio.streamline.deviceconn.lib;

import com.belbelio.streamline.deviceconn.IBasicInteractiveShell;

import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Future for one helper command run on the shared pool. States go PENDING to RUNNING to SUCCESS or
 * EXCEPTION, PENDING straight to CANCELLED, or RUNNING to CANCEL_REQUESTED to CANCELLED. Every
 * change goes through moveState so that waiters are woken.
 */
public final class AsyncCommandFuture implements Future<IBasicInteractiveShell.@NonNull InteractiveCommandResult> {
	public static interface IAsyncCommandFutureHelper {
		public @NonNull String name();
		public IBasicInteractiveShell.@NonNull InteractiveCommandResult waitForResult() throws IOException;
		public void interrupt(boolean immediate) throws Exception;
		public void kill() throws Exception;
	}

	/**
	 * Shared by all instances, and each constructor submits exactly one task. Threads are created
	 * as needed, so concurrent commands never queue behind each other.
	 */
	public static final @NonNull ExecutorService ASYNC_CMD_EXECUTOR = Executors.newCachedThreadPool();

	// Set before the state moves to EXCEPTION, read only once that state has been observed.
	private final @NonNull AtomicReference<Throwable> exception = new AtomicReference<>();

	private final @NonNull IAsyncCommandFutureHelper helper;

	// Set before the state moves to SUCCESS, read only once that state has been observed.
	private final @NonNull AtomicReference<IBasicInteractiveShell.@NonNull InteractiveCommandResult> result =
			new AtomicReference<>();

	/**
	 * The state of this object. Note that you MUST update this using {@link #moveState(CompletionState, CompletionState)},
	 * which also wakes up anything waiting for a state change.
	 */
	private final @NonNull AtomicReference<CompletionState> state_ = new AtomicReference<>(CompletionState.PENDING);

	/**
	 * The object we use for both all updates to {@link #state_} and for anything that waits (or may wait) for an update
	 * to {@link #state_}.
	 *
	 * It is notified with <code>notifyAll()</code> on every transition.
	 */
	private final @NonNull Object waitNotifier_ = new Object();

	public AsyncCommandFuture(@NonNull IAsyncCommandFutureHelper helper) {
		this.helper = helper;
		// Field initializers have already run, so the task sees the state, result and lock even if
		// it starts before the constructor returns.
		ASYNC_CMD_EXECUTOR.submit(() -> {
			// First move moves us into RUNNING; if we cannot move states, we have been cancelled, so don't even try
			// to run the helper.
			if (!moveState(CompletionState.PENDING, CompletionState.RUNNING)) {
				return;
			}

			IBasicInteractiveShell.@NonNull InteractiveCommandResult value;
			try {
				value = helper.waitForResult();
				// The result is stored before the SUCCESS move, so anyone who sees SUCCESS also
				// sees the value. If the state has already left RUNNING, the value is stored but
				// get() never returns it.
				result.set(value);
				// Only update the state if appropriate, this allows for cancellation/termination with a successful result
				// in cases where the above call is not immediately interruptible.
				moveState(CompletionState.RUNNING, CompletionState.SUCCESS);
			} catch (Throwable t) {
				exception.set(t);
				// Only update the state if appropriate, this allows for cancellation/termination with an exception in
				// cases where the above call is not immediately interruptible.
				moveState(CompletionState.RUNNING, CompletionState.EXCEPTION);
			} finally {
				// If a cancel was requested while the helper was running, the cancellation is now complete.
				moveState(CompletionState.CANCEL_REQUESTED, CompletionState.CANCELLED);
			}
		});
	}


	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		while (true) {
			// Only a cancel of a task that never started returns true; a running task that gets stopped ends up in
			// CANCEL_REQUESTED/CANCELLED, which on re-examination returns false. Callers can use
			// stop()/isDone()/isCancelled()/get() to find out the outcome.
			CompletionState state = this.state_.get();
			switch (state) {
			case PENDING:
				// Never ran, so cancelling it outright is safe.
				if (moveState(CompletionState.PENDING, CompletionState.CANCELLED)) {
					return true;
				}
				// Lost a race so the state may have changed, re-examine it
				continue;
			case CANCEL_REQUESTED:
			case CANCELLED:
				return false;
			case EXCEPTION:
			case SUCCESS:
				// Already finished so we could not possibly have cancelled it
				return false;
			case RUNNING:
				if (mayInterruptIfRunning) {
					// Only the caller that wins RUNNING to CANCEL_REQUESTED escalates. A losing
					// caller just loops and re-reads the state.
					if (moveState(CompletionState.RUNNING, CompletionState.CANCEL_REQUESTED)) {
						// tryToStop calls wait(), which needs this monitor. Each wait releases it,
						// so the worker's final moveState can still get through.
						synchronized (waitNotifier_) {
							this.tryToStop(CompletionState.CANCEL_REQUESTED);
						}
					}
					// Re-examine state
					continue;
				} else {
					return false;
				}

			default:
				throw new AssertionError(state);
			}
		}
	}

	@Override
	public IBasicInteractiveShell.@NonNull InteractiveCommandResult get() throws InterruptedException, ExecutionException {
		while (true) {
			synchronized (waitNotifier_) {
				CompletionState currentState = this.state_.get();

				IBasicInteractiveShell.@NonNull InteractiveCommandResult result;

				switch (currentState) {
				case CANCEL_REQUESTED:
				case CANCELLED:
					throw new CancellationException();

				case EXCEPTION:
					throw new ExecutionException(this.exception.get());

				case PENDING:
				case RUNNING:
					// Untimed wait inside the loop, so a spurious wake-up only re-reads the state.
					waitNotifier_.wait();
					continue;

				case SUCCESS:
					result = this.result.get();
					break;

				default:
					throw new AssertionError(currentState);

				}

				return result;
			}
		}
	}

	@Override
	public IBasicInteractiveShell.@NonNull InteractiveCommandResult get(long timeout, TimeUnit unit)
			throws InterruptedException, ExecutionException, TimeoutException {
		final long deadline = System.nanoTime() + unit.toNanos(timeout);

		while (true) {
			synchronized (waitNotifier_) {
				CompletionState currentState = this.state_.get();

				IBasicInteractiveShell.@NonNull InteractiveCommandResult result;

				switch (currentState) {
				case CANCEL_REQUESTED:
				case CANCELLED:
					throw new CancellationException();

				case EXCEPTION:
					throw new ExecutionException(this.exception.get());

				case PENDING:
				case RUNNING:
					final long left = deadline - System.nanoTime();
					if (left <= 0) {
						throw new TimeoutException();
					}
					// Any wake-up (PENDING to RUNNING, say) only re-reads the state; the wait goes on until
					// the task ends or the deadline passes.
					TimeUnit.NANOSECONDS.timedWait(waitNotifier_, left);
					continue;

				case SUCCESS:
					result = this.result.get();
					break;

				default:
					throw new AssertionError(currentState);

				}

				return result;
			}
		}
	}

	@Override
	public boolean isCancelled() {
		CompletionState currentState = this.state_.get();
		switch (currentState) {
		case CANCEL_REQUESTED:
		case CANCELLED:
			return true;

		case EXCEPTION:
		case PENDING:
		case RUNNING:
		case SUCCESS:
			return false;

		default:
			throw new AssertionError(currentState);
		}
	}

	@Override
	public boolean isDone() {
		CompletionState currentState = this.state_.get();
		switch (currentState) {
		// CANCEL_REQUESTED counts as done even though the helper may still be running.
		case CANCEL_REQUESTED:
		case CANCELLED:
		case EXCEPTION:
		case SUCCESS:
			return true;

		case PENDING:
		case RUNNING:
			return false;

		default:
			throw new AssertionError(currentState);
		}
	}



	/**
	 * Returns true only if the command ended in SUCCESS, and false for an exception or
	 * cancellation. Blocks while PENDING, and converts an interrupt during that wait into a
	 * RuntimeException.
	 */
	public boolean stop() {
		while (true) {
			CompletionState state = this.state_.get();

			switch (state) {
			case PENDING:
				// Wait for the task to become something else
				synchronized (this.waitNotifier_) {
					// The state is re-read under the lock so a transition between the first read
					// and wait() cannot be missed.
					state = this.state_.get();

					if (state == CompletionState.PENDING) {
						try {
							this.waitNotifier_.wait();
						} catch (InterruptedException e) {
							throw new RuntimeException(e);
						}
					}
				}
				continue;

			case EXCEPTION:
			case CANCELLED:
			case CANCEL_REQUESTED:
				// Already failed or cancelled, don't bother to do anything
				return false;

			case SUCCESS:
				// It finished on its own already, don't try to do anything
				return true;

			case RUNNING:
				// The task is in progress and may need interrupts, see below
				break;

			default:
				throw new AssertionError(state);

			}

			synchronized (this.waitNotifier_) {
				state = this.state_.get();

				if (state == CompletionState.RUNNING) {
					// Unlike cancel(), this leaves the state at RUNNING. The helper can still
					// finish with SUCCESS during escalation, and then stop() returns true.
					tryToStop(CompletionState.RUNNING);
				}

			}
			// Might have completed or moved to being terminated, loop around and try again to see
			continue;
		}
	}

	/**
	 * Atomically move from one state to another, waking up anything waiting on {@link #waitNotifier_}.
	 *
	 * @param expectedCurrentState
	 *        The {@link CompletionState} we expect to be the current state
	 * @param newState
	 *        The {@link CompletionState} we wish to transition to
	 * @return <code>true</code> if the state was moved, <code>false</code> if the current state was not the
	 *         expected one.
	 */
	private boolean moveState(@NonNull CompletionState expectedCurrentState, @NonNull CompletionState newState) {
		synchronized (waitNotifier_) {
			if (state_.compareAndSet(expectedCurrentState, newState)) {
				waitNotifier_.notifyAll();
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Attempt to stop the async command running, escalating from interrupting to terminating to killing it while
	 * the state stays as expected, and finally moving it to {@link CompletionState#CANCELLED}.
	 * <p>
	 * Must be called while holding {@link #waitNotifier_}.
	 */
	private void tryToStop(@NonNull CompletionState expectedAssumedStateThatStaysASPreviousReadCannotBeTrusted) {
		// Escalates in three phases of up to 20 attempts each: interrupt, immediate interrupt,
		// then kill. Each attempt is followed by a wait of up to one second, about 60 seconds in
		// total. The state is rechecked before every attempt, so the method returns as soon as the
		// command leaves the expected state.
		System.err.printf("Terminating async command %s%n", helper.name());

		try {
			for (int i = 0; i < 20; i++) {
				if (state_.get() != expectedAssumedStateThatStaysASPreviousReadCannotBeTrusted) {
					return;
				}
				System.err.printf(" ...interrupting (%d)%n", i);
				helper.interrupt(false /*=immediate*/);
				waitNotifier_.wait(1000L);
			}

			for (int i = 0; i < 20; i++) {
				if (state_.get() != expectedAssumedStateThatStaysASPreviousReadCannotBeTrusted) {
					return;
				}
				System.err.printf(" ...terminating (%d)%n", i);
				helper.interrupt(true /*=immediate*/);
				waitNotifier_.wait(1000L);
			}

			for (int i = 0; i < 20; i++) {
				if (state_.get() != expectedAssumedStateThatStaysASPreviousReadCannotBeTrusted) {
					return;
				}
				System.err.printf(" ...killing (%d)%n", i);
				helper.kill();
				waitNotifier_.wait(1000L);
			}

			// We tried, move us on so that get() throws
			moveState(expectedAssumedStateThatStaysASPreviousReadCannotBeTrusted, CompletionState.CANCELLED);

			return;
		} catch (RuntimeException | Error e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Constants are compared only by identity, so their order carries no meaning.
	 */
	private static enum CompletionState {
		CANCEL_REQUESTED,
		CANCELLED,
		EXCEPTION,
		PENDING,
		RUNNING,
		SUCCESS,
	}
}
