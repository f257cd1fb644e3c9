// Stand-in for a USB printer: a printer-class (interface class 7) device with a bulk OUT and a
// bulk IN endpoint, listed with permission on Robolectric's UsbManager. Bulk transfers out go to
// an EmulatedPrinter; its answers are read back from the IN endpoint.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UsbPrinter {
    /** The printers on the bus, by device name. */
    private static final Map<String, UsbPrinter> BUS = new ConcurrentHashMap<>();
    private static int nextAddress = 1;

    public final UsbDevice device;
    private final EmulatedPrinter printer;
    /** Answers not yet read from the IN endpoint. */
    private byte[] pending = new byte[0];

    public UsbPrinter(EmulatedPrinter printer, int vendorId, int productId) {
        this.printer = printer;
        UsbInterface iface = new UsbInterface(0, 0, "printer", 7, 1, 2);
        iface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 50);
        configuration.setInterfaces(new Parcelable[]{iface});
        String name = "/dev/bus/usb/001/" + String.format("%03d", nextAddress++);
        device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Printer maker", "USB Printer",
                "1.0", new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        BUS.put(name, this);
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
    }

    /**
     * One bulk transfer: out feeds the printer; in returns its pending answer, waiting up to the
     * timeout (0 = no limit), and -1 when none came, as a timed-out transfer does.
     */
    synchronized int transfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            byte[] answer = printer.receive(Arrays.copyOfRange(buffer, offset, offset + length));
            if (answer != null) {
                byte[] joined = Arrays.copyOf(pending, pending.length + answer.length);
                System.arraycopy(answer, 0, joined, pending.length, answer.length);
                pending = joined;
                notifyAll();
            }
            return length;
        }
        long end = System.currentTimeMillis() + timeout;
        try {
            while (pending.length == 0) {
                long left = end - System.currentTimeMillis();
                if (timeout > 0 && left <= 0) {
                    return -1;
                }
                wait(timeout > 0 ? left : 0);
            }
        } catch (InterruptedException e) {
            return -1;
        }
        int size = Math.min(length, pending.length);
        System.arraycopy(pending, 0, buffer, offset, size);
        pending = Arrays.copyOfRange(pending, size, pending.length);
        return size;
    }

    /** Robolectric's connection puts every bulk transfer into one pipe; this one routes it by device. */
    @Implements(UsbDeviceConnection.class)
    public static class Link extends ShadowUsbDeviceConnection {
        @RealObject
        private UsbDeviceConnection realConnection;

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
            UsbPrinter usbPrinter = BUS.get(device.getDeviceName());
            if (usbPrinter == null) {
                return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
            }
            return usbPrinter.transfer(endpoint, buffer, offset, length, timeout);
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }
    }
}
