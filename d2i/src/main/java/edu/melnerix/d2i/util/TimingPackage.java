/*
 * Accumulates elapsed wall-clock time in static maps, keyed either by an application operation
 * name or by one of three Cassandra read operations. A startTiming call stores System.nanoTime in
 * slot 1 of the key's array. The matching endTiming adds the time since then to slot 0 and adds
 * the caller's counts to the later slots, so every endTiming must follow a startTiming for the
 * same key. dumpAll formats both maps as tab-separated lines in seconds, writes them to a new file
 * in the working directory and returns the same text. The maps are plain HashMaps shared by all
 * callers with no locking.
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

	/**
	 * Gives each constant a label equal to its constant name, used by dumpAll when printing the
	 * Cassandra section.
	 */
	private static Map<CASSANDRA_OP, String> opMapping = new HashMap<CASSANDRA_OP, String>() {
		{
			put(CASSANDRA_OP.READ_PAGECOUNT, "READ_PAGECOUNT");
			put(CASSANDRA_OP.READ_PAGESIZE, "READ_PAGESIZE");
			put(CASSANDRA_OP.READ_PAGECONTENT, "READ_PAGECONTENT");
		}
	};

	/**
	 * array long[] = {
	 * accumulate time, 
	 * start time, 
	 * invoked times};
	 */
	private static Map<String, Long[]> appOperationTiming = new HashMap<String, Long[]>();
	
	/**
	 * array long[] = {
	 * accumulate time, 
	 * start time, 
	 * invoked times,
	 * distinct page # read};
	 */
	private static Map<CASSANDRA_OP, Long[]> cassandraOperationTiming = new HashMap<CASSANDRA_OP, Long[]>();

	public static void startTiming(String operationName) {
		if (!appOperationTiming.containsKey(operationName)) {
			// The first start for a name creates the entry with zero total and zero count; later
			// starts only reset slot 1, so totals keep growing across rounds.
			Long[] opInfo = { 0L, System.nanoTime(), 0L };
			appOperationTiming.put(operationName, opInfo);
		} else {
			Long[] opInfo = appOperationTiming.get(operationName);
			opInfo[1] = System.nanoTime();
			appOperationTiming.put(operationName, opInfo);
		}
	}

	public static void endTiming(String operationName, int invokeNums) {
		// The assert runs only with -ea; otherwise a name never started yields null, and unboxing
		// opInfo[1] throws NullPointerException.
		assert appOperationTiming.containsKey(operationName);
		Long[] opInfo = appOperationTiming.get(operationName);
		long end = System.nanoTime();
		// Example: a start at 1000 ns, an end at 4000 ns and a prior total of 500 give a new total
		// of 3500.
		long accumulateTime = (end - opInfo[1]) + opInfo[0];
		// The third slot grows by invokeNums on each call.
		Long[] newOpInfo = { accumulateTime, opInfo[1],
				invokeNums + opInfo[2] };
		appOperationTiming.put(operationName, newOpInfo);
	}

	public static void startTiming(CASSANDRA_OP op, String volumeId) {
		if (!cassandraOperationTiming.containsKey(op)) {
			Long[] opInfo = { 0L, System.nanoTime(), 0L, 0L };
			cassandraOperationTiming.put(op, opInfo);
		} else {
			Long[] opInfo = cassandraOperationTiming.get(op);
			opInfo[1] = System.nanoTime();
			cassandraOperationTiming.put(op, opInfo);
		}
	}
	
	public static void endTiming(CASSANDRA_OP op, String volumeId, int invokeNums, int distinctPageNum) {
		assert cassandraOperationTiming.containsKey(op);
		Long[] opInfo = cassandraOperationTiming.get(op);
		long end = System.nanoTime();
		long accumulateTime = (end - opInfo[1]) + opInfo[0];
		// Both counts are summed over calls, so slot 3 totals the callers' distinct-page figures
		// per call rather than counting pages distinct across calls.
		Long[] newOpInfo = { accumulateTime, opInfo[1],
				invokeNums + opInfo[2], distinctPageNum + opInfo[3]}; 
		cassandraOperationTiming.put(op, newOpInfo);
	}
	
	/**
	 * Dump all the timing info into a file
	 * @return String representing the timing info
	 */
	public static String dumpAll(){
		String lineBreak = "\n";
		String tab = "\t";
		StringBuilder sb = new StringBuilder();
		
		sb.append("Time Application" + lineBreak);
		for(String key: appOperationTiming.keySet()){
			Long[] opInfo = appOperationTiming.get(key);
			sb.append(key + tab);
			// Nanoseconds are divided by 10^9 to give seconds as a double, e.g. 2500000000 becomes
			// 2.5.
			sb.append(opInfo[0]/Math.pow(10, 9)+tab);
			sb.append(opInfo[2]+tab);
			sb.append(lineBreak);
		}
		
		sb.append("Time Cassandra" + lineBreak);
		// HashMap iteration order is unspecified, so the order of lines in each section can differ
		// between runs.
		for(CASSANDRA_OP op: cassandraOperationTiming.keySet()){
			Long[] opInfo = cassandraOperationTiming.get(op);
			sb.append(opMapping.get(op) + tab);
			sb.append(opInfo[0]/Math.pow(10, 9)+tab);
			sb.append(opInfo[2]+tab);
			sb.append(opInfo[3]+tab);
			sb.append(lineBreak);
		}
		
		// A random UUID gives each dump its own file instead of overwriting an earlier one.
		UUID uuid = UUID.randomUUID();
		String randomUUID = uuid.toString();
		
		String filename = "timing-"+randomUUID+".txt";
		File log = new File(filename);
		try {
			FileWriter fw = new FileWriter(log);
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(sb.toString());
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
	
	/**
	 * Times 100 rounds of printing 10000 lines under the name "test", so the dumped count is
	 * 1000000.
	 */
	public static void main(String [] args){
		for(int i = 0; i<100; i++){
			startTiming("test");
			int counter = 0;
			for(int j = 0; j < 10000; j++){
				counter++;
				System.out.println(counter);
			}
			endTiming("test",10000);
		}
		
		System.out.println(dumpAll());
	}
}
