/*
 * Starts Mp3Player in loop mode 1 with a 1.5 s silent mp3 for track 2 and a one-block 2.dat of
 * 20s.
 */
package com.belvotix.mp3;

import com.pi4j.io.gpio.RaspiPin;

import java.nio.file.Files;
import org.junit.jupiter.api.Test;

/**
 * Loop mode 1: a song that ends plays again, until stop.
 */
class Mp3PlayerRepeatTest {

    @Test
    void trackEndPlaysTheSameTrackAgain() throws Exception {
        PlayerBench.soundCard();
        PlayerBench bench = new PlayerBench(Mp3Player.class, "interface1=1,127.0.0.1\nloopmode=1\n");
        PlayerBench.mp3(2, 1.5);
        Files.write(PlayerBench.PEN_DRIVE.resolve("2.dat"), PlayerBench.blocks(20));
        Mp3Player.main(new String[0]);
        // GPIO_31 starts track 2, as the logged path shows.
        bench.press(RaspiPin.GPIO_31);
        bench.awaitLog("Play /mnt/flash/lktimeline/2.mp3", 2);
        bench.awaitLog("Music finished", 5);
        bench.awaitLog("Play /mnt/flash/lktimeline/2.mp3", 1);
        // A 20 is read after the second Play line, so the data is streamed again with the song.
        bench.awaitValue(20);
        bench.press(RaspiPin.GPIO_01);
        bench.awaitLog("Stop", 2);
    }
}
