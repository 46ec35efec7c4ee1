/*
 * Exercises RegistryClient against the file-backed registry stub. It reads the volume lists of
 * collections, looks up service URIs, and posts a collection and reads it back. The @After step
 * deletes the posted file and its comments file, so each run starts without them.
 */
package edu.melnerix.d2i.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/**
 * Runs in d2i, so RegistryClient reads the shipped config.properties and registry folder.
 */
public class RegistryClientTest {
	private final RegistryClient client = new RegistryClient();

	@After
	public void removePosted() {
		// The registry stub keeps a resource's comments in a file with ".comments" added to its
		// name, so both files are removed.
		new File("registry/collections/Posted.txt").delete();
		new File("registry/collections/Posted.txt.comments").delete();
	}

	@Test
	public void volumeIDsOfPlainAndCsvCollections() {
		assertEquals(Arrays.asList("sample.0001"),
				client.getVolumeIDsFromCollection("TestCollectionSingleVolume.txt"));
		assertEquals(Arrays.asList("sample.0001", "sample.0002", "sample.0003"),
				client.getVolumeIDsFromCollection("TestCollection.csv"));
		// A missing collection is expected to give null, not an exception.
		assertNull(client.getVolumeIDsFromCollection("NoSuchCollection.txt"));
	}

	@Test
	public void serviceURIsAreTheTextAfterTheFirstColon() {
		assertEquals("http://127.0.0.1:8983/solr", client.getSolrIndexServiceURI("SolrIndex"));
		assertEquals("127.0.0.1:9160", client.getRepositoryURI("Cassandra"));
		assertNull(client.getSolrIndexServiceURI("NoSuchService"));
	}

	@Test
	public void postedResourceReadsBack() {
		// The content is newline-separated IDs, and the trailing newline adds no empty ID.
		client.postResourse("/collections/Posted.txt", "vol.1\nvol.2\n", "posted by a test");
		assertEquals(Arrays.asList("vol.1", "vol.2"), client.getVolumeIDsFromCollection("Posted.txt"));
	}
}
