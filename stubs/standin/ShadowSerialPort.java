// Stand-in for the serial port's native code, which cannot be loaded here: a Robolectric shadow of SerialPort.
package standin;

import android.serialport.SerialPort;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SerialPort.class)
public class ShadowSerialPort {
    @Implementation
    protected static void __staticInitializer__() {
        // The native library is not loaded.
    }
}
