package com.belvotix.mp3;

import static org.junit.jupiter.api.Assertions.fail;

import com.pi4j.io.gpio.GpioFactory;
import com.pi4j.io.gpio.GpioPinDigitalOutput;
import com.pi4j.io.gpio.Pin;
import com.pi4j.io.gpio.PinState;
import com.pi4j.io.gpio.RaspiPin;
import com.pi4j.io.gpio.SimulatedGpioProvider;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * What a player runs on in the tests: the pen drive at the code's own path, an Art-Net node on
 * 127.0.0.1:6454, presses on simulated GPIO inputs and the player's log.
 */
public class PlayerBench {

    public static final Path PEN_DRIVE = Paths.get("/mnt/flash/lktimeline");

    private final DatagramSocket node;
    private final Logger logger;
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());

    /**
     * Fills the pen drive with config and a 0.dat of two blocks (1s, then 2s), and listens before
     * the player starts.
     */
    public PlayerBench(Class<?> player, String config) throws Exception {
        Files.createDirectories(PEN_DRIVE);
        for (File file : PEN_DRIVE.toFile().listFiles()) {
            file.delete();
        }
        Files.write(PEN_DRIVE.resolve("config"), config.getBytes());
        Files.write(PEN_DRIVE.resolve("0.dat"), blocks(1, 2));
        node = new DatagramSocket(6454, InetAddress.getByName("127.0.0.1"));
        node.setSoTimeout(2000);
        logger = Logger.getLogger(player.getName());
        SimpleFormatter formatter = new SimpleFormatter();
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                log.add(formatter.formatMessage(record));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    /**
     * One 512-byte block per value, each byte holding that value.
     */
    public static byte[] blocks(int... values) {
        byte[] data = new byte[512 * values.length];
        for (int i = 0; i < values.length; i++) {
            Arrays.fill(data, 512 * i, 512 * (i + 1), (byte) values[i]);
        }
        return data;
    }

    /**
     * Starts the sound-card stand-in when none runs, so mpg321 plays in real time.
     */
    public static void soundCard() throws Exception {
        if (new ProcessBuilder("sh", "../stubs/sound-card.sh").inheritIO().start().waitFor() != 0) {
            fail("no sound card");
        }
    }

    /**
     * A silent mp3 of the given length, made with lame.
     */
    public static void mp3(int track, double seconds) throws Exception {
        String command = String.format("head -c %d /dev/zero | lame --silent -r -s 44.1 -m m - %s",
                2 * (int) (44100 * seconds), PEN_DRIVE.resolve(track + ".mp3"));
        if (new ProcessBuilder("sh", "-c", command).inheritIO().start().waitFor() != 0) {
            fail("lame failed");
        }
    }

    public DatagramPacket nextPacket() throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[600], 600);
        node.receive(packet);
        return packet;
    }

    /**
     * The first DMX byte of the next packet.
     */
    public int nextValue() throws Exception {
        return nextPacket().getData()[18];
    }

    /**
     * Reads packets until one starts with value; fails after 200 others.
     */
    public void awaitValue(int value) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (nextValue() == value) {
                return;
            }
        }
        fail("no packet with " + value);
    }

    /**
     * LOW for 200 ms, far past the 11-poll debounce, then HIGH again.
     */
    public void press(Pin pin) throws Exception {
        SimulatedGpioProvider provider = (SimulatedGpioProvider) GpioFactory.getDefaultProvider();
        provider.setState(pin, PinState.LOW);
        Thread.sleep(200);
        provider.setState(pin, PinState.HIGH);
    }

    /**
     * Waits up to seconds for line to be logged, and forgets the log up to it.
     */
    public void awaitLog(String line, double seconds) throws Exception {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            synchronized (log) {
                int index = log.indexOf(line);
                if (index >= 0) {
                    log.subList(0, index + 1).clear();
                    return;
                }
            }
            Thread.sleep(10);
        }
        fail("not logged: " + line + "; log: " + log);
    }

    /**
     * Whether line is logged after the line last awaited.
     */
    public boolean logged(String line) {
        return log.contains(line);
    }

    /**
     * How many file handles this process holds open on file.
     */
    public static int openHandles(Path file) throws Exception {
        int count = 0;
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (fd.getCanonicalPath().equals(file.toString())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Milliseconds between two toggles of the LED on GPIO_00, waiting at most 2 s for each.
     */
    public static long ledGap() throws Exception {
        GpioPinDigitalOutput led = (GpioPinDigitalOutput) GpioFactory.getInstance().getProvisionedPin(RaspiPin.GPIO_00);
        long[] changes = new long[3];
        PinState last = led.getState();
        for (int i = 0; i < changes.length; i++) {
            for (int wait = 0; led.getState() == last && wait < 400; wait++) {
                Thread.sleep(5);
            }
            last = led.getState();
            changes[i] = System.currentTimeMillis();
        }
        return changes[2] - changes[1];
    }
}
