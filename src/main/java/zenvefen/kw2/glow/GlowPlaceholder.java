/*
 * Exposes a player's glow color to PlaceholderAPI under the identifier kothwarsglow. It reads the
 * color name that GlowSystem stores for each player and turns it into either a legacy '&' chat
 * code or a hex string. Offline or unresolved players get the white code, and any unknown
 * parameter returns null.
 */
package zenvefen.kw2.glow;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GlowPlaceholder extends PlaceholderExpansion {

    /**
     * The only source of the per-player color name; the expansion keeps no state of its own.
     */
    private final GlowSystem glowSystem;

    // Маппинг цветов для чата
    private static final Map<String, String> COLOR_CODES = new HashMap<>();

    static {
        COLOR_CODES.put("RED", "&c");           // КРАСНЫЙ
        COLOR_CODES.put("GOLD", "&6");          // ЗОЛОТОЙ
        COLOR_CODES.put("YELLOW", "&e");        // ЖЕЛТЫЙ
        COLOR_CODES.put("GREEN", "&2");         // ЗЕЛЕНЫЙ
        COLOR_CODES.put("DARK_GREEN", "&2");    // ТЕМНО-ЗЕЛЕНЫЙ
        COLOR_CODES.put("AQUA", "&b");          // ГОЛУБОЙ
        COLOR_CODES.put("BLUE", "&9");          // СИНИЙ
        COLOR_CODES.put("WHITE", "&f");         // БЕЛЫЙ
        COLOR_CODES.put("GRAY", "&7");          // СЕРЫЙ
        // NONE is what GlowSystem reports for a player with no stored color, so it resolves to the
        // white code like an unknown name would.
        COLOR_CODES.put("NONE", "&f");
    }

    public GlowPlaceholder(GlowSystem glowSystem) {
        this.glowSystem = glowSystem;
    }

    @Override
    @NotNull
    public String getIdentifier() {
        return "kothwarsglow";
    }

    @Override
    @NotNull
    public String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    @NotNull
    public String getVersion() {
        return "1.0.0";
    }

    @Override
    public boolean persist() {
        // Returning true keeps this expansion registered when PlaceholderAPI reloads.
        return true;
    }

    @Override
    public boolean canRegister() {
        return true;
    }

    @Nullable
    @Override
    public String onRequest(OfflinePlayer offlinePlayer, @NotNull String params) {
        // Glow is tracked only for online players, so the white code is returned instead of null,
        // which keeps any surrounding text formatted.
        if (offlinePlayer == null || !offlinePlayer.isOnline()) {
            return "&f";
        }

        Player player = offlinePlayer.getPlayer();
        if (player == null) {
            return "&f";
        }

        // Lower-cased with Locale.ROOT so that color and COLOR resolve the same way whatever the
        // server locale is.
        String identifier = params.toLowerCase(Locale.ROOT);

        // %kothwarsglow_color% - цветовой код
        if (identifier.equals("color")) {
            String color = glowSystem.getGlowColor(player);
            // A player without glow is reported as NONE, giving &f; a name missing from this table
            // also gives &f.
            return COLOR_CODES.getOrDefault(color, "&f");
        }

        // %kothwarsglow_hex% - hex код
        if (identifier.equals("hex")) {
            return glowSystem.getGlowHexColor(player);
        }

        // %kothwarsglow_hex_no_hash% - hex без #
        if (identifier.equals("hex_no_hash")) {
            // Example: a stored AQUA gives #55FFFF for the hex placeholder and 55FFFF here.
            return glowSystem.getGlowHexNoHash(player);
        }

        // Any other parameter returns null, which PlaceholderAPI treats as a placeholder this
        // expansion does not handle.
        return null;
    }

    @Nullable
    @Override
    public String onPlaceholderRequest(Player player, @NotNull String params) {
        // A Player is also an OfflinePlayer, so both entry points share the onRequest path.
        return onRequest(player, params);
    }
}
