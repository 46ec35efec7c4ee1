package edu.melnerix.d2i.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import me.prettyprint.cassandra.serializers.BytesArraySerializer;
import me.prettyprint.cassandra.serializers.StringSerializer;
import me.prettyprint.hector.api.Cluster;
import me.prettyprint.hector.api.Keyspace;
import me.prettyprint.hector.api.beans.HColumn;
import me.prettyprint.hector.api.beans.HSuperColumn;
import me.prettyprint.hector.api.factory.HFactory;
import me.prettyprint.hector.api.query.QueryResult;
import me.prettyprint.hector.api.query.SuperColumnQuery;

/*
 * Client class used to retrieve word(s) and content from cassandra
 */
public class HTRCHectorClient {

	private String repositoryEPR = null;
	private String keyspace = null;
	private String clusterName = null;
	private Cluster cluster = null;
	private Keyspace keyspaceOperator = null;

	// Types used in retrieve() method
	private final int STRING_TYPE = 1;
	private final int INT_TYPE = 2;
	private final int BYTE_TYPE = 3;

	// Position of word to be retrieved based on offset
	private final int AFTER_POS = 1;
	private final int BEFORE_POS = 2;

	// Cache of page contents keyed by page number
	private HashMap<Integer, byte[]> buffer = new HashMap<Integer, byte[]>();
	// Buffer size just used in pageContents
	private final int BUFFER_SIZE = 100000;

	// Used to initialize connection and binding to a keyspace
	private void init() {
		// Exits the whole JVM when the keyspace does not exist.
		cluster = HFactory.getOrCreateCluster(clusterName, repositoryEPR);
		if (cluster.describeKeyspace(keyspace) == null) {
			System.err.println("no key space");
			System.exit(1);
		}
		keyspaceOperator = HFactory.createKeyspace(keyspace, cluster);
	}

	/*
	 * Retrieves value based on column_family:key:special_col:col.
	 * Example: VolumeContents:volumeId:metadata:pageCount
	 * Returns the type specified and records the size of each column read
	 */
	private String retrieve(String column_family, String key, String special_col,
			String col, int type, List<Integer> size) {
		// Create StringSerializer object to store the serialized key vales.
		StringSerializer stringSerializer = StringSerializer.get();

		// size receives the byte length of every column visited up to and including the match, and
		// callers report only the first entry. INT_TYPE reads the first four bytes as a big-endian
		// int, and BYTE_TYPE decodes with the platform charset. Returns null when the super column
		// or the column is absent, or on error.
		try {
			SuperColumnQuery<String, String, String, String> scQuery = HFactory
					.createSuperColumnQuery(keyspaceOperator, stringSerializer,
							stringSerializer, stringSerializer, stringSerializer);

			scQuery.setColumnFamily(column_family).setKey(key)
					.setSuperName(special_col);
			QueryResult<HSuperColumn<String, String, String>> result = scQuery
					.execute();
			if (result.get() == null) {
				return null;
			}
			HSuperColumn<String, String, String> cols = result.get();
			Iterator<HColumn<String, String>> iter = cols.getColumns().iterator();
			while (iter.hasNext()) {
				HColumn<String, String> column = iter.next();
				size.add(column.getValueBytes().array().length);
				if (column.getName().equalsIgnoreCase(col)) {
					if (type == STRING_TYPE)
						return column.getValue();
					else if (type == INT_TYPE) {
						return String.valueOf(column.getValueBytes().getInt());
					} else if (type == BYTE_TYPE) {
						return new String(column.getValueBytes().array());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/*
	 * Fills the given map with the long values of the requested sub columns, and returns false
	 * when the query fails
	 */
	private boolean retrieveSubColumnSet(String column_family, String key,
			String special_col, Map<String, Long> result) {
		// Create StringSerializer object to store the serialized key vales.
		StringSerializer stringSerializer = StringSerializer.get();

		// Only keys already in result are updated, each read as an 8-byte long. Keys with no
		// column keep their prefilled value.
		try {
			SuperColumnQuery<String, String, String, String> scQuery = HFactory
					.createSuperColumnQuery(keyspaceOperator, stringSerializer,
							stringSerializer, stringSerializer, stringSerializer);

			scQuery.setColumnFamily(column_family).setKey(key)
					.setSuperName(special_col);
			QueryResult<HSuperColumn<String, String, String>> queryResult = scQuery
					.execute();
			if (queryResult.get() == null) {
				return true;
			}
			HSuperColumn<String, String, String> cols = queryResult.get();
			Iterator<HColumn<String, String>> iter = cols.getColumns().iterator();
			while (iter.hasNext()) {
				HColumn<String, String> column = iter.next();
				// Only columns already present in the map are filled in
				if (result.containsKey(column.getName()))
					result.put(column.getName(), column.getValueBytes().getLong());
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/*
	 * Reads words from the string page content around the given offset.
	 */
	private List<String> readWords(String volumeId, int pageNum, int offset,
			int wordNum, int pos) {
		// Used in keeping track of which pageNumber we are on
		int currentPageNum = pageNum;
		// offset is a character index into the page string here, unlike the byte index in
		// readWordsFromBytes.
		List<String> words = new ArrayList<String>();
		// Retrieve the entire page content based on volumeID & pageNumer as input
		String labeledPage = getPageContent(volumeId, currentPageNum);

		if (labeledPage == null) {
			System.err.println("null page content.");
			return null;
		}
		// Verify that the offset lies within the page
		if (offset < 0 || offset > labeledPage.length()) {
			System.err.println("illegal offset " + offset + " within page "
					+ pageNum);
			return null;
		}
		/* Based on the offset we need to jump to location after the offset
		or before
		*/
		String labeledPageAfterOffset = null;
		if (pos == AFTER_POS) {
			labeledPageAfterOffset = labeledPage.substring(offset);
		} else {
			labeledPageAfterOffset = labeledPage.substring(0, offset);
		}

		int toBeRead = wordNum;

		// Retrieve the words requested based on offset that parameter passed
		while (toBeRead > 0) {
			String[] wordsContainer = null;
			if (pos == AFTER_POS) {
				// Split words after offset
				wordsContainer = labeledPageAfterOffset.replaceFirst("^\\W+", "").split("\\W+",
						toBeRead + 1);
				// The limit works as in readWordsFromBytes: the last element holds the unsplit
				// rest and is dropped when the limit is reached.
				Collections.addAll(words, wordsContainer);
				if (wordsContainer.length > toBeRead)
					words.remove(words.size() - 1);

				if (words.get(words.size() - 1).length() == 0)
					words.remove(words.size() - 1);
				toBeRead = wordNum - words.size();
			} else {
				// Split words before offset
				wordsContainer = labeledPageAfterOffset.split("\\W+");
				// go backwards
				for (int i = wordsContainer.length - 1; i >= 0 && toBeRead > 0
						&& wordsContainer[i].length() > 0; i--, toBeRead--)
					words.add(wordsContainer[i]);
			}

			// we still need to read something but we end up with empty page
			if (toBeRead > 0) {
				if (pos == AFTER_POS) {
					currentPageNum++;
					labeledPageAfterOffset = getPageContent(volumeId, currentPageNum);
				} else {
					currentPageNum--;
					labeledPageAfterOffset = getPageContent(volumeId, currentPageNum);
				}
			}

			// we request beyond the scope of the volume
			if (labeledPageAfterOffset == null)
				break;

		}

		return words;
	}

	/*
	 * Reads words from the byte page content around the given offset
	 */
	private List<String> readWordsFromBytes(String volumeId, int pageNum,
			int offset, int wordNum, int pos) {
		// track the the pageNum number that we are actually on
		int currentPageNum = pageNum;
		// offset is a byte index into the page, and offset equal to the page length gives an empty
		// part. Reading continues onto following or preceding pages until wordNum words are
		// collected or a page is missing. Returns null only when the first page is missing or the
		// offset is out of range.
		List<String> words = new ArrayList<String>();
		// gets the page content in bytes based on volume:content:pageNum
		byte[] page = getPageByteContent(volumeId, currentPageNum);
		// Check to see whether page content is available
		if (page == null) {
			System.err.println("null page content.");
			return null;
		}
		// Verify that the offset is not negative and not beyond the page length
		if (offset < 0 || offset > page.length) {
			System.err.println("illegal offset " + offset + " within page "
					+ pageNum);
			return null;
		}

		/*
		 * Take the part of the page after (AFTER_POS) or before (BEFORE_POS)
		 * the offset
		 */
		int size = offset;
		if (pos == AFTER_POS)
			size = page.length - offset;
		// copy the selected part of the page
		byte[] pageAfterOffset_bytes = new byte[size];
		if (pos == AFTER_POS)
			System.arraycopy(page, offset, pageAfterOffset_bytes, 0, size);
		if (pos == BEFORE_POS)
			System.arraycopy(page, 0, pageAfterOffset_bytes, 0, size);
		// convert the byte page content into a string page content
		String labeledPageAfterOffset = new String(pageAfterOffset_bytes, StandardCharsets.UTF_8);

		// set how many words need to be read from the text
		int toBeRead = wordNum;

		// Extract the words from labeledPageAfterOffset
		while (toBeRead > 0) {
			String[] wordsContainer = null;
			// split words after offset
			if (pos == AFTER_POS) {
				// Leading separators are dropped first, so they give no empty word. With limit
				// toBeRead + 1, the last element holds the unsplit rest. For example, toBeRead 3 on
				// " the cat sat on" gives ["the", "cat", "sat", "on"], and removing the last leaves
				// "the", "cat", "sat".
				wordsContainer = labeledPageAfterOffset.replaceFirst("^\\W+", "").split("\\W+",
						toBeRead + 1);
				Collections.addAll(words, wordsContainer);
				if (wordsContainer.length > toBeRead)
					words.remove(words.size() - 1);

				// A positive limit keeps a trailing empty string when the text ends in a
				// separator: "cat " gives ["cat", ""], and that empty entry is dropped here.
				if (words.get(words.size() - 1).length() == 0)
					words.remove(words.size() - 1);
				toBeRead = wordNum - words.size();
			} else {
				// read from the end, which is the first part of the string that we
				// extracted and pick one by one
				wordsContainer = labeledPageAfterOffset.split("\\W+");
				// Words are added nearest the offset first. Index 0 is empty only when the text
				// begins with a separator, and then it gives no word.
				for (int i = wordsContainer.length - 1; i >= 0 && toBeRead > 0
						&& wordsContainer[i].length() > 0; i--, toBeRead--)
					words.add(wordsContainer[i]);
			}
			// content of the next page to read, if any
			byte[] nextPageAfterOffset_bytes = null;
			// If words are still to be read, fetch the following or preceding page
			if (toBeRead > 0) {
				if (pos == AFTER_POS) {
					currentPageNum++;
					nextPageAfterOffset_bytes = getPageByteContent(volumeId, currentPageNum);
				} else {
					currentPageNum--;
					nextPageAfterOffset_bytes = getPageByteContent(volumeId,
							currentPageNum);
				}
			}

			// nothing to read to or last word
			if (nextPageAfterOffset_bytes == null)
				break;
			// Reached only when another page was fetched. Once toBeRead hits 0 no page is fetched
			// and the loop breaks.
			labeledPageAfterOffset = new String(nextPageAfterOffset_bytes, StandardCharsets.UTF_8);
		}

		return words;
	}

	/*
	 * Updates the buffer with new page content
	 */
	private void updateBuffer(int currentPageNum, byte[] nextPage_bytes) {
		// if the buffer is filled up, clean out 1
		if (buffer.size() < BUFFER_SIZE) {//if buffer is filled up, then we clean out one
			buffer.put(currentPageNum, nextPage_bytes);
		} else {
			// At capacity one random entry is evicted. toArray copies all keys on every eviction.
			Random randomGenerator = new Random();
			int remove = (Integer) buffer.keySet().toArray()[randomGenerator.nextInt(buffer.keySet().size())];
			buffer.remove(remove);
			//put in the next page contents
			buffer.put(currentPageNum, nextPage_bytes);
		}
	}

	/*
	 * Constructor
	 */
	public HTRCHectorClient(String repositoryEPR, String clusterName,
			String keyspace) {
		this.repositoryEPR = repositoryEPR;
		this.keyspace = keyspace;
		this.clusterName = clusterName;
		init();
	}
	
	/*
	 * Closes the connection to cluster
	 */
	public void close() {
		cluster.getConnectionManager().shutdown();
	}

	/*
	 * Retrieves the page content for a given volume and pageNumber
	 * Example is implemented as follows:
	 * volumeId:VolumeContents:pageNumber:contents
	 */
	public String getPageContent(String volumeId, int pageNum) {
		// Page super columns are named by the zero-padded page number, so 375 becomes "00000375".
		String column_family = "VolumeContents";
		String special_col = String.format("%08d", pageNum);
		String col = "contents";
		//Start timing the process of retrieving volume ID, pageNum & contents
		TimingPackage.startTiming(TimingPackage.CASSANDRA_OP.READ_PAGECONTENT, volumeId);
		List<Integer> size = new ArrayList<Integer>();
		String pageContent = retrieve(column_family, volumeId, special_col, col, STRING_TYPE, size);
		//End the timing of retrieving page content
		TimingPackage.endTiming(TimingPackage.CASSANDRA_OP.READ_PAGECONTENT, volumeId, 1,
				size.isEmpty() ? 0 : size.get(0));
		return pageContent;
	}

	/*
	 * Retrieves the pageCount for a given volume ID
	 * Example is implemented as follows:
	 * volumeId:VolumeContents:metadata:pageCount
	 */
	public int getPageCount(String volumeId) {
		String column_family = "VolumeContents";
		String special_col = "metadata";
		String col = "pageCount";
		// Start the timing of the process of retrieving the page count
		TimingPackage.startTiming(TimingPackage.CASSANDRA_OP.READ_PAGECOUNT, volumeId);
		List<Integer> size = new ArrayList<Integer>();
		String pageCountStr = retrieve(column_family, volumeId, special_col, col,
				INT_TYPE, size);
		// End the timing of retrieving the page count
		TimingPackage.endTiming(TimingPackage.CASSANDRA_OP.READ_PAGECOUNT, volumeId,
				1, size.isEmpty() ? 0 : size.get(0));
		// Returns -1 when the column is absent.
		return (pageCountStr != null) ? Integer.valueOf(pageCountStr) : -1;
	}

	/*
	 * Retrieves the pageSize for a given volume and pageNumber
	 * Example is implemented as follows:
	 * volumeId:VolumeContents:pageNumber:size
	 */
	public int getPageSize(String volumeId, int pageNum) {
		String column_family = "VolumeContents";
		String special_col = String.format("%08d", pageNum);
		String col = "size";
		//start the timing of the process of retreiving page size (before)
		TimingPackage.startTiming(TimingPackage.CASSANDRA_OP.READ_PAGESIZE, volumeId);
		List<Integer> size = new ArrayList<Integer>();
		String pageSizeStr = retrieve(column_family, volumeId, special_col, col,
				INT_TYPE, size);
		// end the timing of retrieving page size
		TimingPackage.endTiming(TimingPackage.CASSANDRA_OP.READ_PAGESIZE, volumeId,
				1, size.isEmpty() ? 0 : size.get(0));
		return (pageSizeStr != null) ? Integer.valueOf(pageSizeStr) : -1;
	}

	/*
	 * Builds the cumulative byte offsets of the pages of a volume
	 */
	public ArrayList<Long> buildIndex(String volumeId) {
		// Start timing index building (before)
		TimingPackage.startTiming("Build_Offset_Index");

		String column_family = "VolumeContents";
		String special_col = "metadata";
		Map<String, Long> resultMap = new TreeMap<String, Long>();
		ArrayList<Long> returnArray = new ArrayList<Long>();

		// The result holds pageCount + 1 running totals starting at 0, so entry k is the byte
		// count of pages 1..k. Byte counts 100, 250, 80 give [0, 100, 350, 430]. Returns null when
		// the page count is missing or the byte counts cannot be read.
		returnArray.add(0L);
		int pageCount = getPageCount(volumeId);

		if (pageCount == -1)
			return null;

		// Update resultMap in order to pass to retrieveSubColumnSet method
		for (int index = 1; index <= pageCount; index++) {
			resultMap.put(String.format("%08d", index) + ".byteCount", 0L);
		}
		// Retrieves columns associated with column_family, key and special_col
		if (!retrieveSubColumnSet(column_family, volumeId, special_col, resultMap))
			return null;
		// Zero padding keeps the TreeMap keys in page order, so "00000002.byteCount" sorts before
		// "00000010.byteCount". Pages without a byteCount column add 0.
		for (String s : resultMap.keySet()) {
			returnArray.add(resultMap.get(s)
					+ returnArray.get(returnArray.size() - 1));
		}

		TimingPackage.endTiming("Build_Offset_Index", pageCount);
		// Returns the index array list
		return returnArray;
	}

	/*
	 * Retrieves the byte page content
	 * Example is implemented as follows:
	 * volumeId:VolumeContents:pageNumber:contents
	 */
	public byte[] getPageByteContent(String volumeId, int pageNum) {
		// Cache hits return without timing and give back the cached array itself.
		if (buffer.containsKey(pageNum)) {
			return buffer.get(pageNum);
		}
		String column_family = "VolumeContents";
		String special_col = String.format("%08d", pageNum);
		String col = "contents";

		TimingPackage.startTiming(TimingPackage.CASSANDRA_OP.READ_PAGECONTENT, volumeId);
		StringSerializer stringSerializer = StringSerializer.get();
		//create the bytes array serializer.
		BytesArraySerializer bytesArraySerializer = BytesArraySerializer.get();

		try {
			SuperColumnQuery<String, String, String, byte[]> scQuery = HFactory
					.createSuperColumnQuery(keyspaceOperator, stringSerializer,
							stringSerializer, stringSerializer, bytesArraySerializer);

			scQuery.setColumnFamily(column_family).setKey(volumeId)
					.setSuperName(special_col);
			QueryResult<HSuperColumn<String, String, byte[]>> result = scQuery
					.execute();
			if (result.get() == null) {
				TimingPackage.endTiming(TimingPackage.CASSANDRA_OP.READ_PAGECONTENT, volumeId,
						1, 0);
				return null;
			}
			HSuperColumn<String, String, byte[]> cols = result.get();
			Iterator<HColumn<String, byte[]>> iter = cols.getColumns().iterator();
			while (iter.hasNext()) {
				HColumn<String, byte[]> column = iter.next();
				// Column names are matched ignoring case.
				if (column.getName().equalsIgnoreCase(col)) {
					TimingPackage.endTiming(TimingPackage.CASSANDRA_OP.READ_PAGECONTENT, volumeId, 
							1, column.getValueBytes().array().length);
					// update the buffer after extracting information from cassandra
					updateBuffer(pageNum, column.getValue());
					// Returns page content in column
					return column.getValue();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/*
	 * Reads the words after the position given input offset. 
	Returns a list of words
	*/
	public List<String> readWordsAfterPos(String volumeId, int pageNum,
			int offset, int wordNum) {
		// It needs to be wordNum + 1 since the first word will be cut from the beginning
		return readWordsFromBytes(volumeId, pageNum, offset, wordNum + 1,
				AFTER_POS);
	}
	
	/*
	 * Reads the words before the position given input offset. 
	Returns a list of words
	*/
	public List<String> readWordsBeforePos(String volumeId, int pageNum,
			int offset, int wordNum) {
		// Words come back nearest the offset first.
		return readWordsFromBytes(volumeId, pageNum, offset, wordNum, BEFORE_POS);
	}
	
	/*
	 * After we have retrieved we should clean the buffer
	 */
	public void clearBuffer() {
		// Needed between volumes because the cache key ignores the volume ID.
		buffer.clear();
	}

	/**
	 * Fetches one page to check the connection.
	 */
	public static void main(String[] args) {
		String clusterName = "Test Cluster";
		String repositoryEPR = "cassandra-node.example:9160";
		String keyspace = "HTRCCorpus";
		String volumeId = "inu.30000080738085";
		HTRCHectorClient client = new HTRCHectorClient(repositoryEPR,
				clusterName, keyspace);
		 int pageNum = 375;
		 int offset = 918;
		 int wordNum = 5;
		 byte[] page = client.getPageByteContent(volumeId, pageNum);
		client.close();
	}
}
