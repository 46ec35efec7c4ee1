/*
 * Helpers for writing a registry resource to disk and for loading a class out of a jar.
 * generateClassFromJarFile takes the main class from the jar's manifest, or else from its
 * argument, and extracts the jar with unJar into a fresh directory under ./tmp. It then builds a
 * URLClassLoader over the extracted tree, the jar itself and any files in its lib folder. That
 * loader becomes the thread's context loader and is used to initialize the class. downloadFile
 * writes a resource's content bytes to a given path.
 */
package edu.melnerix.d2i.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.wso2.carbon.registry.core.Resource;
import org.wso2.carbon.registry.core.exceptions.RegistryException;

public class Utilities {

	/**
	 * The content is cast to byte[], so non-byte content throws an uncaught ClassCastException;
	 * I/O and registry failures are only printed and the method returns normally.
	 */
	public static void downloadFile(Resource resource, String absoluteFilePath){
		try (BufferedOutputStream bostream = new BufferedOutputStream(
					new FileOutputStream(new File(absoluteFilePath)))) {
			bostream.write((byte []) resource.getContent());
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RegistryException e) {
			e.printStackTrace();
		}			
	}
	
	/**
	 * Extract all file entries of a jar file into a directory.
	 *
	 * @param jarFile
	 * @param toDir
	 * @throws IOException
	 */
	public static void unJar(File jarFile, File toDir) throws IOException
	{
	    JarFile jar = new JarFile(jarFile);
	    try
	    {
	        // The canonical base path gets a trailing separator so the prefix check below cannot
	        // match a sibling such as "/tmp/out2/x" against base "/tmp/out/".
	        String basePath = toDir.getCanonicalPath();
	        if (!basePath.endsWith(File.separator))
	        {
	            basePath = basePath + File.separator;
	        }
	        Enumeration<JarEntry> entries = jar.entries();
	        while (entries.hasMoreElements())
	        {
	            JarEntry entry = entries.nextElement();
	            // Directory entries are skipped; directories are created from each file entry's
	            // parent path instead.
	            if (!entry.isDirectory())
	            {
	                InputStream in = jar.getInputStream(entry);
	                try
	                {
	                    File file = new File(toDir, entry.getName());
	                    // An entry whose name resolves outside toDir, for example through "..",
	                    // aborts the whole extraction with an IOException, and files already
	                    // written remain.
	                    if (!file.getCanonicalPath().startsWith(basePath))
	                    {
	                        throw new IOException("Entry is outside of the target directory: "
	                                + entry.getName());
	                    }
	                    // mkdirs returns false when the directory already exists, so failure is
	                    // reported only if the parent is still not a directory.
	                    if (!file.getParentFile().mkdirs())
	                    {
	                        if (!file.getParentFile().isDirectory())
	                        {
	                            throw new IOException("Mkdirs failed to create "
	                                    + file.getParentFile().toString());
	                        }
	                    }
	                    OutputStream out = new FileOutputStream(file);
	                    try
	                    {
	                        byte[] buffer = new byte[8192];
	                        int i;
	                        while ((i = in.read(buffer)) != -1)
	                        {
	                            out.write(buffer, 0, i);
	                        }
	                    }
	                    finally
	                    {
	                        out.close();
	                    }
	                }
	                finally
	                {
	                    in.close();
	                }
	            }
	        }
	    }
	    finally
	    {
	        // The jar is closed even when an entry throws.
	        jar.close();
	    }
	}
	
	/**
	 * Get the main class from jar file.
	 *
	 * @param jarFilePath
	 * @param mainClassName
	 * @throws IOException
	 */
	public static Class<?> generateClassFromJarFile(String jarFilePath, String mainClassName) throws IOException, ClassNotFoundException{
		File jarFile = new File(jarFilePath);
		
		String mainClass = null;
		// Read the main class from the jar's manifest; a missing or unreadable jar throws
		JarFile jar = new JarFile(jarFilePath);
		Manifest man = jar.getManifest();
		if (man != null) {
			mainClass = man.getMainAttributes().getValue("Main-Class");
		}
			
		jar.close();
		
		// The manifest's Main-Class takes precedence and mainClassName is used only when that is
		// absent; with neither, the JVM exits with status -1.
		if(mainClass == null){
			if(mainClassName == null){
				System.err.println("mainClassName is missing");
				System.exit(-1);
			}else{
				mainClass = mainClassName;
			}
		}
			
		// Slash-separated names become binary class names, e.g. "edu/x/Main" becomes "edu.x.Main".
		String className = mainClass.replaceAll("/", ".");
		
		File tempDir = new File("./tmp/");
		if (!tempDir.exists()) {
			if (!tempDir.mkdir()) {
				System.err.println("Mkdirs failed to create " + tempDir);
				System.exit(-1);
			}
		}
		
		// createTempFile only reserves a unique name; the file is then deleted and recreated as a
		// directory with that name.
		File tempUnJarDir = File.createTempFile("htrc-unjar", "", tempDir);//tempDir/htrc-unjar*
		tempUnJarDir.delete();// delete the temp file generated
		tempUnJarDir.mkdirs();// create a directory
		if (!tempUnJarDir.isDirectory()) {
			System.err.println("Mkdirs failed to create " + tempUnJarDir);
			System.exit(-1);
		}

		unJar(jarFile, tempUnJarDir);
		
		ArrayList<URL> urls = new ArrayList<URL>();
	    // URLs are searched in this order, after the parent loader: the extraction root, the jar,
	    // classes/, edu/, then each lib file.
	    urls.add(new File(tempUnJarDir + "/").toURL());
	    urls.add(jarFile.toURL());
	    urls.add(new File(tempUnJarDir, "classes/").toURL());
	    urls.add(new File(tempUnJarDir, "edu/").toURL());
	    File lib = new File(tempUnJarDir, "lib");

	    // listFiles returns null when lib is missing or not a directory, and then no library
	    // entries are added.
	    File[] files = lib.listFiles();
	    if (files != null)
	    {
	        for (int i = 0; i < files.length; i++)
	        {
	            urls.add(files[i].toURL());
	        }
	    }   
	    
	    
	    URLClassLoader thisLoader = new URLClassLoader(urls.toArray(new URL[0]));
	    
	    // Code that loads classes through the thread context loader will then see the extracted
	    // classes.
	    Thread.currentThread().setContextClassLoader(thisLoader);
	    
	    // Passing true runs the class's static initializers now.
	    return Class.forName(className, true, thisLoader);
	}
}
