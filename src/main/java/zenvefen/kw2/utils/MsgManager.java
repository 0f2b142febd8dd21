/*
 * Loads messages.yml from the plugin folder and turns a key into a display string with its color
 * codes translated, optionally with the configured prefix in front.
 */
package zenvefen.kw2.utils;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import zenvefen.kw2.KothWars;

public class MsgManager {
    
    private final KothWars plugin;
    private final File messagesFile;
    private FileConfiguration messages;
    
    public MsgManager(KothWars plugin) {
        this.plugin = plugin;
        this.messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        reload();
    }
    
    public void reload() {
        // The bundled copy is written only when the file is missing, so edits made on disk survive
        // both reload and restarts.
        if (!messagesFile.exists()) {
            plugin.saveResource("messages.yml", false);
        }
        messages = YamlConfiguration.loadConfiguration(messagesFile);
    }
    
    public String getMessage(String key) {
        return translateColors(messages.getString("prefix", "") + getRawMessage(key));
    }
    
    public String getMessageNoPrefix(String key) {
        return translateColors(getRawMessage(key));
    }
    
    public boolean hasMessage(String key) {
        return messages.contains(key);
    }
    
    private String getRawMessage(String key) {
        // A list value becomes one multi-line string, one entry per line. A missing key yields a
        // visible "Missing message" text instead of null.
        if (messages.isList(key)) {
            return String.join("\n", messages.getStringList(key));
        }
        return messages.getString(key, "&#EF476FMissing message: " + key);
    }
    
    public static String translateColors(String message) {
        // The hex form is converted first: "&#EF476F" becomes "§x§E§F§4§7§6§F". Single codes such
        // as "&c" then become "§c".
        String hex = "([A-Fa-f0-9])";
        return message
            .replaceAll("&#" + hex + hex + hex + hex + hex + hex, "§x§$1§$2§$3§$4§$5§$6")
            .replaceAll("&([0-9A-Fa-fK-Ok-oRrXx])", "§$1");
    }
}
