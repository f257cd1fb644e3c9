// Stand-in for Flutter's EventChannel.EventSink: a sends one event to the Dart side.
package x3;

public interface g_2 {
    void a(Object event);
}
