package edu.melnerix.d2i.registry;

import edu.melnerix.d2i.util.Utilities;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.wso2.carbon.registry.core.Comment;
import org.wso2.carbon.registry.core.Registry;
import org.wso2.carbon.registry.core.Resource;
import org.wso2.carbon.registry.core.exceptions.RegistryException;
import org.wso2.carbon.registry.ws.client.registry.WSRegistryServiceClient;

/*
 * This class is the client to the registry service
 * It is used to send and retrieve data stored in the registry
 */
public class RegistryClient {

	/**
	 * This is static, so each instance's initialize replaces the context held for all of them.
	 */
	private static ConfigurationContext configContext = null;

	// Axis2 repository, Axis2 configuration and trust store locations
	private String axis2Repo = "";
	private String axis2Conf = "";
	private String keyStore = "";

	// Providing username and password to connect to registry
	private String username = "admin";
	private String password = "admin";

	// Set the url to the registry service
	private String serverURL = "https://index-server.example:9443/services/";

	// Script, collection, service locations in registry 
	private String scriptLocation = "";
	private String collectionLocation = "";
	private String serviceLocation = "";

	/**
	 * This is null when the key is missing from the config file, and only then are the trust store
	 * properties set. Any value, even an empty one, skips them.
	 */
	private String skipSetProperties = "";
	
	private Map<String, String> scriptNameMap = new HashMap<String, String>();
	
	private final String CONF_FILE = "config.properties";
	
	// Separators used to split collection contents read from the registry
	private final String CSVDELIMITER = ",\n";
	private final String GENERALDELIMITER = "\n";

	private Registry registry = null;

	/*
	 * Reads the configuration file
	 */
	private void readProperties() {
		// getProperty returns null for missing keys, so an absent key replaces the default above
		// with null. If the file cannot be read, the defaults stay.
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(CONF_FILE)) {
			props.load(in);

			// Trust store used to verify the registry server
			keyStore = props.getProperty("key_store");
			
			// Axis2 repository and configuration
			axis2Repo = props.getProperty("axis2_repo");
			axis2Conf = props.getProperty("axis2_conf");

			// User credentials 
			username = props.getProperty("username");
			password = props.getProperty("password");

			// Registry service URL
			serverURL = props.getProperty("serverurl");

			// Registry locations for this plugin
			scriptLocation = props.getProperty("script");			
			collectionLocation = props.getProperty("collection");
			serviceLocation = props.getProperty("services");

			skipSetProperties = props.getProperty("skipsetproperties");
		} catch (IOException e) {
			System.out.println("Couldn't read config file!");
			e.printStackTrace();
		}
	}

	/* 
	 * Get the location of the HTRC services in Registry 
	 */
	private String getServiceURI(String serviceName, String port) {
		// Only "entry" elements after a "name" equal to serviceName count, and the last such entry
		// wins. Returns null when no entry is found or on error.
		try {

			// Retrieve the service description from the registry
			Resource serviceResource = registry.get(serviceLocation + '/' + serviceName);
			ByteArrayInputStream svcInput = new ByteArrayInputStream((byte[]) serviceResource.getContent());

			XMLInputFactory factory = XMLInputFactory.newInstance();
			XMLStreamReader parser = factory.createXMLStreamReader(svcInput);
			boolean startProcessing = false;
			String localName = null;
			String serviceURI = null;

			while (parser.hasNext()) {
				// check start elements for name and entry
				switch (parser.next()) {
				case XMLStreamConstants.START_ELEMENT:
					localName = parser.getLocalName();
					// check for name or entry elements
					if (localName.equals("name")) {
						// get text
						String theName = parser.getElementText();
						// Once set, the flag stays on for the rest of the document.
						if (theName.equals(serviceName))
							startProcessing = true;
					} else if (startProcessing && localName.equals("entry")) {
						serviceURI = parser.getElementText();
					}
				}
			}

			if (serviceURI == null || serviceURI.equals(""))
				return null;

			// Everything up to and including the first colon is cut: "a:b:c" gives "b:c". Without
			// a colon indexOf gives -1 and the text is returned whole.
			int firstColonIndex = serviceURI.indexOf(":");

			serviceURI = serviceURI.substring(firstColonIndex + 1);

			return serviceURI;
		} catch (RegistryException e) {
			e.printStackTrace();
			return null;
		} catch (XMLStreamException e) {
			e.printStackTrace();
			return null;
		}
	}

	/*
	 * This method is responsible for setting properties and
	 * using axis connecting to the registry service
	 */
	private WSRegistryServiceClient initialize() throws Exception {
		// These are JVM-wide properties and affect every SSL connection in the process.
		if (skipSetProperties == null) {
			System.out.println("====> Good luck calling this from htrc-agent.");
			System.setProperty("javax.net.ssl.trustStore", keyStore);
			System.setProperty("javax.net.ssl.trustStorePassword", "wso2carbon");
			System.setProperty("javax.net.ssl.trustStoreType", "JKS");
		} else {
			System.out.println("====> SKIPPING setting properties");
		}

		// Create the Axis2 configuration context from the file system
		configContext = ConfigurationContextFactory.createConfigurationContextFromFileSystem(
				axis2Repo, axis2Conf);
		System.out.println("registry EPR: " + serverURL);

		return new WSRegistryServiceClient(serverURL, username, password, configContext);

	}

	/*
	 * Class constructor: reads properties, initiates connection and puts script name/filename in map
	 */
	public RegistryClient() {
		// Failures are only printed, so registry may stay null and every later call then fails.
		try {
			// Read properties from the config file and connect to registry, returns the connected registry object
			readProperties();
			registry = this.initialize();
			scriptNameMap.put("simplescript","simplescript.jar"); 
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Downloads the simplescript from the registry and store it in local storage
	 */
	public String getScriptFile(String scriptName) {
		try {
			String scriptFileName = scriptNameMap.get(scriptName);
			// The registry path is fixed. scriptName only chooses the local file name, and a name
			// not in scriptNameMap gives null.
			Resource scriptResource = registry.get(scriptLocation + "/simplescript.jar");
			Utilities.downloadFile(scriptResource, scriptFileName);
			return scriptFileName;
		} catch (RegistryException e) {
			e.printStackTrace();
		}
		return null;
	}

	/* 
	 * Get the location of the Solr HTRC service in Registry 
	 */
	public String getSolrIndexServiceURI(String serviceName) {
		System.out.println("serviceName in getSolrIndexSvc: " + serviceName);
		return getServiceURI(serviceName, "8888");
	}
	
	/* 
	 * Get the location of the Cassandra HTRC service in Registry
	 */
	public String getRepositoryURI(String serviceName) {
		return getServiceURI(serviceName, "9160");
	}

	/*
	 * Returns a list of volumeIDs either for the
	 * CSV or Generic Collection Format
	 */
	public List<String> getVolumeIDsFromCollection(String collectionName) {
		try {
			// test.txt is overwritten on every call.
			File file = new File("test.txt");
			FileWriter fileWriter = new FileWriter(file);
			BufferedWriter out = new BufferedWriter(fileWriter);
			out.write("!!!!> inside HTRCApp getVolumeIDsFromCollection, called with: " + collectionName + '\n');
			out.close();
			System.out.println("!!!!> inside HTRCApp getVolumeIDsFromCollection, called with: " + collectionName);
			// Retrieve the collection from the registry
			Resource collectionResource = registry.get(collectionLocation + '/' + collectionName);
			
			// Returned list of volumeIDs 
			List<String> volumeIDList = new ArrayList<String>();
			
			String[] lines = null;
			
			/******************************************/
			/* Retrieve collection in CSV Format	  */
			/******************************************/
			if (collectionName.contains(".csv")){
				String resStr = new String((byte[])collectionResource.getContent());
				// ".csv" anywhere in the name selects this split. split drops trailing empty
				// strings, so "a,\nb,\n" gives [a, b]. Bytes are decoded with the platform
				// charset.
				lines = resStr.split(CSVDELIMITER);
			}
			/******************************************/
			/* Retrieve collection in Generic Format  */
			/******************************************/
			else{
				String resStr = new String((byte[])collectionResource.getContent());
				 // "a\nb\n" gives [a, b]; a "\r\n" line ending would leave "\r" on each ID.
				 lines = resStr.split(GENERALDELIMITER);
			}
			// Loop through the list of volumeIDs and add them to list
			for (String line : lines)
				volumeIDList.add(line);
			return volumeIDList;
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a missing collection, yields null.
			return null;
		}
	}
	
	/*
	 * Generic method for posting data to the registry
	 */
	public void postResourse(String path, String content, String comment) {
		try {
			Resource resource = registry.newResource();
		    resource.setContent(content);
			// If put fails, the comment is not added.
			registry.put(path, resource);
			// Adding comment to registry resource path
			Comment registeryComment = new Comment();
			registeryComment.setText(comment);
			registry.addComment(path, registeryComment);						
			System.out.println("A resource added to: "+path);
		} catch (RegistryException e) {
			e.printStackTrace();
		}
	}

	/*
	 * This method is just used for testing
	 */
	public static void main(String[] args) throws Exception {
			RegistryClient rc = new RegistryClient();
			List<String> volumeIDList = rc.getVolumeIDsFromCollection("TestCollectionSingleVolume.txt");
			for (String id : volumeIDList)
				System.out.println(id);
			System.out.println("-------------------------------------------------");
	}

}
