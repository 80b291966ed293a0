/*
 * Builds ArtDmx packets as the Art-Net specification lays them out: the ID "Art-Net" and a 0 byte,
 * OpCode 0x5000 low byte first, protocol version 14, sequence 0, physical 0, the universe with Net
 * 0, the data length high byte first, then the DMX data. They go to UDP port 6454.
 */
package com.belvotix.mp3;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Art-Net DMX packets
 *
 */
public class ArtNetDmx {

    private static final int PORT = 6454;
    private static final int OP_DMX = 0x5000;
    private static final int PROTOCOL_VERSION = 14;
    private static final int HEADER_LENGTH = 18;

    /**
     * @throws IOException when ip names no known host
     */
    public static DatagramPacket createPacket(byte universe, String ip, byte[] data) throws IOException {
        byte[] packet = new byte[HEADER_LENGTH + data.length];
        byte[] id = "Art-Net".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(id, 0, packet, 0, id.length);
        packet[8] = (byte) OP_DMX;
        packet[9] = (byte) (OP_DMX >> 8);
        packet[10] = (byte) (PROTOCOL_VERSION >> 8);
        packet[11] = (byte) PROTOCOL_VERSION;
        packet[14] = universe;
        packet[16] = (byte) (data.length >> 8);
        packet[17] = (byte) data.length;
        System.arraycopy(data, 0, packet, HEADER_LENGTH, data.length);
        return new DatagramPacket(packet, packet.length, InetAddress.getByName(ip), PORT);
    }
}
