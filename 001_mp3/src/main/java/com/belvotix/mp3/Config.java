/*
 * Parses a line-based key=value configuration into a list of Art-Net output interfaces and a loop
 * mode. Only lines split into exactly two parts by "=" are used; a key starting with "interface"
 * holds "universe,ip", and the key "loopmode" holds an integer.
 */
package com.belvotix.mp3;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;

/**
 * Reads configuration file
 *
 */
public class Config {

    /**
     * Filled in file order, one entry per valid interface line; duplicate keys each add an entry.
     */
    private ArrayList<InterfaceInfo> interfaces;
    /**
     * Stays 0 when no loopmode line is present.
     */
    private int loopMode;

    public ArrayList<InterfaceInfo> getInterfaces() {
        return interfaces;
    }

    public int getLoopMode() {
        return loopMode;
    }

    public static Config load(Path path) throws IOException {
        Config config = new Config();
        config.interfaces = new ArrayList<>();
        String line;
        try (BufferedReader reader = new BufferedReader(new FileReader(path.toFile()))) {
            while ((line = reader.readLine()) != null) {
                // A value containing "=" yields more than two parts, so the line is skipped; the
                // key is not trimmed, so "loopmode =1" is ignored.
                String[] items = line.split("=");
                if (items.length == 2) {
                    String name = items[0];
                    String value = items[1].trim();
                    if (name.startsWith("interface")) {
                        String[] interfaceItems = value.split(",");
                        if (interfaceItems.length == 2) {
                            InterfaceInfo ii = new InterfaceInfo();
                            // "interface1=3,host" gives universe 3 and ip "host"; the byte cast
                            // wraps, so 256 becomes 0.
                            ii.setUniverse((byte) Integer.parseUnsignedInt(interfaceItems[0]));
                            ii.setIp(interfaceItems[1]);
                            config.interfaces.add(ii);
                        }
                    } else if (name.equals("loopmode")) {
                        config.loopMode = Integer.parseInt(value);
                    }
                }
            }
        }
        return config;
    }
}
