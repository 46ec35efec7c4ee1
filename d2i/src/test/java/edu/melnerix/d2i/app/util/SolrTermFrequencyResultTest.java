/*
 * Checks that a term-vector query for "winter" gives one volume's word offsets per call, two
 * volumes in all and then null. It also checks that a query that cannot be sent gives null on the
 * first call rather than an exception.
 */
package edu.melnerix.d2i.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Needs the Solr and sample corpus of stubs/servers/servers.sh.
 */
public class SolrTermFrequencyResultTest {

	@Test
	public void oneVolumePerCallThenNull() {
		// qt=tvrh selects Solr's term vector handler, and tv.tf with tv.offsets asks for term
		// frequencies and offsets for up to ten matching documents.
		String url = "http://127.0.0.1:8983/solr/select/?q=ocr%3A\"winter\""
				+ "&version=2.2&start=0&rows=10&qt=tvrh&tv.tf=true&tv.offsets=true";
		// The test expects only words matching "w.*" to be kept, which is why "horse" is absent
		// from sample.0002 below.
		SolrTermFrequencyResult result = new SolrTermFrequencyResult(url, "w.*");
		Map<String, HashMap<String, ArrayList<Integer>>> volumes = new HashMap<String, HashMap<String, ArrayList<Integer>>>();
		for (int i = 0; i < 2; i++) {
			HashMap<String, HashMap<String, ArrayList<Integer>>> next = result.getNextWordListForOneVolume();
			assertEquals(1, next.size());
			String volumeID = next.keySet().iterator().next();
			// the next call empties the returned map
			volumes.put(volumeID, new HashMap<String, ArrayList<Integer>>(next.get(volumeID)));
		}
		// Only two volumes match the query, so the third call must already be null.
		assertNull(result.getNextWordListForOneVolume());

		// Each word maps to a list of its offsets, and each single-element list here means one
		// occurrence in that volume.
		assertEquals(Arrays.asList(4), volumes.get("sample.0001").get("winter"));
		assertEquals(Arrays.asList(71), volumes.get("sample.0001").get("wolves"));
		assertEquals(Arrays.asList(66), volumes.get("sample.0001").get("wind"));
		assertEquals(Arrays.asList(8), volumes.get("sample.0002").get("winter"));
		assertEquals(Arrays.asList(51), volumes.get("sample.0002").get("went"));
		assertNull(volumes.get("sample.0002").get("horse"));
	}

	@Test
	public void aQueryThatCannotBeSentGivesNoVolume() {
		assertNull(new SolrTermFrequencyResult("no such url", "w.*").getNextWordListForOneVolume());
	}
}
