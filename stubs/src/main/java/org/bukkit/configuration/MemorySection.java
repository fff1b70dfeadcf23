// Stand-in for the Spigot/Paper server API, which no registry here serves: only what UniteBan_Spigot calls.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

// A mapping of a configuration; a nested mapping is itself a MemorySection.
public class MemorySection {

    private final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * deep is ignored, unlike Bukkit, which then also lists nested keys.
     */
    public Set<String> getKeys(boolean deep) {
        return values.keySet();
    }

    public Object get(String path) {
        return values.get(path);
    }

    public void set(String path, Object value) {
        if (value == null) {
            values.remove(path);
        } else if (value instanceof Map) {
            MemorySection section = new MemorySection();
            ((Map<?, ?>) value).forEach((key, nested) -> section.set(String.valueOf(key), nested));
            values.put(path, section);
        } else {
            values.put(path, value);
        }
    }

    // The plain mapping that is written out.
    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) -> map.put(key, value instanceof MemorySection ? ((MemorySection) value).toMap() : value));
        return map;
    }
}
