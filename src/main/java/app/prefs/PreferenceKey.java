/*
 * Names a preference value: equality, hash and text form all come from the name string alone, so
 * two keys built from the same name find the same map entry.
 */
package app.prefs;

import kotlin.jvm.internal.Intrinsics;

public final class PreferenceKey {

    public final String name;

    public PreferenceKey(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PreferenceKey && Intrinsics.areEqual(this.name, ((PreferenceKey)other).name);
    }

    @Override
    public int hashCode() {
        return this.name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
