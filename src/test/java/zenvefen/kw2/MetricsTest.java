/*
 * Checks that the charts the plugin registers reach the bStats submission. A bStats config with
 * logSentData on is written before start. The plugin's metrics object is then reached by
 * reflection, and its submitData is called directly so the sent data shows up in the log.
 */
package zenvefen.kw2;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetricsTest {

    /** bStats' own submission, with its logSentData on, shows the charts that MetricsManager registers. */
    @Test
    void chartsGoIntoTheBstatsSubmission(@TempDir Path dir) throws Exception {
        // The file must exist before the session starts, so that bStats reads it with logging of
        // sent data on.
        Files.createDirectories(dir.resolve("plugins/bStats"));
        Files.writeString(dir.resolve("plugins/bStats/config.yml"),
            "enabled: true\nserverUuid: 00000000-0000-0000-0000-000000000001\nlogSentData: true\n");
        try (Session s = new Session(dir)) {
            s.start().run(Session.CREATE_HILL);
            // getBstatsMetrics is called reflectively on the loaded plugin. Its result holds a
            // field named metrics, which in turn holds metricsBase.
            Object manager = Bukkit.getPluginManager().getPlugin("KothWars").getClass()
                .getMethod("getBstatsMetrics").invoke(Bukkit.getPluginManager().getPlugin("KothWars"));
            Object metrics = field(manager, "metrics");
            Object base = field(metrics, "metricsBase");
            Method submit = base.getClass().getDeclaredMethod("submitData");
            submit.setAccessible(true);
            submit.invoke(base);
            // The wait gives the submission time to be logged before output is read.
            s.run("wait 1");
            String out = s.output();
            assertTrue(out.contains("Sent bStats metrics data:"), out);
            assertTrue(out.contains("{\"chartId\":\"database_type\",\"data\":{\"value\":\"SQLITE\"}}"), out);
            assertTrue(out.contains("{\"chartId\":\"total_koths\",\"data\":{\"value\":1}}"), out);
            assertTrue(out.contains("{\"chartId\":\"placeholderapi\",\"data\":{\"value\":\"Enabled\"}}"), out);
        }
    }

    /**
     * getDeclaredField finds only fields declared on the object's own class, not inherited ones.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
