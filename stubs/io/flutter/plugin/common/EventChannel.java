// Stand-in for Flutter's EventChannel: binds a stream handler to a channel name on the engine.
package io.flutter.plugin.common;

import io.flutter.embedding.engine.FlutterEngine;

public final class EventChannel {
    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /** Sends events to the Dart side. */
    public interface EventSink {
        void success(Object event);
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
