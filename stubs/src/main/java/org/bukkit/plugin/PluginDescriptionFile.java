// Stand-in for the Bukkit API (KothWars stubs/): only the members KothWars and bStats call.
// plugin.yml, read with snakeyaml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final Map<String, Object> yml;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Object o = new Yaml().load(stream);
        // A document that is not a map gives an empty description instead of Bukkit's
        // InvalidDescriptionException.
        this.yml = o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    /** For the stand-in server's built-in plug-ins. */
    public PluginDescriptionFile(String name, String version, String main) {
        this.yml = new LinkedHashMap<>();
        yml.put("name", name);
        yml.put("version", version);
        yml.put("main", main);
    }

    public String getName() {
        // A missing key gives the string "null"; Bukkit rejects a plugin.yml without name, version
        // or main.
        return String.valueOf(yml.get("name"));
    }

    public String getVersion() {
        return String.valueOf(yml.get("version"));
    }

    public String getMain() {
        return String.valueOf(yml.get("main"));
    }

    public List<String> getAuthors() {
        List<String> authors = new ArrayList<>();
        if (yml.get("author") != null) authors.add(String.valueOf(yml.get("author")));
        if (yml.get("authors") instanceof List) {
            for (Object a : (List<?>) yml.get("authors")) authors.add(String.valueOf(a));
        }
        return authors;
    }

    /** The names in depend and softdepend, the plug-ins to enable before this one when they are loaded. */
    public List<String> getDepends() {
        List<String> names = new ArrayList<>();
        for (String key : new String[] {"depend", "softdepend"}) {
            if (yml.get(key) instanceof List) {
                for (Object n : (List<?>) yml.get(key)) names.add(String.valueOf(n));
            }
        }
        return names;
    }

    /** commands: name to its settings (usage, aliases, ...). */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (yml.get("commands") instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) yml.get("commands")).entrySet()) {
                out.put(String.valueOf(e.getKey()), e.getValue() instanceof Map ? (Map<String, Object>) e.getValue() : new LinkedHashMap<>());
            }
        }
        return out;
    }

    /** The "default" of a permission in plugin.yml (true, false, op, not op), or null when not declared. */
    public String getPermissionDefault(String permission) {
        if (!(yml.get("permissions") instanceof Map)) return null;
        Object p = ((Map<?, ?>) yml.get("permissions")).get(permission);
        if (!(p instanceof Map)) return null;
        Object d = ((Map<?, ?>) p).get("default");
        return d == null ? null : String.valueOf(d);
    }
}
