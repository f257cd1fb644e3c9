// Stand-in for the app's obfuscated copy of Kotlin's Pair: first value in a, second in b.
package g4;

public final class f_2 {
    public final Object a;
    public final Object b;

    public f_2(Object a, Object b) {
        this.a = a;
        this.b = b;
    }
}
