/*
 * Starts the player on its own thread, where its loop runs without end.
 */
package com.belvotix.mp3;

public class Main {

    public static void main(String args[]) throws Exception {
        new Thread(new DMXPlayer()).start();
    }
}
