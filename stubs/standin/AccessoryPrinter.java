// Stand-in for a printer attached as a USB accessory: Robolectric's UsbManager lists it with
// permission, and openAccessory gives a descriptor that is one end of a local socket pair; a
// thread on the other end feeds what arrives to an EmulatedPrinter and writes its answers back.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AccessoryPrinter {
    /** The attached printers, and the printer end of every open descriptor. */
    private static final Map<UsbAccessory, AccessoryPrinter> ATTACHED = new ConcurrentHashMap<>();
    private static final Map<ParcelFileDescriptor, Closeable> SESSIONS = new ConcurrentHashMap<>();

    public final UsbAccessory accessory;
    private final EmulatedPrinter printer;

    public AccessoryPrinter(EmulatedPrinter printer) {
        this.printer = printer;
        accessory = new UsbAccessory("Printer maker", "Accessory Printer", "receipt printer", "1.0", null, "0001");
        ATTACHED.put(accessory, this);
        ShadowUsbManager usb = shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
        usb.setAttachedUsbAccessory(accessory);
        usb.grantPermission(accessory);
    }

    /** Opens a session: the app gets one end of a socket pair, a thread serves the other. */
    private ParcelFileDescriptor open() throws IOException {
        Path dir = Files.createTempDirectory("accessory");
        Path path = dir.resolve("link");
        SocketChannel appEnd;
        final SocketChannel printerEnd;
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(UnixDomainSocketAddress.of(path));
            appEnd = SocketChannel.open(UnixDomainSocketAddress.of(path));
            printerEnd = server.accept();
        } finally {
            Files.deleteIfExists(path);
            Files.delete(dir);
        }
        Thread thread = new Thread(() -> serve(printerEnd), "accessory-printer");
        thread.setDaemon(true);
        thread.start();
        ParcelFileDescriptor descriptor = new ParcelFileDescriptor(fileDescriptorOf(appEnd));
        SESSIONS.put(descriptor, printerEnd);
        return descriptor;
    }

    private void serve(SocketChannel printerEnd) {
        ByteBuffer buffer = ByteBuffer.allocate(4096);
        try (SocketChannel end = printerEnd) {
            while (end.read(buffer) > 0) {
                byte[] answer = printer.receive(Arrays.copyOf(buffer.array(), buffer.position()));
                buffer.clear();
                if (answer != null) {
                    end.write(ByteBuffer.wrap(answer));
                }
            }
        } catch (IOException e) {
            // The session was closed.
        }
    }

    /**
     * The descriptor of the app's end: the JDK hands out no socket's descriptor, so it is read
     * from the channel's field through Unsafe (which needs no --add-opens).
     */
    private static FileDescriptor fileDescriptorOf(SocketChannel channel) throws IOException {
        try {
            Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            field.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) field.get(null);
            return (FileDescriptor) unsafe.getObject(channel,
                    unsafe.objectFieldOffset(channel.getClass().getDeclaredField("fd")));
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    /** Robolectric's openAccessory opens a plain file; an attached printer opens a session. */
    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        @Implementation
        @Override
        protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
            AccessoryPrinter accessoryPrinter = ATTACHED.get(accessory);
            if (accessoryPrinter == null) {
                return super.openAccessory(accessory);
            }
            try {
                return accessoryPrinter.open();
            } catch (IOException e) {
                return null;
            }
        }
    }

    /**
     * Closing a session's descriptor closes the app's end and, as Android wakes threads blocked on
     * a closed descriptor, ends the printer's end so that a pending read sees the end.
     */
    @Implements(ParcelFileDescriptor.class)
    public static class Descriptor extends ShadowParcelFileDescriptor {
        @RealObject
        private ParcelFileDescriptor realDescriptor;

        @Implementation
        @Override
        protected void close() throws IOException {
            Closeable printerEnd = SESSIONS.remove(realDescriptor);
            if (printerEnd == null) {
                super.close();
                return;
            }
            printerEnd.close();
            new FileInputStream(realDescriptor.getFileDescriptor()).close();
            ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(realDescriptor, "mGuard"), "close");
        }
    }
}
