// Stand-in for the Flutter engine: keeps the channels the activity registers and delivers the
// Dart side's calls and stream subscriptions to them.
package m3;

import java.util.HashMap;
import java.util.Map;

import x3.EventChannel;
import x3.g_2;
import x3.m_2;
import x3.n_2;
import x3.o_2;

public final class FlutterEngine {
    public final Map<String, n_2> methodHandlers = new HashMap<>();
    public final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    // A channel with no handler answers "not implemented", as Flutter does.
    public void invokeMethod(String channel, String method, Object arguments, o_2 reply) {
        n_2 handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.b();
            return;
        }
        // As in Flutter, a handler's exception becomes the reply "error" with its message.
        try {
            handler.onMethodCall(new m_2(method, arguments), new w3.k_2(reply));
        } catch (RuntimeException e) {
            reply.c("error", e.getMessage(), android.util.Log.getStackTraceString(e));
        }
    }

    public void listen(String channel, g_2 events) {
        streamHandlers.get(channel).onListen(null, events);
    }

    public void cancel(String channel) {
        streamHandlers.get(channel).onCancel(null);
    }
}
