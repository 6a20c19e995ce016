/*
 * Checks that IDs from one worker strictly rise over 20000 calls, more than the 4096 a single
 * millisecond allows, and that the constructor rejects worker ID 32.
 */
package com.fennolor.bi.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The log id: 41-bit time | 5-bit data center | 5-bit worker | 12-bit sequence. */
class SnowflakeIdWorkerTest {

    @Test
    void idsRiseAndCarryDataCenterAndWorker() {
        SnowflakeIdWorker worker = new SnowflakeIdWorker(7L, 31L);
        long last = 0;
        for (int i = 0; i < 20000; i++) {
            long id = worker.nextId();
            assertTrue(id > last);
            // (id >> 17) & 31 reads the data center bits and (id >> 12) & 31 the worker bits.
            assertEquals(31L, (id >> 17) & 31);
            assertEquals(7L, (id >> 12) & 31);
            last = id;
        }
    }

    @Test
    void workerIdOutOfRangeIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> new SnowflakeIdWorker(32L, 0L));
    }
}
