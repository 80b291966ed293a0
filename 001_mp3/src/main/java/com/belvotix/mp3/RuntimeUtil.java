/*
 * Runs shell commands for the players: exec starts a program and returns at once, so a song plays
 * while the loop runs on; execAndReadLine runs a command line through sh, so pipelines work, and
 * returns the first line it printed.
 */
package com.belvotix.mp3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs external commands
 *
 */
public class RuntimeUtil {

    /**
     * Starts the command, split on spaces, without waiting; it writes to this program's streams.
     */
    public static void exec(String command) throws IOException {
        new ProcessBuilder(command.split(" ")).inheritIO().start();
    }

    /**
     * @return the first line the command line printed, trimmed, or "" when it printed nothing
     */
    public static String execAndReadLine(String command) throws IOException {
        Process process = new ProcessBuilder("sh", "-c", command)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            line = reader.readLine();
        }
        try {
            process.waitFor();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IOException(ex);
        }
        return line == null ? "" : line.trim();
    }
}
