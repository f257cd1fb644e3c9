// Stand-in for the app's obfuscated copy of Kotlin's map helpers: d0 is mapOf(pairs), c0 the map capacity.
package h4;

import java.util.LinkedHashMap;
import java.util.Map;

public final class r_2 {
    private r_2() {
    }

    public static Map d0(g4.f_2... pairs) {
        Map map = new LinkedHashMap(c0(pairs.length));
        for (g4.f_2 pair : pairs) {
            map.put(pair.a, pair.b);
        }
        return map;
    }

    // The capacity that holds expectedSize entries without rehashing at the 0.75 load factor.
    public static int c0(int expectedSize) {
        if (expectedSize < 0) {
            return expectedSize;
        }
        if (expectedSize < 3) {
            return expectedSize + 1;
        }
        if (expectedSize < (1 << 30)) {
            return (int) (expectedSize / 0.75f + 1.0f);
        }
        return Integer.MAX_VALUE;
    }
}
