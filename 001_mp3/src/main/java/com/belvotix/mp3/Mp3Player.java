/*
 * Runs a polling loop that plays numbered tracks from a pen drive and streams lighting frames in
 * sync with them. Debounced GPIO inputs going LOW start track N, or stop playback for the stop
 * input. play kills any running mpg321 process, launches mpg321 on N.mp3 and opens N.dat, which
 * sendDmx streams as 512-byte Art-Net packets to every configured interface every 40 ms. When
 * mpg321 is no longer found in the process list, finish closes the data, and the loop mode repeats
 * the track, moves to the next one or idles. While idle, 0.dat is streamed instead. currentData,
 * stoppedData, lastMusic and forceStop are shared by these steps, and most of the methods that
 * change them are synchronized.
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
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Mp3Player implements Runnable {

    private static final Logger LOG = Logger.getLogger(Mp3Player.class.getName());
    private static final String PEN_DRIVE_PATH = "/mnt/flash/lktimeline";
    private static final int INPUT_DEBOUNCE = 100;
    private static final int DMX_PACKET_LENGTH = 512;
    /**
     * 40 ms between packets gives 25 packets per second per stream.
     */
    private static final int PACKET_INTERVAL = 40;
    private final DatagramSocket socket;
    private final GpioPinDigitalOutput pinLed;
    private final Timeout timeoutToggleLed = new Timeout(500);
    private final Timeout timeoutCheckPlaying = new Timeout(500);
    private Config currentConfig;
    private DataReader currentData, stoppedData;
    /**
     * Scheduled time of the next packet for each stream. Each is advanced by exactly 40 after a
     * send rather than reset to the current time, so a late loop iteration is caught up on later
     * ones.
     */
    private long stoppedNextMillis, musicNextMillis;
    /**
     * Stays true until mpg321 is launched successfully, and stop sets it again, so loop modes
     * never restart a track after an explicit stop or a failed launch.
     */
    private boolean forceStop = true;
    /**
     * Number of the track now playing, or -1; play ignores a request equal to this value.
     */
    private int lastMusic;

    /**
     * Debounce state for one input; a trackId of -1 marks the stop input.
     */
    private class PlayerPin {

        GpioPinDigitalInput pin;
        int trackId;
        boolean lastState;
        int debounce = 0;
    }

    private final ArrayList<PlayerPin> pins = new ArrayList<>();

    /**
     * A change is accepted only after the read state differs from lastState on 11 consecutive
     * polls, because ++debounce > 10 is needed; any poll that matches resets the count. Only
     * changes to LOW act, since the inputs are pulled up.
     */
    private void pollPins() {
        for (PlayerPin p : pins) {
            boolean state = GpioFactory.getInstance().isHigh(p.pin);
            if (p.lastState != state) {
                if (++p.debounce > 10) {
                    p.lastState = state;
                    p.debounce = 0;
                    if (state) {
                        LOG.log(Level.INFO, "---> Input {0}, trackId {1} changed to state HIGH", new Object[]{p.pin.getName(), p.trackId});
                    } else {
                        LOG.log(Level.INFO, "---> Input {0}, trackId {1} changed to state LOW", new Object[]{p.pin.getName(), p.trackId});
                        if (p.trackId == -1) {
                            stop();
                        } else {
                            play(p.trackId);
                            timeoutCheckPlaying.update();
                        }
                    }
                }
            } else {
                p.debounce = 0;
            }
        }
    }

    /**
     * Inputs map to tracks 1 to 15, plus one stop input; the LED output is GPIO_00.
     */
    public Mp3Player() throws Exception {
        this.socket = new DatagramSocket();
        pinLed = GpioFactory.getInstance().provisionDigitalOutputPin(RaspiPin.GPIO_00);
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
        createInput(RaspiPin.GPIO_01, -1); //STOP
    }

    /**
     * Starts the player on its own thread, where its loop runs without end.
     */
    public static void main(String[] args) throws Exception {
        new Thread(new Mp3Player()).start();
    }

    @Override
    public void run() {
        LOG.info("EXAMPLECO TIMELINE PLAYER");
        LOG.info("http://www.exampleco.example");
        LOG.info("You are free to use this project");
        LOG.info("2019/sep/04 -- JD");

        // Loads the configuration and opens 0.dat so idle frames stream before any input arrives.
        prepareStoppedData(); //Initialize

        while (true) {
            pollPins();
            try {
                // Blink led
                if (timeoutToggleLed.isTimeout()) {
                    pinLed.toggle();
                }

                // Check if player finished
                if (currentData != null && timeoutCheckPlaying.isTimeout()) {
                    if (!isPlayerRunning()) {
                        //Prepare stopped
                        finish();
                        // lastMusic is reset before each play call, because play skips a number
                        // equal to lastMusic and a repeat would otherwise do nothing.
                        if (currentConfig.getLoopMode() == 1 && !forceStop) {
                            //Repeat the same music
                            int newMusic = lastMusic;
                            lastMusic = -1;
                            play(newMusic);
                        } else if (currentConfig.getLoopMode() == 2 && !forceStop) {
                            //Play next music
                            int newMusic = getNext(lastMusic);
                            lastMusic = -1;
                            play(newMusic);
                        } else {
                            //No repeat
                            lastMusic = -1;
                        }
                    }
                }

                // With musicNextMillis set at launch, the first packet goes out on the first loop
                // pass at least 40 ms later.
                if (currentData != null && (System.currentTimeMillis() - musicNextMillis) >= PACKET_INTERVAL) {
                    sendDmx();
                    musicNextMillis += PACKET_INTERVAL;
                }

                if (stoppedData != null && (System.currentTimeMillis() - stoppedNextMillis) >= PACKET_INTERVAL) {
                    sendStoppedDmx();
                    stoppedNextMillis += PACKET_INTERVAL;
                }
                Thread.sleep(1);
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Run error", ex);
            }

        }
    }

    /**
     * Loads the configuration at most once; after a failed load it stays null and the load is
     * retried on the next call.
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
        // An input already LOW at startup starts with lastState true, so after debouncing it is
        // reported as a change to LOW and triggers its track.
        p.lastState = GpioFactory.getInstance().isLow(input);
        p.pin = input;
        pins.add(p);
    }

    private boolean isPlayerRunning() {
        try {
            // grep -c counts the matching process lines; any count other than "0" means playing. A
            // command error counts as not playing.
            return !RuntimeUtil.execAndReadLine("ps aux | grep -v grep | grep -c mpg321").equals("0");
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, "PlayerRunning error", ex);
            return false;
        }
    }

    /**
     * 0.dat holds the idle frames; if it is missing, stoppedData becomes null and no idle packets
     * are sent.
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
     * forceStop is set first, so it stays true if the file is missing or the launch fails.
     */
    private synchronized void play(int number) {
        if (lastMusic != number) {
            forceStop = true;

            verifyConfig();
            // For number 3 this resolves to /mnt/flash/lktimeline/3.mp3.
            Path path = getPenDriveFile("%d.mp3", number);
            if (Files.exists(path)) {
                LOG.log(Level.INFO, "Play {0}", path);
                try {
                    // Close stopped reader
                    if (stoppedData != null) {
                        // Closing the idle reader halts sendStoppedDmx, so only the track frames
                        // go out.
                        stoppedData.close();
                        stoppedData = null;
                    }
                } catch (IOException ex) {
                    LOG.log(Level.SEVERE, "Stopped data error", ex);
                }
                try {
                    // waitFor makes sure the old player has exited before the new one is launched,
                    // so two tracks never overlap.
                    Process p = Runtime.getRuntime().exec("sudo killall mpg321");
                    p.waitFor();
                } catch (IOException ex) {
                    LOG.log(Level.SEVERE, "Stop in error", ex);
                } catch (InterruptedException ex) {
                    LOG.log(Level.SEVERE, "Stop in Play process error", ex);
                }
                try {
                    RuntimeUtil.exec(String.format("mpg321 -g 95 %s", path.toAbsolutePath()));
                    // Frame timing restarts at launch, so N.dat stays aligned with the audio.
                    musicNextMillis = System.currentTimeMillis();
                    lastMusic = number;
                    forceStop = false;
                } catch (IOException ex) {
                    LOG.log(Level.SEVERE, "Play error", ex);
                }
                try {
                    if (currentData != null) {
                        // The previous track's reader is closed before the new one replaces it.
                        currentData.close();
                        currentData = null;
                    }
                    currentData = new DataReader(getPenDriveFile("%d.dat", number).toFile());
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
    }

    /**
     * Called when player finished
     */
    private synchronized void finish() {
        // Checks the process list again before closing the data, so a track already relaunched in
        // the meantime keeps its data.
        if (!isPlayerRunning()) {
            LOG.info("Music finished");
            closeCurrentData();
        }
    }

    /**
     *
     * @return next music with an mp3 file, or -1 if none found
     */
    private int getNext(int current) {
        // From 15 the search wraps to 1; after a second wrap with no mp3 found it returns -1.
        // Example: with current 14 and only 2.mp3 present, 15 is missing, so it wraps and returns
        // 2.
        boolean reachedEnd = false;
        while (true) {
            current++;
            if (current > 15) {
                if (reachedEnd) {
                    return -1;
                }
                reachedEnd = true;
                current = 1;
            }
            Path path = getPenDriveFile("%d.mp3", current);
            if (Files.exists(path)) {
                return current;
            }
        }
    }

    private void stop() {
        // Clearing lastMusic lets the same track be started again by its input afterwards.
        forceStop = true;
        lastMusic = -1;
        verifyConfig();
        LOG.info("Stop");
        closeCurrentData();
        try {
            Process p = Runtime.getRuntime().exec("sudo killall mpg321");
            p.waitFor();
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, "Stop in error", ex);
        } catch (InterruptedException ex) {
            LOG.log(Level.SEVERE, "Stop in Play process error", ex);
        }
    }

    /**
     * fileName is a format pattern; ("%d.dat", 7) gives /mnt/flash/lktimeline/7.dat.
     */
    private Path getPenDriveFile(String fileName, Object... args) {
        return Paths.get(PEN_DRIVE_PATH, String.format(fileName, args));
    }

    /**
     * Whenever track data is dropped, the idle stream is reopened from the start of 0.dat.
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

        // Reader stopped data
        prepareStoppedData();
    }

    private synchronized void sendDmx() {
        // The reader is advanced once per interface, in list order, on each tick.
        currentConfig.getInterfaces().forEach(ii -> {
            try {
                byte[] data = currentData.readNextWithoutLoop(DMX_PACKET_LENGTH);
                socket.send(ArtNetDmx.createPacket(ii.getUniverse(), ii.getIp(), data));
            } catch (IOException ex) {
                LOG.log(Level.SEVERE, "Error creating dmx packet", ex);
            }
        });
    }

    private synchronized void sendStoppedDmx() {
        currentConfig.getInterfaces().forEach(ii -> {
            try {
                byte[] data = stoppedData.readNext(DMX_PACKET_LENGTH);
                socket.send(ArtNetDmx.createPacket(ii.getUniverse(), ii.getIp(), data));
            } catch (IOException ex) {
                LOG.log(Level.SEVERE, "Error creating dmx packet", ex);
            }
        });
    }
}
