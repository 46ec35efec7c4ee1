package edu.melnerix.d2i.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Needs the servers and sample corpus of stubs/servers/servers.sh.
 */
public class SimpleScriptJarTest {

	private static List<File> outFiles() {
		return Arrays.asList(new File(".").listFiles((FileFilter) f -> f.getName().matches("out-.*\\.txt")));
	}

	/**
	 * Runs a job in the working folder and returns the text of the one out file that it wrote.
	 */
	public static String outputOf(Runnable job) throws IOException {
		List<File> before = outFiles();
		job.run();
		List<File> created = new ArrayList<File>(outFiles());
		created.removeAll(before);
		assertEquals(1, created.size());
		String out = new String(Files.readAllBytes(created.get(0).toPath()));
		created.get(0).delete();
		return out;
	}

	@Test
	public void runWritesTheWordsAroundEachOffset() throws Exception {
		String out = outputOf(() -> new SimpleScriptJar("simplescriptjar.properties").run());

		assertTrue(out.contains("sample.0001\n"));
		assertTrue(out.contains("walked offset 78\nwolves wind the walked over the ice \n"));
		// the words before come from the previous page, the words after from the next one
		assertTrue(out.contains("wolves offset 71\nwind the under wolves walked over the \n"));
		assertTrue(out.contains("wind offset 66\nthe under froze wind wolves walked over \n"));
		assertTrue(out.contains("sample.0003\nweather offset 13\n"));
	}

	@Test
	public void binarySearchFindsThePageOfAnOffset() {
		ArrayList<Long> index = new ArrayList<Long>(Arrays.asList(0L, 100L, 200L, 300L));
		assertEquals(1, SimpleScriptJar.binarySearch(index, 50));
		assertEquals(2, SimpleScriptJar.binarySearch(index, 150));
		assertEquals(2, SimpleScriptJar.binarySearch(index, 200));
		assertEquals(4, SimpleScriptJar.binarySearch(index, 350));
	}
}
