/*
 * One Art-Net output, read from a config line "interfaceN=universe,ip": the universe that its
 * frames are sent to and the address of the node that receives them.
 */
package com.belvotix.mp3;

/**
 * Art-Net output interface
 *
 */
public class InterfaceInfo {

    private byte universe;
    private String ip;

    public byte getUniverse() {
        return universe;
    }

    public void setUniverse(byte universe) {
        this.universe = universe;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
