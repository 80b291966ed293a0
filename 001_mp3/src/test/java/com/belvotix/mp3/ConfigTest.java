/*
 * Writes config files to a temporary directory and checks which lines Config.load keeps, which it
 * skips, and that it leaves the file closed.
 */
package com.belvotix.mp3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {

    @TempDir
    Path dir;

    private Config load(String... lines) throws Exception {
        Path file = dir.resolve("config");
        Files.write(file, List.of(lines));
        return Config.load(file);
    }

    @Test
    void readsInterfacesInFileOrderAndLoopMode() throws Exception {
        // interface2 is first in the file and first in the list, so order follows the file and not
        // the number; universe 256 comes out as 0, and a space after loopmode= is accepted.
        Config config = load("interface2=3,localhost", "interface1=256,127.0.0.1", "loopmode= 2");
        assertEquals(2, config.getInterfaces().size());
        assertEquals(3, config.getInterfaces().get(0).getUniverse());
        assertEquals("localhost", config.getInterfaces().get(0).getIp());
        assertEquals(0, config.getInterfaces().get(1).getUniverse());
        assertEquals("127.0.0.1", config.getInterfaces().get(1).getIp());
        assertEquals(2, config.getLoopMode());
    }

    @Test
    void skipsLinesThatAreNotKeyValueOrIncomplete() throws Exception {
        // A commented line, an interface with no ip, one whose value holds a second =, a space
        // before = and an unknown key are all skipped, so loop mode stays 0.
        Config config = load("# interface1=1,127.0.0.1", "interface1=1", "interface2=1,a=b",
                "loopmode =1", "other=5", "");
        assertEquals(0, config.getInterfaces().size());
        assertEquals(0, config.getLoopMode());
    }

    @Test
    void closesTheFileAfterALoadAndAfterANumberThatFailsToParse() throws Exception {
        load("loopmode=1");
        assertThrows(NumberFormatException.class, () -> load("loopmode=x"));
        // openHandles counts this process's /proc/self/fd entries for the file, so 0 shows that
        // both loads closed it, including the one whose number failed to parse.
        assertEquals(0, PlayerBench.openHandles(dir.resolve("config")));
    }
}
