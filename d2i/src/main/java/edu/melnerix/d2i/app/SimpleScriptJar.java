/*
 * Reads a properties file and a file of volume IDs, one per line. For each volume it queries Solr
 * for term vectors with offsets, filtered by the first user argument. Each matching offset is
 * mapped to a page and an in-page offset through an index built by the Cassandra client, and the
 * words before and after that position are read. Each hit is appended to a UUID-named output file.
 * readProperties must run first because every later step reads solrEPR, the Cassandra settings and
 * args. The writer, the current volume ID and the client are shared across volumes and released
 * once at the end.
 */
package edu.melnerix.d2i.app;

import edu.melnerix.d2i.app.util.SolrTermFrequencyResult;
import edu.melnerix.d2i.util.HTRCHectorClient;
import edu.melnerix.d2i.util.TimingPackage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

public class SimpleScriptJar {
	/**
	 * usrArg is split on this tab: args[0] is the filter passed to Solr result parsing, and
	 * args[1] is the word window size.
	 */
	final private String ARG_SEPARATOR = "\t";

	private String propertyFileName = null;
	private String absolutepath = null;
	private BufferedWriter out = null;
	/**
	 * Starts empty so the first real volume ID written always differs and gets a header line.
	 */
	private String currentVolumeID = "";

	/**
	 * Created on the first call to getNeighborhoodWords, reused for every later volume, and closed
	 * in releaseResources.
	 */
	private HTRCHectorClient client = null;

	private String solrEPR = null;
	private String cassandraEPR = null;
	private String clusterName = null;
	private String keyspaceName = null;
	private String volumeListPath = null;

	private String usrArg = null;
	private String args[] = null;

	/**
	 * Same query shape as SimpleScript's, but it asks for tv.offsets, and the neighbour lookup
	 * maps those offsets to pages.
	 */
	private String makeOneVolumeSolrURL(String volumeID) {
		StringBuilder builder = new StringBuilder();
		builder.append(solrEPR);
		builder.append("/select/?q=id%3A\"");
		builder.append(volumeID);
		builder.append("\"");
		builder.append("&version=2.2&start=0&rows=10&qt=tvrh&tv.tf=true&tv.offsets=true");
		return builder.toString();
	}

	// return all word list of the whole set
	private String makeWholeSetSolrURL(String keyword) {
		StringBuilder builder = new StringBuilder();
		builder.append(solrEPR);
		builder.append("/select/?q=ocr%3A\"");
		builder.append(keyword);
		builder.append("\"");
		builder.append("&version=2.2&start=0&rows=10&qt=tvrh&tv.tf=true&tv.offsets=true");
		return builder.toString();
	}

	/**
	 * The file is created lazily on the first hit, so a run with no hits creates no file. Each hit
	 * is one line "word offset N" and then one line of the before words followed by the after
	 * words, space-separated.
	 */
	private void saveResultsToFile(String currentVolumeID, String word,
			int offset, List<String> wordsAfter, List<String> wordsBefore) {
		try {
			if (absolutepath == null) {
				UUID uuid = UUID.randomUUID();
				String myRandom = uuid.toString();
				String resultsFilename = "out-" + myRandom + ".txt";

				File file = new File(resultsFilename);
				FileWriter fstream = new FileWriter(file);
				out = new BufferedWriter(fstream);
				absolutepath = file.getAbsolutePath();
			}

			// A volume header is written only when the ID changes, so the hits of one volume must
			// arrive together to share a single header.
			if (!this.currentVolumeID.equals(currentVolumeID)) {
				this.currentVolumeID = currentVolumeID;
				out.write(currentVolumeID + "\n");
			}

			out.write(word + " offset " + offset + "\n");
			for (String before : wordsBefore) {
				out.write(before + " ");
			}
			for (String after : wordsAfter) {
				out.write(after + " ");
			}
			out.write("\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both resources may not exist: the writer appears only after the first hit, and the client
	 * only after the first volume reaches getNeighborhoodWords.
	 */
	private void releaseResources() {
		try {
			if (out != null)
				out.close();

			if (client != null)
				client.close(); // release Cassandra connection
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * On an IOException the message and trace are printed and all fields keep their null defaults.
	 */
	private void readProperties(String propertyFileName) {
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(propertyFileName)) {
			properties.load(in);
			solrEPR = properties.getProperty("solrEPR");
			cassandraEPR = properties.getProperty("cassandraEPR");
			clusterName = properties.getProperty("clusterName");
			keyspaceName = properties.getProperty("keyspaceName");
			volumeListPath = properties.getProperty("volumeListPath");
			usrArg = properties.getProperty("usrArg");
			args = usrArg.split(ARG_SEPARATOR);
		} catch (IOException e) {
			System.out.println("Couldn't read config file!");
			e.printStackTrace();
		}
	}

	private HashMap<String, HashMap<String, ArrayList<Integer>>> getValidVolumeList(
			List<String> volumeIDs) {

		System.out.println("reading word frequency and offsets from Solr");
		TimingPackage.startTiming("Read_Parse_Solr_Index");

		HashMap<String, HashMap<String, ArrayList<Integer>>> result = new HashMap<String, HashMap<String, ArrayList<Integer>>>();
		for (String volumeID : volumeIDs) {
			String solrURL = makeOneVolumeSolrURL(volumeID);
			SolrTermFrequencyResult solrResult = new SolrTermFrequencyResult(solrURL, args[0]);
			HashMap<String, HashMap<String, ArrayList<Integer>>> offsetsMap = solrResult.getNextWordListForOneVolume();
			HashMap<String, ArrayList<Integer>> temp = offsetsMap.get(offsetsMap.keySet().iterator().next());
			if (temp.keySet().size() != 0)
				result.put(volumeID, temp);
		}

		TimingPackage.endTiming("Read_Parse_Solr_Index", volumeIDs.size());
		return result;
	}

	// return the index of the target number
	public static int binarySearch(ArrayList<Long> list, int key) {
		int min, mid, max;
		min = 1;
		max = list.size() - 1;
		int position = -1;

		while (min < max) {
			mid = (min + max) / 2;
			if (list.get(mid) == key) {
				position = mid;
				return position;
			} else if (list.get(mid) < key) {
				min = mid + 1;
			} else {
				max = mid - 1;
			}
		}

		if (list.get(min) > key) {
			return min;
		} else {
			return min + 1;
		}
	}

	private void getNeighborhoodWords(
			HashMap<String, HashMap<String, ArrayList<Integer>>> fromSolr) {
		// Integer.valueOf throws NumberFormatException if the second user argument is not an
		// integer.
		int windowSize = Integer.valueOf(args[1]);

		if (client == null)
			client = new HTRCHectorClient(cassandraEPR, clusterName, keyspaceName); // Cassandra
		for (String currentVolumeID : fromSolr.keySet()) {
			System.out.println("working on volume " + currentVolumeID);
			// The index is built once per volume and serves every offset of that volume; a null
			// index skips the whole volume.
			ArrayList<Long> currentVolIndex = client.buildIndex(currentVolumeID); // Cassandra
			if (currentVolIndex == null) {
				System.err
						.println("can't build index from Cassandra.");
				continue;
			}
			HashMap<String, ArrayList<Integer>> tempTargetWordList = fromSolr
					.get(currentVolumeID);

			for (String word : tempTargetWordList.keySet()) {
				for (Integer offset : tempTargetWordList.get(word)) {
					int pageNum = binarySearch(currentVolIndex, offset);
					// Distance from the preceding index entry: with index [0,100,200,300] and
					// offset 150, pageNum is 2 and pageOffset is 150-100=50.
					int pageOffset = (int) (offset - currentVolIndex.get(pageNum - 1));
					TimingPackage.startTiming("Read_Adjacent_Words");
					List<String> wordsAfter = client.readWordsAfterPos(
							currentVolumeID, pageNum, pageOffset, windowSize); // Cassandra
					List<String> wordsBefore = client.readWordsBeforePos(
							currentVolumeID, pageNum, pageOffset, windowSize); // Cassandra
					TimingPackage.endTiming("Read_Adjacent_Words",
							wordsAfter.size() + wordsBefore.size());

					// The first word after the position is reported as the matched word, so
					// wordsAfter must not be empty.
					saveResultsToFile(currentVolumeID, wordsAfter.get(0), offset,
							wordsAfter, wordsBefore);
				}
			}

			// Called once per volume, after every offset of that volume has been read.
			client.clearBuffer();
		}
	}

	// load the whole word frequency list from Solr, and pick the target volumes
	// and then read neighborhood words from Cassandra
	private void mainLoopToQueryWholeSet(Set<String> volumeIDs) {
		String solrURL = makeWholeSetSolrURL(args[0]);
		System.out.println("solr url: " + solrURL);

		SolrTermFrequencyResult solrResult = new SolrTermFrequencyResult(solrURL, args[0]);
		HashMap<String, HashMap<String, ArrayList<Integer>>> fromSolr = solrResult.getNextWordListForOneVolume();

		while (fromSolr != null) {
			String volID = fromSolr.keySet().iterator().next();
			System.out.println("get word list of " + volID);
			if (volumeIDs.contains(volID)) {
				System.out.println("working on " + volID);
				// found one valid volume from Solr, now read neighborhood words
				// from Cassandra
				getNeighborhoodWords(fromSolr);
			}
			fromSolr = solrResult.getNextWordListForOneVolume();
		}
	}

	// load and process one volume at a time
	private void mainLoopToQueryOneByOne(Set<String> volumeIDs) {
		// HashSet iteration order is arbitrary, so volumes are processed and written in an order
		// unrelated to the input file.
		for (String volumeID : volumeIDs) {
			String solrURL = makeOneVolumeSolrURL(volumeID);

			System.out.println("Reading and Parsing Solr Index for volume " + volumeID);
			
			SolrTermFrequencyResult solrResult = new SolrTermFrequencyResult(solrURL, args[0]);
			HashMap<String, HashMap<String, ArrayList<Integer>>> fromSolr = solrResult.getNextWordListForOneVolume();

			// A null result means the volume yields no word list, and it is skipped.
			if (fromSolr != null) {
				getNeighborhoodWords(fromSolr);
			}

		}
	}

	public SimpleScriptJar(String propertyFileName) {
		this.propertyFileName = propertyFileName;
	}
	
	public void run() {
		TimingPackage.startTiming("Entire Time");
		readProperties(propertyFileName);
		
		// A set drops duplicate IDs, so a volume listed twice is processed once.
		Set<String> volumeIDs = new HashSet<String>();
		try {
			// If the list cannot be read, the trace is printed and the loop runs on whatever IDs
			// were added before the failure.
			FileReader fstream = new FileReader(new File(volumeListPath));
			BufferedReader in = new BufferedReader(fstream);

			String volumeID = "";
			while ((volumeID = in.readLine()) != null) {
				volumeIDs.add(volumeID);
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			mainLoopToQueryOneByOne(volumeIDs);

			System.out.println("***************************************************");
			System.out.println("final result is in: " + absolutepath);
			System.out.println("***************************************************");
		} finally {
			// The writer is flushed only on close, so the file named above is complete only after
			// this call, which also runs when the loop throws.
			releaseResources();
		}
		// The timers end here, and the dump runs, only when the loop finished without throwing.
		TimingPackage.endTiming("Entire Time", 1);
		TimingPackage.dumpAll();
	}

	public static void main(String[] args) {
		String usage = "Usage: PropertyFileName";

		// Exactly one argument is accepted, the properties file path, and every other setting
		// comes from that file.
		if (args.length != 1) {
			System.err.println(usage);
			System.exit(-1);
		}

		String propertyFileName = args[0];

		SimpleScriptJar simpleScriptJar = new SimpleScriptJar(propertyFileName);
		simpleScriptJar.run();
	}
}
