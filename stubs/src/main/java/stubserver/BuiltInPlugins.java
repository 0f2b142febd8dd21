// Stand-in plug-ins built into the stand-in server (KothWars stubs/): "PlaceholderAPI" (the API itself is in
// me.clip.placeholderapi) and a clans plug-in serving %uclans_tag% and %uclans_tag_nocolor% per player,
// the tags set by the console line "clan NAME TAG".
package stubserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

final class BuiltInPlugins {
    private BuiltInPlugins() {
    }

    static final class PlaceholderApiPlugin extends JavaPlugin {
    }

    static final class ClansPlugin extends JavaPlugin {
        /** Player name (lower case) to clan tag with & colour codes. */
        final Map<String, String> tags = new ConcurrentHashMap<>();

        @Override
        public void onEnable() {
            new PlaceholderExpansion() {
                @Override
                public String getIdentifier() {
                    return "uclans";
                }

                @Override
                public String getAuthor() {
                    return "stubs";
                }

                @Override
                public String getVersion() {
                    return "1.0";
                }

                @Override
                public String onRequest(OfflinePlayer player, String params) {
                    String tag = player == null ? null : tags.get(player.getName().toLowerCase());
                    if (params.equals("tag")) return tag == null ? "" : ChatColor.translateAlternateColorCodes('&', tag);
                    if (params.equals("tag_nocolor")) return tag == null ? "" : ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', tag));
                    return null;
                }
            }.register();
        }
    }
}
