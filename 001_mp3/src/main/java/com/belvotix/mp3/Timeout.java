/*
 * A repeating period for a polling loop: isTimeout reports once each time the period has passed
 * and starts the next period itself, so a loop can run a step every N milliseconds with no other
 * call.
 */
package com.belvotix.mp3;

/**
 * Periodic timeout
 *
 */
public class Timeout {

    private final int millis;
    /**
     * Start of the current period.
     */
    private long startMillis;

    public Timeout(int millis) {
        this.millis = millis;
        update();
    }

    /**
     * Starts the period anew from now.
     */
    public void update() {
        startMillis = System.currentTimeMillis();
    }

    /**
     * @return true once the period has passed since it last started; the next period then starts
     */
    public boolean isTimeout() {
        if (System.currentTimeMillis() - startMillis >= millis) {
            update();
            return true;
        }
        return false;
    }
}
