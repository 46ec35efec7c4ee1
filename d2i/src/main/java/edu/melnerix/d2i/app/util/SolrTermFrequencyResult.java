/*
 * Streams a Solr term-vector XML response with StAX and turns it into per-term data.
 * getNextWordListForOneVolume is meant to be called repeatedly: the parser and stream are kept in
 * fields, so each call resumes where the last one stopped, gathers the start offsets of terms
 * whose names match the keyword regex, and returns them keyed by volume ID. It returns null and
 * closes the stream once no further volume ID is found. getWordList instead runs one separate
 * pass, reading tf and positions, and caches the list. main only copies one fixed query response
 * to a file.
 */
package edu.melnerix.d2i.app.util;

import edu.melnerix.d2i.util.TimingPackage;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
	
	 private HashMap<String, ArrayList<Integer>> wordList;
	 private String volumeID;
	 private String queryURL;
	 private String queryKeyword;
	 
	 private XMLStreamReader parser;
	 // the response stream under parser, which closing the parser leaves open
	 private InputStream in;

	 // tf and positions of each matched term, filled by getWordList
	 private List<HashMap<String, ArrayList<ArrayList<Integer>>>> wordFrequencyList = null;
	  
	 public SolrTermFrequencyResult(String queryURL, String queryKeyword) {
	   wordList=new HashMap<String, ArrayList<Integer>>();
	   volumeID=null;
	   this.queryURL=queryURL;
	   this.queryKeyword=queryKeyword;
	   parser=null;
	 }
	  
	 /**
	  * Reads tags until both the "tf" and "offsets" entries of the term are seen. The tf text is
	  * read and discarded, and only start offsets are kept. For example, offsets start 698 end 705
	  * store [698].
	  */
	 private void setOneWordFrequency(String wordName, XMLStreamReader parser) throws XMLStreamException{
	   int counter=0;
	   String nodeValue;
	   ArrayList<Integer> offsetList=new ArrayList<Integer>();
	   while (counter<2) {
	     parser.nextTag();
	     nodeValue=parser.getAttributeValue(null, "name");
	     if (nodeValue!=null) {
	       if (nodeValue.equals("tf")) {
	         parser.getElementText();
	         counter++;
	       }
	       if (nodeValue.equals( "offsets")) {
	         parser.nextTag();//go into offsets
	         // Each pass reads a start value, skips its end value, then moves on. The loop ends at
	         // the closing lst tag of the offsets list.
	         while(!parser.getLocalName().equals("lst")) {//read until lst event ends
	           offsetList.add(Integer.valueOf(parser.getElementText()));//get offset
	           parser.nextTag();//<int name="end">705</int>
	           parser.getElementText();
	           parser.nextTag();//<int name="start">698</int>
	         }
	         counter++;
	       }
	     }
	   }
	   // A later term with the same name replaces the earlier list.
	   wordList.put(wordName,offsetList);
	 }
	  
	 /**
	  * Opens the stream only on the first call. Later calls resume at the parser's current
	  * position.
	  */
	 private void setResultForOneVolume() {
	     // isOCR is local, so within each call a term is only collected after both "uniqueKey" and
	     // "ocr" have been seen.
	     boolean isOCR=false;
	     String nodeValue;
	     try {
	       if (parser==null) {
	         URL url = new URL(queryURL);
	         in = url.openStream();
	         XMLInputFactory xmlif = XMLInputFactory.newInstance();

	         parser = xmlif.createXMLStreamReader(in);
	       }
	       // The map returned by the previous call holds this same wordList object, so clearing
	       // here empties that earlier result too.
	       wordList.clear();
	       volumeID=null;
	       while (parser.hasNext()) {
	         int eventType=parser.next();
	         switch (eventType) {
	         case XMLStreamConstants.START_ELEMENT:
	           nodeValue= parser.getAttributeValue(null,"name");
	           if (nodeValue!=null) {
	             // the key field name marks the end of the current volume
	             if (nodeValue.contains("uniqueKeyFieldName")) {
	               parser.getElementText();
	               // Stopping here leaves the parser positioned at the next volume for the
	               // following call.
	               return;
	             }
	             if (volumeID!=null && isOCR) {
	               // matches needs the whole name to fit the regex. For example, "w.*" accepts
	               // "word" but not "sword".
	               if (nodeValue.matches(queryKeyword))
	                 setOneWordFrequency(nodeValue,parser);
	             } else if (nodeValue.equals("ocr")) {
	               isOCR=true;
	             } else if (nodeValue.equals("uniqueKey")) {
	               volumeID=parser.getElementText();
	             }
	           }
	           break;
	         }
	       }
	     } catch (MalformedURLException e) {
	       e.printStackTrace();
	     } catch (IOException e) {
	       e.printStackTrace();
	     } catch (XMLStreamException e) {
	       e.printStackTrace();
	     }
	 }
	
	 public HashMap<String,HashMap<String, ArrayList<Integer>>>  getNextWordListForOneVolume() {
	   HashMap<String,HashMap<String,ArrayList<Integer>> > result;
	   TimingPackage.startTiming("Read_Parse_Solr_Index");
	   setResultForOneVolume();
	   TimingPackage.endTiming("Read_Parse_Solr_Index", 1);
	   // volumeID stays null when the stream ends without another uniqueKey or when opening or
	   // parsing failed. That is the signal to close and return null.
	   if (volumeID==null) {
	     try {
	       // either may be null when the query could not be sent
	       if (parser!=null)
	         parser.close();
	       if (in!=null)
	         in.close();
	     } catch (XMLStreamException e) {
	       e.printStackTrace();
	     } catch (IOException e) {
	       e.printStackTrace();
	     }
	     return null;
	   }
	   
	   result=new HashMap<String,HashMap<String,ArrayList<Integer>> >();
	   // The result holds exactly one entry, mapping this volume to its term offsets.
	   result.put(volumeID,wordList) ;
	   return result;
	 }
	  
	 // Reads the "tf" count and the "positions" list that follow a matched term element
	 private void setWordFrequency(String word, XMLStreamReader reader)
	 throws XMLStreamException {
	   // wordInfo index 0 holds a single tf value and index 1 holds the positions. For example, tf
	   // 2 at positions 5 and 40 gives [[2], [5, 40]].
	   ArrayList<ArrayList<Integer>> wordInfo = new ArrayList<ArrayList<Integer>>();
	   ArrayList<Integer> frequency = new ArrayList<Integer>();
	   ArrayList<Integer> position = new ArrayList<Integer>();
	   int i = 0;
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
	         // Each position element is read in turn until the closing lst tag of the positions
	         // list.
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
	   // Each matched term is appended as its own one-entry map, so repeated names give separate
	   // entries.
	   wordFrequencyList.add(word2frequency);
	 }

	 /**
	  * One full pass over a fresh connection, independent of the parser field used by
	  * getNextWordListForOneVolume.
	  */
	 private void setResult(String queryURL, String pattern)
	 {
	   // closing the reader leaves the stream open, so the stream is closed here
	   try (InputStream in = new URL(queryURL).openStream()) {
	     XMLInputFactory ifactory = XMLInputFactory.newInstance();
	     // DTD processing and external entities are switched off, so the parser reads only the
	     // response itself.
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
	           // Once both flags are set they stay set for the rest of the stream.
	           if (termVectors_match && ocr_match)
	           {
	             if (name.matches(pattern))
	             {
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

	 /**
	  * tf and positions of each term matching the keyword, for a query with tv.tf and tv.positions.
	  * The query runs on the first call; after an error the list stays partial or empty, never null.
	  */
	 public List<HashMap<String, ArrayList<ArrayList<Integer>>>> getWordList()
	 {
	   // The null check makes the query run only once; later calls return the same list without
	   // contacting the server.
	   if (wordFrequencyList == null) {
	     wordFrequencyList = new ArrayList<HashMap<String, ArrayList<ArrayList<Integer>>>>();
	     setResult(queryURL, queryKeyword);
	   }
	   return wordFrequencyList;
	 }

	 public static void main(String[] args) throws Exception {
	   // Fetches a fixed term-vector query with offsets and writes the raw response to
	   // solrresult.txt.
	   String rawStringForm="http://index-server.example:9992/solr/select/?q=ocr%3A\"w.*\"+AND+id%3A\"inu.30000080737434\"&version=2.2&start=0&rows=10&qt=tvrh&tv.tf=true&tv.offsets=true";
	   
	   try {
	     URL url = new URL(rawStringForm);
	     InputStream in = url.openStream();
	     InputStreamReader isr=  new InputStreamReader(in);
	     File file=new File("solrresult.txt");
	     @SuppressWarnings("resource")
	     FileWriter fw=new FileWriter(file);
	     char[] content=new char[2048];
	     int read;
	     // Only the count actually read is written, so a short final read adds no stale
	     // characters.
	     while((read=isr.read(content))!=-1) {
	           fw.write(content, 0, read);
	     }
	     in.close();
	     fw.close();
	   } catch (Exception e) {
	     e.printStackTrace();
	   } 
	 }
	}
