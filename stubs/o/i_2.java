// Stand-in for AndroidX's obfuscated CallbackToFutureAdapter.Completer: a resolves its future.
package o;

public final class i_2 {
    public final l c;

    public i_2(l future) {
        this.c = future;
    }

    public boolean a(Object result) {
        return c.b.set(result);
    }
}
