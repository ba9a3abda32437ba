/*
 * Checks CustomUncaughtExceptionHandler. Each crash is expected to be appended to
 * stories/error.log under the sd card path as a timestamp, a > sign and the exception text. The
 * crash is handed on to the default handler only when one is set. The test saves the original
 * default handler and restores it afterwards, because it changes JVM-wide state.
 */
package com.quarovik.library.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ToolsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void tearDown() {
		Thread.setDefaultUncaughtExceptionHandler(before);
	}

	@Test
	public void crashHandlerLogsAndHandsOnWhenThereIsAHandler() throws Exception {
		FileTools.setSdCardPath(folder.getRoot().getPath());
		// With no default handler set, the first crash is only logged, and handedOn never sees it.
		Thread.setDefaultUncaughtExceptionHandler(null);
		new CustomUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("first"));

		final List<Throwable> handedOn = new ArrayList<Throwable>();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
		IllegalStateException second = new IllegalStateException("second");
		new CustomUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), second);

		String log = new String(Files.readAllBytes(new File(folder.getRoot(), "stories/error.log").toPath()), "UTF-8");
		// Each entry starts with a stamp of the form dd/dd/dddd-dd:dd:dd, and the pattern requires
		// the first entry to appear before the second.
		assertTrue(log.matches("(?s)\\d\\d/\\d\\d/\\d{4}-\\d\\d:\\d\\d:\\d\\d>java.lang.IllegalStateException: first.*"
				+ "\\d>java.lang.IllegalStateException: second.*"));
		assertEquals(1, handedOn.size());
		assertSame(second, handedOn.get(0));
	}
}
