/*
 * Integration tests run HTRCHectorClient against a local Cassandra on port 9160: one shared client
 * opens before all tests and closes after them, each test reads the sample volumes through it, and
 * the last test checks the text TimingPackage.dumpAll builds from process-wide static counters.
 */
package edu.melnerix.d2i.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Needs the Cassandra and sample corpus of stubs/servers/servers.sh.
 */
public class HTRCHectorClientTest {
	private static HTRCHectorClient client;

	@BeforeClass
	public static void connect() {
		client = new HTRCHectorClient("127.0.0.1:9160", "Test Cluster", "HTRCCorpus");
	}

	@AfterClass
	public static void close() {
		client.close();
	}

	@Test
	public void pageCountAndPageBytes() {
		assertEquals(3, client.getPageCount("sample.0001"));
		assertEquals("wolves walked over the ice while the village slept ",
				new String(client.getPageByteContent("sample.0001", 2)));
	}

	@Test
	public void aFailedQueryLeavesTheConnectionOpen() {
		// Cassandra refuses an empty row key
		assertEquals(-1, client.getPageCount(""));
		assertEquals(3, client.getPageCount("sample.0001"));
	}

	@Test
	public void wordsAfterAndBeforeAnOffset() {
		assertEquals(Arrays.asList("wind", "wolves", "walked", "over"),
				client.readWordsAfterPos("sample.0001", 1, 66, 3));
		// an offset on a separator gives no empty word
		assertEquals(Arrays.asList("horse", "went", "home"), client.readWordsAfterPos("sample.0002", 2, 3, 2));
		assertEquals(Arrays.asList("wind", "the", "under"),
				client.readWordsBeforePos("sample.0001", 2, 0, 3));
		assertEquals(Arrays.asList("horse", "The", "horse"),
				client.readWordsBeforePos("sample.0002", 2, 10, 3));
	}

	@Test
	public void dumpAllCountsTheReads() {
		TimingPackage.startTiming("Read_Adjacent_Words");
		TimingPackage.endTiming("Read_Adjacent_Words", 4);
		client.getPageSize("sample.0001", 1);
		String dump = TimingPackage.dumpAll();
		// Seconds are a double, so small totals print in scientific notation such as 1.2E-5, hence
		// the character class; this key must also be the only application entry recorded in the
		// JVM so far.
		assertTrue(dump.matches("(?s)Time Application\nRead_Adjacent_Words\t[0-9.E-]+\t4\t\nTime Cassandra\n.*"));
		// A count of exactly 1 holds only if no earlier page-size read was timed in this process.
		assertTrue(dump.matches("(?s).*\nREAD_PAGESIZE\t[0-9.E-]+\t1\t\n.*"));
	}
}
