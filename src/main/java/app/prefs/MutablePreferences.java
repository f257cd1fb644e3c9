/*
 * Holds preference values in an insertion-ordered map keyed by PreferenceKey, with a frozen flag
 * that makes set() throw once it is true. Byte arrays are copied on the way in through set() and
 * on the way out through get() and asMap(), and sets are stored as unmodifiable snapshots, so
 * callers can't change stored contents through references they hold or receive. Equality and
 * hashing go by contents, with byte arrays compared element by element, and toString lists entries
 * through PreferenceEntryFormatter.
 */
package app.prefs;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class MutablePreferences {

    /**
     * Insertion order of this map sets the entry order seen in asMap() and toString().
     */
    public final LinkedHashMap map;
    public final AtomicBoolean frozen;

    /**
     * Stores the given map itself rather than a copy, so later changes the caller makes to it show
     * through here.
     */
    public MutablePreferences(LinkedHashMap map, boolean startFrozen) {
        this.map = map;
        this.frozen = new AtomicBoolean(startFrozen);
    }

    // returns an unmodifiable copy; byte arrays are copied as well
    public final Map asMap() {
        Iterable entries = map.entrySet();
        // entrySet is a Collection, so its real size is used and the default of 10 does not apply;
        // the floor of 16 below keeps small maps at the usual default capacity.
        int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(entries, 10));
        int initialCapacity = capacity < 16 ? 16 : capacity;
        Map copy = new LinkedHashMap<>(initialCapacity);
        for (Map.Entry entry : (Iterable<Map.Entry>) entries) {
            Object value = entry.getValue();
            Pair pair;
            if (value instanceof byte[]) {
                byte[] bytes = (byte[]) value;
                pair = new Pair(entry.getKey(), Arrays.copyOf(bytes, bytes.length));
            } else {
                // Values other than byte arrays are shared by reference; sets put in through set()
                // are already unmodifiable snapshots.
                pair = new Pair(entry.getKey(), entry.getValue());
            }
            copy.put(pair.getFirst(), pair.getSecond());
        }
        return Collections.unmodifiableMap(copy);
    }

    public MutablePreferences(boolean startFrozen) {
        this(new LinkedHashMap(), startFrozen);
    }

    /**
     * Called first by set(), so a frozen object throws IllegalStateException before any entry
     * changes.
     */
    public final void checkNotFrozen() {
        if (!frozen.get()) {
            return;
        }

        throw new IllegalStateException("Do mutate preferences once returned to DataStore.");
    }

    /**
     * Returns null when the key is absent; a byte array comes back as a fresh copy, so writing
     * into it leaves the stored value unchanged.
     */
    public final Object get(PreferenceKey key) {
        Object value = map.get(key);
        if (value instanceof byte[]) {
            value = Arrays.copyOf((byte[])value, ((byte[])value).length);
        }

        return value;
    }

    public final void set(PreferenceKey key, Object value) {
        checkNotFrozen();
        if (value instanceof Set) {
            // toSet takes a snapshot of the caller's set, so changes they make to it afterwards
            // don't reach the stored value.
            Set copy = Collections.unmodifiableSet(CollectionsKt.toSet((Set)value));
            map.put(key, copy);
        } else if (value instanceof byte[]) {
            byte[] bytes = (byte[])value;
            map.put(key, Arrays.copyOf(bytes, bytes.length));
        } else {
            map.put(key, value);
        }

    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof MutablePreferences)) {
            return false;
        }

        LinkedHashMap otherMap = ((MutablePreferences)other).map;
        if (otherMap == map) {
            return true;
        }
        // Equal sizes plus every key of the other map being found here with an equal value means
        // both maps hold the same keys; the frozen flag plays no part in equality.
        if (otherMap.size() != map.size()) {
            return false;
        }

        Iterator iterator = otherMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            Object ownValue = map.get(entry.getKey());
            boolean same;
            // A key missing here, or mapped to null, makes the two objects unequal.
            if (ownValue == null) {
                same = false;
            } else {
                Object value = entry.getValue();
                if (!(value instanceof byte[])) {
                    // Intrinsics.areEqual treats two nulls as equal and otherwise calls equals on
                    // the first value.
                    same = Intrinsics.areEqual(value, ownValue);
                } else {
                    // byte arrays are compared by content
                    same = ownValue instanceof byte[] && Arrays.equals((byte[])value, (byte[])ownValue);
                }
            }

            if (!same) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        Iterator iterator = map.entrySet().iterator();

        // Sums value hashes only, so entry order doesn't matter: values 1 and 2 give 3 either way;
        // byte arrays hash by content to agree with equals().
        int hash = 0;
        while (iterator.hasNext()) {
            Object value = ((Map.Entry)iterator.next()).getValue();
            if (value instanceof byte[]) {
                hash += Arrays.hashCode((byte[])value);
            } else {
                hash += value.hashCode();
            }
        }

        return hash;
    }

    @Override
    public String toString() {
        // A limit of -1 means nothing is truncated; entries are joined by a comma and newline and
        // wrapped in braces on their own lines, so a single key a holding 1 prints as an opening
        // brace, "  a = 1" and a closing brace on three lines.
        return CollectionsKt.joinToString(map.entrySet(), ",\n", "{\n", "\n}", -1, "...", PreferenceEntryFormatter.INSTANCE);
    }
}
