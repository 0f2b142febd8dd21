// Stand-in for the Bukkit API (KothWars stubs/): only the members KothWars and bStats call.
// A section of a YAML configuration: dotted paths, nested sections, lists, defaults.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String fullPath;
    /** Only on the root: where missing values come from. */
    protected ConfigurationSection defaults;

    protected ConfigurationSection() {
        this.root = this;
        this.fullPath = "";
    }

    private ConfigurationSection(ConfigurationSection root, String fullPath) {
        this.root = root;
        this.fullPath = fullPath;
    }

    private Object own(String path) {
        ConfigurationSection s = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object o = s.map.get(parts[i]);
            if (!(o instanceof ConfigurationSection)) return null;
            s = (ConfigurationSection) o;
        }
        return s.map.get(parts[parts.length - 1]);
    }

    private Object fromDefaults(String path) {
        ConfigurationSection d = root.defaults;
        if (d == null) return null;
        return d.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    public Object get(String path) {
        Object o = own(path);
        return o != null ? o : fromDefaults(path);
    }

    public Object get(String path, Object def) {
        Object o = own(path);
        return o != null ? o : def;
    }

    public void set(String path, Object value) {
        ConfigurationSection s = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object o = s.map.get(parts[i]);
            if (!(o instanceof ConfigurationSection)) {
                if (value == null) return;
                o = s.createChild(parts[i]);
            }
            s = (ConfigurationSection) o;
        }
        String key = parts[parts.length - 1];
        if (value == null) {
            s.map.remove(key);
        } else if (value instanceof Map) {
            ConfigurationSection child = s.createChild(key);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) child.set(String.valueOf(e.getKey()), e.getValue());
        } else {
            s.map.put(key, value);
        }
    }

    private ConfigurationSection createChild(String key) {
        ConfigurationSection child = new ConfigurationSection(root, fullPath.isEmpty() ? key : fullPath + "." + key);
        map.put(key, child);
        return child;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean isSet(String path) {
        return own(path) != null;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection) {
                for (String k : ((ConfigurationSection) e.getValue()).getKeys(true)) keys.add(e.getKey() + "." + k);
            }
        }
        return keys;
    }

    public String getString(String path) {
        Object o = get(path);
        return o == null || o instanceof ConfigurationSection ? null : o.toString();
    }

    public String getString(String path, String def) {
        Object o = get(path, def);
        return o == null || o instanceof ConfigurationSection ? def : o.toString();
    }

    public int getInt(String path, int def) {
        // A missing value comes from the root's defaults before def, here and in getDouble and
        // getBoolean; Bukkit's versions with a default return def and skip the defaults.
        Object o = get(path, fromDefaults(path));
        return o instanceof Number ? ((Number) o).intValue() : def;
    }

    public double getDouble(String path, double def) {
        Object o = get(path, fromDefaults(path));
        return o instanceof Number ? ((Number) o).doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        Object o = get(path, fromDefaults(path));
        return o instanceof Boolean ? (Boolean) o : def;
    }

    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        Object o = get(path);
        if (o instanceof List) {
            for (Object e : (List<?>) o) {
                if (e != null) out.add(e.toString());
            }
        }
        return out;
    }

    /** Nested maps of plain values, for saving. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object v = e.getValue();
            out.put(e.getKey(), v instanceof ConfigurationSection ? ((ConfigurationSection) v).toMap() : v);
        }
        return out;
    }
}
