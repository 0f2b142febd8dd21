// Stand-in Minecraft server (KothWars stubs/): loads plugins/*.jar, ticks one main thread 20 times a second,
// and runs console lines (join, cmd, click, chat, interact, wait, ...) on it, printing what players receive.
// Not a Minecraft server: no network, no blocks, no entities but players.
package stubserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.FutureTask;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

/**
 * Plays the part of Bukkit's Server with all state held in memory: plug-ins, events, commands and
 * scheduled tasks run on the one thread that loop ticks every 50 ms, and run hands each console
 * line to that thread and returns only after one further tick has completed.
 */
public class StubServer implements Server {
    private final File runDir;
    private final PrintStream out;
    private final Logger logger;
    private final PluginManager pluginManager = new PluginManager();
    private final StubScheduler scheduler = new StubScheduler(this);
    private final ServicesManager servicesManager = new ServicesManager();
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    private final Map<UUID, Player> known = new HashMap<>();
    private final List<BossBar> bossBars = Collections.synchronizedList(new ArrayList<>());
    private final List<PluginClassLoader> loaders = new ArrayList<>();
    private final ConcurrentLinkedQueue<Runnable> queue = new ConcurrentLinkedQueue<>();
    private final Object tickLock = new Object();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };
    private BuiltInPlugins.ClansPlugin clans;
    private volatile long currentTick;
    private long completedTick;
    private volatile boolean running;
    private final List<JavaPlugin> enableOrder = new ArrayList<>();
    private boolean started;
    private boolean stopped;
    private Thread mainThread;

    public StubServer(File runDir, PrintStream out) {
        this.runDir = runDir;
        this.out = out;
        this.logger = createLogger(null);
    }

    public static void main(String[] args) throws Exception {
        PrintStream stdout = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StubServer server = new StubServer(new File("."), stdout);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            server.run(line);
        }
        server.stop();
        System.exit(0);
    }

    // ---------------------------------------------------------------- output

    /** Removes § colour codes, the §x§R§R§G§G§B§B hex form included. */
    public static String strip(String text) {
        return text == null ? "" : text.replaceAll("(?i)\u00a7[0-9a-fk-orx]", "");
    }

    /** Prints a line (colours stripped) on the server's output. */
    public void print(String text) {
        synchronized (out) {
            out.println(strip(text));
            out.flush();
        }
    }

    /** "[NAME opens] TITLE" and then "  SLOT: MATERIAL name | lore / lore" for each slot with a visible name. */
    public void printInventory(String header, Inventory inv) {
        synchronized (out) {
            print(header);
            for (int i = 0; i < inv.getSize(); i++) {
                ItemStack item = inv.getItem(i);
                ItemMeta meta = item == null ? null : item.getItemMeta();
                if (meta == null || !meta.hasDisplayName() || strip(meta.getDisplayName()).isBlank()) continue;
                print("  " + i + ": " + item.getType() + " " + meta.getDisplayName() + lore(meta));
            }
        }
    }

    private static String lore(ItemMeta meta) {
        return meta.hasLore() && !meta.getLore().isEmpty() ? " | " + String.join(" / ", meta.getLore()) : "";
    }

    /** A logger printing "[name] message" ("[name] WARN: ...", "[name] SEVERE: ...", then any stack trace). */
    public Logger createLogger(String name) {
        Logger l = Logger.getAnonymousLogger();
        l.setUseParentHandlers(false);
        l.setLevel(Level.ALL);
        String prefix = name == null ? "" : "[" + name + "] ";
        l.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                if (r.getLevel().intValue() < Level.INFO.intValue()) return;
                String msg = r.getParameters() == null ? r.getMessage() : MessageFormat.format(r.getMessage(), r.getParameters());
                String level = r.getLevel() == Level.WARNING ? "WARN: " : r.getLevel() == Level.SEVERE ? "SEVERE: " : "";
                StringBuilder text = new StringBuilder(prefix + level + msg);
                if (r.getThrown() != null) {
                    StringWriter sw = new StringWriter();
                    r.getThrown().printStackTrace(new PrintWriter(sw));
                    text.append('\n').append(sw.toString().stripTrailing());
                }
                print(text.toString());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return l;
    }

    // ---------------------------------------------------------------- life cycle

    /** Loads plugins/*.jar and the built-in PlaceholderAPI and clans plug-ins, enables them, starts ticking. */
    public synchronized void start() {
        if (started) return;
        started = true;
        Bukkit.setServer(this);
        worlds.put("world", new World("world"));
        File pluginsDir = new File(runDir, "plugins");
        pluginsDir.mkdirs();

        JavaPlugin papi = new BuiltInPlugins.PlaceholderApiPlugin();
        papi.init(this, new PluginDescriptionFile("PlaceholderAPI", "2.11.6", papi.getClass().getName()),
            new File(pluginsDir, "PlaceholderAPI"), getClass().getClassLoader());
        pluginManager.addPlugin(papi);
        clans = new BuiltInPlugins.ClansPlugin();
        clans.init(this, new PluginDescriptionFile("UltimateClans", "1.0", clans.getClass().getName()),
            new File(pluginsDir, "UltimateClans"), getClass().getClassLoader());
        pluginManager.addPlugin(clans);

        File[] jars = pluginsDir.listFiles((d, n) -> n.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                loadPlugin(jar, pluginsDir);
            }
        }
        for (JavaPlugin p : pluginManager.getPluginList()) {
            addAfterDepends(p, new ArrayList<>());
        }

        running = true;
        mainThread = new Thread(this::loop, "Server thread");
        mainThread.start();
        runOnMain(() -> {
            for (JavaPlugin p : enableOrder) {
                pluginManager.enablePlugin(p);
            }
        });
    }

    /** Puts p in the enable order after the loaded plug-ins that its depend and softdepend name. */
    private void addAfterDepends(JavaPlugin p, List<JavaPlugin> path) {
        if (enableOrder.contains(p) || path.contains(p)) return;
        path.add(p);
        for (String name : p.getDescription().getDepends()) {
            JavaPlugin d = (JavaPlugin) pluginManager.getPlugin(name);
            if (d != null) addAfterDepends(d, path);
        }
        enableOrder.add(p);
    }

    private void loadPlugin(File jar, File pluginsDir) {
        try {
            PluginDescriptionFile desc;
            try (JarFile jf = new JarFile(jar)) {
                ZipEntry entry = jf.getEntry("plugin.yml");
                if (entry == null) throw new IllegalStateException("Jar does not contain plugin.yml");
                desc = new PluginDescriptionFile(jf.getInputStream(entry));
            }
            PluginClassLoader loader = new PluginClassLoader(jar, StubServer.class.getClassLoader(), loaders);
            loaders.add(loader);
            Class<?> main = Class.forName(desc.getMain(), true, loader);
            JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
            plugin.init(this, desc, new File(pluginsDir, desc.getName()), loader);
            pluginManager.addPlugin(plugin);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Could not load '" + jar + "' in folder '" + pluginsDir + "'", t);
        }
    }

    /** Disables the plug-ins, stops the main thread and the async tasks; a new server may start afterwards. */
    public synchronized void stop() {
        if (!started || stopped) return;
        stopped = true;
        if (running) {
            runOnMain(() -> {
                List<JavaPlugin> plugins = new ArrayList<>(enableOrder);
                Collections.reverse(plugins);
                for (JavaPlugin p : plugins) {
                    pluginManager.disablePlugin(p);
                }
            });
            running = false;
            try {
                mainThread.join(10_000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        scheduler.shutdown();
        for (PluginClassLoader l : loaders) {
            try {
                l.close();
            } catch (Exception e) {
                // nothing left to do with it
            }
        }
        PlaceholderAPI.unregisterAll();
        Bukkit.setServer(null);
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            tick();
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
                } catch (InterruptedException e) {
                    return;
                }
            } else if (sleep < -1_000_000_000L) {
                next = System.nanoTime();
            }
        }
    }

    private void tick() {
        currentTick++;
        Runnable r;
        while ((r = queue.poll()) != null) {
            r.run();
        }
        scheduler.tick(currentTick);
        synchronized (tickLock) {
            completedTick = currentTick;
            tickLock.notifyAll();
        }
    }

    public long getCurrentTick() {
        return currentTick;
    }

    private void awaitTick(long tick) {
        synchronized (tickLock) {
            while (completedTick < tick && running) {
                try {
                    tickLock.wait(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Runs the action on the main thread and returns once it ran and one more tick passed. */
    private void runOnMain(Runnable action) {
        long[] ranAt = new long[1];
        FutureTask<Void> task = new FutureTask<>(() -> {
            ranAt[0] = currentTick;
            try {
                action.run();
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Error running a console line", t);
            }
        }, null);
        queue.add(task);
        try {
            task.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        awaitTick(ranAt[0] + 1);
    }

    /** Runs one console line on the main thread; returns after it ran and one more tick passed. */
    public void run(String line) {
        String text = line.trim();
        if (text.isEmpty()) return;
        if (text.equals("stop")) {
            stop();
            return;
        }
        String[] a = text.split("\\s+");
        if (a[0].equals("wait")) {
            long from;
            synchronized (tickLock) {
                from = completedTick;
            }
            awaitTick(from + Math.round(Double.parseDouble(a[1]) * 20));
            return;
        }
        runOnMain(() -> execute(text, a));
    }

    // ---------------------------------------------------------------- console lines

    private static String rest(String line, int words) {
        String s = line;
        for (int i = 0; i < words; i++) {
            s = s.replaceFirst("^\\S+\\s*", "");
        }
        return s;
    }

    private Player player(String name) {
        for (Player p : getOnlinePlayers()) {
            if (p.getName().equalsIgnoreCase(name)) return p;
        }
        print("[console] no online player " + name);
        return null;
    }

    private void execute(String line, String[] a) {
        Player p;
        switch (a[0]) {
            case "join": {
                Player joined = new Player(a[1], a.length > 2 && a[2].equalsIgnoreCase("op"),
                    new Location(worlds.get("world"), 0, 64, 0), scoreboardManager.getMainScoreboard());
                synchronized (online) {
                    online.put(joined.getUniqueId(), joined);
                }
                known.put(joined.getUniqueId(), joined);
                pluginManager.callEvent(new PlayerJoinEvent(joined));
                return;
            }
            case "quit":
                if ((p = player(a[1])) == null) return;
                pluginManager.callEvent(new PlayerQuitEvent(p));
                synchronized (online) {
                    online.remove(p.getUniqueId());
                }
                p.setOnline(false);
                return;
            case "move":
                if ((p = player(a[1])) == null) return;
                World w = a.length > 5 ? worlds.computeIfAbsent(a[5], World::new) : p.getWorld();
                p.teleport(new Location(w, Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4])));
                return;
            case "give":
            case "cursor": {
                if ((p = player(a[1])) == null) return;
                Material m = Material.matchMaterial(a[2]);
                if (m == null) {
                    print("[console] unknown material " + a[2]);
                    return;
                }
                ItemStack item = new ItemStack(m, a.length > 3 ? Integer.parseInt(a[3]) : 1);
                if (a[0].equals("give")) {
                    p.getInventory().addItem(item);
                } else {
                    p.setItemOnCursor(item);
                }
                return;
            }
            case "cmd":
                if ((p = player(a[1])) == null) return;
                dispatchCommand(p, rest(line, 2));
                return;
            case "chat": {
                if ((p = player(a[1])) == null) return;
                String msg = rest(line, 2);
                // The chat event fires here on the main thread, not on a chat thread as on Bukkit,
                // and the broadcast uses the original text, so a handler that changes the message,
                // format or recipients changes nothing printed; only cancelling counts.
                AsyncPlayerChatEvent e = new AsyncPlayerChatEvent(p, msg);
                pluginManager.callEvent(e);
                if (!e.isCancelled()) broadcastMessage("<" + p.getName() + "> " + msg);
                return;
            }
            case "click":
                if ((p = player(a[1])) == null) return;
                click(p, Integer.parseInt(a[2]), a.length > 3 ? ClickType.valueOf(a[3].toUpperCase()) : ClickType.LEFT);
                return;
            case "close":
                if ((p = player(a[1])) == null) return;
                p.closeInventory();
                return;
            case "interact": {
                if ((p = player(a[1])) == null) return;
                Block block = a.length > 5 ? new Block(new Location(p.getWorld(), Double.parseDouble(a[3]),
                    Double.parseDouble(a[4]), Double.parseDouble(a[5]))) : null;
                // The item in hand is always hotbar slot 0, whatever slot the player holds,
                // whereas Bukkit passes the item actually in the main hand.
                pluginManager.callEvent(new PlayerInteractEvent(p, Action.valueOf(a[2].toUpperCase()),
                    p.getInventory().getItem(0), block));
                return;
            }
            case "sneak":
                if ((p = player(a[1])) == null) return;
                p.setSneaking(a[2].equalsIgnoreCase("on"));
                return;
            case "kill": {
                if ((p = player(a[1])) == null) return;
                Player killer = a.length > 2 ? player(a[2]) : null;
                p.setDead(true, killer);
                pluginManager.callEvent(new PlayerDeathEvent(p));
                return;
            }
            case "respawn":
                // No PlayerRespawnEvent is fired, unlike Bukkit, so no handler can choose the
                // spawn point; the player always returns at 0, 64, 0 in world.
                if ((p = player(a[1])) == null) return;
                p.setDead(false, null);
                p.teleport(new Location(worlds.get("world"), 0, 64, 0));
                return;
            case "inv":
                if ((p = player(a[1])) == null) return;
                printPlayerInventory(p);
                return;
            case "who":
                if ((p = player(a[1])) == null) return;
                printWho(p);
                return;
            case "board":
                if ((p = player(a[1])) == null) return;
                printBoard(p);
                return;
            case "bars":
                printBars();
                return;
            case "papi": {
                if ((p = player(a[1])) == null) return;
                print("[" + p.getName() + " papi] " + PlaceholderAPI.setPlaceholders(p, rest(line, 2)));
                return;
            }
            case "clan":
                clans.tags.put(a[1].toLowerCase(), rest(line, 2));
                return;
            default:
                dispatchCommand(console, line);
        }
    }

    private void click(Player p, int rawSlot, ClickType type) {
        InventoryView view = p.getOpenView();
        if (view == null) {
            print("[console] " + p.getName() + " has no open inventory");
            return;
        }
        InventoryClickEvent e = new InventoryClickEvent(p, view, rawSlot, type);
        pluginManager.callEvent(e);
        // a handler that opened or closed an inventory has replaced the view the click was on
        if (e.isCancelled() || p.getOpenView() != view) return;
        // Every click type, shift and number-key clicks included, swaps the cursor with the
        // clicked slot, whereas Minecraft moves items differently for those types.
        int top = view.getTopInventory().getSize();
        Inventory inv = rawSlot < top ? view.getTopInventory() : view.getBottomInventory();
        // Raw slots past the top map straight onto bottom slots (with a 27-slot top, raw 27 gives
        // bottom slot 0), unlike Bukkit's InventoryView, where the first 27 such raw slots are the
        // player's slots 9 to 35 and the last nine the hotbar.
        int slot = rawSlot < top ? rawSlot : rawSlot - top;
        ItemStack current = inv.getItem(slot);
        inv.setItem(slot, p.getItemOnCursor());
        p.setItemOnCursor(current);
    }

    private static String num(double d) {
        return String.format(Locale.ROOT, "%.2f", d);
    }

    private void printPlayerInventory(Player p) {
        synchronized (out) {
            print("[" + p.getName() + " inv]");
            Inventory inv = p.getInventory();
            for (int i = 0; i < inv.getSize(); i++) {
                if (inv.getItem(i) != null) print("  " + i + ": " + describe(inv.getItem(i)));
            }
            if (!p.getItemOnCursor().getType().isAir()) print("  cursor: " + describe(p.getItemOnCursor()));
        }
    }

    private static String describe(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        String text = item.getType() + " x" + item.getAmount();
        if (meta != null && meta.hasDisplayName()) text += " " + meta.getDisplayName();
        return meta == null ? text : text + lore(meta);
    }

    private void printWho(Player p) {
        Location l = p.getLocation();
        Team team = scoreboardManager.getMainScoreboard().getEntryTeam(p.getName());
        List<String> effects = new ArrayList<>();
        for (Map.Entry<PotionEffectType, Long> e : p.getEffectsUntilTick().entrySet()) {
            if (e.getValue() > currentTick) effects.add(e.getKey().name());
        }
        print("[" + p.getName() + " who] world=" + l.getWorld().getName() + " x=" + num(l.getX()) + " y=" + num(l.getY())
            + " z=" + num(l.getZ()) + " dead=" + p.isDead() + " glowing=" + p.isGlowing()
            + " team=" + (team == null ? "none" : team.getName())
            + " velocity=" + num(p.getVelocity().getX()) + "," + num(p.getVelocity().getY()) + "," + num(p.getVelocity().getZ())
            + " effects=" + (effects.isEmpty() ? "none" : String.join(",", effects)));
    }

    private void printBoard(Player p) {
        Objective o = p.getScoreboard() == null ? null : p.getScoreboard().getObjective(DisplaySlot.SIDEBAR);
        synchronized (out) {
            if (o == null) {
                print("[" + p.getName() + " board] none");
                return;
            }
            print("[" + p.getName() + " board] " + o.getDisplayName());
            List<Map.Entry<String, Integer>> lines = new ArrayList<>(o.getScores().entrySet());
            lines.sort((x, y) -> y.getValue() - x.getValue());
            for (Map.Entry<String, Integer> e : lines) {
                print("  " + e.getKey());
            }
        }
    }

    private void printBars() {
        synchronized (out) {
            boolean any = false;
            for (BossBar bar : new ArrayList<>(bossBars)) {
                if (bar.getPlayers().isEmpty()) continue;
                any = true;
                List<String> names = new ArrayList<>();
                for (Player p : bar.getPlayers()) names.add(p.getName());
                print("[bar] " + bar.getTitle() + " | " + num(bar.getProgress()) + " | " + bar.getColor() + " | " + String.join(", ", names));
            }
            if (!any) print("[bars] none");
        }
    }

    // ---------------------------------------------------------------- Server

    @Override
    public String getName() {
        return "StubServer";
    }

    @Override
    public String getVersion() {
        return "1.0 (stand-in, MC: 1.21)";
    }

    @Override
    public boolean getOnlineMode() {
        // Always false, where Bukkit reports the server's online-mode setting.
        return false;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (online) {
            // A copy taken under the lock, so later joins and quits do not show in it; Bukkit
            // returns a live read-only view.
            return Collections.unmodifiableList(new ArrayList<>(online.values()));
        }
    }

    @Override
    public Player getPlayer(UUID id) {
        synchronized (online) {
            return online.get(id);
        }
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        // A player who joined once comes back as that same Player object even after quitting, not
        // as a separate offline player as on Bukkit; any other id gets an object whose name is
        // null.
        Player p = known.get(id);
        if (p != null) return p;
        return new OfflinePlayer() {
            @Override
            public String getName() {
                return null;
            }

            @Override
            public UUID getUniqueId() {
                return id;
            }

            @Override
            public boolean isOnline() {
                return false;
            }

            @Override
            public Player getPlayer() {
                return null;
            }
        };
    }

    @Override
    public World getWorld(String name) {
        return worlds.get(name);
    }

    @Override
    public File getWorldContainer() {
        return runDir;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public int broadcastMessage(String message) {
        // Nothing reaches any player's sendMessage: the text is printed once and the online count
        // returned, whereas Bukkit delivers it to each subscriber of the user broadcast
        // permission, the console among them, and returns how many got it.
        print("[broadcast] " + message);
        return online.size();
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.trim().replaceFirst("^/", "");
        String[] parts = line.split("\\s+");
        String label = parts[0].toLowerCase();
        PluginCommand command = null;
        for (JavaPlugin p : pluginManager.getPluginList()) {
            if (!p.isEnabled()) continue;
            for (PluginCommand c : p.getCommands().values()) {
                // When several enabled plug-ins register the same name or alias, the last in the
                // plug-in list wins, while on Bukkit the first registration keeps the bare label;
                // the plugin:label form is not recognised.
                if (c.getName().equalsIgnoreCase(label) || c.getAliases().stream().anyMatch(label::equalsIgnoreCase)) {
                    command = c;
                }
            }
        }
        if (command == null) {
            if (sender instanceof Player) {
                sender.sendMessage("Unknown command. Type \"/help\" for help.");
            } else {
                print("[console ran] " + line);
            }
            return false;
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        try {
            // The command's permission is never tested before the executor runs, unlike Bukkit's
            // PluginCommand, which refuses senders lacking it.
            boolean ok = command.getExecutor() != null && command.getExecutor().onCommand(sender, command, label, args);
            if (!ok && !command.getUsage().isEmpty()) {
                for (String u : command.getUsage().replace("<command>", label).split("\n")) sender.sendMessage(u);
            }
        } catch (Throwable t) {
            command.getPlugin().getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + label
                + "' in plugin " + command.getPlugin().getName(), t);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // The owner argument is dropped, so the inventory cannot report it as its holder the way a
        // Bukkit inventory does.
        return new Inventory(size, title);
    }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style) {
        BossBar bar = new BossBar(title, color, style);
        bossBars.add(bar);
        return bar;
    }
}
