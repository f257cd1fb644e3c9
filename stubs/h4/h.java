// Stand-in for the app's obfuscated copy of Kotlin's collection helpers: Z is the size of a collection, 10 for other iterables.
package h4;

import java.util.Collection;

public final class h {
    private h() {
    }

    public static int Z(Iterable iterable) {
        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }
}
