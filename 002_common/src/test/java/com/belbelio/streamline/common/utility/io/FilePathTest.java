package com.belbelio.streamline.common.utility.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FilePathTest {
	@Test
	void pathsNormalizeAndClimbToTheRoot() {
		assertEquals("/a/c", FilePath.normalizeFullPath("/a//b/../c/./"));
		assertEquals("C:/src/x.c", FilePath.normalizeFullPath("C:\\src\\x.c"));
		assertTrue(FilePath.isFullPath("C:\\src"));
		assertFalse(FilePath.isFullPath("src/x.c"));
		assertEquals("/base/src/x.c", FilePath.getFullPath("/base", "src/x.c"));
		assertEquals("/other/x.c", FilePath.getFullPath("/base", "/other/x.c"));
		assertEquals("x.c", FilePath.getLeafName("/a/x.c"));
		assertEquals("/a", FilePath.getParent("/a/x.c", false));
		assertEquals("/", FilePath.getParent("/a", false));
		assertEquals("", FilePath.getLeafName("/"));
		assertNull(FilePath.getParent("/", false));
		assertEquals("C:", FilePath.getLeafName("C:/"));
		assertEquals("", FilePath.getParent("a", false));
	}
}
