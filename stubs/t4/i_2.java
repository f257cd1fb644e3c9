// Stand-in for the app's obfuscated copy of Kotlin's Intrinsics: a is the null-safe equals.
package t4;

public final class i_2 {
    private i_2() {
    }

    public static boolean a(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
