// Stand-in for the app's obfuscated copy of Kotlin's collection helpers: l0 is toSet, e0 joinToString with a transform.
package h4;

import java.util.LinkedHashSet;
import java.util.Set;

import s4.l;

public final class f_2 {
    private f_2() {
    }

    public static Set l0(Iterable iterable) {
        Set set = new LinkedHashSet();
        for (Object element : iterable) {
            set.add(element);
        }
        return set;
    }

    // The last argument is the default-argument mask of the Kotlin call and changes nothing here.
    public static String e0(Iterable iterable, CharSequence separator, CharSequence prefix, CharSequence postfix,
            l transform, int mask) {
        StringBuilder builder = new StringBuilder(prefix);
        int count = 0;
        for (Object element : iterable) {
            if (++count > 1) {
                builder.append(separator);
            }
            builder.append(transform != null ? transform.g(element) : element);
        }
        return builder.append(postfix).toString();
    }
}
