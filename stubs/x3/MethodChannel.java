// Stand-in for Flutter's MethodChannel: binds a handler to a channel name on the engine.
package x3;

import m3.FlutterEngine;

public final class MethodChannel {
    private final FlutterEngine engine;
    private final String name;

    public MethodChannel(FlutterEngine engine, String name) {
        this.engine = engine;
        this.name = name;
    }

    public void setMethodCallHandler(n_2 handler) {
        engine.methodHandlers.put(name, handler);
    }
}
