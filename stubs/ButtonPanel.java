/*
 * Stand-in for the board's buttons, for a machine without GPIO. Runs the given main class on pi4j's
 * simulated platform, then reads GPIO addresses from standard input, one per line (e.g. 31 for
 * RaspiPin.GPIO_31), and presses that input: LOW for about 200 ms, then HIGH again. At the end of
 * input it ends the program.
 *
 * java -cp "002_mp3/target/*:002_mp3/target/lib/*" stubs/ButtonPanel.java com.belvotix.mp3.Main
 */
import com.pi4j.io.gpio.GpioFactory;
import com.pi4j.io.gpio.GpioPin;
import com.pi4j.io.gpio.Pin;
import com.pi4j.io.gpio.PinState;
import com.pi4j.io.gpio.RaspiPin;
import com.pi4j.io.gpio.GpioPinDigitalInput;
import com.pi4j.io.gpio.SimulatedGpioProvider;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

public class ButtonPanel {

    public static void main(String[] args) throws Exception {
        System.setProperty("pi4j.platform", "simulated");
        Class.forName(args[0]).getMethod("main", String[].class)
                .invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
        SimulatedGpioProvider provider = (SimulatedGpioProvider) GpioFactory.getDefaultProvider();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            GpioPin input = null;
            try {
                Pin pin = RaspiPin.getPinByAddress(Integer.parseInt(line.trim()));
                input = pin == null ? null : GpioFactory.getInstance().getProvisionedPin(pin);
            } catch (NumberFormatException ex) {
                // not an address; said below
            }
            if (!(input instanceof GpioPinDigitalInput)) {
                System.err.println("No provisioned input at GPIO address: " + line);
                continue;
            }
            provider.setState(input.getPin(), PinState.LOW);
            Thread.sleep(200);
            provider.setState(input.getPin(), PinState.HIGH);
        }
        System.exit(0);
    }
}
