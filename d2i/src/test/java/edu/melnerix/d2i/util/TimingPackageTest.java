/*
 * Checks that dumpAll adds up the counts of repeated start/end pairs. Counts 2 and 3 give 5 for
 * the named timer, and 1 + 2 calls with 10 + 20 pages give 3 and 30 for READ_PAGESIZE.
 */
package edu.melnerix.d2i.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimingPackageTest {

	@Test
	public void dumpAllSumsTheCountsOfStartEndPairs() {
		TimingPackage.startTiming("Read_Adjacent_Words");
		TimingPackage.endTiming("Read_Adjacent_Words", 2);
		TimingPackage.startTiming("Read_Adjacent_Words");
		TimingPackage.endTiming("Read_Adjacent_Words", 3);
		TimingPackage.startTiming(TimingPackage.CASSANDRA_OP.READ_PAGESIZE, "v");
		TimingPackage.endTiming(TimingPackage.CASSANDRA_OP.READ_PAGESIZE, "v", 1, 10);
		TimingPackage.startTiming(TimingPackage.CASSANDRA_OP.READ_PAGESIZE, "v");
		TimingPackage.endTiming(TimingPackage.CASSANDRA_OP.READ_PAGESIZE, "v", 2, 20);

		String dump = TimingPackage.dumpAll();
		assertTrue(dump.startsWith("Time Application\n"));
		// The time column is matched loosely because the elapsed seconds vary and a small double
		// prints in exponent form such as 1.2E-5.
		assertTrue(dump.matches("(?s).*\nRead_Adjacent_Words\t[0-9.E-]+\t5\t\nTime Cassandra\n.*"));
		assertTrue(dump.matches("(?s).*\nREAD_PAGESIZE\t[0-9.E-]+\t3\t30\t\n.*"));
	}
}
