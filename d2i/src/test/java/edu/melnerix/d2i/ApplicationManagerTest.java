package edu.melnerix.d2i;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import edu.melnerix.d2i.app.SimpleScriptJarTest;

/**
 * Runs in d2i as the README does: the shipped config.properties, the registry stand-in with
 * the built simplescript.jar, and the Solr of stubs/servers/servers.sh.
 */
public class ApplicationManagerTest {

	@Test
	public void simplescriptWritesEachVolumesWordList() throws Exception {
		String out = SimpleScriptJarTest.outputOf(
				() -> ApplicationManager.main(new String[] {"simplescript", "TestCollection.csv"}));

		assertTrue(out.startsWith("sample.0001\n"));
		assertTrue(out.contains("\nwolves\t1\t14\t\n"));
		assertTrue(out.contains("\nwinter\t1\t1\t\n"));
		assertTrue(out.contains("\nsample.0002\n"));
		assertTrue(out.contains("\nwinter\t1\t2\t\n"));
		assertTrue(out.endsWith("\nsample.0003\nweather\t1\t3\t\n"));
	}
}
