// Stand-in for the app's obfuscated copy of Kotlin's text helpers: k is isBlank, q is trim.
package x4;

public final class e_2 {
    private e_2() {
    }

    public static boolean k(CharSequence text) {
        return text.toString().trim().isEmpty();
    }

    public static CharSequence q(String text) {
        return text.trim();
    }
}
