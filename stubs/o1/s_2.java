// Stand-in for the app's obfuscated string helpers: k and l concatenate their arguments.
package o1;

public final class s_2 {
    private s_2() {
    }

    public static String k(String first, Object second) {
        return first + second;
    }

    public static String l(String first, Object second, String third) {
        return first + second + third;
    }
}
