/*
 * Turns one preference map entry into a line made of two spaces, the key's name, " = " and the
 * value, for MutablePreferences.toString; one shared instance serves as the one-argument function
 * that joinToString calls for each entry.
 */
package app.prefs;

import java.util.Map;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class PreferenceEntryFormatter extends Lambda implements Function1 {

    public static final PreferenceEntryFormatter INSTANCE = new PreferenceEntryFormatter(1);
    public PreferenceEntryFormatter(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke(Object entryObject) {
        // The entry's key must be a PreferenceKey, or the cast on the return line throws
        // ClassCastException.
        Map.Entry entry = (Map.Entry) entryObject;
        Object value = entry.getValue();
        String valueText;
        if (value instanceof byte[]) {
            // byte arrays are listed element by element, e.g. "[1, 2, 3]"
            byte[] bytes = (byte[]) value;
            StringBuilder builder = new StringBuilder();
            builder.append("[");
            int count = 0;
            for (byte element : bytes) {
                // count becomes 1 on the first element, so the separator goes only between
                // elements and an empty array gives "[]".
                if (++count > 1) {
                    builder.append(", ");
                }
                builder.append(String.valueOf(element));
            }
            builder.append("]");
            valueText = builder.toString();
        } else {
            valueText = String.valueOf(entry.getValue());
        }

        return "  " + ((PreferenceKey) entry.getKey()).name + " = " + valueText;
    }
}
