/*
 * Accumulates elapsed wall time and invocation counts in static maps: one keyed by free-form
 * operation names and one by the fixed storage operation kinds. A report of both is written to a
 * new file. Each start records the current nanoTime, and the matching end adds the time since then
 * to a running total. Starts and ends must alternate per key, since a second start overwrites the
 * first start time.
 */
package edu.melnerix.d2i.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class TimingPackage {
	
	public enum CASSANDRA_OP {
		READ_PAGECOUNT, READ_PAGESIZE, READ_PAGECONTENT
	};
	
	private static Map<CASSANDRA_OP, String> opMapping = new HashMap<CASSANDRA_OP, String>() {
		{
			put(CASSANDRA_OP.READ_PAGECOUNT, "READ_PAGECOUNT");
			put(CASSANDRA_OP.READ_PAGESIZE, "READ_PAGESIZE");
			put(CASSANDRA_OP.READ_PAGECONTENT, "READ_PAGECONTENT");
		}
	};

	/**
	 * Each value is {total elapsed ns, last start ns, total invocations}.
	 */
	private static Map<String, Long[]> appOperationTiming = new HashMap<String, Long[]>();
	
	private static Map<CASSANDRA_OP, Long[]> cassandraOperationTiming = new HashMap<CASSANDRA_OP, Long[]>();
	
	public static void startTiming(String operationName) {
		if (!appOperationTiming.containsKey(operationName)) {
			Long array[] = { 0l, System.nanoTime(), 0l };
			appOperationTiming.put(operationName, array);
		} else {
			Long array[] = appOperationTiming.get(operationName);
			array[1] = System.nanoTime();
			appOperationTiming.put(operationName, array);
		}
	}

	/**
	 * The count added is whatever the caller passes, not 1, so one timed span can stand for many
	 * calls; main below counts 10000 per span.
	 */
	public static void endTiming(String operationName, int numInvocations) {
		// Without -ea this assert is skipped, and an end with no prior start throws
		// NullPointerException on the null array.
		assert (appOperationTiming.containsKey(operationName));
		Long array[] = appOperationTiming.get(operationName);
		long elapsedTime = System.nanoTime() - array[1];
		Long newArray[] = { array[0] + elapsedTime, array[1],
				numInvocations + array[2] };
		appOperationTiming.put(operationName, newArray);
	}
	
	/**
	 * volId is accepted but not read, so all volumes add to the same per-operation total.
	 */
	public static void startTiming(CASSANDRA_OP op, String volId) {
		if(!cassandraOperationTiming.containsKey(op)) {
			Long array[] = { 0l, System.nanoTime(), 0l };
			cassandraOperationTiming.put(op, array);
		}else {
			Long[] array = cassandraOperationTiming.get(op);
			array[1] = System.nanoTime();
			cassandraOperationTiming.put(op, array);
		}
	}
	
	public static void endTiming(CASSANDRA_OP op, String volId, int numInvocations) {
		assert(cassandraOperationTiming.containsKey(op));
		Long[] array = cassandraOperationTiming.get(op);
		long elapsedTime = System.nanoTime() - array[1];
		Long newArray[] = {array[0] + elapsedTime, array[1], numInvocations + array[2]};
		cassandraOperationTiming.put(op, newArray);
	}
	
	/**
	 * Totals are printed in seconds, so 1,500,000,000 ns shows as 1.5. Each call writes a new file
	 * named with a random UUID in the working directory. The text is returned even when writing
	 * fails.
	 */
	public static String dumpAll() {
		String newline = "\n";
		String tab = "\t";
		StringBuilder sb = new StringBuilder();
		sb.append("Time Application" + newline);
		for (String key : appOperationTiming.keySet()) {
			Long[] value = appOperationTiming.get(key);
			sb.append(key + tab);
			sb.append(value[0]/Math.pow(10, 9) + tab);
			sb.append(value[2] + tab);
			sb.append(newline);
		}
		sb.append("Time Cassandra" + newline);
		for (CASSANDRA_OP key : cassandraOperationTiming.keySet()) {
			Long[] value = cassandraOperationTiming.get(key);
			sb.append(opMapping.get(key) + tab);
			sb.append(value[0]/Math.pow(10, 9) + tab);
			sb.append(value[2] + tab);
			sb.append(newline);
		}
		UUID uuid = UUID.randomUUID();
		
		String filePath = "timing-" + uuid.toString() + ".txt";
		File f = new File(filePath);
		try {
			FileWriter fileWriter = new FileWriter(f);
			BufferedWriter writer = new BufferedWriter(fileWriter);
			
			writer.write(sb.toString());
			
			writer.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return sb.toString();
	}
	
	public static void main(String args[]) {
		for(int i = 0; i < 100; i++){
			TimingPackage.startTiming("test");
			int n=0;
			for(int j = 0; j < 10000; j++){
				n++;
				System.out.println(n);
			}
			TimingPackage.endTiming("test", 10000);
		}
		
		System.out.println(TimingPackage.dumpAll());
	}
}
