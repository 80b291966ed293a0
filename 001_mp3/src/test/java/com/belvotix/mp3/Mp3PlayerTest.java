/*
 * Runs one Mp3Player in loop mode 0 through ordered tests that share it: idle streaming of 0.dat,
 * playing tracks 2 and 15 with one mpg321 process, stop, the end of a song, a track with no mp3,
 * and the LED.
 */
package com.belvotix.mp3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pi4j.io.gpio.RaspiPin;

import java.nio.file.Files;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * One player with loop mode 0, started as its main starts it; each test begins idle.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class Mp3PlayerTest {

    /**
     * Shared by all tests, so each test starts where the one before left the player.
     */
    private static PlayerBench bench;

    @BeforeAll
    static void start() throws Exception {
        PlayerBench.soundCard();
        bench = new PlayerBench(Mp3Player.class, "interface1=1,127.0.0.1\nloopmode=0\n");
        PlayerBench.mp3(2, 3);
        // Track 2's data is two blocks, 20 then 21, so a single pass is easy to tell from a loop.
        Files.write(PlayerBench.PEN_DRIVE.resolve("2.dat"), PlayerBench.blocks(20, 21));
        PlayerBench.mp3(15, 3);
        Files.write(PlayerBench.PEN_DRIVE.resolve("15.dat"), PlayerBench.blocks(30));
        Mp3Player.main(new String[0]);
    }

    private static String players() throws Exception {
        // pgrep -c prints the number of running mpg321 processes as text, such as "1".
        return RuntimeUtil.execAndReadLine("pgrep -c mpg321");
    }

    @Test
    @Order(1)
    void idleStreamsZeroDatInALoopEvery40Ms() throws Exception {
        bench.awaitValue(2);
        long start = System.currentTimeMillis();
        for (int tick = 0; tick < 25; tick++) {
            // awaitValue(2) has just read the second block of 0.dat, so the values go 1, 2, 1 and
            // so on: tick 0 gives 0 % 2 + 1 = 1.
            assertEquals(tick % 2 + 1, bench.nextValue());
        }
        long took = System.currentTimeMillis() - start;
        // 25 packets at 40 ms each take about 1000 ms.
        assertTrue(took > 800 && took < 1400, "25 ticks took " + took + " ms");
    }

    @Test
    @Order(2)
    void playStartsOneMpg321AndStreamsTheTrackOnce() throws Exception {
        bench.press(RaspiPin.GPIO_31);
        bench.awaitLog("Play /mnt/flash/lktimeline/2.mp3", 2);
        bench.awaitValue(20);
        assertEquals(21, bench.nextValue());
        // After 20 and 21 only zeros come, so in loop mode 0 the data is not repeated.
        assertEquals(0, bench.nextValue());
        assertEquals(0, bench.nextValue());
        assertEquals("1", players());
        bench.press(RaspiPin.GPIO_15);
        bench.awaitLog("Play /mnt/flash/lktimeline/15.mp3", 2);
        assertEquals("1", players());
        bench.awaitValue(30);
        // Switching to track 15 closed 2.dat.
        assertEquals(0, PlayerBench.openHandles(PlayerBench.PEN_DRIVE.resolve("2.dat")));
    }

    @Test
    @Order(3)
    void stopKillsMpg321AndReturnsToZeroDatFromItsStart() throws Exception {
        bench.press(RaspiPin.GPIO_01);
        bench.awaitLog("Stop", 2);
        assertEquals("0", players());
        int value;
        do {
            value = bench.nextValue();
        } while (value == 0 || value == 30);
        assertEquals(1, value);
        assertEquals(2, bench.nextValue());
    }

    @Test
    @Order(4)
    void trackEndReturnsToIdleInLoopModeZero() throws Exception {
        bench.press(RaspiPin.GPIO_31);
        bench.awaitLog("Play /mnt/flash/lktimeline/2.mp3", 2);
        long start = System.currentTimeMillis();
        bench.awaitValue(20);
        bench.awaitLog("Music finished", 6);
        long took = System.currentTimeMillis() - start;
        // The 3 s song must not end before 2.5 s.
        assertTrue(took > 2500, "song ended after " + took + " ms");
        bench.awaitLog("Play /mnt/flash/lktimeline/0.dat", 1);
        bench.awaitValue(1);
        for (int tick = 0; tick < 50; tick++) {
            assertTrue(bench.nextValue() <= 2, "not idle");
        }
        assertEquals("0", players());
    }

    @Test
    @Order(5)
    void missingMp3StopsToIdle() throws Exception {
        bench.press(RaspiPin.GPIO_11);
        bench.awaitLog("File does not exists: /mnt/flash/lktimeline/1.mp3", 2);
        bench.awaitLog("Stop", 1);
        bench.awaitLog("Play /mnt/flash/lktimeline/0.dat", 1);
        bench.awaitValue(1);
        assertEquals(2, bench.nextValue());
        // Only one handle on 0.dat is open after falling back to it.
        assertEquals(1, PlayerBench.openHandles(PlayerBench.PEN_DRIVE.resolve("0.dat")));
    }

    @Test
    @Order(6)
    void ledTogglesEvery500Ms() throws Exception {
        long gap = PlayerBench.ledGap();
        assertTrue(gap > 400 && gap < 700, "LED toggled after " + gap + " ms");
    }
}
