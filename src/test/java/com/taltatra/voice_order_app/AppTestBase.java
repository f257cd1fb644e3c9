/*
 * Base for app tests: it launches MainActivity through FlutterHost.Dart, records what the activity
 * sends on its audio events channel, and lets subclasses make channel calls with key/value
 * arguments. Before each test it points the voice_order.gateway property at port 1 on the loopback
 * address. After each test it disconnects every connected printer and removes all listeners, so
 * SDK state does not carry into the next test.
 */
package com.taltatra.voice_order_app;

import static org.junit.Assert.assertTrue;

import com.prideza.sdk2.Printer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.FlutterHost.Dart;
import standin.FlutterHost.Reply;

/** Starts MainActivity as the app's start does and sends channel calls as the Dart side does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected MainActivity act;
    protected final List<Object> events = new ArrayList<>();

    @Before
    public void noGateway() {
        System.setProperty("voice_order.gateway", "http://127.0.0.1:1");
    }

    @After
    public void disconnect() {
        // A copy to an array, because each disconnect changes the connected list.
        for (Printer p : Printer.getConnectedPrinters().toArray(new Printer[0])) {
            p.disconnect();
        }
        Printer.removeAllConnectionListener();
    }

    protected void launch() throws Exception {
        act = Dart.launch();
        // The subscription is made right after launch so later audio events land in events.
        act.getFlutterEngine().listen(act.audioEventsChannelName, events::add);
    }

    protected Reply call(String channel, String method, Object... keysAndValues) {
        Map<String, Object> args = new HashMap<>();
        // Arguments alternate key and value, so the count must be even; an odd count throws on the
        // missing last value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return Dart.call(act, channel, method, args);
    }

    /** The reply, as the host prints it, starts with the expected text. */
    protected static void expect(String start, Reply reply) {
        // The reply text also serves as the failure message.
        assertTrue(reply.toString(), reply.toString().startsWith(start));
    }
}
