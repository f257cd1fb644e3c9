// Stand-in for the app's obfuscated copy of Kotlin's Lambda base class, which keeps the arity.
package t4;

public abstract class j_2 {
    public final int arity;

    public j_2(int arity) {
        this.arity = arity;
    }
}
