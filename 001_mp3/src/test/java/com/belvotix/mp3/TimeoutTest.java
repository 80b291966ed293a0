/*
 * Checks with a 200 ms period and 250 ms sleeps that isTimeout is true once for each period that
 * has passed.
 */
package com.belvotix.mp3;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TimeoutTest {

    @Test
    void isTimeoutStartsTheNextPeriodItself() throws Exception {
        Timeout timeout = new Timeout(200);
        assertFalse(timeout.isTimeout());
        Thread.sleep(250);
        assertTrue(timeout.isTimeout());
        // The true result above started a new period, so this call is false.
        assertFalse(timeout.isTimeout());
        Thread.sleep(250);
        assertTrue(timeout.isTimeout());
    }
}
