// Stand-in for Authlib PropertyMap: only what Utopia calls.
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Several properties per name, in the order they were put. */
public class PropertyMap {
    private final Map<String, List<Property>> map = new LinkedHashMap<>();

    /**
     * Keeps duplicates and always returns true; Authlib's map ignores an equal pair and returns
     * false.
     */
    public boolean put(String key, Property value) { return map.computeIfAbsent(key, k -> new ArrayList<>()).add(value); }

    public Collection<Property> get(String key) { return map.getOrDefault(key, List.of()); }
}
