package zenvefen.kw2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import zenvefen.kw2.api.EventDispatcher;
import zenvefen.kw2.data.KothData;
import zenvefen.kw2.sp.KothCaptureController;
import zenvefen.kw2.sp.KothChecker;
import zenvefen.kw2.sp.ScheduleManager;
import zenvefen.kw2.sp.SelectionManager;
import zenvefen.kw2.sp.DisplayManager;

/**
 * Keeps every KOTH in memory, keyed by its name with colour codes removed, and builds the
 * selection, capture, schedule and display helpers that all share the plugin.
 */
public class KothManager {
    
    private final KothWars plugin;
    private final Map<String, KothData> koths;
    private final SelectionManager selectionManager;
    private final KothCaptureController captureManager;
    private final ScheduleManager scheduleManager;
    private final DisplayManager visualManager;
    private final KothChecker kothChecker;
    
    public KothManager(KothWars plugin) {
        this.plugin = plugin;
        this.koths = new HashMap<>();
        this.selectionManager = new SelectionManager(plugin);
        this.captureManager = new KothCaptureController(plugin);
        this.scheduleManager = new ScheduleManager(plugin);
        this.visualManager = new DisplayManager(plugin);
        this.kothChecker = new KothChecker(plugin);
        
        // KOTHs are loaded before the repeating tasks start, so the first run of each task already
        // sees the full map.
        loadKoths();
        
        captureManager.startCaptureTask();
        scheduleManager.startScheduleTask();
        visualManager.startScoreboardTask();
    }
    
    public void loadKoths() {
        // Clearing first makes a repeated load replace the map rather than merge into it.
        koths.clear();
        List<KothData> loaded = plugin.getDB().loadAllKoths();
        for (KothData k : loaded) {
            koths.put(k.getName(), k);
            // A KOTH stored as active is reset to inactive and saved at once, so loading never
            // resumes a capture.
            if (k.isActive()) {
                k.setActive(false);
                plugin.getDB().saveKoth(k);
            }
        }
        // Recalculate all next start timestamps on load
        scheduleManager.recalculateAllNextStarts(koths.values());
    }
    
    public void createKoth(String name, Player creator) {
        // Strips lower-case section-sign and ampersand colour codes, e.g. "&cHill" becomes "Hill";
        // upper-case codes such as "&C" are kept.
        String cleanName = name.replaceAll("§[0-9a-fk-or]", "").replaceAll("&[0-9a-fk-or]", "");
        // The duplicate check runs on the stripped name, so "&aHill" clashes with an existing
        // "Hill".
        if (koths.containsKey(cleanName)) {
            creator.sendMessage(getMessage("koth-already-exists"));
            return;
        }
        
        KothData k = new KothData(cleanName, plugin);
        k.setCreator(creator.getUniqueId());
        koths.put(cleanName, k);
        plugin.getDB().saveKoth(k);
        
        // Dispatch event for Bukkit events
        plugin.getEventDispatcher().dispatchKothCreated(k, creator);
        
        selectionManager.giveSelectionTool(creator, cleanName);
        scheduleManager.recalculateAllNextStarts(); // Update schedules
    }
    
    /**
     * Renames a KOTH while preserving all rewards, config, and settings
     * @param oldName The current name of the KOTH
     * @param newName The new name for the KOTH
     * @param player The player performing the rename (for messages)
     */
    public void renameKoth(String oldName, String newName, Player player) {
        // Validate old KOTH exists
        KothData oldKoth = koths.get(oldName);
        // Both names are used as given here, with no colour stripping as in createKoth and
        // getKoth.
        if (oldKoth == null) {
            player.sendMessage(getMessage("koth-not-found"));
            return;
        }
        
        // Validate new name doesn't already exist
        if (koths.containsKey(newName)) {
            player.sendMessage(getMessage("koth-already-exists"));
            return;
        }
        
        // Safety check: KOTH must not be active
        if (oldKoth.isActive()) {
            player.sendMessage(getMessage("koth-rename-active"));
            return;
        }
        
        // Create a deep copy of the KOTH with the new name
        KothData newKoth = new KothData(oldKoth, newName, plugin);
        
        // Deep copy rewards using cloning methods
        // All reward data is cloned to ensure independence
        for (Map.Entry<Integer, List<byte[]>> entry : oldKoth.getRewardItemsRaw().entrySet()) {
            int slot = entry.getKey();
            List<byte[]> oldItems = entry.getValue();
            // Lists the copy constructor already placed under a slot are cleared and refilled, so
            // every copied slot ends up matching the old KOTH exactly.
            List<byte[]> newItems = newKoth.getRewardItemsRaw().get(slot);
            if (newItems == null) {
                newItems = new ArrayList<>();
                newKoth.getRewardItemsRaw().put(slot, newItems);
            }
            newItems.clear();
            for (byte[] data : oldItems) {
                // Each serialized item array is cloned, so later edits to one KOTH's byte arrays
                // never change the other's.
                newItems.add(data.clone()); // Deep copy via clone
            }
        }
        
        // Copy command rewards (strings are immutable, but create new lists)
        for (Map.Entry<Integer, List<String>> entry : oldKoth.getRewardCommands().entrySet()) {
            int slot = entry.getKey();
            List<String> oldCommands = entry.getValue();
            List<String> newCommands = newKoth.getRewardCommands().get(slot);
            if (newCommands == null) {
                newCommands = new ArrayList<>();
                newKoth.getRewardCommands().put(slot, newCommands);
            }
            newCommands.clear();
            newCommands.addAll(oldCommands); // Strings are immutable
        }
        
        // Copy active slots
        newKoth.getActiveRewardSlots().clear();
        newKoth.getActiveRewardSlots().addAll(oldKoth.getActiveRewardSlots());
        
        // Remove old name from memory
        koths.remove(oldName);
        
        // Register new name in memory
        koths.put(newName, newKoth);
        
        // Delete old name from database
        plugin.getDB().deleteKoth(oldName);
        
        // Save new name to database
        plugin.getDB().saveKoth(newKoth);
        
        // Force API cache update
        plugin.getAPI().refreshCache();
        
        // Send success message
        player.sendMessage(getMessage("koth-renamed")
            .replace("%old%", oldName)
            .replace("%new%", newName));
        
        // Recalculate schedules
        scheduleManager.recalculateAllNextStarts();
    }
    
    public void startKoth(String name, Player p) {
        captureManager.startKoth(name, p);
    }
    
    public void stopKoth(String name, Player p) {
        captureManager.stopKoth(name, p);
    }
    
    public void cleanupKoth(KothData k) {
        captureManager.cleanupForKoth(k);
    }
    
    public void removeKoth(String name, Player p) {
        // The name is looked up as given, without colour stripping.
        if (!koths.containsKey(name)) {
            p.sendMessage(getMessage("koth-not-found"));
            return;
        }
        
        KothData k = koths.get(name);
        
        if (k.isActive()) {
            p.sendMessage(getMessage("koth-cannot-remove-active"));
            return;
        }
        
        // Dispatch event for Bukkit events
        plugin.getEventDispatcher().dispatchKothDeleted(k, p);
        
        koths.remove(name);
        plugin.getDB().deleteKoth(name);
        
        p.sendMessage(getMessage("koth-removed").replace("%name%", name));
        
        scheduleManager.recalculateAllNextStarts(); // Update schedules
    }
    
    /**
     * Executes rewards for a KOTH when a capturer wins
     * 
     * @param koth The KOTH that was captured
     * @param player The player who captured it
     */
    public void executeRewards(KothData koth, Player player) {
        // Get clan members for clan rewards
        List<Player> targets = plugin.getClanManager().getClanMembers(player);
        
        // Determine which rewards to execute
        List<Integer> slotsToExecute = new ArrayList<>(koth.getActiveRewardSlots());
        
        // If Execute All Rewards is OFF, use only the first active slot
        if (!koth.isExecuteAllRewards() && slotsToExecute.size() > 1) {
            // With execute-all off, only the first slot in the active slots' iteration order is
            // paid out.
            slotsToExecute = Collections.singletonList(slotsToExecute.iterator().next());
        }
        
        // Execute rewards for each slot
        for (int slot : slotsToExecute) {
            // Get commands for the slot
            List<String> commands = new ArrayList<>(koth.getRewardCommandsForSlot(slot));
            
            // Random Order applies to commands
            if (koth.isRandomOrder()) {
                // Shuffled once per slot, so every target in this slot gets the commands in the
                // same order.
                Collections.shuffle(commands);
            }
            
            // Execute commands for each target player
            for (Player target : targets) {
                for (String command : commands) {
                    // Replace %player% with the target player's name
                    String processed = command.replace("%player%", target.getName());
                    
                    // Execute command via console
                    Bukkit.dispatchCommand(
                        Bukkit.getConsoleSender(), 
                        processed
                    );
                }
                
                // Give items to the player (cloned for each player)
                List<ItemStack> items = koth.getRewardItemsForSlot(slot);
                for (ItemStack item : items) {
                    // Clone item to ensure independence between players
                    HashMap<Integer, ItemStack> leftover = 
                        target.getInventory().addItem(item.clone());
                    
                    // If inventory is full, drop remaining items
                    if (!leftover.isEmpty()) {
                        for (ItemStack drop : leftover.values()) {
                            // Items that did not fit drop at the target's own location, so nothing
                            // is lost on a full inventory.
                            target.getWorld().dropItemNaturally(
                                target.getLocation(), 
                                drop
                            );
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Calculates the total number of individual rewards for a KOTH
     * Includes both commands and items from all active slots
     * 
     * @param koth The KOTH to calculate rewards for
     * @return Total number of individual rewards
     */
    public int calculateTotalRewards(KothData koth) {
        // Counts list entries, not item amounts, over all active slots whatever the execute-all
        // setting; e.g. one slot with 2 commands and 3 item stacks gives 5.
        int totalRewards = 0;
        
        // Sum up rewards from all active slots
        for (int slot : koth.getActiveRewardSlots()) {
            // Count commands in this slot
            totalRewards += koth.getRewardCommandsForSlot(slot).size();
            
            // Count items in this slot
            totalRewards += koth.getRewardItemsForSlot(slot).size();
        }
        
        return totalRewards;
    }
    
    public KothData getKoth(String name) {
        // Applies the same stripping as createKoth, so "&cHill" finds the KOTH stored as "Hill".
        String cleanName = name.replaceAll("§[0-9a-fk-or]", "").replaceAll("&[0-9a-fk-or]", "");
        return koths.get(cleanName);
    }
    
    public Map<String, KothData> getAllKoths() {
        // A read-only view; later changes made through this manager still show through it.
        return Collections.unmodifiableMap(koths);
    }
    
    public void updateKoth(KothData k) {
        KothData existing = koths.get(k.getName());
        // The clamp applies only when the stored KOTH is active and the capture time has changed.
        if (existing != null && existing.isActive()) {
            // If capture time is being changed while KOTH is active, 
            // capture progress might exceed the new capture time
            if (existing.getCaptureTime() != k.getCaptureTime()) {
                // Log the change for debugging if enabled
                if (plugin.getConfig().getBoolean("debug-mode", false)) {
                    plugin.getLogger().info("KOTH " + k.getName() + " capture time changed from " + 
                        existing.getCaptureTime() + " to " + k.getCaptureTime() + " while active");
                }
                
                // Cap progress to the new capture time
                if (k.getCaptureProgress() > k.getCaptureTime()) {
                    k.setCaptureProgress(k.getCaptureTime());
                }
            }
        }
        
        koths.put(k.getName(), k);
        plugin.getDB().saveKoth(k);
        scheduleManager.recalculateAllNextStarts(); // Update schedules
    }
    
    /**
     * Memory only; the change is lost on the next load unless updateKoth or a save follows.
     */
    public void updateKothState(KothData k) {
        // Only update memory, don't save to database
        koths.put(k.getName(), k);
    }
    
    public SelectionManager getSelectionManager() {
        return selectionManager;
    }
    
    public KothCaptureController getCaptureManager() {
        return captureManager;
    }
    
    public ScheduleManager getScheduleManager() {
        return scheduleManager;
    }
    
    public DisplayManager getVisualManager() {
        return visualManager;
    }
    
    public KothChecker getKothChecker() {
        return kothChecker;
    }
    
    /**
     * Gets the EventDispatcher for dispatching custom Bukkit events.
     * This is used internally by KothWars to notify listeners about KOTH lifecycle events.
     * 
     * @return The EventDispatcher instance
     */
    public EventDispatcher getEventDispatcher() {
        return plugin.getEventDispatcher();
    }
    
    public void handlePointSelection(Player p, Location l, int point) {
        selectionManager.handlePointSelection(p, l, point);
    }
    
    public void cancelSelection(Player p) {
        selectionManager.cancelSelection(p);
    }
    
    public void removeSelectionTool(Player p) {
        selectionManager.removeSelectionTool(p);
    }
    
    private String getMessage(String path) {
        return plugin.getMessage(path);
    }
}
