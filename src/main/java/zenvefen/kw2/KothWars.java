/*
 * Serves as the plugin entry point. onEnable builds the shared services in a fixed order, then
 * registers the KothAPI implementation with the Bukkit services manager, the koth command,
 * optional PlaceholderAPI expansions and two event listeners; onDisable shuts them down. Other
 * classes reach these instances through the static getInstance and the getters, and each field
 * stays null until onEnable gets past the step that assigns it. Join and quit events keep boss
 * bars in step with online players and schedule update notices for admins. Messages, the main
 * config and scoreboard.yml can be reloaded at runtime through reloadAllConfigs.
 */
package zenvefen.kw2;

import java.io.File;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

import zenvefen.api.koth.KothAPI;
import zenvefen.kw2.api.EventDispatcher;
import zenvefen.kw2.api.EventSender;
import zenvefen.kw2.api.KothAPIImpl;
import zenvefen.kw2.bStats.MetricsManager;
import zenvefen.kw2.clan.ClanHelper;
import zenvefen.kw2.data.KothData;
import zenvefen.kw2.export.ExportManager;
import zenvefen.kw2.glow.GlowSystem;
import zenvefen.kw2.glow.GlowPlaceholder;
import zenvefen.kw2.head.HeadChatSystem;
import zenvefen.kw2.stats.StatsManager;
import zenvefen.kw2.update.UpdateChecker;
import zenvefen.kw2.utils.MsgManager;

/**
 * The class registers itself as a Listener in onEnable, so the join and quit handlers below live
 * on the plugin object itself.
 */
public class KothWars extends JavaPlugin implements Listener {
    
    /**
     * Set first in onEnable so that objects constructed afterwards can call getInstance; it is
     * null before enabling and is not cleared in onDisable.
     */
    private static KothWars instance;
    private KothManager kothManager;
    private GUIManager guiManager;
    private DB db;
    private GlowSystem glowSystem;
    private GlowPlaceholder glowPlaceholder;
    private HeadChatSystem headChatSystem;
    private EventSender eventSender;
    private UpdateChecker updateSystem;
    private MetricsManager bstatsMetrics;
    private KothAPIImpl kothAPI;
    private EventDispatcher eventDispatcher;
    private StatsManager statsManager;
    private ClanHelper clanManager;
    private ExportManager exportManager;
    /**
     * Replaced with a new object each time loadScoreboardConfig runs, so callers that keep a
     * reference instead of calling getScoreboardConfig again will not see a reload.
     */
    private FileConfiguration scoreboardConfig;
    private MsgManager messageManager;
    
    @Override
    public void onEnable() {
        instance = this;
        
        // Created before saveDefaultConfig and loadScoreboardConfig, which both write files into
        // this folder.
        if (!getDataFolder().exists()) {
            getDataFolder().mkdirs();
        }
        
        saveDefaultConfig();
        
        // getMessage, getMessageNoPrefix and hasMessage delegate to this object, so they throw
        // NullPointerException if called before this line runs.
        messageManager = new MsgManager(this);
        
        loadScoreboardConfig();
        
        glowSystem = new GlowSystem(this);
        headChatSystem = new HeadChatSystem(this);
        
        db = new DB(this);
        db.init();
        
        // When initialization is not reported as successful, the plugin disables itself and
        // returns before the API, managers, command and listeners are created. Those fields stay
        // null, which is why onDisable and the join and quit handlers test them for null.
        if (!db.isInitialized()) {
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        
        // Created before KothManager and the other managers, so getAPI and getEventDispatcher
        // already return non-null values while those constructors run.
        kothAPI = new KothAPIImpl(this);
        eventDispatcher = new EventDispatcher(this, kothAPI);
        
        // Registered under the KothAPI interface at Normal priority so other plugins can look it
        // up through the services manager; onDisable removes it with unregisterAll.
        getServer().getServicesManager().register(
            KothAPI.class,
            kothAPI,
            this,
            ServicePriority.Normal
        );
        getLogger().info("✓ KothAPI registered as service successfully!");
        
        kothManager = new KothManager(this);
        statsManager = new StatsManager(this);
        clanManager = new ClanHelper(this);
        exportManager = new ExportManager(this);
        guiManager = new GUIManager(this);
        eventSender = new EventSender(this);
        updateSystem = new UpdateChecker(this);
        // The update checker and metrics manager each need an explicit initialize call after
        // construction.
        updateSystem.initialize();
        bstatsMetrics = new MetricsManager(this);
        bstatsMetrics.initialize();
        
        // getCommand returns null when koth is not declared in plugin.yml, and the resulting
        // NullPointerException from setExecutor is caught here. The plugin then disables itself
        // instead of running without its command.
        try {
            getCommand("koth").setExecutor(new KothCommand(this));
        } catch (Exception e) {
            getLogger().severe("Failed to register command 'koth'. Make sure it's defined in plugin.yml!");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        
        // Both placeholder expansions are registered only when PlaceholderAPI is installed;
        // otherwise glowPlaceholder stays null.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new KothPlaceholder(this).register();
            glowPlaceholder = new GlowPlaceholder(glowSystem);
            glowPlaceholder.register();
        }
        
        // Listeners are registered last, after every manager above has been assigned.
        Bukkit.getPluginManager().registerEvents(this, this);
        Bukkit.getPluginManager().registerEvents(new KothListener(this), this);
        
        printBanner();
        getLogger().info("KothWars enabled!");
    }
    
    @Override
    public void onDisable() {
        getLogger().info("Shutting down KothWars...");
        
        // Removes every service this plugin registered, which includes the KothAPI registration
        // from onEnable.
        getServer().getServicesManager().unregisterAll(this);
        getLogger().info("✓ KothAPI service unregistered");
        
        if (eventSender != null) {
            eventSender.shutdown();
        }
        
        if (bstatsMetrics != null) {
            bstatsMetrics.shutdown();
        }
        
        if (glowSystem != null) {
            glowSystem.cleanupAllGlows();
        }
        
        if (headChatSystem != null) {
            headChatSystem.clearCache();
        }
        
        // Walks the map from getAllKoths and passes each KOTH whose isActive is true to
        // cleanupKoth; this happens before db.shutdown runs.
        if (kothManager != null) {
            for (KothData koth : kothManager.getAllKoths().values()) {
                if (koth.isActive()) {
                    kothManager.cleanupKoth(koth);
                }
            }
        }
        
        if (db != null) {
            db.shutdown();
        }
        
        if (statsManager != null) {
            statsManager.saveAll();
        }
        
        getLogger().info("KothWars disabled!");
    }
    
    public KothAPI getAPI() {
        return kothAPI;
    }
    
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        
        // Adds the joining player to the boss bars held by the visual manager. The null checks
        // skip this when either object is missing.
        if (kothManager != null && kothManager.getVisualManager() != null) {
            kothManager.getVisualManager().addPlayerToBossbars(player);
        }
        
        // Either permission is enough. The notice runs 40 ticks later, about two seconds at the
        // usual 20 ticks per second. updateSystem and the update flag are checked again inside the
        // task because they are read only when it runs.
        if (player.hasPermission("kothwars.admin") || player.hasPermission("kothwars.update")) {
            Bukkit.getScheduler().runTaskLater(this, () -> {
                if (updateSystem != null && updateSystem.isUpdateAvailable()) {
                    notifyAdminUpdate(player);
                }
            }, 40L);
        }
    }
    
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        
        if (kothManager != null && kothManager.getVisualManager() != null) {
            kothManager.getVisualManager().removePlayerFromBossbars(player);
        }
    }
    
    /**
     * Reads the running version from plugin.yml through getDescription, and the latest version and
     * description from the update checker. All three go to the static sendStylishUpdateMessage.
     * The early return repeats the check made by the scheduled task in onPlayerJoin.
     */
    private void notifyAdminUpdate(Player player) {
        if (!updateSystem.isUpdateAvailable()) return;
        
        String currentVersion = getDescription().getVersion();
        String latestVersion = updateSystem.getLatestVersion();
        String updateDescription = updateSystem.getUpdateDescription();
        
        UpdateChecker.sendStylishUpdateMessage(player, currentVersion, latestVersion, updateDescription);
    }
    
    /**
     * Writes straight to the console sender rather than the logger. Lines using the &# hex syntax
     * pass through translateColors first, while the separator lines are sent as they are.
     */
    private void printBanner() {
        Bukkit.getConsoleSender().sendMessage("");
        Bukkit.getConsoleSender().sendMessage("\u00a78\u00a7m\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        Bukkit.getConsoleSender().sendMessage(translateColors("&#FFB703§l   _  __     _   _      __        __"));
        Bukkit.getConsoleSender().sendMessage(translateColors("&#FFB703§l  | |/ /___ | |_| |__   \\ \\      / /_ _ _ __ ___"));
        Bukkit.getConsoleSender().sendMessage(translateColors("&#FFD166§l  | ' // _ \\| __| '_ \\   \\ \\ /\\ / / _` | '__/ __|"));
        Bukkit.getConsoleSender().sendMessage(translateColors("&#FFD166§l  | . \\ (_) | |_| | | |   \\ V  V / (_| | |  \\__ \\"));
        Bukkit.getConsoleSender().sendMessage(translateColors("&#FFD166§l  |_|\\_\\___/ \\__|_| |_|    \\_/\\_/ \\__,_|_|  |___/"));
        Bukkit.getConsoleSender().sendMessage("");
        Bukkit.getConsoleSender().sendMessage(translateColors("&#06D6A0        ⚔ &#FFD166KothWars &#118AB2– &#FFB703King of the Hill"));
        Bukkit.getConsoleSender().sendMessage(translateColors("&#06D6A0        ⚔ &#8D99AEDominate &#118AB2• &#8D99AECapture &#118AB2• &#8D99AEConquer"));
        Bukkit.getConsoleSender().sendMessage("");
        Bukkit.getConsoleSender().sendMessage("\u00a78\u00a7m\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        

Bukkit.getConsoleSender().sendMessage(translateColors("&#FFB703 » &#FFD166Version        &#8D99AE▸ &#FFFFFF" + getDescription().getVersion()));
Bukkit.getConsoleSender().sendMessage(translateColors("&#FFB703 » &#FFD166Authors        &#8D99AE▸ &#FFFFFF" + String.join(", ", getDescription().getAuthors())));
Bukkit.getConsoleSender().sendMessage(translateColors("&#FFB703 » &#FFD166Environment    &#8D99AE▸ &#FFFFFF" + Bukkit.getName()));
Bukkit.getConsoleSender().sendMessage(translateColors("&#FFB703 » &#FFD166Server Version &#8D99AE▸ &#FFFFFF" + Bukkit.getVersion()));
Bukkit.getConsoleSender().sendMessage(translateColors("&#FFB703 » &#FFD166Java           &#8D99AE▸ &#FFFFFF" + System.getProperty("java.version")));
        
        Bukkit.getConsoleSender().sendMessage("");
        Bukkit.getConsoleSender().sendMessage(translateColors("&#FFB703 » &#FFD166Database       &#8D99AE▸ &#06D6A0CONNECTED"));
        // Repeats the plugin lookup done in onEnable, so it prints ENABLED exactly when the
        // placeholder expansions were registered.
        Bukkit.getConsoleSender().sendMessage(translateColors("&#FFB703 » &#FFD166PlaceholderAPI &#8D99AE▸ &#06D6A0" + (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null ? "ENABLED" : "DISABLED")));
        Bukkit.getConsoleSender().sendMessage("");
        Bukkit.getConsoleSender().sendMessage(translateColors("&#FFB703 » &#FFD166Updates        &#8D99AE▸ &#FFFFFFModrinth"));
        Bukkit.getConsoleSender().sendMessage(translateColors("&#FFB703 » &#FFD166Support        &#8D99AE▸ &#118AB2https://support.example/invite"));
        Bukkit.getConsoleSender().sendMessage("");
        Bukkit.getConsoleSender().sendMessage(translateColors("&#06D6A0§l ✔ KothWars has been successfully loaded."));
        Bukkit.getConsoleSender().sendMessage("\u00a78\u00a7m\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        Bukkit.getConsoleSender().sendMessage("");
    }
    
    public EventDispatcher getEventDispatcher() {
        return eventDispatcher;
    }
    
    /**
     * These lookups all go through messageManager, so after reloadMessages, later calls return the
     * reloaded text.
     */
    public String getMessage(String key) {
        return messageManager.getMessage(key);
    }
    
    public String getMessageNoPrefix(String key) {
        return messageManager.getMessageNoPrefix(key);
    }
    
    public boolean hasMessage(String key) {
        return messageManager.hasMessage(key);
    }
    
    public void reloadMessages() {
        messageManager.reload();
    }
    
    /**
     * Reloads the main config, the messages and scoreboard.yml, then clears the head chat cache
     * and re-reads alerts.enabled, which defaults to false when the key is absent. reloadConfig
     * must run first so that getConfig returns the reloaded file when alerts.enabled is read.
     */
    public void reloadAllConfigs() {
        reloadConfig();
        
        reloadMessages();
        
        loadScoreboardConfig();
        
        if (headChatSystem != null) {
            headChatSystem.clearCache();
        }
        if (eventSender != null) {
            eventSender.setEnabled(getConfig().getBoolean("alerts.enabled", false));
        }
        
        getLogger().info("All configurations reloaded successfully!");
    }
    
    /**
     * Static so it works without a plugin instance; it forwards to MsgManager.translateColors.
     */
    public static String translateColors(String message) {
        return MsgManager.translateColors(message);
    }
    
    /**
     * saveResource copies the bundled scoreboard.yml only when no file exists, and its replace
     * flag is false, so edits on disk survive restarts and reloads. The file is then parsed into a
     * new YamlConfiguration.
     */
    private void loadScoreboardConfig() {
        File scoreboardFile = new File(getDataFolder(), "scoreboard.yml");
        if (!scoreboardFile.exists()) {
            saveResource("scoreboard.yml", false);
        }
        scoreboardConfig = YamlConfiguration.loadConfiguration(scoreboardFile);
    }
    
    public FileConfiguration getScoreboardConfig() {
        return scoreboardConfig;
    }
    
    public MsgManager getMessageManager() {
        return messageManager;
    }
    
    /**
     * Returns null until onEnable has started.
     */
    public static KothWars getInstance() {
        return instance;
    }
    
    public KothManager getKothManager() {
        return kothManager;
    }
    
    public GUIManager getGUIManager() {
        return guiManager;
    }
    
    public DB getDB() {
        return db;
    }
    
    public GlowSystem getGlowSystem() {
        return glowSystem;
    }
    
    public HeadChatSystem getHeadChatSystem() {
        return headChatSystem;
    }
    
    public EventSender getEventSender() {
        return eventSender;
    }
    
    public UpdateChecker getUpdateSystem() {
        return updateSystem;
    }
    
    public MetricsManager getBstatsMetrics() {
        return bstatsMetrics;
    }
    
    public StatsManager getStatsManager() {
        return statsManager;
    }
    
    public ClanHelper getClanManager() {
        return clanManager;
    }
    
    public ExportManager getExportManager() {
        return exportManager;
    }
    
    /**
     * Reads banned-items from the current main config on every call, so a reloadConfig takes
     * effect immediately; a missing key yields an empty list.
     */
    public List<String> getBannedItems() {
        return getConfig().getStringList("banned-items");
    }
    
    /**
     * Looks up banned-item-kick through getMessage, so it comes back in the same form as any other
     * getMessage result.
     */
    public String getKickMessage() {
        return getMessage("banned-item-kick");
    }
}
