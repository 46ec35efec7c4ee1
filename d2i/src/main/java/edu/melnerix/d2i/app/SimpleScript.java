/*
 * Writes Solr term-vector data for each volume ID into one text file named with a random UUID. run
 * opens the writer and builds a query URL for each volume. It passes that URL, with the fixed
 * filter argument "w.*", to SolrTermFrequencyResult and writes the returned word list. It then
 * closes the writer and prints the file's absolute path.
 */
package edu.melnerix.d2i.app;

import edu.melnerix.d2i.app.util.SolrTermFrequencyResult;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class SimpleScript extends ScriptBase {
	private String absolutepath = null;
	private BufferedWriter out = null;

	/**
	 * The random UUID in the name keeps separate runs in the same working directory from
	 * overwriting each other; if the file cannot be created, out stays null.
	 */
	private void openOutputFile() {
		UUID uuid = UUID.randomUUID();
		String myRandom = uuid.toString();
		String resultsFilename = "out-" + myRandom + ".txt";
		try {
			File file = new File(resultsFilename);
			FileWriter fstream = new FileWriter(file);
			out = new BufferedWriter(fstream);
			absolutepath = file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void closeOutputFile() {
		try {
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * For volume v1 this gives solrIndexURI plus /select/?q=id%3A"v1" and the term-vector options,
	 * where %3A is the URL-encoded colon of a field query on id.
	 */
	private String makeSolrURL(String volumeID) {
		StringBuilder builder = new StringBuilder();
		builder.append(solrIndexURI);
		builder.append("/select/?q=id%3A\"");
		builder.append(volumeID);
		builder.append("\"");
		builder.append("&version=2.2&start=0&rows=10&qt=tvrh&tv.tf=true&tv.positions=true");
		return builder.toString();
	}

	private void saveWordFrequency(List<HashMap<String, ArrayList<ArrayList<Integer>>>> wholeList, String volumeID) {
		try {
			out.write(volumeID + "\n");
			for (HashMap<String, ArrayList<ArrayList<Integer>>> cleanWordList : wholeList) {
				for (String word : cleanWordList.keySet()) {
					StringBuilder builder = new StringBuilder();
					builder.append(word + "\t");
					// Each value is read as two lists: the first element of the first list, then
					// every integer of the second, so [[3],[10,52]] writes the word, 3, 10 and 52,
					// each followed by a tab.
					builder.append(cleanWordList.get(word).get(0).get(0) + "\t");
					for (Integer offset : cleanWordList.get(word).get(1)) {
						builder.append(offset + "\t");
					}
					out.write(builder.toString() + "\n");
				}
			}
		} catch (Exception e) {
			System.err.println("Error: " + e.getMessage());
		}
	}

	public SimpleScript(String solrIndexURI, String repoURI, List<String> volumnIDs) {
		super(solrIndexURI, repoURI, volumnIDs);
	}

	@Override
	public void run() {
		openOutputFile();
		
		for (String volumeID : volumnIDs) {
			String solrURL = makeSolrURL(volumeID);
			System.out.println(solrURL);
			SolrTermFrequencyResult solrResult = new SolrTermFrequencyResult(solrURL, "w.*");
			saveWordFrequency(solrResult.getWordList(), volumeID);
		}

		closeOutputFile();

		System.out.println("***************************************************");
		System.out.println("final result is in: " + absolutepath);
		System.out.println("***************************************************");
	}
	
	public static void main(String[] args) {
		System.out.println("hello world");
	}

}
