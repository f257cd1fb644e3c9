package app.prefs;

import androidx.lifecycle.y_2;

import h4.h;
import h4.r_2;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import t4.i_2;

public final class MutablePreferences {

    public final LinkedHashMap map;
    public final y_2 frozen;

    public MutablePreferences(LinkedHashMap map, boolean initialMutations) {
        this.map = map;
        this.frozen = new y_2(initialMutations);
    }

    // returns an unmodifiable copy; byte arrays are copied as well
    public final Map asMap() {
        Iterable entries = map.entrySet();
        int capacity = r_2.c0(h.Z(entries));
        int initialCapacity = capacity < 16 ? 16 : capacity;
        Map copy = new LinkedHashMap<>(initialCapacity);
        for (Map.Entry entry : (Iterable<Map.Entry>) entries) {
            Object value = entry.getValue();
            g4.f_2 pair;
            if (value instanceof byte[]) {
                byte[] bytes = (byte[]) value;
                pair = new g4.f_2(entry.getKey(), Arrays.copyOf(bytes, bytes.length));
            } else {
                pair = new g4.f_2(entry.getKey(), entry.getValue());
            }
            copy.put(pair.a, pair.b);
        }
        return Collections.unmodifiableMap(copy);
    }

    public MutablePreferences(boolean freeze) {
        this(new LinkedHashMap(), freeze);
    }

    public final void checkNotFrozen() {
        if (!((AtomicBoolean)frozen.b).get()) {
            return;
        }

        m3.h.m("Do mutate preferences once returned to DataStore.");
    }

    public final Object get2(PreferenceKey key) {
        Object value = map.get(key);
        if (value instanceof byte[]) {
            value = Arrays.copyOf((byte[])value, ((byte[])value).length);
        }

        return value;
    }

    public final void set(PreferenceKey key, Object value) {
        checkNotFrozen();
        if (value instanceof Set) {
            Set copy = Collections.unmodifiableSet(h4.f_2.l0((Set)value));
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
        if (otherMap.size() != map.size()) {
            return false;
        }

        Iterator iterator = otherMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            Object ownValue = map.get(entry.getKey());
            boolean same;
            if (ownValue == null) {
                same = false;
            } else {
                Object value = entry.getValue();
                if (!(value instanceof byte[])) {
                    same = i_2.a(value, ownValue);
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
        return h4.f_2.e0(map.entrySet(), ",\n", "{\n", "\n}", PreferenceEntryFormatter.INSTANCE, 24);
    }
}
