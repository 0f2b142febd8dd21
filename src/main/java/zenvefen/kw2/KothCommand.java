/*
 * Handles /koth for admins. A sender without kothwars.admin is refused before anything else,
 * "reload" is the only subcommand the console may use, and every other path needs a player. With
 * no arguments it opens the main GUI. Otherwise the first argument picks start, stop, rename,
 * export, import, top or update, and each hands off to one of the plugin's managers. Export,
 * import and update results arrive as futures, and their replies are sent from a task scheduled
 * back on the server thread; missing or unknown arguments fall through to the usage message.
 */
package zenvefen.kw2;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import zenvefen.kw2.stats.PlayerStats;

public class KothCommand implements CommandExecutor {
    
    private final KothWars plugin;
    
    public KothCommand(KothWars plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // This is checked before "reload", so reloading also needs the permission.
        if (!sender.hasPermission("kothwars.admin")) {
            sender.sendMessage(plugin.getMessage("no-permission"));
            return true;
        }
        
        // This comes before the Player check so the console can reload; any other console command
        // gets the players-only reply.
        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            plugin.reloadAllConfigs();
            sender.sendMessage(plugin.getMessage("config-reloaded"));
            return true;
        }
        
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessage("players-only"));
            return true;
        }
        Player p = (Player) sender;
        
        if (args.length == 0) {
            plugin.getGUIManager().openMainGUI(p);
            return true;
        }
        
        // A case that lacks arguments uses break rather than return and lands on the usage message
        // at the end. For example, "rename Hill" has 2 arguments, fails args.length < 3 and shows
        // usage.
        switch (args[0].toLowerCase()) {
            case "start":
                if (args.length < 2) break;
                plugin.getKothManager().startKoth(args[1], p);
                return true;
            case "stop":
                if (args.length < 2) break;
                plugin.getKothManager().stopKoth(args[1], p);
                return true;
            case "rename":
                if (args.length < 3) break;
                plugin.getKothManager().renameKoth(args[1], args[2], p);
                return true;
            case "export":
                if (args.length < 2) break;
                CompletableFuture<String> export;
                switch (args[1].toLowerCase()) {
                    case "players": export = plugin.getExportManager().exportPlayers(p); break;
                    case "koths": export = plugin.getExportManager().exportKoths(p); break;
                    case "all": export = plugin.getExportManager().exportAll(p); break;
                    // An unknown export type leaves export null, and the next line turns that into
                    // the usage message.
                    default: export = null;
                }
                if (export == null) break;
                // thenAccept runs on whichever thread completes the future, so the reply is
                // rescheduled onto the server thread with runTask. A null file name is treated as
                // a failed export.
                export.thenAccept(fileName -> Bukkit.getScheduler().runTask(plugin, () -> {
                    if (fileName == null) {
                        p.sendMessage(plugin.getMessage("export-failed"));
                    } else {
                        p.sendMessage(plugin.getMessage("export-success").replace("%file%", fileName));
                    }
                }));
                return true;
            case "import":
                if (args.length < 2) break;
                // The result's message key picks the text. Its placeholders are filled from the
                // two import counts and from the conflicting KOTH names joined with ", ".
                plugin.getExportManager().importFile(args[1], p).thenAccept(result ->
                    Bukkit.getScheduler().runTask(plugin, () ->
                        p.sendMessage(plugin.getMessage(result.messageKey)
                            .replace("%koths%", String.valueOf(result.importedKoths))
                            .replace("%players%", String.valueOf(result.importedPlayers))
                            .replace("%conflicts%", String.join(", ", result.conflicts)))));
                return true;
            case "top":
                // No second argument, or "captures", ranks by captures and "kills" ranks by kills.
                // Anything else, such as "deaths", breaks to usage on the next line.
                boolean kills = args.length > 1 && args[1].equalsIgnoreCase("kills");
                if (args.length > 1 && !kills && !args[1].equalsIgnoreCase("captures")) break;
                List<PlayerStats> top = kills
                    ? plugin.getStatsManager().getTopPlayersByKills(10)
                    : plugin.getStatsManager().getTopPlayersByCaptures(10);
                p.sendMessage(plugin.getMessage(kills ? "top-kills-header" : "top-captures-header"));
                if (top.isEmpty()) {
                    p.sendMessage(plugin.getMessageNoPrefix("top-empty"));
                }
                // Positions are 1-based, so index 0 prints as #1. The header has already been
                // sent, so an empty list still shows the header followed by the top-empty line.
                for (int i = 0; i < top.size(); i++) {
                    PlayerStats ps = top.get(i);
                    p.sendMessage(plugin.getMessageNoPrefix("top-entry")
                        .replace("%position%", String.valueOf(i + 1))
                        .replace("%player%", ps.getPlayerName())
                        .replace("%value%", String.valueOf(kills ? ps.getTotalKills() : ps.getTotalCaptures())));
                }
                return true;
            case "update":
                // The boolean from checkForUpdates is ignored; once the check finishes, the player
                // always gets getUpdateInfo.
                plugin.getUpdateSystem().checkForUpdates().thenAccept(hasUpdate ->
                    Bukkit.getScheduler().runTask(plugin, () ->
                        p.sendMessage(plugin.getUpdateSystem().getUpdateInfo())));
                return true;
        }
        
        // This returns true, as every other path does, so Bukkit never prints the command's
        // plugin.yml usage itself.
        p.sendMessage(plugin.getMessage("command-usage"));
        return true;
    }
}
