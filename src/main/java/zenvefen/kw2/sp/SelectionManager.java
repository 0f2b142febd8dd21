/*
 * Runs a per-player, two-corner selection of a KOTH zone. It uses a marked blaze rod, particle
 * previews, and writes the chosen box into the matching KothData. giveSelectionTool registers a
 * PointSelection and starts a repeating particle task. handlePointSelection stores each corner
 * shifted by (0.5, 1, 0.5), refreshes the tool lore and draws previews. Once both corners are in
 * one world, it schedules finishPointSelection 60 ticks later. All state lives in four maps keyed
 * by player UUID, and both repeating tasks stop themselves once the player's entry leaves
 * pointSelections. finishPointSelection and cancelSelection cancel the tasks early and take the
 * tool back.
 */
package zenvefen.kw2.sp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitRunnable;

import zenvefen.kw2.KothWars;
import zenvefen.kw2.data.KothData;

public class SelectionManager {
    
    private final KothWars plugin;
    /**
     * Active selection per player. Its presence is what keeps both repeating particle tasks alive,
     * and a delayed save only runs if this map still holds the same PointSelection object.
     */
    private final Map<UUID, PointSelection> pointSelections;
    /**
     * Scheduler task ids of the hand and corner marker loop from startSelectionParticles, kept so
     * they can be cancelled when a selection ends or restarts.
     */
    private final Map<UUID, Integer> selectionParticleTasks;
    /**
     * Unshifted location of the player's most recent click, written on every handled click and
     * cleared when a selection is finished or cancelled.
     */
    private final Map<UUID, Location> lastSelectionLocation;
    /**
     * Scheduler task ids of the box outline preview, so that a new preview or the end of a
     * selection can cancel the running one.
     */
    private final Map<UUID, Integer> areaPreviewTasks;
    
    public SelectionManager(KothWars plugin) {
        this.plugin = plugin;
        this.pointSelections = new HashMap<>();
        this.selectionParticleTasks = new HashMap<>();
        this.lastSelectionLocation = new HashMap<>();
        this.areaPreviewTasks = new HashMap<>();
    }
    
    /**
     * The display name set here is the only thing updateToolLore and removeSelectionTool match on
     * besides the BLAZE_ROD type, so the three strings must stay identical. Calling this again for
     * a player replaces their selection with a fresh one, and any pending save from the old
     * selection then finds a different object and does nothing.
     */
    public void giveSelectionTool(Player player, String kothName) {
        ItemStack selectionTool = new ItemStack(Material.BLAZE_ROD);
        ItemMeta meta = selectionTool.getItemMeta();
        
        meta.setDisplayName(KothWars.translateColors("&#FF6B35✦ KOTH Zone Selector ✦"));
        
        List<String> lore = new ArrayList<>();
        lore.add(KothWars.translateColors("&#8D99AESelecting zone for:"));
        lore.add(KothWars.translateColors("&#FFD166" + kothName));
        lore.add("");
        lore.add(KothWars.translateColors("&#06D6A0Left Click: &#FFFFFFSet first point"));
        lore.add(KothWars.translateColors("&#118AB2Right Click: &#FFFFFFSet second point"));
        lore.add(KothWars.translateColors("&#EF476FShift + Right Click: &#FFFFFFCancel selection"));
        lore.add("");
        lore.add(KothWars.translateColors("&#AAAAAASelect two opposite corners"));
        lore.add(KothWars.translateColors("&#AAAAAADefining the KOTH area"));
        
        meta.setLore(lore);
        meta.setUnbreakable(true);
        meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        selectionTool.setItemMeta(meta);
        
        // Remove any existing selection tool
        removeSelectionTool(player);
        
        player.getInventory().addItem(selectionTool);
        
        // The new selection starts with both corners null, and put() overwrites any previous
        // selection for this player.
        PointSelection selection = new PointSelection(kothName);
        pointSelections.put(player.getUniqueId(), selection);
        
        // Started after the selection is registered, because the task cancels itself on its first
        // run if the player has no entry in pointSelections.
        startSelectionParticles(player, selection);
        
        player.sendMessage(KothWars.translateColors(plugin.getMessage("point-selection-started")));
    }
    
    /**
     * Expects point to be 1 or 2. Any other value sets no corner but still plays the sound, spawns
     * particles, records the click and runs the completion check below.
     */
    public void handlePointSelection(Player player, Location location, int point) {
        PointSelection selection = pointSelections.get(player.getUniqueId());
        // Clicks from players without an active selection are ignored entirely.
        if (selection == null) return;
        
        Sound sound = point == 1 ? 
            Sound.BLOCK_NOTE_BLOCK_PLING : Sound.BLOCK_NOTE_BLOCK_BELL;
        float pitch = point == 1 ? 1.0f : 1.5f;
        player.playSound(player.getLocation(), sound, SoundCategory.PLAYERS, 0.3f, pitch);
        
        spawnSelectionParticles(location, point == 1 ? Particle.END_ROD : Particle.END_ROD);
        
        if (point == 1) {
            // The corner is a clone, so the caller's location is not changed, then shifted to the
            // middle of the block and one up. For example, (10, 64, -5) is stored as (10.5, 65,
            // -4.5), while the chat coordinates below still show the unshifted 10.0, 64.0, -5.0.
            selection.point1 = location.clone();
            selection.point1.add(0.5, 1, 0.5);
            
            updateToolLore(player, selection);
            
            String coords = KothWars.translateColors(plugin.getMessage("point1-set-coords")
                    .replace("%x%", String.format("%.1f", location.getX()))
                    .replace("%y%", String.format("%.1f", location.getY()))
                    .replace("%z%", String.format("%.1f", location.getZ())));
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(coords));
            
            player.sendMessage(KothWars.translateColors(plugin.getMessage("point1-set")));
            
            // With the other corner already present, the full box preview starts. Otherwise only a
            // one-off ring marks this corner.
            if (selection.point2 != null) {
                showAreaPreview(player, selection);
            } else {
                showSinglePointPreview(player, location, "A");
            }
            
        } else if (point == 2) {
            selection.point2 = location.clone();
            selection.point2.add(0.5, 1, 0.5);
            
            updateToolLore(player, selection);
            
            String coords = KothWars.translateColors(plugin.getMessage("point2-set-coords")
                    .replace("%x%", String.format("%.1f", location.getX()))
                    .replace("%y%", String.format("%.1f", location.getY()))
                    .replace("%z%", String.format("%.1f", location.getZ())));
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(coords));
            
            player.sendMessage(KothWars.translateColors(plugin.getMessage("point2-set")));
            
            if (selection.point1 != null) {
                showAreaPreview(player, selection);
            } else {
                showSinglePointPreview(player, location, "B");
            }
        }
        
        lastSelectionLocation.put(player.getUniqueId(), location);
        
        // Completion check, run after either corner changes, only once both corners exist.
        if (selection.point1 != null && selection.point2 != null) {
            // Worlds are compared by name. On a mismatch the selection stays open with both
            // corners set, so the player can re-pick one of them and no save is scheduled.
            if (!selection.point1.getWorld().getName().equals(selection.point2.getWorld().getName())) {
                player.sendMessage(KothWars.translateColors(plugin.getMessage("points-different-worlds")));
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 
                    SoundCategory.PLAYERS, 0.3f, 1.0f);
                return;
            }
            
            // Each click that leaves both corners set schedules another timer, and re-picking does
            // not postpone the first one. The earliest timer saves whatever corners are current
            // when it fires, and later timers find the selection removed and skip.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // Identity check, so a timer from a selection that was cancelled, finished or
                // replaced by a new giveSelectionTool call never saves.
                if (pointSelections.get(player.getUniqueId()) == selection) {
                    finishPointSelection(player, selection);
                }
            }, 60L); // 3 seconds
        }
    }
    
    /**
     * Saves only if the KOTH still exists and both corners are set. If the KOTH is missing,
     * nothing is saved, but the tool and selection are still removed, and the particle tasks then
     * end themselves on their next run. A world mismatch returns before any cleanup, leaving the
     * selection active.
     */
    public void finishPointSelection(Player player, PointSelection selection) {
        KothData koth = plugin.getKothManager().getKoth(selection.kothName);
        if (koth != null && selection.point1 != null && selection.point2 != null) {
            if (!selection.point1.getWorld().getName().equals(selection.point2.getWorld().getName())) {
                player.sendMessage(KothWars.translateColors(plugin.getMessage("points-different-worlds")));
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 
                    SoundCategory.PLAYERS, 0.3f, 1.0f);
                return;
            }
            
            // The world is stored by name and the corners are copied as the shifted doubles,
            // unsorted, so x1 may be larger than x2.
            koth.setWorld(selection.point1.getWorld().getName());
            koth.setX1(selection.point1.getX());
            koth.setY1(selection.point1.getY());
            koth.setZ1(selection.point1.getZ());
            koth.setX2(selection.point2.getX());
            koth.setY2(selection.point2.getY());
            koth.setZ2(selection.point2.getZ());
            
            plugin.getKothManager().updateKoth(koth);
            
            player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 
                SoundCategory.PLAYERS, 0.5f, 1.0f);
            
            // Midpoint of the two corners. For (10.5, 65, -4.5) and (20.5, 70, 5.5) it is (15.5,
            // 67.5, 0.5).
            Location center = new Location(selection.point1.getWorld(),
                (selection.point1.getX() + selection.point2.getX()) / 2,
                (selection.point1.getY() + selection.point2.getY()) / 2,
                (selection.point1.getZ() + selection.point2.getZ()) / 2);
            
            // 18 firework particles at angles 0 to 170 degrees. With count 0, Bukkit treats the
            // offsets (cos, 0.3, sin) as a direction and 0.3 as speed, so they fly outward in a
            // half fan.
            for (int i = 0; i < 180; i += 10) {
                double angle = Math.toRadians(i);
                double x = Math.cos(angle);
                double z = Math.sin(angle);
                selection.point1.getWorld().spawnParticle(Particle.FIREWORK, center.getX(), 
                    center.getY(), center.getZ(), 0, x, 0.3, z, 0.3);
            }
            
            // Four flat rings of radius 0.5, 1.0, 1.5 and 2.0 with 15 points each, 60 END_ROD
            // particles in total, at the centre's height.
            for (double r = 0.5; r <= 2; r += 0.5) {
                for (int i = 0; i < 15; i++) {
                    double angle = (2 * Math.PI * i) / 15;
                    double x = Math.cos(angle) * r;
                    double z = Math.sin(angle) * r;
                    selection.point1.getWorld().spawnParticle(Particle.END_ROD,
                        center.getX() + x, center.getY(), center.getZ() + z,
                        1, 0, 0, 0, 0);
                }
            }
            
            // Fade in 10 ticks, stay 60, fade out 20.
            player.sendTitle(
                KothWars.translateColors(plugin.getMessageNoPrefix("selection-title")),
                KothWars.translateColors(plugin.getMessageNoPrefix("selection-subtitle")
                    .replace("%name%", koth.getName())),
                10, 60, 20
            );
            
            player.sendMessage(KothWars.translateColors(plugin.getMessage("koth-points-set")
                    .replace("%name%", koth.getName())));
            
            // Cancelled here so no marker is drawn after the success effects. Otherwise the tasks
            // would still run once more before noticing the removed selection.
            if (selectionParticleTasks.containsKey(player.getUniqueId())) {
                Bukkit.getScheduler().cancelTask(selectionParticleTasks.get(player.getUniqueId()));
                selectionParticleTasks.remove(player.getUniqueId());
            }
            
            if (areaPreviewTasks.containsKey(player.getUniqueId())) {
                Bukkit.getScheduler().cancelTask(areaPreviewTasks.get(player.getUniqueId()));
                areaPreviewTasks.remove(player.getUniqueId());
            }
            
            lastSelectionLocation.remove(player.getUniqueId());
        }
        
        removeSelectionTool(player);
        pointSelections.remove(player.getUniqueId());
    }
    
    /**
     * Does nothing for players without a selection. Otherwise it performs the same cleanup as a
     * successful finish, without writing to the KothData.
     */
    public void cancelSelection(Player player) {
        PointSelection selection = pointSelections.get(player.getUniqueId());
        if (selection != null) {
            player.sendMessage(KothWars.translateColors(plugin.getMessage("selection-cancelled")));
            
            player.playSound(player.getLocation(), Sound.BLOCK_FIRE_EXTINGUISH, 
                SoundCategory.PLAYERS, 0.3f, 1.0f);
            
            Location loc = player.getLocation();
            // 10 bursts of 3 smoke particles each, 30 in total, about one block above the player's
            // feet.
            for (int i = 0; i < 10; i++) {
                player.getWorld().spawnParticle(Particle.SMOKE, 
                    loc.getX(), loc.getY() + 1, loc.getZ(), 
                    3, 0.3, 0.3, 0.3, 0.05);
            }
            
            if (selectionParticleTasks.containsKey(player.getUniqueId())) {
                Bukkit.getScheduler().cancelTask(selectionParticleTasks.get(player.getUniqueId()));
                selectionParticleTasks.remove(player.getUniqueId());
            }
            
            if (areaPreviewTasks.containsKey(player.getUniqueId())) {
                Bukkit.getScheduler().cancelTask(areaPreviewTasks.get(player.getUniqueId()));
                areaPreviewTasks.remove(player.getUniqueId());
            }
            
            removeSelectionTool(player);
            pointSelections.remove(player.getUniqueId());
            lastSelectionLocation.remove(player.getUniqueId());
        }
    }
    
    /**
     * Uses the same (0.5, 1, 0.5) shift as the stored corners, so the effect sits where the corner
     * was saved. It draws a 20-point ring of radius 0.5, then five bursts of particleType at
     * heights 0 to 2 in steps of 0.5, then a firework burst one block up.
     */
    private void spawnSelectionParticles(Location location, Particle particleType) {
        Location center = location.clone().add(0.5, 1, 0.5);
        
        for (int i = 0; i < 20; i++) {
            double angle = (2 * Math.PI * i) / 20;
            double x = Math.cos(angle) * 0.5;
            double z = Math.sin(angle) * 0.5;
            
            location.getWorld().spawnParticle(Particle.END_ROD, 
                center.getX() + x, center.getY(), center.getZ() + z,
                1, 0, 0, 0, 0);
        }
        
        for (double y = 0; y <= 2; y += 0.5) {
            location.getWorld().spawnParticle(particleType,
                center.getX(), center.getY() + y, center.getZ(),
                3, 0.1, 0.1, 0.1, 0);
        }
        
        location.getWorld().spawnParticle(Particle.FIREWORK,
            center.getX(), center.getY() + 1, center.getZ(),
            10, 0.2, 0.2, 0.2, 0.05);
    }
    
    /**
     * A 36-point ring of radius 1.5 around the shifted corner appears at once. The enchant column,
     * 7 bursts from height 0 to 3, follows 5 ticks later on a separate one-shot task.
     */
    private void showSinglePointPreview(Player player, Location location, String pointName) {
        Location center = location.clone().add(0.5, 1, 0.5);
        
        for (int i = 0; i < 36; i++) {
            double angle = (2 * Math.PI * i) / 36;
            double radius = 1.5;
            double x = Math.cos(angle) * radius;
            double z = Math.sin(angle) * radius;
            
            location.getWorld().spawnParticle(Particle.HAPPY_VILLAGER,
                center.getX() + x, center.getY(), center.getZ() + z,
                1, 0, 0, 0, 0);
        }
        
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            for (double y = 0; y <= 3; y += 0.5) {
                location.getWorld().spawnParticle(Particle.ENCHANT,
                    center.getX(), center.getY() + y, center.getZ(),
                    2, 0.1, 0.1, 0.1, 0);
            }
        }, 5L);
    }
    
    /**
     * Draws the box every tick for up to 200 ticks, 10 seconds at 20 ticks per second, or until
     * the player's selection is gone. The runnable reads the live PointSelection, so moving a
     * corner also moves the outline.
     */
    private void showAreaPreview(Player player, PointSelection selection) {
        if (selection.point1 == null || selection.point2 == null) return;
        
        // Any running preview is cancelled before the new one starts. Its id is then overwritten
        // by the put() below.
        if (areaPreviewTasks.containsKey(player.getUniqueId())) {
            Bukkit.getScheduler().cancelTask(areaPreviewTasks.get(player.getUniqueId()));
        }
        
        // One-element array, so the runnable can increment a counter captured from this method.
        final int[] ticks = {0};
        final int DURATION = 200;
        
        int taskId = new BukkitRunnable() {
            @Override
            public void run() {
                // On its own exit the task also removes its map entry, so a later finish or cancel
                // has nothing left to cancel.
                if (ticks[0] >= DURATION || !pointSelections.containsKey(player.getUniqueId())) {
                    cancel();
                    areaPreviewTasks.remove(player.getUniqueId());
                    return;
                }
                
                drawAreaOutline(selection);
                ticks[0]++;
            }
        }.runTaskTimer(plugin, 0L, 1L).getTaskId();
        
        areaPreviewTasks.put(player.getUniqueId(), taskId);
    }
    
    /**
     * Sorts each axis into min and max so the 12 edges and 8 corners come out the same whichever
     * corner was clicked first. For example, X values 20.5 and 10.5 give minX 10.5 and maxX 20.5.
     */
    private void drawAreaOutline(PointSelection selection) {
        double minX = Math.min(selection.point1.getX(), selection.point2.getX());
        double maxX = Math.max(selection.point1.getX(), selection.point2.getX());
        double minY = Math.min(selection.point1.getY(), selection.point2.getY());
        double maxY = Math.max(selection.point1.getY(), selection.point2.getY());
        double minZ = Math.min(selection.point1.getZ(), selection.point2.getZ());
        double maxZ = Math.max(selection.point1.getZ(), selection.point2.getZ());
        
        World world = selection.point1.getWorld();
        
        drawLine(world, minX, minY, minZ, maxX, minY, minZ); // Bottom front
        drawLine(world, minX, maxY, minZ, maxX, maxY, minZ); // Top front
        drawLine(world, minX, minY, maxZ, maxX, minY, maxZ); // Bottom back
        drawLine(world, minX, maxY, maxZ, maxX, maxY, maxZ); // Top back
        drawLine(world, minX, minY, minZ, minX, maxY, minZ); // Left front
        drawLine(world, maxX, minY, minZ, maxX, maxY, minZ); // Right front
        drawLine(world, minX, minY, maxZ, minX, maxY, maxZ); // Left back
        drawLine(world, maxX, minY, maxZ, maxX, maxY, maxZ); // Right back
        drawLine(world, minX, minY, minZ, minX, minY, maxZ); // Bottom left
        drawLine(world, maxX, minY, minZ, maxX, minY, maxZ); // Bottom right
        drawLine(world, minX, maxY, minZ, minX, maxY, maxZ); // Top left
        drawLine(world, maxX, maxY, minZ, maxX, maxY, maxZ); // Top right
        
        drawCornerParticles(world, minX, minY, minZ);
        drawCornerParticles(world, maxX, minY, minZ);
        drawCornerParticles(world, minX, minY, maxZ);
        drawCornerParticles(world, maxX, minY, maxZ);
        drawCornerParticles(world, minX, maxY, minZ);
        drawCornerParticles(world, maxX, maxY, minZ);
        drawCornerParticles(world, minX, maxY, maxZ);
        drawCornerParticles(world, maxX, maxY, maxZ);
    }
    
    /**
     * Spaces particles about half a block apart, with particles + 1 points including both ends. A
     * 10-block edge gives 20 steps and 21 particles. A 0.3-block edge gives 0 steps, raised to 2
     * and so 3 points. The minimum of 2 also keeps a zero-length edge, as in a flat box, from
     * dividing by zero.
     */
    private void drawLine(World world, double x1, double y1, double z1, 
                         double x2, double y2, double z2) {
        double distance = Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2) + Math.pow(z2 - z1, 2));
        int particles = (int) (distance * 2);
        
        if (particles < 2) particles = 2;
        
        for (int i = 0; i <= particles; i++) {
            double t = (double) i / particles;
            double x = x1 + (x2 - x1) * t;
            double y = y1 + (y2 - y1) * t;
            double z = z1 + (z2 - z1) * t;
            
            world.spawnParticle(Particle.DUST,
                x, y, z,
                1, 0, 0, 0, 0,
                new Particle.DustOptions(Color.fromRGB(255, 209, 102), 1.0f));
        }
    }
    
    /**
     * Each corner gets 2 END_ROD particles with a taller vertical spread (0.3) than horizontal,
     * plus 3 dust particles in the same gold colour as the edges.
     */
    private void drawCornerParticles(World world, double x, double y, double z) {
        world.spawnParticle(Particle.END_ROD,
            x, y, z,
            2, 0.1, 0.3, 0.1, 0.05);
        
        world.spawnParticle(Particle.DUST,
            x, y, z,
            3, 0.1, 0.1, 0.1, 0,
            new Particle.DustOptions(Color.fromRGB(255, 209, 102), 1.0f));
    }
    
    /**
     * Repeats every 15 ticks until the player has no selection. It replaces any earlier loop for
     * the player, so at most one marker loop per player is tracked.
     */
    private void startSelectionParticles(Player player, PointSelection selection) {
        if (selectionParticleTasks.containsKey(player.getUniqueId())) {
            Bukkit.getScheduler().cancelTask(selectionParticleTasks.get(player.getUniqueId()));
        }
        
        int taskId = new BukkitRunnable() {
            @Override
            public void run() {
                if (!pointSelections.containsKey(player.getUniqueId())) {
                    cancel();
                    selectionParticleTasks.remove(player.getUniqueId());
                    return;
                }
                
                // Half a block along the view direction and 1.2 up from the feet. getLocation
                // returns a new Location, so adding to it does not move the player.
                Location handLocation = player.getLocation().add(player.getLocation().getDirection().multiply(0.5));
                handLocation.add(0, 1.2, 0);
                
                player.getWorld().spawnParticle(Particle.DUST,
                    handLocation.getX(), handLocation.getY(), handLocation.getZ(),
                    2, 0.1, 0.1, 0.1, 0,
                    new Particle.DustOptions(Color.fromRGB(255, 107, 53), 1.0f));
                
                // Corners are read on each run, so a corner set after the loop started is picked
                // up without restarting it.
                if (selection.point1 != null) {
                    showPersistentPoint(selection.point1, Color.fromRGB(6, 214, 160));
                }
                
                if (selection.point2 != null) {
                    showPersistentPoint(selection.point2, Color.fromRGB(17, 138, 178));
                }
            }
        }.runTaskTimer(plugin, 0L, 15L).getTaskId();
        
        selectionParticleTasks.put(player.getUniqueId(), taskId);
    }
    
    /**
     * The dot's position on a 0.6 radius circle comes from the wall clock in 50 ms steps taken
     * modulo 360 as degrees. For example, time 1000 gives 280 degrees, and with calls about 15
     * ticks apart, consecutive dots land about 15 degrees apart. The END_ROD extra is only emitted
     * when the step count is a multiple of 3.
     */
    private void showPersistentPoint(Location location, Color color) {
        long time = System.currentTimeMillis() / 50L;
        double radius = 0.6;
        double angle = Math.toRadians(time % 360);
        double x = Math.cos(angle) * radius;
        double z = Math.sin(angle) * radius;
        
        location.getWorld().spawnParticle(Particle.DUST,
            location.getX() + x, location.getY(), location.getZ() + z,
            1, 0, 0, 0, 0,
            new Particle.DustOptions(color, 1.2f));
        
        if (time % 3 == 0) {
            location.getWorld().spawnParticle(Particle.END_ROD,
                location.getX(), location.getY(), location.getZ(),
                1, 0.1, 0.3, 0.1, 0.03);
        }
    }
    
    /**
     * Rebuilds the lore from scratch on the first inventory stack matching type and display name,
     * then stops. Coordinates shown are the shifted stored values.
     */
    private void updateToolLore(Player player, PointSelection selection) {
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == Material.BLAZE_ROD && item.hasItemMeta()) {
                ItemMeta meta = item.getItemMeta();
                if (meta.getDisplayName().equals(KothWars.translateColors("&#FF6B35✦ KOTH Zone Selector ✦"))) {
                    List<String> lore = new ArrayList<>();
                    lore.add(KothWars.translateColors("&#8D99AESelecting zone for:"));
                    lore.add(KothWars.translateColors("&#FFD166" + selection.kothName));
                    lore.add("");
                    lore.add(KothWars.translateColors("&#06D6A0Left Click: &#FFFFFFSet first point"));
                    lore.add(KothWars.translateColors("&#118AB2Right Click: &#FFFFFFSet second point"));
                    lore.add(KothWars.translateColors("&#EF476FShift + Right Click: &#FFFFFFCancel selection"));
                    lore.add("");
                    
                    if (selection.point1 != null) {
                        String point1Coords = String.format("X:%.1f Y:%.1f Z:%.1f", 
                            selection.point1.getX(), selection.point1.getY(), selection.point1.getZ());
                        lore.add(KothWars.translateColors("&#06D6A0Point A: &f" + point1Coords));
                    } else {
                        lore.add(KothWars.translateColors("&#EF476FPoint A: Not set"));
                    }
                    
                    if (selection.point2 != null) {
                        String point2Coords = String.format("X:%.1f Y:%.1f Z:%.1f", 
                            selection.point2.getX(), selection.point2.getY(), selection.point2.getZ());
                        lore.add(KothWars.translateColors("&#118AB2Point B: &f" + point2Coords));
                    } else {
                        lore.add(KothWars.translateColors("&#EF476FPoint B: Not set"));
                    }
                    
                    lore.add("");
                    if (selection.point1 != null && selection.point2 != null) {
                        lore.add(KothWars.translateColors("&#06D6A0✓ Both points set!"));
                        lore.add(KothWars.translateColors("&#8D99AEArea will be saved in 3 seconds..."));
                        
                        // Size is the absolute difference of the shifted corners per axis. Corners
                        // at X 10.5 and 20.5 show width 10.0.
                        double width = Math.abs(selection.point1.getX() - selection.point2.getX());
                        double height = Math.abs(selection.point1.getY() - selection.point2.getY());
                        double length = Math.abs(selection.point1.getZ() - selection.point2.getZ());
                        
                        lore.add(KothWars.translateColors("&#FFD166Approximate size:"));
                        lore.add(KothWars.translateColors("&#8D99AEWidth: &f" + String.format("%.1f", width) + 
                            " &#8D99AEHeight: &f" + String.format("%.1f", height) + 
                            " &#8D99AELength: &f" + String.format("%.1f", length)));
                    } else if (selection.point1 == null && selection.point2 == null) {
                        lore.add(KothWars.translateColors("&#EF476FNo points set"));
                        lore.add(KothWars.translateColors("&#8D99AEStart selecting points"));
                    } else {
                        lore.add(KothWars.translateColors("&#FFD166One point set"));
                        lore.add(KothWars.translateColors("&#8D99AESelect the other point"));
                    }
                    
                    meta.setLore(lore);
                    item.setItemMeta(meta);
                    break;
                }
            }
        }
    }
    
    /**
     * Walks every slot index up to getSize() and clears each rod whose display name matches, not
     * just the first one.
     */
    public void removeSelectionTool(Player player) {
        for (int i = 0; i < player.getInventory().getSize(); i++) {
            ItemStack item = player.getInventory().getItem(i);
            if (item != null && item.getType() == Material.BLAZE_ROD && item.hasItemMeta()) {
                ItemMeta meta = item.getItemMeta();
                if (meta.getDisplayName().equals(KothWars.translateColors("&#FF6B35✦ KOTH Zone Selector ✦"))) {
                    player.getInventory().setItem(i, null);
                }
            }
        }
    }
    
    /**
     * Returns the live PointSelection, or null when the player has none. Changes to it affect the
     * running tasks.
     */
    public PointSelection getSelection(UUID uuid) {
        return pointSelections.get(uuid);
    }
    
    public boolean hasSelection(UUID uuid) {
        return pointSelections.containsKey(uuid);
    }
    
    /**
     * kothName is fixed for the selection's life. point1 and point2 stay null until clicked and
     * then hold shifted clones. They are changed in place, which is how the repeating tasks and
     * the delayed save see the latest corners.
     */
    private static class PointSelection {
        final String kothName;
        Location point1;
        Location point2;
        
        PointSelection(String kothName) {
            this.kothName = kothName;
        }
    }
}
