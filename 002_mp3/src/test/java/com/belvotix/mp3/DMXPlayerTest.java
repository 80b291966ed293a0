package com.belvotix.mp3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pi4j.io.gpio.RaspiPin;

import java.net.DatagramPacket;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * One player, started as Main starts it, with two interfaces; each test begins idle.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DMXPlayerTest {

    private static PlayerBench bench;

    @BeforeAll
    static void start() throws Exception {
        bench = new PlayerBench(DMXPlayer.class, "interface1=1,127.0.0.1\ninterface2=2,127.0.0.1\n");
        // 2.dat has three blocks and 3.dat has one, so a wrap shows as 22 followed by 20.
        Files.write(PlayerBench.PEN_DRIVE.resolve("2.dat"), PlayerBench.blocks(20, 21, 22));
        Files.write(PlayerBench.PEN_DRIVE.resolve("3.dat"), PlayerBench.blocks(30));
        Main.main(new String[0]);
    }

    @Test
    @Order(1)
    void idleStreamsZeroDatToEachInterfaceInConfigOrderEvery40Ms() throws Exception {
        // Reading the value 2 ends a tick on universe 2, so the loop below starts on universe 1.
        bench.awaitValue(2);
        long start = System.currentTimeMillis();
        for (int tick = 0; tick < 25; tick++) {
            for (int universe = 1; universe <= 2; universe++) {
                DatagramPacket packet = bench.nextPacket();
                // 530 is the 18-byte header plus one 512-byte block, so byte 529 is the last data
                // byte.
                assertEquals(530, packet.getLength());
                assertEquals("Art-Net", new String(packet.getData(), 0, 7));
                assertEquals(universe, packet.getData()[14]);
                // With 0.dat made of blocks 1 then 2, universe 1 gets the block of 1s and universe
                // 2 the block of 2s each tick, in config order.
                assertEquals(universe, packet.getData()[18]);
                assertEquals(universe, packet.getData()[529]);
            }
        }
        long took = System.currentTimeMillis() - start;
        assertTrue(took > 800 && took < 1400, "25 ticks took " + took + " ms");
    }

    @Test
    @Order(2)
    void playStreamsTheTrackInALoop() throws Exception {
        bench.press(RaspiPin.GPIO_31);
        bench.awaitLog("Play /mnt/flash/lktimeline/2.dat", 2);
        bench.awaitValue(20);
        int[] values = new int[7];
        for (int i = 0; i < values.length; i++) {
            values[i] = bench.nextValue();
        }
        // The three blocks repeat, so after 22 comes 20 again.
        assertEquals("[21, 22, 20, 21, 22, 20, 21]", Arrays.toString(values));
    }

    @Test
    @Order(3)
    void pressingThePlayingTrackGoesOnAndAnotherTrackClosesIt() throws Exception {
        // Waits for the release of the earlier press to be logged, so that the LOW below belongs
        // to the new press.
        bench.awaitLog("---> Input GPIO 31, trackId 2 changed to state HIGH", 1);
        bench.press(RaspiPin.GPIO_31);
        bench.awaitLog("---> Input GPIO 31, trackId 2 changed to state LOW", 1);
        // Pressing the track that is playing logs the input but starts nothing new.
        assertFalse(bench.logged("Play /mnt/flash/lktimeline/2.dat"));
        bench.press(RaspiPin.GPIO_21);
        bench.awaitLog("Play /mnt/flash/lktimeline/3.dat", 2);
        bench.awaitValue(30);
        // Changing to track 3 closed 2.dat.
        assertEquals(0, PlayerBench.openHandles(PlayerBench.PEN_DRIVE.resolve("2.dat")));
    }

    @Test
    @Order(4)
    void stopReturnsToZeroDatFromItsStart() throws Exception {
        bench.press(RaspiPin.GPIO_01);
        bench.awaitLog("Stop", 2);
        int value;
        do {
            value = bench.nextValue();
        } while (value >= 20);
        assertEquals(1, value);
        assertEquals(2, bench.nextValue());
    }

    @Test
    @Order(5)
    void missingDatFallsBackToIdle() throws Exception {
        bench.press(RaspiPin.GPIO_11);
        bench.awaitLog("File does not exists: /mnt/flash/lktimeline/1.dat", 2);
        // GPIO_11 is track 1, which has no 1.dat, so the player goes back to 0.dat and streams 1
        // then 2.
        bench.awaitLog("Play /mnt/flash/lktimeline/0.dat", 2);
        bench.awaitValue(1);
        assertEquals(2, bench.nextValue());
    }

    @Test
    @Order(6)
    void ledTogglesEvery500Ms() throws Exception {
        long gap = PlayerBench.ledGap();
        assertTrue(gap > 400 && gap < 700, "LED toggled after " + gap + " ms");
    }
}
