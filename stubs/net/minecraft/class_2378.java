// Stand-in for Minecraft's Registry: entries by id.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_2378<T> {
    private final Map<class_2960, T> entries = new ConcurrentHashMap<>();

    /** Registers an entry under an id that is not yet taken. */
    public static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T entry) {
        if (registry.entries.putIfAbsent(id, entry) != null) {
            throw new IllegalStateException("Adding duplicate key " + id);
        }
        return entry;
    }

    /** The entry of an id, or null. */
    public T method_10223(class_2960 id) {
        return entries.get(id);
    }
}
