// Stand-in for the app's obfuscated error helper: m throws an IllegalStateException with the message.
package m3;

public final class h {
    private h() {
    }

    public static void m(String message) {
        throw new IllegalStateException(message);
    }
}
