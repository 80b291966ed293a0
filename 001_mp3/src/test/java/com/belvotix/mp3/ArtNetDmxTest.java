/*
 * Checks the ArtDmx packet built for universe 5 and 512 data bytes: its header, the data copied
 * after it, and the port and address it goes to.
 */
package com.belvotix.mp3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.DatagramPacket;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class ArtNetDmxTest {

    @Test
    void packetHasArtDmxHeaderThenTheData() throws Exception {
        byte[] data = new byte[512];
        data[0] = 7;
        data[511] = 9;
        DatagramPacket packet = ArtNetDmx.createPacket((byte) 5, "127.0.0.1", data);
        byte[] bytes = Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength());
        assertEquals(18 + 512, bytes.length);
        // 0x00, 0x50 is OpCode 0x5000 low byte first; 0, 14 is the version; the next four bytes
        // are sequence 0, physical 0, universe 5 and Net 0; and 0x02, 0x00 is the length 512, high
        // byte first.
        assertArrayEquals(new byte[]{'A', 'r', 't', '-', 'N', 'e', 't', 0, 0x00, 0x50, 0, 14, 0, 0, 5, 0, 0x02, 0x00},
                Arrays.copyOf(bytes, 18));
        assertArrayEquals(data, Arrays.copyOfRange(bytes, 18, bytes.length));
        assertEquals(6454, packet.getPort());
        assertEquals("127.0.0.1", packet.getAddress().getHostAddress());
    }
}
