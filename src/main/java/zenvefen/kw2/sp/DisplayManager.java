/*
 * Drives the visual feedback for each koth: a boss bar or one of three repeating action-bar tasks,
 * chosen by the koth's bossbar type string, plus a blinking alert title, flame outlines, alert
 * sounds and a per-player sidebar scoreboard. Repeating tasks are stored by koth name so that
 * cleanupBossbar can cancel them before a new display starts or when removeBossbar runs. For the
 * ANIMATED type, initializeBossbar creates the bar and a task that draws the waiting state, while
 * updateBossbar and updateBossbarWaiting overwrite its title and progress when called from
 * outside. startScoreboardTask checks every online player once a second, swapping in a private
 * sidebar near an active koth and restoring the saved board otherwise.
 */
package zenvefen.kw2.sp;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;

import zenvefen.kw2.KothWars;
import zenvefen.kw2.data.KothData;

public class DisplayManager {
    private final KothWars plugin;
    /**
     * Boss bars keyed by koth name; only the ANIMATED type puts a bar here.
     */
    private final Map<String, BossBar> bossBars;
    /**
     * Scheduler task ids of the blinking alert titles, keyed by koth name, so a second start or a
     * stop can cancel the running one.
     */
    private final Map<String, Integer> titleBlinkTasks;
    /**
     * The sidebar objective given to each player, reused on later ticks instead of building a new
     * board every second.
     */
    private final Map<UUID, Objective> playerScoreboards;
    /**
     * Scheduler task id per koth name, holding either the boss bar animation or whichever
     * action-bar task the bossbar type selected; each task removes its own entry when it cancels
     * itself.
     */
    private final Map<String, Integer> animationTasks;
    /**
     * Task ids keyed by player; stopIndividualActionbar cancels and removes them.
     */
    private final Map<UUID, Integer> individualActionbarTasks;
    private final Random random;
    /**
     * Colour-translated messages keyed by message key, koth name and placeholders joined with
     * colons, so repeated animation frames skip the lookup and replacements.
     */
    private final Map<String, String> messageCache;
    /**
     * The board each player had before the sidebar was first assigned, restored and removed by
     * removeScoreboard.
     */
    private final Map<UUID, Scoreboard> originalScoreboards;
    /**
     * Players already added to a bar; addPlayerToBossbars returns early for them.
     */
    private final Set<UUID> playersWithBossbar;
    
    public DisplayManager(KothWars plugin) {
        this.plugin = plugin;
        this.bossBars = new HashMap<>();
        this.titleBlinkTasks = new HashMap<>();
        this.playerScoreboards = new HashMap<>();
        this.animationTasks = new HashMap<>();
        this.individualActionbarTasks = new HashMap<>();
        this.random = new Random();
        this.messageCache = new HashMap<>();
        this.originalScoreboards = new HashMap<>();
        this.playersWithBossbar = new HashSet<>();
    }
    
    /**
     * Starts the display for a koth from its bossbar type; an unrecognised type produces no
     * display, though any previous one is still cleaned up.
     */
    public void initializeBossbar(KothData koth) {
        String bossbarType = koth.getBossbarType();
        String kothName = koth.getName();

        // Cleanup runs first so that an earlier bar, animation task or blinking title for this
        // name is cancelled before new ones are registered under the same key.
        cleanupBossbar(kothName);

        // Only ANIMATED gets a real BossBar; the other types draw on the action bar through a
        // repeating task instead.
        if (bossbarType.equals("ANIMATED")) {
            BossBar bar = Bukkit.createBossBar(
                getCachedMessage("bossbar-waiting-animated", kothName, "FFFFFF", "○"),
                BarColor.BLUE,
                BarStyle.SOLID
            );
            bar.setProgress(0.0);
            
            for (Player p : Bukkit.getOnlinePlayers()) {
                bar.addPlayer(p);
                playersWithBossbar.add(p.getUniqueId());
            }
            
            // The bar must be in the map before the animation starts, because its task cancels
            // itself on the first run if no bar is stored under the koth name.
            bossBars.put(kothName, bar);
            startAnimatedBossbar(koth);
        } else {
            if (bossBars.containsKey(kothName)) {
                bossBars.get(kothName).removeAll();
                bossBars.remove(kothName);
            }
            
            if (bossbarType.equals("MINIMALIST")) {
                startMinimalistActionbar(koth);
            } else if (bossbarType.equals("PROGRESS_BAR")) {
                startProgressBarActionbar(koth);
            } else if (bossbarType.equals("PARTICLES_ACTIONBAR")) {
                startParticlesActionbar(koth);
            }
        }
    }
    
    /**
     * Adds a joining player to the bar of every active koth; bars of inactive koths are left out.
     */
    public void addPlayerToBossbars(Player player) {
        if (playersWithBossbar.contains(player.getUniqueId())) {
            return;
        }
        
        // Because the set records players rather than player-bar pairs, a player already marked is
        // not added to further bars until cleanupBossbar clears the set.
        for (Map.Entry<String, BossBar> entry : bossBars.entrySet()) {
            KothData koth = plugin.getKothManager().getKoth(entry.getKey());
            if (koth != null && koth.isActive()) {
                entry.getValue().addPlayer(player);
                playersWithBossbar.add(player.getUniqueId());
            }
        }
    }
    
    /**
     * Only unmarks the player; their membership in existing bars is untouched, so a later
     * addPlayerToBossbars call adds them again.
     */
    public void removePlayerFromBossbars(Player player) {
        playersWithBossbar.remove(player.getUniqueId());
    }
    
    /**
     * Builds the cache key from all arguments, e.g. key "bossbar-waiting-animated", koth "Castle"
     * and placeholders "FFFFFF", "○" give "bossbar-waiting-animated:Castle:FFFFFF:○".
     */
    private String getCachedMessage(String key, String kothName, String... placeholders) {
        String cacheKey = key + ":" + kothName;
        for (String ph : placeholders) {
            cacheKey += ":" + ph;
        }
        
        if (!messageCache.containsKey(cacheKey)) {
            String message = plugin.getMessageNoPrefix(key).replace("%name%", kothName);
            // %color% and %animation% are only substituted for this one key and only when at least
            // two placeholders are passed; every other key gets just %name% replaced.
            if (key.equals("bossbar-waiting-animated") && placeholders.length >= 2) {
                message = message.replace("%color%", placeholders[0]).replace("%animation%", placeholders[1]);
            }
            messageCache.put(cacheKey, KothWars.translateColors(message));
        }
        
        return messageCache.get(cacheKey);
    }
    
    /**
     * Cancels the koth's animation task, removes its bar from all viewers, stops its blinking
     * title and drops its cached messages.
     */
    private void cleanupBossbar(String kothName) {
        if (animationTasks.containsKey(kothName)) {
            Bukkit.getScheduler().cancelTask(animationTasks.get(kothName));
            animationTasks.remove(kothName);
        }
        if (bossBars.containsKey(kothName)) {
            bossBars.get(kothName).removeAll();
            bossBars.remove(kothName);
        }
        stopBlinkingTitle(kothName);
        // The whole set is cleared, not just this koth's viewers, so every online player can be
        // added again by addPlayerToBossbars.
        playersWithBossbar.clear();
        
        // Iterates over a copy because stopIndividualActionbar removes entries from the map being
        // walked; entries of offline players are skipped and stay in the map.
        for (UUID playerId : new HashSet<>(individualActionbarTasks.keySet())) {
            Player player = Bukkit.getPlayer(playerId);
            if (player != null) {
                stopIndividualActionbar(player);
            }
        }
        
        // Matching is by substring, so cached entries of other koths whose names begin with this
        // name are dropped too and rebuilt on their next use.
        messageCache.entrySet().removeIf(entry -> entry.getKey().contains(":" + kothName));
    }
    
    /**
     * Runs every 5 ticks, stepping frame through 0 to 7 and drawing the waiting title while no one
     * captures.
     */
    private void startAnimatedBossbar(KothData koth) {
        String kothName = koth.getName();
        int taskId = new BukkitRunnable() {
            int frame = 0;
            final String[] animations = {"⣾", "⣽", "⣻", "⢿", "⡿", "⣟", "⣯", "⣷"};
            final String[] colors = {"FF5555", "FFAA00", "FFFF55", "55FF55", "55FFFF", "5555FF", "FF55FF", "FFFFFF"};
            
            @Override
            public void run() {
                // Stops itself once the bar is gone or the koth is inactive, so cleanupBossbar or
                // the end of a koth both end this task.
                if (!bossBars.containsKey(kothName) || !koth.isActive()) {
                    cancel();
                    animationTasks.remove(kothName);
                    return;
                }
                
                BossBar bar = bossBars.get(kothName);
                if (bar == null) {
                    return;
                }
                
                frame = (frame + 1) % animations.length;
                
                // With a capturer present the title is left alone, because updateBossbar writes
                // the capturing title and progress.
                if (koth.getCurrentCapturer() == null) {
                    String waitingMessage = getCachedMessage("bossbar-waiting-animated", kothName, colors[frame], animations[frame]);
                    bar.setTitle(waitingMessage);
                    
                    // getAnimatedColor cycles through seven colours while frame cycles through
                    // eight, so the bar colour shifts by one against the spinner every round.
                    bar.setColor(getAnimatedColor(frame));
                    bar.setProgress(0.0);
                }
                
                // frame only ranges 0 to 7 here, so this is true only at frame 0 and a random
                // style is picked once per eight frames, every 40 ticks.
                if (frame % 10 == 0) {
                    BarStyle[] styles = BarStyle.values();
                    bar.setStyle(styles[random.nextInt(styles.length)]);
                }
            }
        }.runTaskTimer(plugin, 0L, 5L).getTaskId();
        
        animationTasks.put(kothName, taskId);
    }
    
    /**
     * Sends every online player an action bar once per second (20 ticks) until the koth becomes
     * inactive.
     */
    private void startMinimalistActionbar(KothData koth) {
        String kothName = koth.getName();
        int taskId = new BukkitRunnable() {
            public void run() {
                if (!koth.isActive()) {
                    cancel();
                    animationTasks.remove(kothName);
                    return;
                }
                
                for (Player p : Bukkit.getOnlinePlayers()) {
                    String message;
                    
                    // Three cases: capturer online shows the progress message, capturer set but
                    // not online shows the waiting message, and no capturer shows the available
                    // message.
                    if (koth.getCurrentCapturer() != null) {
                        Player capturer = Bukkit.getPlayer(koth.getCurrentCapturer());
                        if (capturer != null) {
                            int remaining = koth.getCaptureTime() - koth.getCaptureProgress();
                            // Example: progress 30 of capture time 120 gives 25 percent, remaining
                            // 90, and filledBars (int)(0.25*10) = 2, so the bar reads two full
                            // blocks then eight light ones.
                            int percentage = (int)((double)koth.getCaptureProgress() / koth.getCaptureTime() * 100);
                            
                            int bars = 10;
                            int filledBars = (int)((percentage / 100.0) * bars);
                            StringBuilder progressBar = new StringBuilder();
                            for (int i = 0; i < bars; i++) {
                                progressBar.append(i < filledBars ? "█" : "░");
                            }
                            
                            message = plugin.getMessageNoPrefix("actionbar-minimalist")
                                .replace("%progress_bar%", progressBar.toString())
                                .replace("%percentage%", String.valueOf(percentage))
                                .replace("%remaining%", String.valueOf(remaining))
                                .replace("%player%", capturer.getName())
                                .replace("%koth%", koth.getName());
                        } else {
                            message = plugin.getMessageNoPrefix("actionbar-minimalist-waiting")
                                .replace("%koth%", koth.getName());
                        }
                    } else {
                        message = plugin.getMessageNoPrefix("actionbar-minimalist-available")
                            .replace("%koth%", koth.getName());
                    }
                    
                    p.spigot().sendMessage(ChatMessageType.ACTION_BAR, 
                        TextComponent.fromLegacyText(KothWars.translateColors(message)));
                }
            }
        }.runTaskTimer(plugin, 0L, 20L).getTaskId();
        
        animationTasks.put(kothName, taskId);
    }
    
    /**
     * Runs every 5 ticks and only sends a message while the capturer is online; otherwise players
     * receive nothing from this task.
     */
    private void startProgressBarActionbar(KothData koth) {
        String kothName = koth.getName();
        int taskId = new BukkitRunnable() {
            int frame = 0;
            public void run() {
                if (!koth.isActive()) {
                    cancel();
                    animationTasks.remove(kothName);
                    return;
                }
                // Advances the four-step spinner once per run, so one full turn takes 20 ticks.
                frame = (frame + 1) % 4;
                String spinner = getSpinner(frame);
                for (Player p : Bukkit.getOnlinePlayers()) {
                    String message = "";
                    if (koth.getCurrentCapturer() != null) {
                        Player capturer = Bukkit.getPlayer(koth.getCurrentCapturer());
                        if (capturer != null) {
                            int remaining = koth.getCaptureTime() - koth.getCaptureProgress();
                            int percentage = (int)((double)koth.getCaptureProgress() / koth.getCaptureTime() * 100);
                            int totalWidth = 20;
                            // Example: 45 percent gives (int)(0.45*20) = 9 green cells and 11 grey
                            // dashes between brackets.
                            int progressWidth = (int)((percentage / 100.0) * totalWidth);
                            StringBuilder bar = new StringBuilder("&7[");
                            for (int i = 0; i < totalWidth; i++) {
                                bar.append(i < progressWidth ? "&a█" : "&7-");
                            }
                            bar.append("&7]");
                            // The & codes of the bar are translated before insertion; the whole
                            // message is then passed through translateColors as well.
                            String barStr = ChatColor.translateAlternateColorCodes('&', bar.toString());
                            message = plugin.getMessageNoPrefix("actionbar-progress-bar")
                                .replace("%spinner%", spinner)
                                .replace("%progress_bar%", barStr)
                                .replace("%percentage%", String.valueOf(percentage))
                                .replace("%player%", capturer.getName())
                                .replace("%remaining%", String.valueOf(remaining))
                                .replace("%koth%", koth.getName());
                            if (!message.isEmpty()) {
                                p.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                                    TextComponent.fromLegacyText(KothWars.translateColors(message)));
                            }
                        }
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 5L).getTaskId();
        animationTasks.put(kothName, taskId);
    }
    
    /**
     * Runs every 3 ticks; particleFrame only increases and drives both the symbol choice and the
     * bar animation.
     */
    private void startParticlesActionbar(KothData koth) {
        String kothName = koth.getName();
        int taskId = new BukkitRunnable() {
            int particleFrame = 0;
            
            public void run() {
                if (!koth.isActive()) {
                    cancel();
                    animationTasks.remove(kothName);
                    return;
                }
                
                particleFrame++;
                for (Player p : Bukkit.getOnlinePlayers()) {
                    String particleEffect = getParticleEffect(particleFrame);
                    
                    if (koth.getCurrentCapturer() != null) {
                        Player capturer = Bukkit.getPlayer(koth.getCurrentCapturer());
                        if (capturer != null) {
                            int remaining = koth.getCaptureTime() - koth.getCaptureProgress();
                            int percentage = (int)((double)koth.getCaptureProgress() / koth.getCaptureTime() * 100);
                            String animatedBar = getAnimatedProgressBar(percentage, particleFrame);
                            
                            String message = plugin.getMessageNoPrefix("actionbar-particles")
                                .replace("%particle_effect%", particleEffect)
                                .replace("%animated_bar%", animatedBar)
                                .replace("%percentage%", String.valueOf(percentage))
                                .replace("%player%", capturer.getName())
                                .replace("%remaining%", String.valueOf(remaining))
                                .replace("%koth%", koth.getName());
                            
                            // With a 3-tick period, every fifth frame means particles spawn about
                            // every 15 ticks, and only for players who also get the capture
                            // message.
                            if (particleFrame % 5 == 0) {
                                spawnActionbarParticles(p);
                            }
                            
                            p.spigot().sendMessage(ChatMessageType.ACTION_BAR, 
                                TextComponent.fromLegacyText(KothWars.translateColors(message)));
                        }
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 3L).getTaskId();
        
        animationTasks.put(kothName, taskId);
    }
    
    /**
     * Only the ANIMATED type is updated here; the action-bar types compute their own text on each
     * tick.
     */
    public void updateBossbar(KothData koth, Player capturer) {
        String bossbarType = koth.getBossbarType();
        int remainingTime = koth.getCaptureTime() - koth.getCaptureProgress();
        int percentage = (int) ((double) koth.getCaptureProgress() / koth.getCaptureTime() * 100);
        // Remaining seconds as minutes and zero-padded seconds, e.g. 75 gives "1:15".
        String timeFormatted = String.format("%d:%02d", remainingTime / 60, remainingTime % 60);
        
        if (bossbarType.equals("ANIMATED")) {
            BossBar bar = bossBars.get(koth.getName());
            if (bar != null) {
                String message = plugin.getMessageNoPrefix("bossbar-animated-capturing")
                    .replace("%player%", capturer.getName())
                    .replace("%koth%", koth.getName())
                    .replace("%percentage%", String.valueOf(percentage))
                    .replace("%remaining%", timeFormatted);
                // The frame comes from the wall clock in 200 ms steps, so it advances
                // independently of the animation task's own counter.
                int frame = (int) (System.currentTimeMillis() / 200) % 8;
                String[] animations = {"⣾", "⣽", "⣻", "⢿", "⡿", "⣟", "⣯", "⣷"};
                String[] colors = {"FF5555", "FFAA00", "FFFF55", "55FF55", "55FFFF", "5555FF", "FF55FF", "FFFFFF"};
                message = message.replace("%animation%", animations[frame]).replace("%color%", colors[frame]);
                bar.setTitle(KothWars.translateColors(message));
                // Clamped to 1.0 because Bukkit rejects boss bar progress outside 0 to 1 with an
                // IllegalArgumentException.
                double progress = Math.min((double) koth.getCaptureProgress() / koth.getCaptureTime(), 1.0);
                bar.setProgress(progress);
                bar.setColor(getProgressColor(percentage));
            }
        }
    }
    
    /**
     * Rebuilds the waiting title without the message cache and resets progress and colour; like
     * updateBossbar it only acts on ANIMATED koths.
     */
    public void updateBossbarWaiting(KothData koth) {
        String bossbarType = koth.getBossbarType();
        String kothName = koth.getName();
        
        if (bossbarType.equals("ANIMATED")) {
            BossBar bar = bossBars.get(kothName);
            if (bar != null) {
                int frame = (int) (System.currentTimeMillis() / 200) % 8;
                String[] animations = {"⣾", "⣽", "⣻", "⢿", "⡿", "⣟", "⣯", "⣷"};
                String[] colors = {"FF5555", "FFAA00", "FFFF55", "55FF55", "55FFFF", "5555FF", "FF55FF", "FFFFFF"};
                
                String waitingMessage = plugin.getMessageNoPrefix("bossbar-waiting-animated")
                    .replace("%name%", kothName)
                    .replace("%animation%", animations[frame])
                    .replace("%color%", colors[frame]);
                
                bar.setTitle(KothWars.translateColors(waitingMessage));
                bar.setProgress(0.0);
                bar.setColor(BarColor.BLUE);
            }
        }
    }
    
    /**
     * After cleanup, clears the action bar and title of every online player so text from the
     * stopped tasks does not linger.
     */
    public void removeBossbar(KothData koth) {
        cleanupBossbar(koth.getName());
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(""));
            p.sendTitle("", "", 0, 0, 0);
            stopIndividualActionbar(p);
        }
    }
    
    /**
     * Sends an empty action bar even when no task was registered for the player.
     */
    private void stopIndividualActionbar(Player player) {
        if (individualActionbarTasks.containsKey(player.getUniqueId())) {
            Bukkit.getScheduler().cancelTask(individualActionbarTasks.get(player.getUniqueId()));
            individualActionbarTasks.remove(player.getUniqueId());
        }
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(""));
    }
    
    /**
     * Spawns through the world, two blocks above the player, so other nearby players see the
     * particles as well.
     */
    private void spawnActionbarParticles(Player player) {
        Location loc = player.getLocation().add(0, 2, 0);
        player.getWorld().spawnParticle(Particle.END_ROD, loc, 3, 0.3, 0.3, 0.3, 0.01);
        player.getWorld().spawnParticle(Particle.FIREWORK, loc, 2, 0.2, 0.2, 0.2, 0.02);
    }
    
    /**
     * Maps the frame to one of four spinner symbols; since frame % 4 is used, the default branch
     * is reached only for negative frames.
     */
    private String getSpinner(int frame) {
        switch(frame % 4) {
            case 0: return "◐";
            case 1: return "◓";
            case 2: return "◑";
            case 3: return "◒";
            default: return "○";
        }
    }
    
    /**
     * Picks one of six symbols from the frame; the default branch is reached only for negative
     * frames.
     */
    private String getParticleEffect(int frame) {
        switch(frame % 6) {
            case 0: return "✦";
            case 1: return "✧";
            case 2: return "★";
            case 3: return "☆";
            case 4: return "☄";
            case 5: return "☀";
            default: return "✨";
        }
    }
    
    /**
     * Filled cells show a wave whose symbol depends on frame plus cell index, so the wave moves as
     * frame grows; example: 30 percent at frame 5 fills 3 cells with indexes 5, 6 and 7, giving
     * "▆▇█" then seven light cells.
     */
    private String getAnimatedProgressBar(int percentage, int frame) {
        int width = 10;
        int filled = (int)((percentage / 100.0) * width);
        StringBuilder bar = new StringBuilder();
        String[] animationFrames = {"▁", "▂", "▃", "▄", "▅", "▆", "▇", "█"};
        for (int i = 0; i < width; i++) {
            if (i < filled) {
                bar.append(animationFrames[(frame + i) % animationFrames.length]);
            } else {
                bar.append("░");
            }
        }
        return bar.toString();
    }
    
    /**
     * Seven colours indexed by frame modulo seven.
     */
    private BarColor getAnimatedColor(int frame) {
        BarColor[] colors = {BarColor.RED, BarColor.GREEN, BarColor.BLUE, BarColor.PURPLE, BarColor.YELLOW, BarColor.WHITE, BarColor.PINK};
        return colors[frame % colors.length];
    }
    
    /**
     * Under 20 percent gives green, 20 to 39 yellow, 40 to 79 red and 80 or more purple.
     */
    private BarColor getProgressColor(int percentage) {
        if (percentage < 20) return BarColor.GREEN;
        if (percentage < 40) return BarColor.YELLOW;
        if (percentage < 60) return BarColor.RED;
        if (percentage < 80) return BarColor.RED;
        return BarColor.PURPLE;
    }
    
    /**
     * Glow is applied only when an outline colour is set, not "NONE", not empty, and glow is
     * enabled; in every other case any glow is removed.
     */
    public void applyGlowEffect(Player player, KothData koth) {
        String outlineColor = koth.getOutlineColor();
        
        // The null check comes first so the equals and isEmpty calls never run on a null colour.
        if (outlineColor != null && !outlineColor.equals("NONE") && !outlineColor.isEmpty() && koth.isGlowEnabled()) {
            plugin.getGlowSystem().applyGlow(player, outlineColor);
        } else {
            plugin.getGlowSystem().removeGlow(player);
        }
    }
    
    public void removeGlowEffect(Player player) {
        plugin.getGlowSystem().removeGlow(player);
    }
    
    /**
     * Draws flames along the four box edges that run along the X axis, using the world of the
     * koth's center; nothing is drawn without a center.
     */
    public void displayParticles(KothData koth) {
        Location center = koth.getCenter();
        if (center == null) return;
        
        double minX = Math.min(koth.getX1(), koth.getX2());
        double maxX = Math.max(koth.getX1(), koth.getX2());
        double minY = Math.min(koth.getY1(), koth.getY2());
        double maxY = Math.max(koth.getY1(), koth.getY2());
        double minZ = Math.min(koth.getZ1(), koth.getZ2());
        double maxZ = Math.max(koth.getZ1(), koth.getZ2());
        
        // Steps two blocks from minX, so maxX itself gets a flame only when the X span is even.
        for (double x = minX; x <= maxX; x += 2) {
            center.getWorld().spawnParticle(Particle.FLAME, x, minY, minZ, 1, 0, 0, 0, 0);
            center.getWorld().spawnParticle(Particle.FLAME, x, maxY, minZ, 1, 0, 0, 0, 0);
            center.getWorld().spawnParticle(Particle.FLAME, x, minY, maxZ, 1, 0, 0, 0, 0);
            center.getWorld().spawnParticle(Particle.FLAME, x, maxY, maxZ, 1, 0, 0, 0, 0);
        }
    }
    
    /**
     * Every 10 ticks toggles the alert title on and off for all online players while remaining
     * time is within the alert time, and cancels itself once that no longer holds.
     */
    public void startBlinkingTitle(KothData koth, Player capturer) {
        stopBlinkingTitle(koth.getName());
        int taskId = new BukkitRunnable() {
            boolean show = true;
            
            @Override
            public void run() {
                // Ending because the koth stopped or lost its capturer clears titles but, unlike
                // the other two exits, leaves the capture manager's alert flag as it is.
                if (!koth.isActive() || koth.getCurrentCapturer() == null) {
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        p.sendTitle("", "", 0, 0, 0);
                    }
                    cancel();
                    titleBlinkTasks.remove(koth.getName());
                    return;
                }
                
                Player currentCapturer = Bukkit.getPlayer(koth.getCurrentCapturer());
                // A capturer who is offline or dead ends the blink and resets the alert flag so
                // the alert can be shown again later.
                if (currentCapturer == null || currentCapturer.isDead()) {
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        p.sendTitle("", "", 0, 0, 0);
                    }
                    cancel();
                    titleBlinkTasks.remove(koth.getName());
                    plugin.getKothManager().getCaptureManager().setAlertShown(koth.getName(), false);
                    return;
                }
                
                int timeRemaining = koth.getCaptureTime() - koth.getCaptureProgress();
                if (timeRemaining <= koth.getAlertTime()) {
                    String titleText = plugin.getMessageNoPrefix("alert-title");
                    String subtitleText = plugin.getMessageNoPrefix("alert-subtitle").replace("%player%", currentCapturer.getName());
                    
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        if (show) {
                            // The title stays 15 ticks with no fade, longer than the 10-tick
                            // period, so the next run's empty title is what hides it, giving about
                            // ten ticks on and ten off.
                            p.sendTitle(titleText, subtitleText, 0, 15, 0);
                        } else {
                            p.sendTitle("", "", 0, 15, 0);
                        }
                    }
                    show = !show;
                } else {
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        p.sendTitle("", "", 0, 0, 0);
                    }
                    cancel();
                    titleBlinkTasks.remove(koth.getName());
                    plugin.getKothManager().getCaptureManager().setAlertShown(koth.getName(), false);
                }
            }
        }.runTaskTimer(plugin, 0L, 10L).getTaskId();
        
        titleBlinkTasks.put(koth.getName(), taskId);
    }
    
    public void stopBlinkingTitle(KothData koth) {
        stopBlinkingTitle(koth.getName());
    }
    
    /**
     * Titles are cleared only when a task was registered for this name; otherwise nothing is sent.
     */
    private void stopBlinkingTitle(String kothName) {
        if (titleBlinkTasks.containsKey(kothName)) {
            Bukkit.getScheduler().cancelTask(titleBlinkTasks.get(kothName));
            titleBlinkTasks.remove(kothName);
            
            for (Player p : Bukkit.getOnlinePlayers()) {
                p.sendTitle("", "", 0, 0, 0);
            }
        }
    }
    
    /**
     * Plays the three configured sounds to each online player, the second 5 ticks and the third 10
     * ticks after the first.
     */
    public void playAlertSounds() {
        String sound1Name = plugin.getConfig().getString("alert.sounds.sound1", "ENTITY_ENDER_DRAGON_AMBIENT");
        String sound2Name = plugin.getConfig().getString("alert.sounds.sound2", "ENTITY_EVOKER_PREPARE_ATTACK");
        String sound3Name = plugin.getConfig().getString("alert.sounds.sound3", "ITEM_FIRECHARGE_USE");
        float volume = (float) plugin.getConfig().getDouble("alert.sounds.volume", 0.5);
        float pitch = (float) plugin.getConfig().getDouble("alert.sounds.pitch", 1.0);
        
        for (Player p : Bukkit.getOnlinePlayers()) {
            // The names are resolved inside the loop, so an invalid name throws before that player
            // hears anything, logs a single warning and ends the loop for everyone; with no
            // players online the names are never checked.
            try {
                Sound sound1Enum = Sound.valueOf(sound1Name);
                Sound sound2Enum = Sound.valueOf(sound2Name);
                Sound sound3Enum = Sound.valueOf(sound3Name);
                p.playSound(p.getLocation(), sound1Enum, volume, pitch);
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    p.playSound(p.getLocation(), sound2Enum, volume, pitch);
                }, 5L);
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    p.playSound(p.getLocation(), sound3Enum, volume, pitch);
                }, 10L);
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid alert sound in config.yml: " + e.getMessage());
                break;
            }
        }
    }
    
    /**
     * Starts a once-per-second task that is not stored or cancelled anywhere in this class.
     */
    public void startScoreboardTask() {
        new BukkitRunnable() {
            public void run() {
                // When disabled the tick returns at once, leaving any sidebar already shown in
                // place.
                if (!plugin.getScoreboardConfig().getBoolean("enabled", true)) {
                    return;
                }
                
                for (Player player : Bukkit.getOnlinePlayers()) {
                    boolean showScoreboard = false;
                    KothData activeKoth = null;
                    
                    // The first active koth in the map's iteration order that is in range wins;
                    // later ones are not checked for this player.
                    for (KothData koth : plugin.getKothManager().getAllKoths().values()) {
                        if (!koth.isActive()) continue;
                        
                        Location center = koth.getCenter();
                        // World names are compared first because Location.distance throws when the
                        // two locations are in different worlds.
                        if (center != null && player.getWorld().getName().equals(center.getWorld().getName())) {
                            // With distance-check off, any player in the same world as an active
                            // koth gets the sidebar.
                            if (!plugin.getScoreboardConfig().getBoolean("distance-check", true) || 
                                player.getLocation().distance(center) <= plugin.getScoreboardConfig().getInt("distance", 5)) {
                                showScoreboard = true;
                                activeKoth = koth;
                                break;
                            }
                        }
                    }
                    
                    if (showScoreboard) {
                        updateScoreboard(player, activeKoth);
                    } else {
                        removeScoreboard(player);
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }
    
    /**
     * Reuses the player's objective when one exists, otherwise saves the current board and
     * installs a new one, then rewrites every line from the config.
     */
    private void updateScoreboard(Player player, KothData koth) {
        Objective objective;
        Scoreboard board;
        
        if (playerScoreboards.containsKey(player.getUniqueId())) {
            objective = playerScoreboards.get(player.getUniqueId());
            board = objective.getScoreboard();
            
            // A null board means the objective was unregistered; the entry is dropped and the next
            // tick builds a fresh sidebar.
            if (board == null) {
                playerScoreboards.remove(player.getUniqueId());
                return;
            }
            
            // All scores are reset before writing so that lines whose text changed since the last
            // tick do not stay behind.
            for (String entry : new HashSet<>(board.getEntries())) {
                board.resetScores(entry);
            }
        } else {
            // The original board is saved only once, so rebuilding the sidebar never overwrites it
            // with this class's own board.
            if (!originalScoreboards.containsKey(player.getUniqueId())) {
                originalScoreboards.put(player.getUniqueId(), player.getScoreboard());
            }
            
            board = Bukkit.getScoreboardManager().getNewScoreboard();
            
            String configTitle = plugin.getScoreboardConfig().getString("title", "§6Koth Wars");
            objective = board.registerNewObjective("koth_wars", "dummy", KothWars.translateColors(configTitle));
            objective.setDisplaySlot(DisplaySlot.SIDEBAR);
            
            player.setScoreboard(board);
            playerScoreboards.put(player.getUniqueId(), objective);
        }
        
        // The title is applied on every tick, so a changed config title appears without rebuilding
        // the board.
        String title = plugin.getScoreboardConfig().getString("title", "§6Koth Wars");
        objective.setDisplayName(KothWars.translateColors(title));
        
        List<String> lines = new ArrayList<>(plugin.getScoreboardConfig().getStringList("lines"));
        // Scores count down from the line count so the first configured line sits at the top; with
        // three lines the scores are 3, 2 and 1.
        int score = lines.size();

        for (String line : lines) {
            String processedLine = line
                    .replace("%koth_name%", koth != null ? koth.getName() : "None")
                    .replace("%capturer%", koth != null && koth.getCurrentCapturer() != null ? 
                            Bukkit.getOfflinePlayer(koth.getCurrentCapturer()).getName() : "None")
                    .replace("%progress%", koth != null ? String.valueOf(koth.getCaptureProgress()) : "0")
                    .replace("%total%", koth != null ? String.valueOf(koth.getCaptureTime()) : "0")
                    .replace("%percentage%", koth != null ? 
                            String.valueOf((int) ((double) koth.getCaptureProgress() / koth.getCaptureTime() * 100)) : "0")
                    .replace("%date%", ZonedDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
            
            String coloredLine = KothWars.translateColors(processedLine);
            // Blank lines become one space; together with the padding below, two blank lines
            // become " " and "  ".
            if (coloredLine.trim().isEmpty()) {
                coloredLine = " ";
            }
            // Scoreboard entries must be unique, so duplicates are padded with spaces
            String finalLine = coloredLine;
            while (board.getEntries().contains(finalLine)) {
                finalLine += " ";
            }
            
            objective.getScore(finalLine).setScore(score);
            score--;
        }
    }
    
    /**
     * Restores the saved board when one exists, then unregisters a koth_wars objective from
     * whichever board the player now has.
     */
    private void removeScoreboard(Player player) {
        if (originalScoreboards.containsKey(player.getUniqueId())) {
            player.setScoreboard(originalScoreboards.get(player.getUniqueId()));
            originalScoreboards.remove(player.getUniqueId());
        }
        
        Scoreboard board = player.getScoreboard();
        if (board != null) {
            Objective objective = board.getObjective("koth_wars");
            if (objective != null) {
                objective.unregister();
            }
        }
        playerScoreboards.remove(player.getUniqueId());
    }
    
    /**
     * After restoring each online player, both maps are cleared, which also drops saved boards of
     * players who are offline.
     */
    public void removeAllScoreboards() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            removeScoreboard(p);
        }
        playerScoreboards.clear();
        originalScoreboards.clear();
    }
}
