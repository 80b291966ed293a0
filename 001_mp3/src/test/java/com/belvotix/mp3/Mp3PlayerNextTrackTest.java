/*
 * Starts Mp3Player with 1.5 s silent mp3s and one-value dat files for tracks 15 and 1 only, then
 * checks what follows the end of track 15.
 */
package com.belvotix.mp3;

import com.pi4j.io.gpio.RaspiPin;

import java.nio.file.Files;
import org.junit.jupiter.api.Test;

/**
 * Loop mode 2: a song that ends is followed by the next track that has an mp3, after 15 by 1.
 */
class Mp3PlayerNextTrackTest {

    @Test
    void trackEndPlaysTheNextTrackWrappingFrom15To1() throws Exception {
        PlayerBench.soundCard();
        PlayerBench bench = new PlayerBench(Mp3Player.class, "interface1=1,127.0.0.1\nloopmode=2\n");
        PlayerBench.mp3(15, 1.5);
        Files.write(PlayerBench.PEN_DRIVE.resolve("15.dat"), PlayerBench.blocks(15));
        PlayerBench.mp3(1, 1.5);
        Files.write(PlayerBench.PEN_DRIVE.resolve("1.dat"), PlayerBench.blocks(11));
        Mp3Player.main(new String[0]);
        bench.press(RaspiPin.GPIO_15);
        bench.awaitLog("Play /mnt/flash/lktimeline/15.mp3", 2);
        // The 1.5 s song has up to 5 s to end.
        bench.awaitLog("Music finished", 5);
        bench.awaitLog("Play /mnt/flash/lktimeline/1.mp3", 1);
        // Value 11 is the only block in 1.dat, so it shows that track 1's data is streamed.
        bench.awaitValue(11);
        bench.press(RaspiPin.GPIO_01);
        bench.awaitLog("Stop", 2);
    }
}
