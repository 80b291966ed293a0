/*
 * Reads a three-byte file in pieces to check where readNext wraps to the start and where
 * readNextWithoutLoop pads with zeros.
 */
package com.belvotix.mp3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataReaderTest {

    @TempDir
    Path dir;

    private DataReader reader(byte... content) throws Exception {
        Path file = dir.resolve("1.dat");
        Files.write(file, content);
        return new DataReader(file.toFile());
    }

    @Test
    void readNextGoesOnFromTheStartAtTheEnd() throws Exception {
        DataReader data = reader((byte) 1, (byte) 2, (byte) 3);
        assertArrayEquals(new byte[]{1, 2}, data.readNext(2));
        // Byte 3 ends the file, so the read goes on from the start with 1.
        assertArrayEquals(new byte[]{3, 1}, data.readNext(2));
        // A read longer than the file wraps inside one call: 2, 3, then 1, 2, 3.
        assertArrayEquals(new byte[]{2, 3, 1, 2, 3}, data.readNext(5));
        data.close();
    }

    @Test
    void readNextOfAnEmptyFileGivesZeros() throws Exception {
        // An empty file gives zeros at once, rather than seeking to the start again and again.
        assertArrayEquals(new byte[3], reader().readNext(3));
    }

    @Test
    void readNextWithoutLoopGivesZerosPastTheEnd() throws Exception {
        DataReader data = reader((byte) 1, (byte) 2, (byte) 3);
        assertArrayEquals(new byte[]{1, 2}, data.readNextWithoutLoop(2));
        assertArrayEquals(new byte[]{3, 0}, data.readNextWithoutLoop(2));
        assertArrayEquals(new byte[2], data.readNextWithoutLoop(2));
    }
}
