/*
 * Runs HTRCHectorClient against a live Cassandra holding the sample corpus. It checks the byte
 * index, word reads across page edges, missing volumes and page reads. One client is opened before
 * the class and closed after it, so all tests share its connection.
 */
package edu.melnerix.d2i.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
	public void buildIndexGivesRunningByteTotals() {
		// Stored byte counts 71, 51 and 61 give running totals 0, 71, 122 and 183.
		assertEquals(Arrays.asList(0L, 71L, 122L, 183L), client.buildIndex("sample.0001"));
	}

	@Test
	public void wordsAreReadAcrossPageBoundaries() {
		// readWordsAfterPos asks for wordCount + 1 words, so a count of 3 yields four.
		assertEquals(Arrays.asList("wind", "wolves", "walked", "over"),
				client.readWordsAfterPos("sample.0001", 1, 66, 3));
		// At offset 0 the slice of page 2 is empty and gives no word, so the walk moves to page 1
		// and takes its last three words nearest-first.
		assertEquals(Arrays.asList("wind", "the", "under"),
				client.readWordsBeforePos("sample.0001", 2, 0, 3));
		client.clearBuffer();
		// Offset 28 starts "the snow ", and the walk stops once the next page gives null, short of
		// the six words asked for.
		assertEquals(Arrays.asList("the", "snow"), client.readWordsAfterPos("sample.0002", 2, 28, 5));
		// an offset on a separator gives no empty word
		assertEquals(Arrays.asList("horse", "went", "home"), client.readWordsAfterPos("sample.0002", 2, 3, 2));
		// The first ten bytes "The horse " give horse and The nearest-first, and the third word is
		// the last word of page 1.
		assertEquals(Arrays.asList("horse", "The", "horse"),
				client.readWordsBeforePos("sample.0002", 2, 10, 3));
	}

	@Test
	public void missingVolumeHasNoPagesAndNoIndex() {
		assertEquals(-1, client.getPageCount("no.such.volume"));
		assertNull(client.buildIndex("no.such.volume"));
	}

	@Test
	public void aFailedQueryLeavesTheConnectionOpen() {
		// Cassandra refuses an empty row key
		assertEquals(-1, client.getPageCount(""));
		// retrieve catches the failed query and returns null, so the same client still answers the
		// next call.
		assertEquals(3, client.getPageCount("sample.0001"));
	}

	@Test
	public void pageContentAndSize() {
		assertEquals("The horse went home through the snow ", client.getPageContent("sample.0002", 2));
		assertEquals(37, client.getPageSize("sample.0002", 2));
	}
}
