/*
 * Reads a lighting data file block by block: readNext goes on from the start of the file at its
 * end, so the frames repeat without end, and readNextWithoutLoop gives zeros once the file is used
 * up.
 */
package com.belvotix.mp3;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads dat files
 *
 */
public class DataReader {

    private final RandomAccessFile file;

    public DataReader(File file) throws FileNotFoundException {
        this.file = new RandomAccessFile(file, "r");
    }

    /**
     * @return the next length bytes, going on from the start at the end of the file; an empty file
     * gives zeros
     */
    public byte[] readNext(int length) throws IOException {
        byte[] data = new byte[length];
        if (file.length() == 0) {
            return data;
        }
        int read = 0;
        while (read < length) {
            int n = file.read(data, read, length - read);
            if (n < 0) {
                file.seek(0);
            } else {
                read += n;
            }
        }
        return data;
    }

    /**
     * @return the next length bytes; those past the end of the file are 0
     */
    public byte[] readNextWithoutLoop(int length) throws IOException {
        byte[] data = new byte[length];
        int read = 0;
        int n;
        while (read < length && (n = file.read(data, read, length - read)) > 0) {
            read += n;
        }
        return data;
    }

    public void close() throws IOException {
        file.close();
    }
}
