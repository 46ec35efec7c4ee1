/*
 * Reads volume data from a Cassandra keyspace through Hector super column queries, with the volume
 * id as row key and each page as a super column, plus a "metadata" super column for volume-wide
 * values. The constructor connects and resolves the keyspace, and every query uses the keyspace
 * operator it sets. The page getters each wrap one query in start and end calls to the shared
 * static timing class. The word readers fetch one page, cut it at an offset, and split it into
 * words. They then step to the next or previous page until enough words are collected or a page
 * comes back null.
 */
package edu.melnerix.d2i.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import edu.melnerix.d2i.util.TimingPackage.CASSANDRA_OP;
import me.prettyprint.cassandra.serializers.BytesArraySerializer;
import me.prettyprint.cassandra.serializers.StringSerializer;
import me.prettyprint.hector.api.Cluster;
import me.prettyprint.hector.api.Keyspace;
import me.prettyprint.hector.api.beans.HColumn;
import me.prettyprint.hector.api.beans.HSuperColumn;
import me.prettyprint.hector.api.ddl.KeyspaceDefinition;
import me.prettyprint.hector.api.factory.HFactory;
import me.prettyprint.hector.api.query.QueryResult;
import me.prettyprint.hector.api.query.SuperColumnQuery;

public class HTRCHectorClient {

	private String repositoryEPR = null;
	private String keyspace = null;
	private String clusterName = null;
	private Cluster cluster = null;
	private Keyspace keyspaceOperator = null;
	/**
	 * Selects how retrieve turns the matched column into a string: as stored text, as a 4-byte
	 * big-endian int read from the value bytes, or as the raw backing array decoded with the
	 * platform default charset.
	 */
	private final int STRING_TYPE = 1;
	private final int INT_TYPE = 2;
	private final int BYTE_TYPE = 3;
	/**
	 * Direction flags for the word readers: AFTER_POS reads forward from the offset into later
	 * pages, and BEFORE_POS reads backward into earlier pages.
	 */
	private final int AFTER_POS = 1;
	private final int BEFORE_POS = 2;

	/**
	 * Ends the JVM with status 1 when the keyspace is not defined on the cluster, so the queries
	 * below only run once the keyspace was found.
	 */
	private void init() {
		cluster = HFactory.getOrCreateCluster(clusterName, repositoryEPR);
		KeyspaceDefinition keyspaceDef = cluster.describeKeyspace(keyspace);
		if (keyspaceDef == null) {
			System.err.println("no key space");
			System.exit(1);
		}
		keyspaceOperator = HFactory.createKeyspace(keyspace, cluster);
	}

	/**
	 * Returns one sub column's value, matching its name case-insensitively. Returns null when the
	 * super column is absent, no name matches, the type is none of the three, or the query throws.
	 */
	private String retrieve(String columnFamily, String key, String superCol,
			String column, int type) {
		StringSerializer se = StringSerializer.get();

		try {
			SuperColumnQuery<String, String, String, String> q = HFactory
					.createSuperColumnQuery(keyspaceOperator, se, se, se, se);
			// The query names one super column of one row; when that super column does not exist,
			// r.get() is null.
			q.setColumnFamily(columnFamily).setKey(key).setSuperName(superCol);
			QueryResult<HSuperColumn<String, String, String>> r = q.execute();
			if (r.get() == null) {
				return null;
			}
			List<HColumn<String, String>> resultList = r.get().getColumns();
			for (HColumn<String, String> c : resultList) {
				if (c.getName().equalsIgnoreCase(column)) {

					if (type == STRING_TYPE) {
						return c.getValue();
					} else if (type == INT_TYPE) {
						// getInt consumes four bytes from the buffer, so a stored value shorter
						// than that throws, and the catch turns it into null.
						return String.valueOf(c.getValueBytes().getInt());
					} else if (type == BYTE_TYPE) {
						return new String(c.getValueBytes().array());
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return null;
	}

	/**
	 * Fills only names already present as keys in resultSet, matched case-sensitively, and reads
	 * each value as an 8-byte long. Keys with no stored column keep their preset value. Returns
	 * false when the query throws.
	 */
	private boolean retrieveSubColumnSet(String columnFamily, String key,
			String superCol, Map<String, Long> resultSet) {
		StringSerializer se = StringSerializer.get();

		try {
			SuperColumnQuery<String, String, String, String> q = HFactory
					.createSuperColumnQuery(keyspaceOperator, se, se, se, se);
			q.setColumnFamily(columnFamily).setKey(key).setSuperName(superCol);
			QueryResult<HSuperColumn<String, String, String>> r = q.execute();
			if (r.get() == null) {
				// A missing metadata super column still counts as success, leaving every preset
				// value in place.
				return true;
			}
			List<HColumn<String, String>> resultList = r.get().getColumns();
			for (HColumn<String, String> c : resultList) {
				if (resultSet.containsKey(c.getName())) {
					resultSet.put(c.getName(), c.getValueBytes().getLong());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	private List<String> readWords(String docName, int initPageId, int pos,
			int wordCount, int direction) {
		// Runs the same loop as readWordsFromBytes but starts from the page as a decoded string,
		// so pos counts chars rather than bytes.
		int pageId = initPageId;
		List<String> words = new ArrayList<String>();
		String content = getPageContent(docName, pageId);
		if (content == null) {
			System.err.println("null page content.");
			return null;
		}
		if (pos < 0 || pos > content.length()) {
			System.err.println("illegal offset " + pos + " within page "
					+ initPageId);
			return null;
		}
		// pos equal to the length is accepted: AFTER_POS then starts from an empty remainder, and
		// BEFORE_POS takes the whole page.
		String currentReading = direction == AFTER_POS ? content.substring(pos)
				: content.substring(0, pos);
		int leftCount = wordCount;
		while (leftCount > 0) {

			String[] tmp = null;

			if (direction == AFTER_POS) {
				// Leading separators are dropped first, so they give no empty word. The limit leaves
				// whatever follows the needed words in one last element, which is dropped. For "a b
				// c d" with leftCount 2 the split gives ["a","b","c d"], and "c d" is removed.
				tmp = currentReading.replaceFirst("^\\W+", "").split("\\W+", leftCount + 1);

				Collections.addAll(words, tmp);
				if (tmp.length > leftCount) {
					words.remove(words.size() - 1);
				}

				// A trailing separator leaves an empty last token, e.g. "a b " split with limit 3
				// gives ["a","b",""], which would otherwise count as a word.
				if (words.get(words.size() - 1).length() == 0) {
					words.remove(words.size() - 1);
				}

				// Recomputed from the list so that a page yielding too few words leaves the
				// difference for the next page: with wordCount 5 and 3 words gathered, 2 more are
				// read.
				leftCount = wordCount - words.size();

			} else {

				// Tokens are taken from the end backwards, so words come out nearest-to-pos first.
				// Index 0 is empty only when the text begins with a separator, and then it gives no
				// word.
				tmp = currentReading.split("\\W+");

				for (int i = tmp.length - 1; i >= 0 && leftCount > 0 && tmp[i].length() > 0; i--, leftCount--) {
					words.add(tmp[i]);
				}
			}

			if (leftCount > 0) {
				if (direction == AFTER_POS) {
					// The next page id is fetched whether or not such a page exists; a null result
					// stops the loop at the check below, so the list may hold fewer than wordCount
					// words.
					pageId++;
					currentReading = getPageContent(docName, pageId);
				} else {
					pageId--;
					currentReading = getPageContent(docName, pageId);
				}
			}
			if (currentReading == null)
				break;
		}
		return words;
	}

	private List<String> readWordsFromBytes(String docName, int initPageId,
			int pos, int wordCount, int direction) {
		int pageId = initPageId;
		List<String> words = new ArrayList<String>();
		byte[] bytesContent = getPageByteContent(docName, pageId);
		if (bytesContent == null) {
			System.err.println("null page content.");
			return null;
		}
		if (pos < 0 || pos > bytesContent.length) {
			System.err.println("illegal offset " + pos + " within page "
					+ initPageId);
			return null;
		}
		// The raw page bytes are cut before decoding, so pos is a byte offset: on a 10-byte page
		// with pos 4, AFTER_POS copies bytes 4 to 9 and BEFORE_POS copies bytes 0 to 3.
		int copyLength = (direction == AFTER_POS ? bytesContent.length - pos
				: pos);
		byte[] bytesAfterPos = new byte[copyLength];

		if (direction == AFTER_POS) {
			System.arraycopy(bytesContent, pos, bytesAfterPos, 0, copyLength);
		}

		if (direction == BEFORE_POS) {
			System.arraycopy(bytesContent, 0, bytesAfterPos, 0, copyLength);
		}

		String currentReading = new String(bytesAfterPos, StandardCharsets.UTF_8);

		int leftCount = wordCount;
		while (leftCount > 0) {

			String[] tmp = null;

			if (direction == AFTER_POS) {
				// leading separators give no empty word
				tmp = currentReading.replaceFirst("^\\W+", "").split("\\W+", leftCount + 1);

				Collections.addAll(words, tmp);
				if (tmp.length > leftCount) {
					words.remove(words.size() - 1);
				}

				if (words.get(words.size() - 1).length() == 0) {
					words.remove(words.size() - 1);
				}

				leftCount = wordCount - words.size();

			} else {

				// A word cut by pos still counts as whole: with pos 9, "one two three" is cut to
				// "one two t", and a count of 2 collects "t" then "two".
				tmp = currentReading.split("\\W+");

				for (int i = tmp.length - 1; i >= 0 && leftCount > 0 && tmp[i].length() > 0; i--, leftCount--) {
					words.add(tmp[i]);
				}
			}

			if (leftCount > 0) {

				if (direction == AFTER_POS) {
					pageId++;
					// Pages after the first are read in full through getPageContent, from their
					// start when going forward or their end when going back.
					currentReading = getPageContent(docName, pageId);
				} else {
					pageId--;
					currentReading = getPageContent(docName, pageId);
				}

			}
			if (currentReading == null)
				break;
		}
		return words;
	}

	/**
	 * Connects at construction through init, which ends the process if the keyspace is missing.
	 */
	public HTRCHectorClient(String repositoryEPR, String clusterName,
			String keyspace) {
		this.repositoryEPR = repositoryEPR;
		this.keyspace = keyspace;
		this.clusterName = clusterName;
		init();
	}

	/**
	 * Shuts down the connection manager; the client cannot query after this.
	 */
	public void close() {
		cluster.getConnectionManager().shutdown();
	}

	public String getPageContent(String docName, int pageId) {
		String content = null;
		String columnFamily = "VolumeContents";
		// Page super columns are named by the page number zero-padded to eight digits, e.g. page
		// 375 is "00000375".
		String superCol = String.format("%08d", pageId);
		String column = "contents";

		// The volume id is passed on, but the timing class keeps totals per operation only.
		TimingPackage.startTiming(CASSANDRA_OP.READ_PAGECONTENT, docName);

		content = retrieve(columnFamily, docName, superCol, column, STRING_TYPE);

		TimingPackage.endTiming(CASSANDRA_OP.READ_PAGECONTENT, docName, 1);

		return content;

	}

	public int getPageCount(String docName) {

		String columnFamily = "VolumeContents";
		String superCol = "metadata";
		String column = "pageCount";

		TimingPackage.startTiming(CASSANDRA_OP.READ_PAGECOUNT, docName);

		String numVal = retrieve(columnFamily, docName, superCol, column,
				INT_TYPE);

		TimingPackage.endTiming(CASSANDRA_OP.READ_PAGECOUNT, docName, 1);

		// -1 stands for both a missing pageCount column and a failed query, since retrieve returns
		// null in either case.
		return numVal != null ? Integer.valueOf(numVal) : -1;
	}

	/**
	 * Reads the page's "size" sub column as a 4-byte int, giving -1 when it is absent or
	 * unreadable.
	 */
	public int getPageSize(String docName, int pageId) {

		String columnFamily = "VolumeContents";
		String superCol = String.format("%08d", pageId);
		String column = "size";

		TimingPackage.startTiming(CASSANDRA_OP.READ_PAGESIZE, docName);

		String numVal = retrieve(columnFamily, docName, superCol, column,
				INT_TYPE);

		TimingPackage.endTiming(CASSANDRA_OP.READ_PAGESIZE, docName, 1);

		return numVal != null ? Integer.valueOf(numVal) : -1;
	}

	/**
	 * Returns cumulative byte offsets: element i is where page i+1 starts, and the last element is
	 * the volume's total. Byte counts 100, 250, 80 give [0, 100, 350, 430]. A page with no stored
	 * byteCount adds 0. Returns null when the page count or the byte counts are unavailable.
	 */
	public ArrayList<Long> buildIndex(String volumeId) {

		String columnFamily = "VolumeContents";
		String superCol = "metadata";

		// A TreeMap orders the names as strings, and zero padding makes that match page order, so
		// "00000002.byteCount" sorts before "00000010.byteCount".
		Map<String, Long> pagesInfo = new TreeMap<String, Long>();

		ArrayList<Long> byteIndex = new ArrayList<Long>();
		byteIndex.add(0l);

		int numPages = getPageCount(volumeId);

		if (numPages == -1) {
			return null;
		}

		// Pages are numbered from 1, and each preset 0 both names a column to keep and gives an
		// absent page a size of 0.
		for (int i = 1; i <= numPages; i++) {
			String byteCol = String.format("%08d", i) + ".byteCount";
			pagesInfo.put(byteCol, 0l);
		}

		if (!retrieveSubColumnSet(columnFamily, volumeId, superCol, pagesInfo)) {
			return null;
		}

		// pages are sorted
		for (String byteCountName : pagesInfo.keySet()) {
			long currentEnd = pagesInfo.get(byteCountName)
					+ byteIndex.get(byteIndex.size() - 1);

			byteIndex.add(currentEnd);
		}

		return byteIndex;
	}

	/**
	 * Uses the same lookup as getPageContent but with a byte-array value serializer, so the stored
	 * bytes come back undecoded. The not-found, matched, no-match and exception paths all end the
	 * timing they started.
	 */
	public byte[] getPageByteContent(String docName, int pageId) {

		String columnFamily = "VolumeContents";
		String superCol = String.format("%08d", pageId);
		String column = "contents";

		TimingPackage.startTiming(CASSANDRA_OP.READ_PAGECONTENT, docName);

		byte[] content = null;

		StringSerializer se = StringSerializer.get();
		BytesArraySerializer bae = BytesArraySerializer.get();

		try {
			SuperColumnQuery<String, String, String, byte[]> q = HFactory
					.createSuperColumnQuery(keyspaceOperator, se, se, se, bae);
			q.setColumnFamily(columnFamily).setKey(docName)
					.setSuperName(superCol);
			QueryResult<HSuperColumn<String, String, byte[]>> r = q.execute();
			if (r.get() == null) {
				TimingPackage.endTiming(CASSANDRA_OP.READ_PAGECONTENT, docName, 1);
				return null;
			}
			List<HColumn<String, byte[]>> resultList = r.get().getColumns();
			for (HColumn<String, byte[]> c : resultList) {
				// The name match is case-insensitive, as in retrieve.
				if (c.getName().equalsIgnoreCase(column)) {

					TimingPackage
							.endTiming(CASSANDRA_OP.READ_PAGECONTENT, docName, 1);
					return c.getValue();

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		TimingPackage.endTiming(CASSANDRA_OP.READ_PAGECONTENT, docName, 1);

		return null;
	}

	public List<String> readWordsAfterPos(String docName, int initPageId,
			int pos, int wordCount) {
		// Asks for one more word than wordCount.
		return readWordsFromBytes(docName, initPageId, pos, wordCount + 1, AFTER_POS);
	}

	public List<String> readWordsBeforePos(String docName, int initPageId,
			int pos, int wordCount) {
		// The words are returned nearest-first.
		return readWordsFromBytes(docName, initPageId, pos, wordCount, BEFORE_POS);
	}

	/**
	 * Connects to a fixed host and prints one volume's page count, then one page's byte length,
	 * its decoded lengths and its text. The byte and char lengths differ when the page holds
	 * multibyte UTF-8 characters.
	 */
	public static void main(String[] args) {
		String clusterName = "Test Cluster";
		String repositoryEPR = "cassandra-host.example:9160";
		String keyspace = "HTRCCorpus";
		String volumeId = "inu.30000080737434";
		HTRCHectorClient client = new HTRCHectorClient(repositoryEPR,
				clusterName, keyspace);

		int numPages = client.getPageCount(volumeId);

		System.out.println(numPages);

		int pageId = 375;
		int startPos = 918;
		int count = 5;

		byte[] bytesContent = client.getPageByteContent(volumeId, pageId);

		System.out.println(bytesContent.length);

		String tmp1 = client.getPageContent(volumeId, pageId);

		System.out.println(tmp1.length());

		try {
			String tmp2 = new String(bytesContent, "UTF-8");
			System.out.println(tmp2);
			System.out.println(tmp2.length());

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		client.close();
	}

}
