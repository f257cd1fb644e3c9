// Stand-in for Flutter's MethodChannel.Result: a success, b not implemented, c error.
package x3;

public interface o_2 {
    void a(Object result);

    void b();

    void c(String code, String message, Object details);
}
