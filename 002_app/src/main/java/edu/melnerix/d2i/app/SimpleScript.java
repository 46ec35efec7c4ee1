package edu.melnerix.d2i.app;

import edu.melnerix.d2i.app.util.SolrTermFrequencyResult;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class SimpleScript extends ScriptBase {
	private String absolutepath = null; 
	private BufferedWriter out = null;
	
	private void openOutputFile(){

		UUID uuid = UUID.randomUUID();
		// A random UUID gives each run its own output file in the working directory, so earlier
		// results are not overwritten.
		String filename = "out-" + uuid.toString() + ".txt";
		
			try {
				File file = new File(filename);
				FileWriter fstream = new FileWriter(file);
				out = new BufferedWriter(fstream);
				absolutepath = file.getAbsolutePath();
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		
	}
	
	
	private void closeOutputFile(){
	
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		
	}

	private String makeSolrURL(String id) {
		StringBuilder sb = new StringBuilder();
		sb.append(solrIndexURI);
		// %3A encodes the colon, so Solr receives the query id:"<id>".
		sb.append("/select/?q=id%3A\"");
		sb.append(id);
		sb.append("\"");
		// qt=tvrh with tv.tf and tv.positions makes Solr return the per-term counts and positions
		// that SolrTermFrequencyResult parses.
		sb.append("&version=2.2&start=0&rows=10&qt=tvrh&tv.tf=true&tv.positions=true");
		return sb.toString();
	}	
	private void saveWordFrequency(List<HashMap<String, ArrayList<ArrayList<Integer>>>> wordList, String id){
		try {
			out.write(id + "\n");
			for (HashMap<String, ArrayList<ArrayList<Integer>>> word : wordList) {
				for (String key : word.keySet()) {
					StringBuilder sb = new StringBuilder();
					sb.append(key + "\t");
					// Index 0 holds the tf count and index 1 the positions, giving lines like
					// "war\t3\t12\t40\t".
					sb.append(word.get(key).get(0).get(0) + "\t");
					for (Integer pos : word.get(key).get(1)) {
						sb.append(pos + "\t");
					}
					out.write(sb.toString()+"\n");
				}
			}	
		} catch (Exception e) {
			System.err.println("Error: " + e.getMessage());
		}	

	}
	public SimpleScript(String solrIndexURI, String outputPath, List<String> volumnIDs) {
		super(solrIndexURI, outputPath, volumnIDs); 
	}

	@Override
	public void run() {
		openOutputFile();
		for (String id : volumnIDs) {
			String query = makeSolrURL(id);
			System.out.println(query);
			// String.matches needs the whole term to match, so "w.*" keeps only terms starting
			// with w.
			SolrTermFrequencyResult ret = new SolrTermFrequencyResult(query, "w.*");
			List<HashMap<String, ArrayList<ArrayList<Integer>>>> wordList = ret.getWordList();
			saveWordFrequency(wordList, id);
		}
		closeOutputFile();
		System.out.println("***************************************************");
		System.out.println("final result is in: "+absolutepath);
		System.out.println("***************************************************");

	}
	
	public static void main(String[] args) {
		System.out.println("hello world");

	}
}
