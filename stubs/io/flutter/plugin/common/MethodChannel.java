// Stand-in for Flutter's MethodChannel: binds a handler to a channel name on the engine.
package io.flutter.plugin.common;

import io.flutter.embedding.engine.FlutterEngine;

public final class MethodChannel {
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** The answer to one call: a success value, "not implemented" or an error. */
    public interface Result {
        void success(Object result);

        void notImplemented();

        void error(String code, String message, Object details);
    }

    private final FlutterEngine engine;
    private final String name;

    public MethodChannel(FlutterEngine engine, String name) {
        this.engine = engine;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        engine.methodHandlers.put(name, handler);
    }
}
