package com.belbelio.utils.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ThrowingTest {
	@Test
	void closeAllClosesEveryResourceAndThrowsTheFirstFailure() {
		final List<String> closed = new ArrayList<>();
		final IOException first = new IOException("first");
		final AutoCloseable failing = () -> {
			closed.add("a");
			throw first;
		};
		final AutoCloseable failingOther = () -> {
			closed.add("c");
			throw new Exception("other");
		};
		final IOException thrown = assertThrows(IOException.class,
				() -> Throwing.closeAll(failing, null, () -> closed.add("b"), failingOther));
		assertSame(first, thrown);
		assertEquals(1, thrown.getSuppressed().length);
		assertEquals(List.of("a", "b", "c"), closed);

		final IOException wrapped = assertThrows(IOException.class, () -> Throwing.closeAll(List.of(failingOther)));
		assertEquals("other", wrapped.getCause().getMessage());
	}

	@Test
	void closeAlwaysClosesTrackedResourcesWhenTheBodyFails() {
		final List<String> closed = new ArrayList<>();
		assertThrows(IllegalStateException.class, () -> Throwing.closeAlways(closer -> {
			closer.trackIfNotNull(() -> closed.add("x"));
			closer.trackIfNotNull(null);
			throw new IllegalStateException();
		}));
		assertEquals(List.of("x"), closed);
	}
}
