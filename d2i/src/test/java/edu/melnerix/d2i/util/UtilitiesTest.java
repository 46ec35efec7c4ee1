/*
 * Tests Utilities.unJar and generateClassFromJarFile on small jars built in a temporary folder. It
 * covers an entry path that escapes the target folder, a jar that does not exist, and a manifest
 * Main-Class that takes precedence over the class name passed in. The TemporaryFolder rule gives
 * each test fresh files and deletes them afterwards.
 */
package edu.melnerix.d2i.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilitiesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes a jar with the given manifest and one entry holding the bytes "content". The entry
	 * name is written as given, so a "../" path can be planted.
	 */
	private File jar(Manifest manifest, String entryName) throws IOException {
		File jar = folder.newFile();
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
		out.putNextEntry(new JarEntry(entryName));
		out.write("content".getBytes());
		out.close();
		return jar;
	}

	@Test
	public void unJarRefusesAnEntryOutsideTheFolder() throws Exception {
		File target = folder.newFolder("out");
		try {
			// The test passes only if unJar throws IOException; returning normally reaches fail.
			Utilities.unJar(jar(new Manifest(), "../evil.txt"), target);
			fail("an entry outside the folder was accepted");
		} catch (IOException e) {
			// "../evil.txt" resolved against the out folder would land in the temporary folder's
			// root, so its absence is checked there.
			assertFalse(new File(folder.getRoot(), "evil.txt").exists());
		}
	}

	@Test(expected = IOException.class)
	public void aMissingJarIsAnIOException() throws Exception {
		// This jar file is never created, so the call is expected to throw IOException.
		Utilities.generateClassFromJarFile(new File(folder.getRoot(), "missing.jar").getPath(), "edu.melnerix.d2i.app.SimpleScript");
	}

	@Test
	public void manifestMainClassWinsOverTheGivenName() throws Exception {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// Main-Class is given with slashes while the expected name is dotted, so the test expects
		// slashes turned into dots.
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "edu/melnerix/d2i/app/SimpleScriptJar");
		File jar = jar(manifest, "readme.txt");
		assertEquals("edu.melnerix.d2i.app.SimpleScriptJar",
				Utilities.generateClassFromJarFile(jar.getPath(), "edu.melnerix.d2i.app.SimpleScript").getName());
		// An empty manifest has no Main-Class, so the name passed in is expected.
		assertEquals("edu.melnerix.d2i.app.SimpleScript",
				Utilities.generateClassFromJarFile(jar(new Manifest(), "readme.txt").getPath(),
						"edu.melnerix.d2i.app.SimpleScript").getName());
	}
}
