// Stand-in for the app's obfuscated copy of Kotlin's Charsets: a is UTF-8.
package x4;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class a_2 {
    public static final Charset a = StandardCharsets.UTF_8;

    private a_2() {
    }
}
