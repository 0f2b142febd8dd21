/*
 * Registers the plugin with bStats and attaches three custom charts whose values are read from
 * config, the koth manager and the plugin manager each time bStats polls them. If creating Metrics
 * throws, the failure is only logged as a warning and metrics stays null, so shutdown has nothing
 * to stop.
 */
package zenvefen.kw2.stats;

import zenvefen.kw2.KothWars;
import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;
import org.bstats.charts.SingleLineChart;

/**
 * bStats - Statistics gathering for the plugin
 */
public class BstatsMetrics {

    private final KothWars plugin;
    private Metrics metrics;

    // bStats Plugin ID
    private static final int PLUGIN_ID = 27432;

    public BstatsMetrics(KothWars plugin) {
        this.plugin = plugin;
    }

    /**
     * Initialize bStats metrics
     */
    public void initialize() {
        try {
            metrics = new Metrics(plugin, PLUGIN_ID);

            plugin.getLogger().info("bStats metrics initialized successfully!");

            // Register custom charts
            registerCustomCharts();

        } catch (Exception e) {
            // Any exception from setup is caught here, so a bStats failure never stops the plugin
            // from enabling.
            plugin.getLogger().warning("Failed to initialize bStats: " + e.getMessage());
        }
    }

    /**
     * Register custom charts
     */
    private void registerCustomCharts() {
        // Database type chart
        metrics.addCustomChart(new SimplePie("database_type", () -> {
            // The configured database type is upper-cased, with sqlite as the fallback, so a
            // missing key reports SQLITE.
            return plugin.getConfig().getString("database.type", "sqlite").toUpperCase();
        }));

        // Simple stat - total koths
        metrics.addCustomChart(new SingleLineChart("total_koths", () -> {
            return plugin.getKothManager().getAllKoths().size();
        }));

        // Simple pie chart for PlaceholderAPI usage
        metrics.addCustomChart(new SimplePie("placeholderapi", () -> {
            // Reports only whether a plugin with that name is loaded, not whether it is hooked.
            return plugin.getServer().getPluginManager().getPlugin("PlaceholderAPI") != null ? "Enabled" : "Disabled";
        }));
    }

    /**
     * Shutdown metrics
     */
    public void shutdown() {
        // Guards the case where initialize was never called or the Metrics constructor failed.
        if (metrics != null) {
            metrics.shutdown();
            plugin.getLogger().info("bStats metrics stopped");
        }
    }
}
