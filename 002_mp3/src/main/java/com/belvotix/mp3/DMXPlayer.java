/*
 * Plays stored lighting frames from numbered files in a fixed directory, sending them as UDP
 * packets built by ArtNetDmx to every configured interface every 40 ms. The run loop polls
 * debounced GPIO inputs, blinks an LED, and sends frames from either the selected track reader or
 * the idle reader loaded from 0.dat. An input that settles LOW plays its track, and the stop input
 * closes the track and falls back to idle data. forceStop, lastMusic and both readers are shared
 * between the loop and the synchronized play and close helpers, and all of it runs on the loop's
 * thread.
 */
package com.belvotix.mp3;

import com.pi4j.io.gpio.GpioFactory;
import com.pi4j.io.gpio.GpioPinDigitalInput;
import com.pi4j.io.gpio.GpioPinDigitalOutput;
import com.pi4j.io.gpio.Pin;
import com.pi4j.io.gpio.PinPullResistance;
import com.pi4j.io.gpio.RaspiPin;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DMXPlayer implements Runnable {

    private final static Logger LOG = Logger.getLogger(DMXPlayer.class.getName());

    private static final String PEN_DRIVE_PATH = "/mnt/flash/lktimeline";
    /**
     * pollPins divides this by 10, so a new level must disagree on more than 10 consecutive polls
     * before it is accepted.
     */
    private static final int INPUT_DEBOUNCE = 100;
    private static final int DMX_PACKET_LENGTH = 512;
    /**
     * 40 ms between frames, which is 25 frames per second per interface.
     */
    private static final int PACKET_INTERVAL = 1000 / 25;//ms

    private final DatagramSocket socket;
    private final GpioPinDigitalOutput pinLed;
    private final Timeout timeoutToggleLed = new Timeout(500);
    private final Timeout timeoutCheckPlaying = new Timeout(500);

    private Config currentConfig;
    private DataReader currentData;
    private DataReader stoppedData;
    /**
     * Next scheduled send time for idle frames; it is advanced by whole intervals so timing errors
     * do not accumulate.
     */
    private long stoppedNextMillis;
    private long musicNextMillis;
    private long timestamp;

    /**
     * Starts true so the loop's first pass runs finish(), which reloads idle data and clears the
     * flag.
     */
    private boolean forceStop = true;
    private int lastMusic;

    /**
     * Per-input state: the provisioned pin, the track it triggers (-1 for stop), the last accepted
     * level and a count of consecutive disagreeing reads.
     */
    private class PlayerPin {

        GpioPinDigitalInput pin;
        int trackId;
        boolean lastState;
        int debounce = 0;
    }

    private final ArrayList<PlayerPin> pins = new ArrayList<>();

    /**
     * Any read matching lastState resets the counter, so only an unbroken run of more than 10
     * differing reads changes the level. Only an accepted change to LOW acts, because the inputs
     * use pull-ups and read LOW when driven to ground.
     */
    private void pollPins() {
        for (PlayerPin p : pins) {
            boolean state = GpioFactory.getInstance().isHigh(p.pin);
            if (p.lastState == state) {
                p.debounce = 0;
            } else {
                p.debounce++;
                if (p.debounce > INPUT_DEBOUNCE / 10) {
                    p.lastState = state;
                    p.debounce = 0;
                    if (state) {
                        LOG.log(Level.INFO, "---> Input {0}, trackId {1} changed to state HIGH", new Object[]{p.pin.getName(), p.trackId});
                    } else {
                        LOG.log(Level.INFO, "---> Input {0}, trackId {1} changed to state LOW", new Object[]{p.pin.getName(), p.trackId});
                        // A trackId of -1 marks the stop input registered in the constructor.
                        if (p.trackId == -1) {
                            stop();
                        } else {
                            play(p.trackId);
                            timeoutCheckPlaying.update();
                        }
                    }
                }
            }
        }

    }

    /**
     * Init class
     *
     * @throws Exception
     */
    public DMXPlayer() throws Exception {
        // Unbound socket on an ephemeral local port, used only to send.
        socket = new DatagramSocket();
        pinLed = GpioFactory.getInstance().provisionDigitalOutputPin(RaspiPin.GPIO_00);

        // Track numbers map to files named "<track>.dat" in the pen drive directory.
        createInput(RaspiPin.GPIO_11, 1);
        createInput(RaspiPin.GPIO_31, 2);
        createInput(RaspiPin.GPIO_21, 3);
        createInput(RaspiPin.GPIO_26, 4);
        createInput(RaspiPin.GPIO_23, 5);
        createInput(RaspiPin.GPIO_27, 6);
        createInput(RaspiPin.GPIO_29, 7);
        createInput(RaspiPin.GPIO_28, 8);
        createInput(RaspiPin.GPIO_10, 9);
        createInput(RaspiPin.GPIO_06, 10);
        createInput(RaspiPin.GPIO_12, 11);
        createInput(RaspiPin.GPIO_05, 12);
        createInput(RaspiPin.GPIO_04, 13);
        createInput(RaspiPin.GPIO_02, 14);
        createInput(RaspiPin.GPIO_15, 15);
        //stop button
        createInput(RaspiPin.GPIO_01, -1);
    }

    @Override
    public void run() {

        LOG.info("LIGHTDESK TIMELINE PLAYER");
        LOG.info("http://www.lightdesk.example");
        LOG.info("You are free to use this project");
        LOG.info("2019/sep/04 -- JD");

        // Idle frames are loaded before the loop so output starts without waiting for an input.
        prepareStoppedData();

        while (true) {

            //get pin status
            pollPins();

            try {
                if (timeoutToggleLed.isTimeout()) {
                    pinLed.toggle();
                }

                // Set by play() before opening a track; if the open fails it stays true, and this
                // pass closes the current data and returns to idle.
                if (forceStop) {
                    LOG.info("Forced stop");
                    finish();
                    lastMusic = -1;
                }

                if (currentData != null) {
                    //dmx packets must be sent with same frequency
                    timestamp = System.currentTimeMillis();
                    // Catch-up loop: with musicNextMillis at 0 and the clock at 100, frames go out
                    // for 100 and 60 elapsed, leaving next at 80 with 20 ms carried over.
                    while (timestamp - musicNextMillis >= PACKET_INTERVAL) {
                        sendDmx();
                        musicNextMillis += PACKET_INTERVAL;
                    }
                }

                if (stoppedData != null) {
                    //dmx packets must be sent with same frequency
                    timestamp = System.currentTimeMillis();
                    while (timestamp - stoppedNextMillis >= PACKET_INTERVAL) {
                        sendStoppedDmx();
                        stoppedNextMillis += PACKET_INTERVAL;
                    }
                }

                Thread.sleep(1);
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Run error", ex);
            }
        }
    }

    /**
     * Loads the config once; after a failed load currentConfig stays null and the next call tries
     * again.
     */
    private void verifyConfig() {
        if (currentConfig == null) {
            try {
                currentConfig = Config.load(getPenDriveFile("config"));
            } catch (IOException ex) {
                LOG.log(Level.SEVERE, "Error loading config file", ex);
            }
        }
    }

    private void createInput(Pin pin, int track) {
        GpioPinDigitalInput input = GpioFactory.getInstance().provisionDigitalInputPin(pin, PinPullResistance.PULL_UP);
        PlayerPin p = new PlayerPin();
        p.trackId = track;
        p.lastState = GpioFactory.getInstance().isLow(input);
        p.pin = input;
        pins.add(p);
    }

    /**
     * Resetting stoppedNextMillis to now makes the first idle frame go out one interval later. If
     * 0.dat is missing, idle sends nothing.
     */
    private synchronized void prepareStoppedData() {
        verifyConfig();

        Path path = Paths.get(PEN_DRIVE_PATH, "0.dat");
        if (Files.exists(path)) {
            LOG.log(Level.INFO, "Play {0}", path);
            stoppedNextMillis = System.currentTimeMillis();
            try {
                if (stoppedData != null) {
                    // An idle reader still open is closed before 0.dat is opened again.
                    stoppedData.close();
                    stoppedData = null;
                }
                stoppedData = new DataReader(path.toFile());
            } catch (FileNotFoundException ex) {
                LOG.log(Level.SEVERE, "Error loading 0.dat file", ex);
            } catch (IOException ex) {
                LOG.log(Level.SEVERE, "Stopped data error", ex);
            }
        } else {
            LOG.log(Level.WARNING, "File does not exists: {0}", path);
            stoppedData = null;
        }
    }

    /**
     * Returns at once when number equals lastMusic. forceStop is raised first and cleared only
     * after the track opens, so a failed open is handled by the run loop. The idle reader is
     * closed before the track is opened.
     */
    private synchronized void play(int number) {

        if (lastMusic == number) {
            return;
        }

        forceStop = true;
        verifyConfig();

        Path path = getPenDriveFile("%d.dat", number);
        if (Files.exists(path)) {
            LOG.log(Level.INFO, "Play {0}", path);
            try {
                if (stoppedData != null) {
                    stoppedData.close();
                    stoppedData = null;
                }
            } catch (IOException ex) {
                LOG.log(Level.SEVERE, "Stopped data error", ex);
            }

            try {
                if (currentData != null) {
                    // The previous track's reader is closed before the new one replaces it.
                    currentData.close();
                    currentData = null;
                }
                //load music dat
                currentData = new DataReader(getPenDriveFile("%d.dat", number).toFile());
                forceStop = false;
                lastMusic = number;
                // Starts the track schedule now, so its first frame is sent 40 ms later.
                musicNextMillis = System.currentTimeMillis();
            } catch (FileNotFoundException ex) {
                LOG.log(Level.SEVERE, "Error loading dat file", ex);
            } catch (IOException ex) {
                LOG.log(Level.SEVERE, "Error closing data reader", ex);
            }
        } else {
            LOG.log(Level.WARNING, "File does not exists: {0}", path);
            stop();
        }
    }

    private synchronized void finish() {
        closeCurrentData();
    }

    /**
     * Searches upward for the next number with an existing file, wrapping to 1 on reaching 15.
     * Example: from 13 it tries 14, then 1, 2 and so on. A second wrap returns -1.
     */
    private int getNext(int current) {
        boolean reachedEnd = false;
        Path path;

        do {
            current++;
            if (current == 15) {
                if (reachedEnd) {
                    return -1;
                }
                current = 1;
                reachedEnd = true;
            }
            path = getPenDriveFile("%d.dat", current);
        } while (!Files.exists(path));

        return current;
    }

    /**
     * closeCurrentData clears forceStop again, so the stop and the return to idle finish inside
     * this call.
     */
    private void stop() {
        forceStop = true;
        lastMusic = -1;
        verifyConfig();
        LOG.info("Stop");

        closeCurrentData();
    }

    /**
     * Example: ("%d.dat", 3) gives /mnt/flash/lktimeline/3.dat.
     */
    private Path getPenDriveFile(String fileName, Object... args) {
        return Paths.get(PEN_DRIVE_PATH, String.format(fileName, args));
    }

    /**
     * currentData is set to null even if close throws, then idle data is reloaded and forceStop is
     * cleared.
     */
    private synchronized void closeCurrentData() {
        if (currentData != null) {
            try {
                currentData.close();
            } catch (IOException ex) {
                LOG.log(Level.SEVERE, "Error closing data reader", ex);
            }
        }
        currentData = null;
        prepareStoppedData();
        forceStop = false;
    }

    /**
     * Each interface reads its own 512-byte block from the same reader in config order, so a file
     * holds, for each tick, one block per interface in that order.
     */
    private synchronized void sendDmx() {

        currentConfig.getInterfaces().forEach((iface) -> {
            try {
                byte[] data = currentData.readNext(DMX_PACKET_LENGTH);
                DatagramPacket packet = ArtNetDmx.createPacket(iface.getUniverse(), iface.getIp(), data);
                socket.send(packet);
            } catch (IOException ex) {
                LOG.log(Level.SEVERE, "Error creating dmx packet", ex);
            }
        });
    }

    /**
     * Same as sendDmx, but reads from the idle reader.
     */
    private synchronized void sendStoppedDmx() {

        currentConfig.getInterfaces().forEach((iface) -> {
            try {
                byte[] data = stoppedData.readNext(DMX_PACKET_LENGTH);
                DatagramPacket packet = ArtNetDmx.createPacket(iface.getUniverse(), iface.getIp(), data);
                socket.send(packet);
            } catch (IOException ex) {
                LOG.log(Level.SEVERE, "Error creating dmx packet", ex);
            }
        });
    }
}
