/*
 * Checks that MutablePreferences keeps its own copies of array and set values, hands out copies or
 * read-only views, compares and hashes by content, prints each entry on its own line, and rejects
 * writes when built with true.
 */
package app.prefs;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import org.junit.Test;

import java.util.*;

public class MutablePreferencesTest {
    static final PreferenceKey N = new PreferenceKey("n"), B = new PreferenceKey("b"), S = new PreferenceKey("s");

    static MutablePreferences prefs(byte[] bytes, Set<String> set) {
        MutablePreferences p = new MutablePreferences(false);
        p.set(N, 5);
        p.set(B, bytes);
        p.set(S, set);
        return p;
    }

    @Test
    public void valuesCopiesEqualityAndText() {
        byte[] bytes = {1, 2, 3};
        Set<String> set = new HashSet<>(asList("a"));
        MutablePreferences p = prefs(bytes, set);
        // Changing the caller's array and set after set() must not reach the stored values.
        bytes[0] = 9;
        set.add("z");
        assertEquals(5, p.get(N));
        assertEquals(Collections.singleton("a"), p.get(S));
        ((byte[]) p.get(B))[1] = 9;
        Map map = p.asMap();
        ((byte[]) map.get(B))[2] = 9;
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) p.get(B));
        assertThrows(UnsupportedOperationException.class, () -> map.put(N, 6));
        assertThrows(UnsupportedOperationException.class, () -> ((Set) p.get(S)).add("y"));

        // q gets equal but distinct array and set objects, so equality and hash must compare
        // contents.
        MutablePreferences q = prefs(new byte[]{1, 2, 3}, Collections.singleton("a"));
        assertEquals(p, q);
        assertEquals(p.hashCode(), q.hashCode());
        q.set(B, new byte[]{1, 2, 4});
        assertNotEquals(p, q);
        assertNotEquals(p, new MutablePreferences(false));
        assertEquals("{\n  n = 5,\n  b = [1, 2, 3],\n  s = [a]\n}", p.toString());

        IllegalStateException e = assertThrows(IllegalStateException.class, () -> new MutablePreferences(true).set(N, 1));
        assertEquals("Do mutate preferences once returned to DataStore.", e.getMessage());
    }
}
