// Stand-in for Flutter's EventChannel: binds a stream handler to a channel name on the engine.
package x3;

import m3.FlutterEngine;

public final class EventChannel {
    public interface StreamHandler {
        void onListen(Object arguments, g_2 events);

        void onCancel(Object arguments);
    }

    private final FlutterEngine engine;
    private final String name;

    public EventChannel(FlutterEngine engine, String name) {
        this.engine = engine;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        engine.streamHandlers.put(name, handler);
    }
}
