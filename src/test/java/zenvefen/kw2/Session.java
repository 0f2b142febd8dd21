/*
 * Boots a StubServer in this JVM on a run folder holding a copy of the jar named by the
 * kothwars.jar system property, then drives it with console lines. All server output goes to one
 * in-memory buffer. run returns only the text its own lines produced, while output returns the
 * whole log, which survives restart. config edits the plug-in's config.yml on disk. restart stops
 * the server and boots a new one on the same folder, so whatever the plug-in saved there is read
 * back.
 */
package zenvefen.kw2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.JarFile;

import org.yaml.snakeyaml.Yaml;

import stubserver.StubServer;

/** Boots the stand-in server in-process on a run folder with the packaged plug-in and drives it with console lines. */
final class Session implements AutoCloseable {
    /**
     * Creates the KOTH named Hill through GUI clicks, a chat line and two block clicks at 0 63 0
     * and 8 66 8; scripts that open Hill's settings, such as CAPTURE_TIME_10, rely on it having
     * run.
     */
    static final String[] CREATE_HILL = {
        "join Alice op", "cmd Alice koth", "click Alice 11", "chat Alice Hill", "click Alice 11",
        "interact Alice LEFT_CLICK_BLOCK 0 63 0", "interact Alice RIGHT_CLICK_BLOCK 8 66 8", "wait 4"
    };

    /** Opens Hill's configuration and lowers its capture time from 60 s to 10 s. */
    static final String[] CAPTURE_TIME_10 = {
        "cmd Alice koth", "click Alice 15", "click Alice 10", "click Alice 11 RIGHT", "click Alice 11 RIGHT",
        "click Alice 11 RIGHT", "click Alice 11 RIGHT", "click Alice 11 RIGHT", "close Alice"
    };

    final Path dir;
    /**
     * Never cleared, so lengths taken from it stay valid offsets across restart.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private StubServer server;

    Session(Path dir) throws IOException {
        this.dir = dir;
        // Created up front so config can write config.yml there before the server has ever run.
        Files.createDirectories(dir.resolve("plugins/KothWars"));
        // REPLACE_EXISTING lets a Session be built on a folder that already has the jar instead of
        // failing.
        Files.copy(Path.of(System.getProperty("kothwars.jar")), dir.resolve("plugins/KothWars.jar"),
            StandardCopyOption.REPLACE_EXISTING);
    }

    Session start() {
        server = new StubServer(dir.toFile(), new PrintStream(out, true, StandardCharsets.UTF_8));
        server.start();
        return this;
    }

    /** Runs the lines and returns what was printed meanwhile. */
    String run(String... lines) {
        // Offset in decoded characters, so it matches the substring below: with 120 characters
        // logged before and 40 printed by these lines, the result is those 40.
        int from = output().length();
        for (String line : lines) {
            // Needs start first; server is null before it.
            server.run(line);
        }
        return output().substring(from);
    }

    String output() {
        return out.toString(StandardCharsets.UTF_8);
    }

    void restart() {
        server.stop();
        start();
    }

    /** Sets a key of plugins/KothWars/config.yml (the jar's default when it isn't there yet); call before start. */
    @SuppressWarnings("unchecked")
    Session config(String path, Object value) throws IOException {
        Path file = dir.resolve("plugins/KothWars/config.yml");
        Yaml yaml = new Yaml();
        Map<String, Object> root;
        if (Files.exists(file)) {
            try (Reader r = Files.newBufferedReader(file)) {
                root = yaml.load(r);
            }
        } else {
            try (JarFile jar = new JarFile(System.getProperty("kothwars.jar"));
                 InputStream in = jar.getInputStream(jar.getEntry("config.yml"))) {
                root = yaml.load(in);
            }
        }
        Map<String, Object> node = root;
        String[] keys = path.split("\\.");
        // Walks every key but the last and adds empty maps where one is missing: database.port
        // puts port under a database map. A non-map value on the way makes the cast throw.
        for (int i = 0; i < keys.length - 1; i++) {
            node = (Map<String, Object>) node.computeIfAbsent(keys[i], k -> new LinkedHashMap<>());
        }
        node.put(keys[keys.length - 1], value);
        // Written back at once, so chained config calls each reread the file and build on one
        // another.
        try (Writer w = Files.newBufferedWriter(file)) {
            yaml.dump(root, w);
        }
        return this;
    }

    @Override
    public void close() {
        if (server != null) {
            server.stop();
        }
    }
}
