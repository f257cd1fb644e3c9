// Stand-in for the app's obfuscated AndroidX holder of an AtomicBoolean, kept in b.
package androidx.lifecycle;

import java.util.concurrent.atomic.AtomicBoolean;

public final class y_2 {
    public final AtomicBoolean b;

    public y_2(boolean value) {
        this.b = new AtomicBoolean(value);
    }
}
