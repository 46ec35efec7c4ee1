package edu.melnerix.d2i.app.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class SolrTermFrequencyResult {

	private List<HashMap<String, ArrayList<ArrayList<Integer>>>> wordList = null;;
	
	// Reads the "tf" count and the "positions" list that follow a matched term element
	private void setWordFrequency(String word, XMLStreamReader reader)
	throws XMLStreamException {
          ArrayList<ArrayList<Integer>> wordInfo = new ArrayList<ArrayList<Integer>>();
          ArrayList<Integer> frequency = new ArrayList<Integer>();
          ArrayList<Integer> position = new ArrayList<Integer>();
          int i = 0;
          // tf and positions may come in either order; other named elements are passed over.
          while (i < 2) {
            reader.nextTag();
            String name = reader.getAttributeValue(null, "name");
            if (name != null) {
                    if (name.equals("tf")) {
                            frequency.add(Integer.valueOf(reader.getElementText()));
                            i++;
                    }
                    if (name.equals("positions")) {
                       	reader.nextTag();
			// Each position is its own element; after getElementText the reader sits on its end
			// tag, and nextTag reaches either the next position or the list's closing lst.
			while (!reader.getLocalName().equals("lst")) {
				position.add(Integer.valueOf(reader.getElementText()));
                               	reader.nextTag();
              			}
                            i++;
                    }          
            }
          }
          wordInfo.add(frequency);
          wordInfo.add(position);
          HashMap<String, ArrayList<ArrayList<Integer>>> word2frequency = new HashMap<String, ArrayList<ArrayList<Integer>>>();
          word2frequency.put(word, wordInfo);
          wordList.add(word2frequency);
        }





	private void setResult(String queryURL, String pattern)
	{
		try {
			URL url = new URL(queryURL);
			InputStream in = url.openStream();

			XMLInputFactory ifactory = XMLInputFactory.newInstance();
			// With DTDs and external entities off, the parser will not fetch outside files or URLs
			// named in the response.
			ifactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			ifactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			XMLStreamReader reader = ifactory.createXMLStreamReader(in);

			// term elements are only collected once inside termVectors and the ocr field
			boolean termVectors_match = false;
			boolean ocr_match = false;
			while (reader.hasNext()){
			switch(reader.next()){ 
			case XMLStreamConstants.START_ELEMENT: { 
				String name = reader.getAttributeValue(null, "name");
				if(name!=null){
					// The flags are never reset, so once termVectors and ocr have both been seen,
					// every later named element matching the pattern is read as a term.
					if (termVectors_match && ocr_match)
					{
					  if (name.matches(pattern))
					  {
					     // This call moves the reader past the term's tf and positions, so the
					     // outer loop resumes after them.
					     setWordFrequency(name, reader);
					 
					  } 	
					}
					else if (name.equals("termVectors"))
					{
						termVectors_match = true;
					}
					else if (name.equals("ocr"))
					{
						ocr_match = true;
					}
					
				}		
			} 
			} 
	  	} 
			reader.close();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}

	
	}

	
	public List<HashMap<String, ArrayList<ArrayList<Integer>>>> getWordList()
	{
	return wordList;
	}
	
	public SolrTermFrequencyResult(String queryURL, String pattern) {
		// The list must exist before setResult runs, since terms are appended during parsing;
		// after an error it stays partial or empty, never null.
		wordList = new ArrayList<HashMap<String, ArrayList<ArrayList<Integer>>>>();
		setResult(queryURL, pattern);
	}

	public static void main(String[] args)
	
	{
		SolrTermFrequencyResult ret = new SolrTermFrequencyResult("http://solr-host.example:8888/solr/select/?q=war+AND+id%3A%22inu.32000011575976%22&version=2.2&start=0&rows=10&indent=on&qt=tvrh&tv.tf=true&tv.positions=true", "w.*"); 
		List<HashMap<String, ArrayList<ArrayList<Integer>>>> list = ret.getWordList();
		for (HashMap<String, ArrayList<ArrayList<Integer>>> word : list) {
			for (String key : word.keySet()) {
				System.out.print(key + "\t");
				System.out.print(word.get(key).get(0).get(0) + "\t");
				for (Integer pos : word.get(key).get(1)) {
					System.out.print(pos + "\t");
				}
				System.out.println();
			}
		}
	}

}
