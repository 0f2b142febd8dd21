/*
 * Reports plugin usage to bStats. initialize builds the Metrics client and then registers nine
 * charts. Each chart is a lambda that the library calls when it gathers data, so every value is
 * read live from the config, the KOTH manager's map of KothData and the banned-item list at that
 * moment. Any exception during setup is caught and logged as a warning, and the plugin keeps
 * running without metrics. shutdown is the matching teardown and does nothing unless a Metrics
 * client was created.
 */
package zenvefen.kw2.bStats;

import java.util.HashMap;
import java.util.Map;

import zenvefen.kw2.KothWars;
import zenvefen.kw2.data.KothData;
import org.bstats.bukkit.Metrics;
import org.bstats.charts.AdvancedPie;
import org.bstats.charts.SimplePie;
import org.bstats.charts.SingleLineChart;

public class MetricsManager {
    
    private final KothWars plugin;
    /**
     * Stays null until the Metrics constructor returns; shutdown checks this, so it is a no-op
     * after a failed or skipped initialize.
     */
    private Metrics metrics;
    
    // ID del plugin en bStats
    private static final int PLUGIN_ID = 27432;
    
    public MetricsManager(KothWars plugin) {
        this.plugin = plugin;
    }
    
    public void initialize() {
        try {
            metrics = new Metrics(plugin, PLUGIN_ID);
            plugin.getLogger().info("bStats metrics initialized successfully!");
            // Charts are registered after the success message, so an exception here still reaches
            // the catch and logs a warning. By then metrics is already set, so shutdown will still
            // stop it.
            registerCustomCharts();
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to initialize bStats: " + e.getMessage());
        }
    }
    
    private void registerCustomCharts() {
        
        // 📊 GRÁFICA 1: Tipo de Base de Datos
        metrics.addCustomChart(new SimplePie("database_type", () -> {
            // Upper-cased so "sqlite" and "SQLite" fall into one slice; a missing key reports
            // SQLITE.
            return plugin.getConfig().getString("database.type", "sqlite").toUpperCase();
        }));
        
        // 📊 GRÁFICA 2: Estilos de BossBar más usados
        metrics.addCustomChart(new AdvancedPie("bossbar_styles", () -> {
            Map<String, Integer> bossbarCount = new HashMap<>();
            for (KothData koth : plugin.getKothManager().getAllKoths().values()) {
                String style = koth.getBossbarType();
                // Counts KOTHs per style, e.g. styles ANIMATED, ANIMATED, MINIMALIST give
                // {ANIMATED=2, MINIMALIST=1}.
                bossbarCount.put(style, bossbarCount.getOrDefault(style, 0) + 1);
            }
            // With no KOTHs the chart reports a single "None" slice instead of an empty map.
            return bossbarCount.isEmpty() ? Map.of("None", 1) : bossbarCount;
        }));
        
        // 📊 GRÁFICA 3: Cantidad de KOTHs configurados
        metrics.addCustomChart(new SingleLineChart("total_koths", () -> {
            return plugin.getKothManager().getAllKoths().size();
        }));
        
        // 📊 GRÁFICA 4: Alert System (GLOBAL - estado general del sistema)
        metrics.addCustomChart(new SimplePie("alert_system", () -> {
            long enabledCount = plugin.getKothManager().getAllKoths().values().stream()
                .filter(KothData::isAlertEnabled)
                .count();
            long totalCount = plugin.getKothManager().getAllKoths().size();
            
            // The empty case must be tested first, because with zero KOTHs enabledCount equals
            // totalCount and would report "All Enabled". With 4 KOTHs: 4 enabled gives All
            // Enabled, 0 gives All Disabled and 2 gives Mixed.
            if (totalCount == 0) return "No KOTHs";
            if (enabledCount == totalCount) return "All Enabled";
            if (enabledCount == 0) return "All Disabled";
            return "Mixed";
        }));
        
        // 📊 GRÁFICA 5: Auto Start (GLOBAL - estado general del sistema)
        metrics.addCustomChart(new SimplePie("auto_start", () -> {
            long enabledCount = plugin.getKothManager().getAllKoths().values().stream()
                .filter(KothData::isAutoStartEnabled)
                .count();
            long totalCount = plugin.getKothManager().getAllKoths().size();
            
            // Same order of checks and same buckets as the alert chart, applied to the auto-start
            // flag.
            if (totalCount == 0) return "No KOTHs";
            if (enabledCount == totalCount) return "All Enabled";
            if (enabledCount == 0) return "All Disabled";
            return "Mixed";
        }));
        
        // 📊 GRÁFICA 6: KOTHs activos en tiempo real
        metrics.addCustomChart(new SingleLineChart("active_koths", () -> {
            // The stream count is a long and is narrowed to int for the line chart.
            return (int) plugin.getKothManager().getAllKoths().values().stream()
                .filter(KothData::isActive)
                .count();
        }));
        
        // 📊 GRÁFICA 7: Banned Items Feature (GLOBAL)
        metrics.addCustomChart(new SimplePie("banned_items_feature", () -> {
            int bannedCount = plugin.getBannedItems().size();
            // Buckets by list size: 0 is Disabled, 1–3 Few Items, 4–6 Moderate, 7 or more Many
            // Items; e.g. 5 banned items gives Moderate.
            if (bannedCount == 0) return "Disabled";
            if (bannedCount <= 3) return "Few Items";
            if (bannedCount <= 6) return "Moderate";
            return "Many Items";
        }));
        
        // 📊 GRÁFICA 8: Glow Colors más usados
        metrics.addCustomChart(new AdvancedPie("glow_colors", () -> {
            Map<String, Integer> glowCount = new HashMap<>();
            for (KothData koth : plugin.getKothManager().getAllKoths().values()) {
                String color = koth.getOutlineColor();
                // Null, empty and the exact string NONE all map to Disabled; the check is
                // case-sensitive, so "none" gets its own slice.
                String colorName = (color == null || color.isEmpty() || color.equals("NONE")) 
                    ? "Disabled" : color;
                glowCount.put(colorName, glowCount.getOrDefault(colorName, 0) + 1);
            }
            return glowCount.isEmpty() ? Map.of("None", 1) : glowCount;
        }));
        
        // 📊 GRÁFICA 9: PlaceholderAPI detectado
        metrics.addCustomChart(new SimplePie("placeholderapi", () -> {
            // Only checks whether a plugin named PlaceholderAPI is registered with the server's
            // plugin manager.
            return plugin.getServer().getPluginManager().getPlugin("PlaceholderAPI") != null ? 
                "Enabled" : "Disabled";
        }));
    }
    
    public void shutdown() {
        if (metrics != null) {
            metrics.shutdown();
            plugin.getLogger().info("bStats metrics stopped");
        }
    }
}
