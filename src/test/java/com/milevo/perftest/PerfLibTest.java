/*
 * Runs one sequence of static PerfLib calls: load a source, set test data, start a run, query
 * results, then unload and show that a run started without a loaded source leaves the extra data
 * unchanged.
 */
package com.milevo.perftest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PerfLibTest {
    @Test
    public void eachCallRunsThroughTheNativeLibrary() {
        assertTrue(PerfLib.loadPerfLib("key", "game.src", true));
        assertTrue(PerfLib.checkPerf());
        // perfCheck answers 1 while the source is loaded and 0 after unloadPerfLib.
        assertEquals(1, PerfLib.perfCheck());
        PerfLib.testData(7);
        assertTrue(PerfLib.startPerfLib("cat", "1", 1000L, "zone", 0, "token", "uuid", null, "game.src"));
        // The value passed to testData before a run is what etcData reports once the run has
        // started.
        assertEquals(7L, PerfLib.etcData());
        assertTrue(PerfLib.testPerf());
        assertFalse(PerfLib.testQuery());
        assertFalse(PerfLib.testValue("abc", "b", "c"));
        assertEquals(1, PerfLib.perfValue("abc", "b", "c"));
        assertTrue(PerfLib.unloadPerfLib("key", "game.src", true));
        assertEquals(0, PerfLib.perfCheck());
        // A run needs its source loaded: the extra data stays the last run's.
        PerfLib.testData(9);
        PerfLib.startPerfLib("cat", "1", 1000L, "zone", 0, "token", "uuid", null, "game.src");
        assertEquals(7L, PerfLib.etcData());
    }
}
