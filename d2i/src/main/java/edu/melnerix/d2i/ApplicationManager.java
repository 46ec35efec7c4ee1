/*
 * Turns an application name and a collection name into a running script. It checks the command
 * line and reads service IDs from config.properties. It then asks the registry for the script jar
 * path, the Solr index and repository URIs and the collection's volume IDs, loads the mapped
 * script class from that jar and runs it. The class must offer a public constructor that takes the
 * two URIs and the volume list, in that order.
 */
package edu.melnerix.d2i;

import edu.melnerix.d2i.app.ScriptBase;
import edu.melnerix.d2i.registry.RegistryClient;
import edu.melnerix.d2i.util.Utilities;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Entry point for users. Gets the script file and service locations from the registry,
 * then loads the requested script from the jar and runs it.
 */
public class ApplicationManager {
	/**
	 * Maps the app name given on the command line to the fully qualified class loaded from the
	 * script jar; a name missing from this map is rejected before any registry call.
	 */
	private static Map<String, String> scriptNameMapping = new HashMap<String, String>();
	static {
		scriptNameMapping.put("simplescript", "edu.melnerix.d2i.app.SimpleScript");
	};

	public static void main(String[] args) {
		String usage = "Usage: ApplicationManager appName collectionName";
		if (args.length < 2) {
			System.err.println(usage);
			System.exit(-1);
		}
		
		String appName = args[0];
		String collectionName = args[1];
		if (!scriptNameMapping.containsKey(appName)) {
			System.err.println("Application name is wrong!");
			System.exit(-1);
		}
		
		String solrIndexServiceID = "";
		String repositoryServiceID = "";
		Properties properties = new Properties();
		// The file is read from the working directory; if it cannot be opened or read, the stack
		// trace is printed and both IDs stay empty strings for the registry lookups below.
		try (FileInputStream in = new FileInputStream("config.properties")) {
			properties.load(in);
			solrIndexServiceID = properties.getProperty("solrindex");
			repositoryServiceID = properties.getProperty("repository");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		RegistryClient registryClient = new RegistryClient();
		String scriptFilePath = registryClient.getScriptFile(appName);
		String solrIndexServiceURI = registryClient.getSolrIndexServiceURI(solrIndexServiceID);
		String repoURI = registryClient.getRepositoryURI(repositoryServiceID);
		List<String> collectionList = registryClient.getVolumeIDsFromCollection(collectionName);
		
		if (scriptFilePath == null || solrIndexServiceURI == null || repoURI == null) {
			System.err.println("Error occurs while interacting with registry.");
			System.exit(1);
		} 

		ScriptBase scriptObj = null;
		// A failure while loading, constructing or running the script is printed and main then
		// returns normally, without an exit status.
		try {
			Class<?> scriptClass = Utilities.generateClassFromJarFile(scriptFilePath, scriptNameMapping.get(appName));
			// getConstructor finds only a public constructor with exactly these parameter types,
			// and the arguments passed are the Solr URI, the repository URI and the volume list,
			// matching ScriptBase's constructor.
			Constructor<?> scriptConstructor = scriptClass.getConstructor(new Class<?>[] {String.class, String.class, List.class});
			scriptObj = (ScriptBase) scriptConstructor.newInstance(new Object[] {solrIndexServiceURI, repoURI, collectionList });
			scriptObj.run();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
