/*
 * Gives players a colored glowing outline by putting their name in a per-color team on the
 * server's main scoreboard and turning on the glowing flag. It also records the chosen color name
 * per player UUID, so the placeholder expansion and the hex getters can report it. Before adding a
 * player to a team, applyGlow first removes them from every glow team, so through this class a
 * player ends up in a single glow team; teams are unregistered once they are empty. The instance
 * registers itself as a listener when it is built, clears a player's glow on quit, and
 * cleanupAllGlows removes every glow team and stored color at once.
 */
package zenvefen.kw2.glow;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public class GlowSystem implements Listener {

    private final JavaPlugin plugin;
    /**
     * Keyed by UUID, it holds only non-NONE keys of COLOR_MAP. applyGlow routes null and NONE to
     * removeGlow and replaces invalid names with AQUA before storing.
     */
    private final Map<UUID, String> playerGlowColors;

    // Маппинг цветов
    private static final Map<String, ChatColor> COLOR_MAP = new HashMap<>();

    static {
        COLOR_MAP.put("RED", ChatColor.RED);           // КРАСНЫЙ
        COLOR_MAP.put("GOLD", ChatColor.GOLD);         // ЗОЛОТОЙ
        COLOR_MAP.put("YELLOW", ChatColor.YELLOW);     // ЖЕЛТЫЙ
        COLOR_MAP.put("GREEN", ChatColor.DARK_GREEN);  // ЗЕЛЕНЫЙ - используем DARK_GREEN!
        COLOR_MAP.put("DARK_GREEN", ChatColor.DARK_GREEN); // ТЕМНО-ЗЕЛЕНЫЙ
        COLOR_MAP.put("AQUA", ChatColor.AQUA);         // ГОЛУБОЙ
        COLOR_MAP.put("BLUE", ChatColor.BLUE);         // СИНИЙ
        COLOR_MAP.put("WHITE", ChatColor.WHITE);       // БЕЛЫЙ
        COLOR_MAP.put("GRAY", ChatColor.GRAY);         // СЕРЫЙ
        COLOR_MAP.put("NONE", ChatColor.WHITE);
    }

    public GlowSystem(JavaPlugin plugin) {
        this.plugin = plugin;
        this.playerGlowColors = new HashMap<>();
        // Registering here makes onQuit active as soon as the object exists.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Применить подсветку
     */
    public void applyGlow(Player player, String colorName) {
        // Null or NONE means glow off, so this routes to removeGlow, which also forgets the stored
        // color.
        if (colorName == null || colorName.equals("NONE")) {
            removeGlow(player);
            return;
        }

        // Проверяем валидность цвета
        if (!COLOR_MAP.containsKey(colorName)) {
            if (plugin.getConfig().getBoolean("debug-mode", false)) {
                plugin.getLogger().warning("Invalid glow color: " + colorName + " for " + player.getName());
            }
            // Unknown names fall back to AQUA; for example, PURPLE ends up in team
            // kothwars_glow_aqua. The warning is logged only in debug mode.
            colorName = "AQUA";
        }

        // Удаляем старую подсветку
        removeGlowInternal(player);

        // This runs after the old glow has been cleared, so the player's name is in no glow team
        // here, and glowing stays off until it is set again below.
        Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
        // There is one shared team per color; for example, RED gives kothwars_glow_red. This
        // prefix is what removeGlowInternal and cleanupAllGlows match on.
        String teamName = "kothwars_glow_" + colorName.toLowerCase();

        Team team = scoreboard.getTeam(teamName);
        // Teams are created and configured only when a color is first used; an existing team keeps
        // its current settings unchanged.
        if (team == null) {
            team = scoreboard.registerNewTeam(teamName);

            ChatColor chatColor = COLOR_MAP.get(colorName);
            if (chatColor != null) {
                team.setColor(chatColor);
                team.setPrefix(chatColor.toString());  // Префикс с цветом команды

                // Отключаем столкновения, ник всегда виден
                team.setOption(Team.Option.COLLISION_RULE, Team.OptionStatus.NEVER);
                team.setOption(Team.Option.NAME_TAG_VISIBILITY, Team.OptionStatus.ALWAYS);
                team.setCanSeeFriendlyInvisibles(false);
            }
        }

        // Team entries are player names, so membership follows the name, while the color map
        // follows the UUID.
        if (!team.hasEntry(player.getName())) {
            team.addEntry(player.getName());
        }
        // Switches the player's view to the main scoreboard, where the glow teams live.
        player.setScoreboard(scoreboard);
        player.setGlowing(true);

        // Stored only after the team and glowing flag are set, so getGlowColor reflects a glow
        // that was applied.
        playerGlowColors.put(player.getUniqueId(), colorName);

        if (plugin.getConfig().getBoolean("debug-mode", false)) {
            plugin.getLogger().info("=== DEBUG GLOW ===");
            plugin.getLogger().info("Player: " + player.getName());
            plugin.getLogger().info("Color requested: " + colorName);
            plugin.getLogger().info("ChatColor mapped: " + COLOR_MAP.get(colorName));
            plugin.getLogger().info("Team name: " + teamName);
            plugin.getLogger().info("Team color: " + team.getColor());
            plugin.getLogger().info("Team prefix: " + team.getPrefix());
            plugin.getLogger().info("Team size: " + team.getSize());
            plugin.getLogger().info("==================");
        }
    }

    /**
     * Удалить подсветку
     */
    public void removeGlow(Player player) {
        removeGlowInternal(player);
        // After this, getGlowColor returns NONE and hasGlow returns false for the player.
        playerGlowColors.remove(player.getUniqueId());

        if (plugin.getConfig().getBoolean("debug-mode", false)) {
            plugin.getLogger().info("Removed glow from " + player.getName());
        }
    }

    /**
     * Внутреннее удаление
     */
    private void removeGlowInternal(Player player) {
        Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();

        // Scans every team with the glow prefix rather than only the stored color's team, so an
        // entry left in any glow team is cleared; a team left with no entries is unregistered.
        for (Team team : scoreboard.getTeams()) {
            if (team.getName().startsWith("kothwars_glow_")) {
                team.removeEntry(player.getName());
                if (team.getEntries().isEmpty()) {
                    team.unregister();
                }
            }
        }

        player.setGlowing(false);
    }

    /**
     * Получить цвет подсветки игрока
     */
    public String getGlowColor(Player player) {
        // Players who were never given a glow, or whose glow was removed, report NONE.
        return playerGlowColors.getOrDefault(player.getUniqueId(), "NONE");
    }

    /**
     * Получить hex цвет подсветки
     */
    public String getGlowHexColor(Player player) {
        String color = getGlowColor(player);
        return getHexFromColorName(color);
    }

    /**
     * Получить hex цвет без #
     */
    public String getGlowHexNoHash(Player player) {
        String color = getGlowHexColor(player);
        // Example: #FFAA00 becomes FFAA00.
        return color.replace("#", "");
    }

    /**
     * Проверить есть ли подсветка
     */
    public boolean hasGlow(Player player) {
        return !getGlowColor(player).equals("NONE");
    }

    /**
     * Очистить все подсветки
     */
    public void cleanupAllGlows() {
        Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();

        // Unregisters each glow-prefixed team whole, including entries that playerGlowColors does
        // not track.
        for (Team team : scoreboard.getTeams()) {
            if (team.getName().startsWith("kothwars_glow_")) {
                team.unregister();
            }
        }

        // Only online players are found by UUID; offline ones are skipped here but are still
        // dropped from the map below.
        for (UUID playerId : playerGlowColors.keySet()) {
            Player player = Bukkit.getPlayer(playerId);
            if (player != null) {
                player.setGlowing(false);
            }
        }

        playerGlowColors.clear();

        if (plugin.getConfig().getBoolean("debug-mode", false)) {
            plugin.getLogger().info("All glows cleaned up");
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Clears both the team entry and the stored color, so a player who rejoins starts without
        // glow.
        removeGlow(event.getPlayer());
    }

    /**
     * Получить hex код цвета
     */
    private String getHexFromColorName(String colorName) {
        // GREEN and DARK_GREEN share #00AA00, matching the DARK_GREEN ChatColor both map to in
        // COLOR_MAP; NONE and any unknown name give #FFFFFF.
        switch (colorName) {
            case "RED": return "#FF5555";
            case "GOLD": return "#FFAA00";
            case "YELLOW": return "#FFFF55";
            case "GREEN": return "#00AA00";
            case "DARK_GREEN": return "#00AA00";  // Темно-зеленый
            case "AQUA": return "#55FFFF";
            case "BLUE": return "#5555FF";
            case "WHITE": return "#FFFFFF";
            case "GRAY": return "#AAAAAA";
            default: return "#FFFFFF";
        }
    }
}
