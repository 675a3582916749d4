// Stand-in for the Paper API (stubs/), not the real server: only what NorleVio and the console stand-in use.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Values under dotted paths ("a.b.c"), with nested sections; a root may have defaults. */
public class ConfigurationSection {

    private final Map<String, Object> values = new LinkedHashMap<>();
    private ConfigurationSection defaults;

    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }

    /** The keys of this section; with deep, also "child.key" for every nested section. */
    public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            out.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection s) {
                for (String k : s.getKeys(true)) {
                    out.add(e.getKey() + "." + k);
                }
            }
        }
        return out;
    }

    /** The value at the path, else the default's, else null. */
    public Object get(String path) {
        int dot = path.indexOf('.');
        Object v = dot < 0 ? values.get(path)
                : values.get(path.substring(0, dot)) instanceof ConfigurationSection s
                ? s.get(path.substring(dot + 1)) : null;
        // Only the section that setDefaults was called on looks at defaults; in Bukkit a child
        // section also reaches its root's defaults.
        return v == null && defaults != null ? defaults.get(path) : v;
    }

    /** Sets the value, creating the sections on the way; null removes it. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            if (!(values.get(head) instanceof ConfigurationSection)) {
                values.put(head, new ConfigurationSection());
            }
            ((ConfigurationSection) values.get(head)).set(path.substring(dot + 1), value);
        } else if (value == null) {
            values.remove(path);
        } else {
            values.put(path, value);
        }
    }

    public ConfigurationSection createSection(String path) {
        ConfigurationSection s = new ConfigurationSection();
        set(path, s);
        return s;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object v = get(path);
        // Bukkit returns a section's toString here; this stub returns def.
        return v == null || v instanceof ConfigurationSection ? def : v.toString();
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    /** The list's entries as text; an empty list when the path holds no list. */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) {
                if (o != null && !(o instanceof Map<?, ?>) && !(o instanceof List<?>)) {
                    out.add(o.toString());
                }
            }
        }
        return out;
    }

    /** The values as plain maps and lists, for writing. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        values.forEach((k, v) -> out.put(k, v instanceof ConfigurationSection s ? s.toMap() : v));
        return out;
    }

    /** Reads plain maps as nested sections. */
    protected void fromMap(Map<?, ?> map) {
        map.forEach((k, v) -> {
            if (v instanceof Map<?, ?> m) {
                createSection(String.valueOf(k)).fromMap(m);
            } else {
                values.put(String.valueOf(k), v);
            }
        });
    }
}
