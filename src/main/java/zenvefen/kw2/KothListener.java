/*
 * Routes server events for the KOTH admin panel and for zone play: deaths inside an active zone,
 * clicks in the panel's inventory menus, chat replies to prompts, and clicks with the zone
 * selector wand. Menus are told apart only by their view titles. Each slot number maps to an
 * action that edits a KothData in place, calls updateKoth to store it, and reopens a menu to
 * redraw it. Edits that need typed input close the menu and record a per-player pending entry in
 * GUIManager; onChat then claims the player's next chat message and applies it on the main thread.
 */
package zenvefen.kw2;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.io.BukkitObjectOutputStream;

import zenvefen.kw2.data.KothData;

public class KothListener implements Listener {
    /**
     * Gives access to every manager used here (KOTH, stats, GUI, glow, database) and is the owner
     * passed to the scheduler for tasks.
     */
    private final KothWars plugin;
    /**
     * Accepts 24-hour HH:MM with two-digit fields only: "00:00" through "23:59" match, while
     * "9:30", "24:00" and "12:60" do not.
     */
    private static final Pattern TIME_PATTERN = Pattern.compile("^([01][0-9]|2[0-3]):[0-5][0-9]$");

    public KothListener(KothWars plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Credits the kill and updates capture state for the first active KOTH whose zone contains the
     * victim's location. The break means overlapping zones never count one death twice.
     */
    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent e) {
        Player victim = e.getEntity();
        // getKiller is null when no player caused the death, so stats and the death event are
        // skipped for such deaths.
        Player killer = victim.getKiller();
        
        for (KothData koth : plugin.getKothManager().getAllKoths().values()) {
            if (koth.isActive() && koth.isInZone(victim.getLocation())) {
                if (killer != null) {
                    plugin.getStatsManager().onPlayerKill(killer, victim, koth.getName());
                    
                    plugin.getKothManager().getEventDispatcher().dispatchPlayerDeath(koth, victim, killer);
                }
                // Runs whether or not a player made the kill, so capture state is updated for
                // every death inside the zone.
                plugin.getKothManager().getCaptureManager().handlePlayerDeath(victim, koth);
                break;
            }
        }
    }
    
    /**
     * Cancels every click in a panel menu except in the item editor, then dispatches on the
     * colored title. The cancel comes before the empty-slot check, so clicks on empty slots in
     * locked menus are blocked as well.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player)) return;
        
        Player player = (Player) e.getWhoClicked();
        String title = e.getView().getTitle();
        String strippedTitle = ChatColor.stripColor(title);
        
        // Recognition uses the color-stripped title, while the dispatch below compares against
        // titles built with their colors by translateColors.
        if (isKothWarsGUI(title)) {
            // The item editor is the only panel menu not cancelled wholesale, because players must
            // move stacks in its storage area; its handler decides cancellation per slot.
            if (strippedTitle.contains("Items - Slot")) {
                handleItemSelectionGUI(e, player, title);
            } else {
                e.setCancelled(true);
            }
            
            if (e.getCurrentItem() == null || e.getCurrentItem().getType() == Material.AIR) {
                return;
            }
            
            // The debug flag is read from config on every click rather than cached.
            if (plugin.getConfig().getBoolean("debug-mode", false)) {
                plugin.getLogger().info("=== DEBUG GUI CLICK ===");
                plugin.getLogger().info("Player: " + player.getName());
                plugin.getLogger().info("Title: " + title);
                plugin.getLogger().info("Slot: " + e.getSlot());
                plugin.getLogger().info("Item: " + e.getCurrentItem().getType());
                plugin.getLogger().info("======================");
            }
            
            // Exact equality is used for the main panel and both confirmation screens, which carry
            // no KOTH name. The per-KOTH menus append a name to their title, so they match with
            // contains.
            if (title.equals(KothWars.translateColors("&#FFD166KothWars Panel"))) {
                handleMainGUI(e, player);
            } else if (title.contains(KothWars.translateColors("&#FFD166KOTH List"))) {
                handleKothListGUI(e, player, title);
            } else if (title.contains(KothWars.translateColors("&#FFD166Configuration:"))) {
                handleKothConfigGUI(e, player, title);
            } else if (title.contains(KothWars.translateColors("&#FFD166Rewards:"))) {
                handleRewardsGUI(e, player, title);
            } else if (title.contains(KothWars.translateColors("&#FFD166Schedule:"))) {
                handleScheduleGUI(e, player, title);
            } else if (title.contains(KothWars.translateColors("&#FFD166Alert Time:"))) {
                handleAlertTimeGUI(e, player, title);
            } else if (title.contains(KothWars.translateColors("&#FFD166Outline:"))) {
                handleOutlineGUI(e, player, title);
            } else if (title.contains(KothWars.translateColors("&#FFD166Advance Alerts"))) {
                handleAlertMinutesGUI(e, player, title);
            } else if (title.equals(KothWars.translateColors("&#FFD166Confirm Creation"))) {
                handleConfirmationGUI(e, player);
            } else if (title.equals(KothWars.translateColors("&#FFD166Confirm Relocation"))) {
                handleRelocateConfirmGUI(e, player);
            }
        }
    }
    
    /**
     * Recognises the panel's menus by fixed phrases in the color-stripped title. Any inventory
     * whose title contains one of these phrases is treated as a panel menu.
     */
    private boolean isKothWarsGUI(String title) {
        String stripped = ChatColor.stripColor(title);
        
        if (stripped.contains("KothWars Panel")) return true;
        if (stripped.contains("KOTH List")) return true;
        if (stripped.contains("Confirm Creation")) return true;
        if (stripped.contains("Confirm Relocation")) return true;
        if (stripped.contains("Configuration:")) return true;
        if (stripped.contains("Rewards:")) return true;
        if (stripped.contains("Items - Slot")) return true;
        if (stripped.contains("Schedule:")) return true;
        if (stripped.contains("Alert Time:")) return true;
        if (stripped.contains("Outline:")) return true;
        if (stripped.contains("Advance Alerts")) return true; 
        
        return false;
    }

    /**
     * Item editor for one reward slot, which takes the KOTH name and slot number from its title. A
     * stripped title such as "Items - Slot 20 [Castle]" gives "Castle" from the text after "["
     * with "]" removed, and 20 from the first word after "Slot ". A title without "[" or without a
     * number there throws from split or parseInt.
     */
    private void handleItemSelectionGUI(InventoryClickEvent e, Player player, String title) {
        if (e.getCurrentItem() == null) return;
        
        String cleanTitle = ChatColor.stripColor(title);
        
        String kothName = cleanTitle.split("\\[")[1].replace("]", "").trim();
        int slot = Integer.parseInt(cleanTitle.split("Slot ")[1].split(" ")[0].trim());
        
        KothData koth = plugin.getKothManager().getKoth(kothName);
        if (koth == null) return;
        
        // A barrier in slot 49 closes the editor: the top inventory is saved at once and the
        // rewards menu reopens.
        if (e.getSlot() == 49 && e.getCurrentItem().getType() == Material.BARRIER) {
            saveItemsFromGUI(player, koth, slot, e.getView().getTopInventory());
            plugin.getGUIManager().openRewardsGUI(player, kothName);
            return;
        }
        
        // In the 45 storage slots the click is allowed and the save is deferred by one tick with
        // runTask. Bukkit applies the item move only after event handlers return, so reading the
        // inventory now would miss the change.
        if (e.getSlot() >= 0 && e.getSlot() < 45) {
            e.setCancelled(false);
            Bukkit.getScheduler().runTask(plugin, () -> 
                saveItemsFromGUI(player, koth, slot, e.getView().getTopInventory()));
        } else if (e.getSlot() >= 45) {
            e.setCancelled(true);
        }
    }
    
    /**
     * Rebuilds the stored item list for one reward slot from the editor's first 45 slots. Each
     * non-air stack is cloned and serialized with BukkitObjectOutputStream into its own byte
     * array, in slot order. For example, stacks at slots 0, 5 and 44 become a list of three
     * entries.
     */
    private void saveItemsFromGUI(Player player, KothData koth, int slot, Inventory gui) {
        List<ItemStack> currentItems = new ArrayList<>();
        for (int i = 0; i < 45; i++) {
            ItemStack item = gui.getItem(i);
            if (item != null && !item.getType().isAir()) {
                currentItems.add(item.clone());
            }
        }
        
        // The map is the KOTH's own raw storage and is edited in place. When the KOTH has no such
        // map, nothing is saved.
        Map<Integer, List<byte[]>> rawItems = koth.getRewardItemsRaw();
        if (rawItems == null) return;
        
        List<byte[]> slotItems = rawItems.get(slot);
        if (slotItems == null) {
            slotItems = new ArrayList<>();
            // A slot with no list yet gets one registered in the map first, so the writes below
            // always land in the stored list.
            rawItems.put(slot, slotItems);
        }
        
        // Clearing before refilling makes the stored list mirror the editor exactly, so an item
        // taken out of the editor also leaves the reward.
        slotItems.clear();
        
        for (ItemStack item : currentItems) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                BukkitObjectOutputStream boos = new BukkitObjectOutputStream(baos);
                boos.writeObject(item);
                boos.close();
                slotItems.add(baos.toByteArray());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        
        // updateKoth runs once, after every item has been written.
        plugin.getKothManager().updateKoth(koth);
    }

    /**
     * Outline menu for the KOTH named by the stripped title minus "Outline: ". Slot 18 goes back,
     * slot 10 toggles glow, and six candle slots pick the outline color.
     */
    private void handleOutlineGUI(InventoryClickEvent e, Player player, String title) {
        if (e.getCurrentItem() == null) return;
        
        String kothName = ChatColor.stripColor(title).replace("Outline: ", "").trim();
        KothData koth = plugin.getKothManager().getKoth(kothName);
        if (koth == null) return;
        
        if (e.getSlot() == 18 && e.getCurrentItem().getType() == Material.ARROW) {
            plugin.getGUIManager().openKothConfigGUI(player, kothName);
            return;
        }
        
        if (e.getSlot() == 10) {
            koth.setGlowEnabled(!koth.isGlowEnabled());
            plugin.getKothManager().updateKoth(koth);
            
            // While the KOTH runs, a toggle is applied at once to the current capturer, but only
            // if that player is online and alive.
            if (koth.isActive() && koth.getCurrentCapturer() != null) {
                Player capturer = Bukkit.getPlayer(koth.getCurrentCapturer());
                if (capturer != null && capturer.isOnline() && !capturer.isDead()) {
                    if (koth.isGlowEnabled()) {
                        plugin.getGlowSystem().applyGlow(capturer, koth.getOutlineColor());
                    } else {
                        plugin.getGlowSystem().removeGlow(capturer);
                    }
                }
            }
            
            player.sendMessage(plugin.getMessage("glow-toggled")
                .replace("%status%", koth.isGlowEnabled() ? "enabled" : "disabled"));
            // Reopening redraws the glow button with its new state.
            plugin.getGUIManager().openOutlineGUI(player, kothName);
            return;
        }
        
        // The color is read from the clicked item's material, not from the slot position.
        int[] candleSlots = {2, 4, 6, 13, 21, 23};
        for (int slot : candleSlots) {
            if (e.getSlot() == slot) {
                Material clickedMaterial = e.getCurrentItem().getType();
                String colorName = getColorNameFromMaterial(clickedMaterial);
                
                // Picking the color already in use stores nothing and sends no message, but the
                // menu is still reopened. A new color reaches a live capturer only when glow is
                // on.
                if (colorName != null && !colorName.equals(koth.getOutlineColor())) {
                    koth.setOutlineColor(colorName);
                    plugin.getKothManager().updateKoth(koth);
                    
                    if (koth.isActive() && koth.getCurrentCapturer() != null && koth.isGlowEnabled()) {
                        Player capturer = Bukkit.getPlayer(koth.getCurrentCapturer());
                        if (capturer != null && capturer.isOnline() && !capturer.isDead()) {
                            plugin.getGlowSystem().applyGlow(capturer, colorName);
                        }
                    }
                    
                    player.sendMessage(plugin.getMessage("outline-color-changed")
                        .replace("%color%", getColorDisplayName(colorName)));
                }
                plugin.getGUIManager().openOutlineGUI(player, kothName);
                return;
            }
        }
    }

    /**
     * Maps candle materials to stored color names, with cyan mapping to "AQUA". Any other material
     * gives null, which the caller treats as no change.
     */
    private String getColorNameFromMaterial(Material material) {
        switch (material) {
            case WHITE_CANDLE: return "WHITE";
            case RED_CANDLE: return "RED";
            case BLUE_CANDLE: return "BLUE"; 
            case GREEN_CANDLE: return "GREEN";
            case YELLOW_CANDLE: return "YELLOW";
            case CYAN_CANDLE: return "AQUA"; 
            default: return null;
        }
    }

    /**
     * Turns a stored color name into the text shown in chat. Unknown names are shown exactly as
     * stored.
     */
    private String getColorDisplayName(String color) {
        switch (color) {
            case "WHITE": return "White";
            case "RED": return "Red";
            case "BLUE": return "Blue";
            case "GREEN": return "Green";
            case "YELLOW": return "Yellow";
            case "AQUA": return "Aqua";
            default: return color;
        }
    }

    /**
     * Advance-alert menu. The KOTH name is what remains of the stripped title after "Advance
     * Alerts" is removed. When nothing remains, the name comes from GUIManager's record of the
     * KOTH this player is editing.
     */
    private void handleAlertMinutesGUI(InventoryClickEvent e, Player player, String title) {
        if (e.getCurrentItem() == null) return;
        
        String kothName = ChatColor.stripColor(title).replace("Advance Alerts", "").trim();
        if (kothName.isEmpty()) {
            kothName = plugin.getGUIManager().getCurrentEditingKoth(player.getUniqueId());
        }
        
        KothData koth = plugin.getKothManager().getKoth(kothName);
        if (koth == null) return;
        
        if (e.getSlot() == 0 && e.getCurrentItem().getType() == Material.ARROW) {
            plugin.getGUIManager().openKothConfigGUI(player, kothName);
            return;
        }
        
        // In slot 4, a plain left click toggles advance alerts and redraws the menu. A plain right
        // click closes the menu and waits for a comma-separated list in chat. Shift-clicks and
        // other click types do nothing.
        if (e.getSlot() == 4) {
            if (e.getClick() == ClickType.LEFT) {
                koth.setAlertMinutesEnabled(!koth.isAlertMinutesEnabled());
                plugin.getKothManager().updateKoth(koth);
                plugin.getGUIManager().openAlertMinutesGUI(player, kothName);
            } else if (e.getClick() == ClickType.RIGHT) {
                player.closeInventory();
                player.sendMessage(plugin.getMessage("enter-alert-minutes"));
                plugin.getGUIManager().setPendingAlertMinutes(player.getUniqueId(), kothName);
            }
            return;
        }
        
        // Slots 9 to 43 hold one clock per alert minute, and the minute is parsed back from the
        // display name. For example, "Alert 15 min before" loses its prefix and suffix to leave
        // "15", and the click removes minute 15. A name that does not parse is ignored.
        if (e.getSlot() >= 9 && e.getSlot() <= 43) {
            ItemStack item = e.getCurrentItem();
            if (item != null && item.getType() == Material.CLOCK) {
                ItemMeta meta = item.getItemMeta();
                if (meta != null && meta.hasDisplayName()) {
                    String displayName = ChatColor.stripColor(meta.getDisplayName());
                    if (displayName.contains("Alert ")) {
                        String minuteStr = displayName.replace("Alert ", "").replace(" min before", "").trim();
                        try {
                            int minute = Integer.parseInt(minuteStr);
                            koth.removeAlertMinute(minute);
                            plugin.getKothManager().updateKoth(koth);
                            plugin.getGUIManager().openAlertMinutesGUI(player, kothName);
                        } catch (NumberFormatException ex) {
                        }
                    }
                }
            }
        }
        
        // Slot 44 asks for a single minute to add; handlePendingSingleMinute handles the reply.
        if (e.getSlot() == 44 && e.getCurrentItem().getType() == Material.LIME_DYE) {
            player.closeInventory();
            player.sendMessage(plugin.getMessage("enter-single-minute"));
            plugin.getGUIManager().setPendingSingleMinute(player.getUniqueId(), kothName);
        }
    }

    /**
     * In the main panel, slot 11 starts creation by asking for a name in chat, recorded as the
     * pending action "create". Slot 15 opens the KOTH list. Both slots also check the item type,
     * so a different item in either slot does nothing.
     */
    private void handleMainGUI(InventoryClickEvent e, Player player) {
        if (e.getCurrentItem() == null) return;
        
        if (e.getSlot() == 11 && e.getCurrentItem().getType() == Material.STICK) {
            player.closeInventory();
            player.sendMessage(plugin.getMessage("enter-koth-name"));
            plugin.getGUIManager().setPendingKothName(player.getUniqueId(), "create");
        } else if (e.getSlot() == 15 && e.getCurrentItem().getType() == Material.PAPER) {
            plugin.getGUIManager().openKothListGUI(player);
        }
    }

    /**
     * In the KOTH list, slot 45 goes back, and any beacon opens the configuration of the KOTH its
     * display name names.
     */
    private void handleKothListGUI(InventoryClickEvent e, Player player, String title) {
        if (e.getCurrentItem() == null) return;
        
        if (e.getSlot() == 45 && e.getCurrentItem().getType() == Material.ARROW) {
            plugin.getGUIManager().openMainGUI(player);
            return;
        }
        
        if (e.getCurrentItem().getType() == Material.BEACON) {
            ItemMeta meta = e.getCurrentItem().getItemMeta();
            if (meta != null && meta.hasDisplayName()) {
                String displayName = ChatColor.stripColor(meta.getDisplayName());
                String kothName = displayName.trim();
                
                KothData foundKoth = null;
                for (KothData koth : plugin.getKothManager().getAllKoths().values()) {
                    // Stored names may carry § color codes, which are removed before a
                    // case-insensitive compare with the beacon's stripped name. The regex covers
                    // the digits, the lowercase letters a-f and k-o, and r. The first match in map
                    // iteration order wins, and the config menu opens with the stored name, not
                    // the displayed one.
                    String cleanName = koth.getName().replaceAll("§[0-9a-fk-or]", "");
                    if (cleanName.equalsIgnoreCase(kothName)) {
                        foundKoth = koth;
                        break;
                    }
                }
                
                if (foundKoth != null) {
                    plugin.getGUIManager().openKothConfigGUI(player, foundKoth.getName());
                }
                return;
            }
        }
    }

    /**
     * Main configuration menu of one KOTH, named by the stripped title minus "Configuration: ".
     * Every slot action edits or uses this KothData, and most reopen the menu to show the new
     * values.
     */
    private void handleKothConfigGUI(InventoryClickEvent e, Player player, String title) {
        if (e.getCurrentItem() == null) return;
        
        String kothName = ChatColor.stripColor(title).replace("Configuration: ", "").trim();
        KothData koth = plugin.getKothManager().getKoth(kothName);
        if (koth == null) return;
        
        if (plugin.getConfig().getBoolean("debug-mode", false)) {
            plugin.getLogger().info("Koth Config GUI - Koth: " + kothName + " - Slot: " + e.getSlot());
        }
        
        switch (e.getSlot()) {
            // Capture time steps by 10. A left click (shift included) adds 10 with no upper bound.
            // A right click subtracts 10 but never goes below 10, so 30 becomes 20 and 10 stays
            // 10. Other click types change nothing, but the KOTH is still saved and the menu
            // redrawn.
            case 11: {
                int oldTime = koth.getCaptureTime();
                if (e.isLeftClick()) {
                    koth.setCaptureTime(koth.getCaptureTime() + 10);
                } else if (e.isRightClick()) {
                    koth.setCaptureTime(Math.max(10, koth.getCaptureTime() - 10));
                }
                int newTime = koth.getCaptureTime();
                
                if (plugin.getConfig().getBoolean("debug-mode", false)) {
                    plugin.getLogger().info("Capture time changed from " + oldTime + " to " + newTime + 
                                        " for KOTH: " + kothName);
                }
                
                plugin.getKothManager().updateKoth(koth);
                
                // A running KOTH's bossbar is refreshed so the new time shows at once: first the
                // waiting view, then the capturer's view if the capturer is online and alive.
                if (koth.isActive()) {
                    plugin.getKothManager().getVisualManager().updateBossbarWaiting(koth);
                    if (koth.getCurrentCapturer() != null) {
                        Player capturer = Bukkit.getPlayer(koth.getCurrentCapturer());
                        if (capturer != null && !capturer.isDead()) {
                            plugin.getKothManager().getVisualManager().updateBossbar(koth, capturer);
                        }
                    }
                }
                
                plugin.getGUIManager().openKothConfigGUI(player, kothName);
                break;
            }
                
            // Only a left click opens the schedule menu; any other click leaves this menu open.
            case 15:
                if (e.isLeftClick()) {
                    plugin.getGUIManager().openScheduleGUI(player, kothName);
                }
                break;
                
            case 22:
                plugin.getGUIManager().openRewardsGUI(player, kothName);
                break;
                
            // A style change needs the bossbar rebuilt, so it is removed and initialized again. It
            // is then refreshed with the living capturer or, failing that, the waiting view.
            case 29:
                cycleBossbarStyle(player, koth);
                plugin.getKothManager().updateKoth(koth);
                
                if (koth.isActive()) {
                    plugin.getKothManager().getVisualManager().removeBossbar(koth);
                    plugin.getKothManager().getVisualManager().initializeBossbar(koth);
                    
                    if (koth.getCurrentCapturer() != null) {
                        Player capturer = Bukkit.getPlayer(koth.getCurrentCapturer());
                        if (capturer != null && !capturer.isDead()) {
                            plugin.getKothManager().getVisualManager().updateBossbar(koth, capturer);
                        } else {
                            plugin.getKothManager().getVisualManager().updateBossbarWaiting(koth);
                        }
                    } else {
                        plugin.getKothManager().getVisualManager().updateBossbarWaiting(koth);
                    }
                }
                
                plugin.getGUIManager().openKothConfigGUI(player, kothName);
                break;
                
            // A left click toggles the start alert; a right click opens the alert time menu.
            case 33:
                if (e.isLeftClick()) {
                    koth.setAlertEnabled(!koth.isAlertEnabled());
                    plugin.getKothManager().updateKoth(koth);
                    plugin.getGUIManager().openKothConfigGUI(player, kothName);
                } else if (e.isRightClick()) {
                    plugin.getGUIManager().openAlertTimeGUI(player, kothName);
                }
                break;
                
            case 39:
                plugin.getGUIManager().openOutlineGUI(player, kothName);
                break;
                
            // Starts or stops the KOTH depending on its current state; only the stop path sends a
            // message from here. The menu is reopened 5 ticks later rather than at once, after
            // start or stop has returned and the click event has finished.
            case 40: {
                if (koth.isActive()) {
                    plugin.getKothManager().stopKoth(kothName, player);
                    player.sendMessage(plugin.getMessage("koth-stopped").replace("%name%", kothName));
                } else {
                    plugin.getKothManager().startKoth(kothName, player);
                }
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    plugin.getGUIManager().openKothConfigGUI(player, kothName);
                }, 5L);
                break;
            }
                
            case 41:
                plugin.getGUIManager().openRelocateConfirmGUI(player, kothName);
                break;
                
            case 45:
                plugin.getGUIManager().openKothListGUI(player);
                break;
                
            // Teleports the player to the zone center when one is set. Without a center the player
            // gets an error and the menu stays open.
            case 47:
                if (koth.getCenter() != null) {
                    player.closeInventory();
                    player.teleport(koth.getCenter());
                    player.sendMessage(plugin.getMessage("teleported-to-koth")
                        .replace("%name%", kothName));
                } else {
                    player.sendMessage(plugin.getMessage("koth-no-location"));
                }
                break;
                
            case 49:
                plugin.getGUIManager().openAlertMinutesGUI(player, kothName);
                break;
                
            // The menu is closed before the KOTH is removed, so no menu stays open for a KOTH that
            // no longer exists.
            case 51:
                player.closeInventory();
                plugin.getKothManager().removeKoth(kothName, player);
                break;
                
            // Auto-suspend time steps by 30 with a floor of 30. A right click turns 60 into 30,
            // and 30 stays 30; left clicks add 30 with no limit.
            case 53:
                if (e.isLeftClick()) {
                    koth.setAutoSuspendTime(koth.getAutoSuspendTime() + 30);
                } else if (e.isRightClick()) {
                    koth.setAutoSuspendTime(Math.max(30, koth.getAutoSuspendTime() - 30));
                }
                plugin.getKothManager().updateKoth(koth);
                plugin.getGUIManager().openKothConfigGUI(player, kothName);
                break;
        }
    }

    /**
     * Moves the bossbar type to the next entry of KothData.BOSSBAR_STYLES, and the modulo wraps
     * the last entry back to the first. A type not in the list leaves currentIndex at -1, so
     * nothing changes and no sound or message is sent. The caller still saves and rebuilds the
     * bar.
     */
    private void cycleBossbarStyle(Player player, KothData koth) {
        String[] styles = KothData.BOSSBAR_STYLES;
        String current = koth.getBossbarType();
        
        int currentIndex = -1;
        for (int i = 0; i < styles.length; i++) {
            if (styles[i].equals(current)) {
                currentIndex = i;
                break;
            }
        }
        
        if (currentIndex >= 0) {
            int nextIndex = (currentIndex + 1) % styles.length;
            koth.setBossbarType(styles[nextIndex]);
            
            // A low-volume click sound gives feedback, and it plays only when the style actually
            // changed.
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, SoundCategory.MASTER, 0.3f, 1.0f);
            
            String styleName = getBossbarStyleName(styles[nextIndex]);
            String styleDesc = getBossbarStyleDescription(styles[nextIndex]);
            
            player.sendMessage(KothWars.translateColors("&#06D6A0Style changed to: &#FFD166" + styleName));
            player.sendMessage(KothWars.translateColors("&#A0A0A0" + styleDesc));
        }
    }
    
    /**
     * Display name for a style. Only PROGRESS_BAR and PARTICLES_ACTIONBAR differ from the stored
     * value, and unknown values are shown unchanged.
     */
    private String getBossbarStyleName(String style) {
        switch(style) {
            case "ANIMATED": return "ANIMATED";
            case "MINIMALIST": return "MINIMALIST";
            case "PROGRESS_BAR": return "PROGRESS BAR";
            case "PARTICLES_ACTIONBAR": return "ACTIONBAR WITH PARTICLES";
            default: return style;
        }
    }
    
    private String getBossbarStyleDescription(String style) {
        switch(style) {
            case "ANIMATED": return "Animated bossbar with visual effects";
            case "MINIMALIST": return "Minimalist and clean design";
            case "PROGRESS_BAR": return "Detailed progress bar";
            case "PARTICLES_ACTIONBAR": return "Actionbar with particle effects";
            default: return "Custom style";
        }
    }

    /**
     * Rewards menu. The nine reward slots are checked first so their click types can be handled
     * per slot; the remaining slots toggle settings or go back.
     */
    private void handleRewardsGUI(InventoryClickEvent e, Player player, String title) {
        if (e.getCurrentItem() == null) return;
        
        String kothName = ChatColor.stripColor(title).replace("Rewards: ", "").trim();
        KothData koth = plugin.getKothManager().getKoth(kothName);
        if (koth == null) return;
        
        // Ordered reward slot positions. handlePendingRewardSlotSelection uses the same list,
        // where ID 1 is slot 20 and ID 9 is slot 41, so the two lists must stay in step.
        int[] rewardSlots = {20, 21, 22, 23, 24, 31, 39, 40, 41};
        
        for (int slot : rewardSlots) {
            if (e.getSlot() == slot) {
                handleRewardSlotClick(e, player, koth, kothName, slot);
                return;
            }
        }
        
        switch (e.getSlot()) {
            case 0:
                koth.setExecuteAllRewards(!koth.isExecuteAllRewards());
                plugin.getKothManager().updateKoth(koth);
                plugin.getGUIManager().openRewardsGUI(player, kothName);
                break;
                
            // Choosing active slots is allowed only while execute-all is off. Otherwise the player
            // is told to turn it off first and the menu stays open.
            case 4:
                if (!koth.isExecuteAllRewards()) {
                    player.closeInventory();
                    player.sendMessage(plugin.getMessage("reward-enter-ids"));
                    plugin.getGUIManager().setPendingRewardSlotSelection(player.getUniqueId(), kothName);
                } else {
                    player.sendMessage(plugin.getMessage("reward-disable-first"));
                }
                break;
                
            case 8:
                koth.setRandomOrder(!koth.isRandomOrder());
                plugin.getKothManager().updateKoth(koth);
                plugin.getGUIManager().openRewardsGUI(player, kothName);
                break;
                
            case 49:
                plugin.getGUIManager().openKothConfigGUI(player, kothName);
                break;
        }
    }

    /**
     * Click types per reward slot: plain left opens the item editor, plain right asks for a
     * command in chat, shift-right asks which entry to remove, and middle toggles the slot.
     * Shift-left matches none of these and does nothing. The pending key for the chat steps is the
     * KOTH name and slot joined by ":", such as "Castle:20".
     */
    private void handleRewardSlotClick(InventoryClickEvent e, Player player, KothData koth, String kothName, int slot) {
        if (e.isLeftClick() && !e.isShiftClick()) {
            plugin.getGUIManager().openItemSelectionGUI(player, kothName, slot);
        } else if (e.isRightClick() && !e.isShiftClick()) {
            player.closeInventory();
            player.sendMessage(plugin.getMessage("reward-enter-command"));
            plugin.getGUIManager().setPendingRewardCommand(player.getUniqueId(), kothName + ":" + slot);
        } else if (e.getClick() == ClickType.SHIFT_RIGHT) {
            // Removal is offered only when the slot has at least one command or item, because the
            // removal prompt numbers both lists together.
            if (koth.getRewardCommandsForSlot(slot).isEmpty() && koth.getRewardItemsForSlot(slot).isEmpty()) {
                player.sendMessage(plugin.getMessage("reward-no-commands"));
            } else {
                player.closeInventory();
                player.sendMessage(plugin.getMessage("reward-enter-remove"));
                plugin.getGUIManager().setPendingCommandRemoval(player.getUniqueId(), kothName + ":" + slot);
            }
        } else if (e.getClick() == ClickType.MIDDLE) {
            koth.toggleRewardSlot(slot);
            plugin.getKothManager().updateKoth(koth);
            plugin.getGUIManager().openRewardsGUI(player, kothName);
        }
    }

    /**
     * Schedule menu. Weekdays map to slots by array position, Monday to slot 3 through Sunday to
     * slot 16, so the two parallel arrays must keep the same order.
     */
    private void handleScheduleGUI(InventoryClickEvent e, Player player, String title) {
        if (e.getCurrentItem() == null) return;
        
        String kothName = ChatColor.stripColor(title).replace("Schedule: ", "").trim();
        KothData koth = plugin.getKothManager().getKoth(kothName);
        if (koth == null) return;
        
        String[] days = {"MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY", "SUNDAY"};
        int[] slots = {3, 5, 10, 11, 13, 15, 16};
        
        for (int i = 0; i < slots.length; i++) {
            if (e.getSlot() == slots[i]) {
                // isLeftClick also holds for shift-left, so both toggle the day. A plain right
                // click asks for a time in chat under a key such as "add:Castle:MONDAY".
                if (e.isLeftClick()) {
                    boolean newState = !koth.isDayEnabled(days[i]);
                    koth.setDayEnabled(days[i], newState);
                    plugin.getKothManager().updateKoth(koth);
                    plugin.getGUIManager().openScheduleGUI(player, kothName);
                } else if (e.isRightClick() && !e.isShiftClick()) {
                    player.closeInventory();
                    player.sendMessage(plugin.getMessage("enter-time-format"));
                    plugin.getGUIManager().setPendingTimeInput(player.getUniqueId(), "add:" + kothName + ":" + days[i]);
                } else if (e.getClick() == ClickType.SHIFT_RIGHT) {
                    // Shift-right removes the last entry in the day's list. When the day has no
                    // times, the player is told there is nothing to remove and the menu stays
                    // open.
                    List<String> times = koth.getTimesForDay(days[i]);
                    if (!times.isEmpty()) {
                        String lastTime = times.get(times.size() - 1);
                        koth.removeTimeForDay(days[i], lastTime);
                        plugin.getKothManager().updateKoth(koth);
                        player.sendMessage(plugin.getMessage("time-removed")
                            .replace("%time%", lastTime)
                            .replace("%day%", days[i]));
                        plugin.getGUIManager().openScheduleGUI(player, kothName);
                    } else {
                        player.sendMessage(plugin.getMessage("no-times-to-remove"));
                    }
                }
                return;
            }
        }
        
        // Slots 0 and 8 enable or disable all seven days at once. Slot 18 toggles automatic start,
        // and slot 22 asks for one time to add to every enabled day.
        if (e.getSlot() == 0) {
            for (String day : days) {
                koth.setDayEnabled(day, true);
            }
            plugin.getKothManager().updateKoth(koth);
            player.sendMessage(plugin.getMessage("all-days-enabled"));
            plugin.getGUIManager().openScheduleGUI(player, kothName);
        } else if (e.getSlot() == 8) {
            for (String day : days) {
                koth.setDayEnabled(day, false);
            }
            plugin.getKothManager().updateKoth(koth);
            player.sendMessage(plugin.getMessage("all-days-disabled"));
            plugin.getGUIManager().openScheduleGUI(player, kothName);
        } else if (e.getSlot() == 18) {
            koth.setAutoStartEnabled(!koth.isAutoStartEnabled());
            plugin.getKothManager().updateKoth(koth);
            plugin.getGUIManager().openScheduleGUI(player, kothName);
        } else if (e.getSlot() == 22) {
            player.closeInventory();
            player.sendMessage(plugin.getMessage("enter-global-time"));
            plugin.getGUIManager().setPendingTimeInput(player.getUniqueId(), "global:" + kothName);
        } else if (e.getSlot() == 26 && e.getCurrentItem().getType() == Material.ARROW) {
            plugin.getGUIManager().openKothConfigGUI(player, kothName);
        }
    }

    /**
     * Alert time menu: slots 10, 12, 14 and 16 set 5, 10, 15 and 20. Each choice saves and returns
     * to the configuration menu instead of redrawing this one.
     */
    private void handleAlertTimeGUI(InventoryClickEvent e, Player player, String title) {
        if (e.getCurrentItem() == null) return;
        
        String kothName = ChatColor.stripColor(title).replace("Alert Time: ", "").trim();
        KothData koth = plugin.getKothManager().getKoth(kothName);
        if (koth == null) return;
        
        if (e.getSlot() == 10) {
            koth.setAlertTime(5);
            plugin.getKothManager().updateKoth(koth);
            plugin.getGUIManager().openKothConfigGUI(player, kothName);
        } else if (e.getSlot() == 12) {
            koth.setAlertTime(10);
            plugin.getKothManager().updateKoth(koth);
            plugin.getGUIManager().openKothConfigGUI(player, kothName);
        } else if (e.getSlot() == 14) {
            koth.setAlertTime(15);
            plugin.getKothManager().updateKoth(koth);
            plugin.getGUIManager().openKothConfigGUI(player, kothName);
        } else if (e.getSlot() == 16) {
            koth.setAlertTime(20);
            plugin.getKothManager().updateKoth(koth);
            plugin.getGUIManager().openKothConfigGUI(player, kothName);
        } else if (e.getSlot() == 22 && e.getCurrentItem().getType() == Material.ARROW) {
            plugin.getGUIManager().openKothConfigGUI(player, kothName);
        }
    }

    /**
     * Creation confirmation. The KOTH name comes from GUIManager's pending confirmation, not from
     * the title, and without one the click does nothing. An emerald at 11 creates the KOTH; a
     * barrier at 15 cancels and takes back the selection tool. Both clear the pending
     * confirmation, while any other slot leaves it in place.
     */
    private void handleConfirmationGUI(InventoryClickEvent e, Player player) {
        if (e.getCurrentItem() == null) return;
        
        String kothName = plugin.getGUIManager().getPendingConfirmation(player.getUniqueId());
        if (kothName == null) return;
        
        if (e.getSlot() == 11 && e.getCurrentItem().getType() == Material.EMERALD) {
            player.closeInventory();
            plugin.getKothManager().createKoth(kothName, player);
            plugin.getGUIManager().removePendingConfirmation(player.getUniqueId());
        } else if (e.getSlot() == 15 && e.getCurrentItem().getType() == Material.BARRIER) {
            player.closeInventory();
            player.sendMessage(plugin.getMessage("koth-creation-cancelled"));
            plugin.getGUIManager().removePendingConfirmation(player.getUniqueId());
            plugin.getKothManager().getSelectionManager().removeSelectionTool(player);
        }
    }

    /**
     * Relocation confirmation, driven by the pending RelocateData for this player. Confirming
     * marks the data confirmed, hands out the selection tool for that KOTH, and stores the data
     * again with setPendingRelocate. onPlayerInteract can then see the confirmed flag when the
     * wand is used.
     */
    private void handleRelocateConfirmGUI(InventoryClickEvent e, Player player) {
        if (e.getCurrentItem() == null) return;
        
        GUIManager.RelocateData data = plugin.getGUIManager().takePendingRelocate(player.getUniqueId());
        if (data == null) return;
        
        if (e.getSlot() == 11 && e.getCurrentItem().getType() == Material.EMERALD) {
            data.confirmed = true;
            player.closeInventory();
            plugin.getKothManager().getSelectionManager().giveSelectionTool(player, data.kothName);
            player.sendMessage(plugin.getMessage("point-selection-started"));
            plugin.getGUIManager().setPendingRelocate(player.getUniqueId(), data);
        } else if (e.getSlot() == 15 && e.getCurrentItem().getType() == Material.BARRIER) {
            player.closeInventory();
            plugin.getGUIManager().removePendingConfirmation(player.getUniqueId());
            plugin.getGUIManager().openKothConfigGUI(player, data.kothName);
        }
    }

    /**
     * Offers each chat message to the pending-input handlers in a fixed order. The first handler
     * with an entry for this player claims the message, and the message is cancelled so it is not
     * broadcast; with no pending entry it passes through untouched. This event is normally fired
     * off the main thread, so the handlers hand their work to the scheduler.
     */
    @EventHandler
    public void onChat(AsyncPlayerChatEvent e) {
        Player player = e.getPlayer();
        String message = e.getMessage();
        
        if (handlePendingKothName(player, message)) {
            e.setCancelled(true);
            return;
        }
        
        if (handlePendingTimeInput(player, message)) {
            e.setCancelled(true);
            return;
        }
        
        if (handlePendingRewardCommand(player, message)) {
            e.setCancelled(true);
            return;
        }
        
        if (handlePendingRewardSlotSelection(player, message)) {
            e.setCancelled(true);
            return;
        }
        
        if (handlePendingItemTypeChange(player, message)) {
            e.setCancelled(true);
            return;
        }
        
        if (handlePendingCommandRemoval(player, message)) {
            e.setCancelled(true);
            return;
        }
        
        if (handlePendingAlertMinutes(player, message)) {
            e.setCancelled(true);
            return;
        }
        
        if (handlePendingSingleMinute(player, message)) {
            e.setCancelled(true);
            return;
        }
    }

    /**
     * Replaces the advance-alert list with the comma-separated minutes typed. Values from 1 to
     * 1440 are kept and others dropped, so "5, 15, 0, 2000" yields [5, 15]. Any part that is not a
     * number rejects the whole message. The pending entry is taken inside the main-thread task,
     * and a null result ends the task.
     */
    private boolean handlePendingAlertMinutes(Player player, String message) {
        if (plugin.getGUIManager().hasPendingAlertMinutes(player.getUniqueId())) {
            Bukkit.getScheduler().runTask(plugin, () -> {
                String kothName = plugin.getGUIManager().takePendingAlertMinutes(player.getUniqueId());
                if (kothName == null) return;
                
                KothData koth = plugin.getKothManager().getKoth(kothName);
                if (koth == null) return;
                
                try {
                    String[] parts = message.split(",");
                    List<Integer> minutes = new ArrayList<>();
                    
                    for (String part : parts) {
                        part = part.trim();
                        if (!part.isEmpty()) {
                            int minute = Integer.parseInt(part);
                            if (minute > 0 && minute <= 1440) {
                                minutes.add(minute);
                            }
                        }
                    }
                    // The parsed list is passed whole to setAlertMinutes, so a message with no
                    // usable values, such as ",", passes an empty list.
                    koth.setAlertMinutes(minutes);
                    plugin.getKothManager().updateKoth(koth);
                    player.sendMessage(plugin.getMessage("alert-minutes-updated"));
                    plugin.getGUIManager().openAlertMinutesGUI(player, kothName);
                    
                } catch (NumberFormatException ex) {
                    player.sendMessage(plugin.getMessage("invalid-minute-format"));
                }
            });
            return true;
        }
        return false;
    }
    
    /**
     * Adds one minute to the advance-alert list. The same range of 1 to 1440 applies, with
     * separate messages for out-of-range and non-numeric input.
     */
    private boolean handlePendingSingleMinute(Player player, String message) {
        if (plugin.getGUIManager().hasPendingSingleMinute(player.getUniqueId())) {
            Bukkit.getScheduler().runTask(plugin, () -> {
                String kothName = plugin.getGUIManager().takePendingSingleMinute(player.getUniqueId());
                if (kothName == null) return;
                
                KothData koth = plugin.getKothManager().getKoth(kothName);
                if (koth == null) return;
                
                try {
                    // Surrounding spaces are trimmed before parsing; anything else non-numeric
                    // leads to the format error.
                    int minute = Integer.parseInt(message.trim());
                    if (minute > 0 && minute <= 1440) { 
                        koth.addAlertMinute(minute);
                        plugin.getKothManager().updateKoth(koth);
                        player.sendMessage(plugin.getMessage("alert-minute-added")
                            .replace("%minute%", String.valueOf(minute)));
                        plugin.getGUIManager().openAlertMinutesGUI(player, kothName);
                    } else {
                        player.sendMessage(plugin.getMessage("invalid-minute-range"));
                    }
                } catch (NumberFormatException ex) {
                    player.sendMessage(plugin.getMessage("invalid-minute-format"));
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Unlike the other handlers, this one takes the pending entry on the chat thread, before
     * scheduling. Only the "create" action is acted on. The typed text is used unchanged: it is
     * checked against the database and, if no KOTH has that name, passed to the creation
     * confirmation menu.
     */
    private boolean handlePendingKothName(Player player, String message) {
        String pending = plugin.getGUIManager().takePendingKothName(player.getUniqueId());
        if (pending != null) {
            Bukkit.getScheduler().runTask(plugin, () -> {
                if ("create".equals(pending)) {
                    if (plugin.getDB().kothExists(message)) {
                        player.sendMessage(plugin.getMessage("koth-already-exists"));
                        return;
                    }
                    player.sendMessage(plugin.getMessage("koth-name-accepted")
                        .replace("%name%", message));
                    plugin.getGUIManager().openConfirmationGUI(player, message);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * The format is checked on the chat thread before anything is scheduled. A bad time is
     * reported and the message is still swallowed. Only the scheduled task takes the pending
     * entry, so after a bad time the entry is left for the next message.
     */
    private boolean handlePendingTimeInput(Player player, String message) {
        if (plugin.getGUIManager().hasPendingTimeInput(player.getUniqueId())) {
            if (!isValidTimeFormat(message)) {
                player.sendMessage(plugin.getMessage("invalid-time-format")
                    .replace("%time%", message));
                return true;
            }
            
            Bukkit.getScheduler().runTask(plugin, () -> {
                String data = plugin.getGUIManager().takePendingTimeInput(player.getUniqueId());
                if (data == null) return;
                
                // Pending data is "global:<koth>" or "add:<koth>:<DAY>", so parts[1] is the KOTH
                // name and parts[2] exists only for add. The typed time is not part of this
                // string, so its own colon does not affect the split.
                String[] parts = data.split(":");
                String action = parts[0];
                String kothName = parts[1];
                KothData koth = plugin.getKothManager().getKoth(kothName);
                if (koth == null) return;
                
                // A global time goes to every currently enabled day. With Monday and Wednesday
                // enabled, "18:00" is added twice and the message reports a count of 2; with no
                // days enabled the count is 0.
                if ("global".equals(action)) {
                    String[] days = {"MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY", "SUNDAY"};
                    int addedCount = 0;
                    for (String day : days) {
                        if (koth.isDayEnabled(day)) {
                            koth.addTimeForDay(day, message);
                            addedCount++;
                        }
                    }
                    plugin.getKothManager().updateKoth(koth);
                    player.sendMessage(plugin.getMessage("global-time-set")
                        .replace("%time%", message)
                        .replace("%count%", String.valueOf(addedCount)));
                    plugin.getGUIManager().openScheduleGUI(player, kothName);
                } else if ("add".equals(action)) {
                    String day = parts[2];
                    // For add, the day comes from the pending key, and the time goes to that day
                    // whether or not the day is enabled.
                    koth.addTimeForDay(day, message);
                    plugin.getKothManager().updateKoth(koth);
                    player.sendMessage(plugin.getMessage("time-added")
                        .replace("%time%", message)
                        .replace("%day%", day));
                    plugin.getGUIManager().openScheduleGUI(player, kothName);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Appends the typed text as a reward command for the KOTH and slot held in the pending
     * RewardSlotData. The command list lives in the KOTH's own map and is created there on first
     * use. If the KOTH has no command map, nothing is saved.
     */
    private boolean handlePendingRewardCommand(Player player, String message) {
        if (plugin.getGUIManager().hasPendingRewardCommand(player.getUniqueId())) {
            Bukkit.getScheduler().runTask(plugin, () -> {
                GUIManager.RewardSlotData data = plugin.getGUIManager().takePendingRewardCommand(player.getUniqueId());
                if (data == null) return;
                
                KothData koth = plugin.getKothManager().getKoth(data.kothName);
                if (koth == null) return;
                
                Map<Integer, List<String>> rewardCommands = koth.getRewardCommands();
                if (rewardCommands == null) return;
                
                List<String> commands = rewardCommands.get(data.slot);
                if (commands == null) {
                    commands = new ArrayList<>();
                    rewardCommands.put(data.slot, commands);
                }
                
                // The message is stored exactly as typed, with no trimming or validation.
                commands.add(message);
                plugin.getKothManager().updateKoth(koth);
                player.sendMessage(plugin.getMessage("reward-command-added"));
                plugin.getGUIManager().openRewardsGUI(player, data.kothName);
            });
            return true;
        }
        return false;
    }

    /**
     * Sets the active reward slots from IDs 1 to 9 typed as a comma list, each mapped through
     * rewardSlots; "1,3,9" activates slots 20, 22 and 41. IDs outside 1 to 9 are skipped. Parsing
     * finishes before the active set is cleared, so a non-number leaves the current set untouched.
     */
    private boolean handlePendingRewardSlotSelection(Player player, String message) {
        if (plugin.getGUIManager().hasPendingRewardSlotSelection(player.getUniqueId())) {
            Bukkit.getScheduler().runTask(plugin, () -> {
                String kothName = plugin.getGUIManager().takePendingRewardSlotSelection(player.getUniqueId());
                if (kothName == null) return;
                
                KothData koth = plugin.getKothManager().getKoth(kothName);
                if (koth == null) return;
                
                try {
                    String[] ids = message.split(",");
                    int[] rewardSlots = {20, 21, 22, 23, 24, 31, 39, 40, 41};
                    
                    List<Integer> chosen = new ArrayList<>();
                    for (String idStr : ids) {
                        int id = Integer.parseInt(idStr.trim());
                        if (id >= 1 && id <= 9) {
                            chosen.add(rewardSlots[id - 1]);
                        }
                    }
                    // The KOTH's active-slot collection is edited directly, so clearing and
                    // refilling needs no setter.
                    koth.getActiveRewardSlots().clear();
                    koth.getActiveRewardSlots().addAll(chosen);
                    
                    plugin.getKothManager().updateKoth(koth);
                    player.sendMessage(plugin.getMessage("reward-active-updated"));
                    plugin.getGUIManager().openRewardsGUI(player, kothName);
                } catch (NumberFormatException ex) {
                    player.sendMessage(plugin.getMessage("reward-invalid-format"));
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Pending data has the form "<koth>:<slot>". The typed text is uppercased and checked as a
     * material name. An unknown name is reported; a known one is confirmed in chat before the
     * rewards menu reopens.
     */
    private boolean handlePendingItemTypeChange(Player player, String message) {
        if (plugin.getGUIManager().hasPendingItemTypeChange(player.getUniqueId())) {
            Bukkit.getScheduler().runTask(plugin, () -> {
                String data = plugin.getGUIManager().takePendingItemTypeChange(player.getUniqueId());
                if (data == null) return;
                
                String[] parts = data.split(":");
                String kothName = parts[0];
                Integer.parseInt(parts[1]);
                
                KothData koth = plugin.getKothManager().getKoth(kothName);
                if (koth == null) return;
                
                // matchMaterial resolves names such as "DIAMOND_SWORD" and returns null for
                // anything it does not know.
                Material mat = Material.matchMaterial(message.toUpperCase());
                if (mat == null) {
                    player.sendMessage(plugin.getMessage("reward-invalid-material"));
                    return;
                }
                
                player.sendMessage(plugin.getMessage("reward-item-type-changed")
                    .replace("%material%", message.toUpperCase()));
                plugin.getGUIManager().openRewardsGUI(player, kothName);
            });
            return true;
        }
        return false;
    }

    /**
     * Removes one reward entry by a 1-based number that counts the slot's commands first and its
     * items after. With 2 commands and 3 items, 1 removes command 0 and 3 removes item 0, while 0
     * or 6 is rejected with a maximum of 5.
     */
    private boolean handlePendingCommandRemoval(Player player, String message) {
        if (plugin.getGUIManager().hasPendingCommandRemoval(player.getUniqueId())) {
            Bukkit.getScheduler().runTask(plugin, () -> {
                String data = plugin.getGUIManager().takePendingCommandRemoval(player.getUniqueId());
                if (data == null) return;
                
                String[] parts = data.split(":");
                String kothName = parts[0];
                int slot = Integer.parseInt(parts[1]);
                
                KothData koth = plugin.getKothManager().getKoth(kothName);
                if (koth == null) return;
                
                try {
                    // Converted to a 0-based index here; the checks below compare it with the
                    // combined length of both lists.
                    int index = Integer.parseInt(message.trim()) - 1; 
                    List<String> commands = koth.getRewardCommandsForSlot(slot);
                    List<ItemStack> items = koth.getRewardItemsForSlot(slot);
                    
                    if (index < 0) {
                        player.sendMessage(plugin.getMessage("reward-invalid-number")
                            .replace("%max%", String.valueOf(commands.size() + items.size())));
                        return;
                    }
                    
                    if (index < commands.size()) {
                        koth.removeRewardCommand(slot, index);
                        player.sendMessage(plugin.getMessage("reward-command-removed"));
                    } else if (index < commands.size() + items.size()) {
                        // Item indices start after the commands, so the command count is
                        // subtracted: index 2 with 2 commands removes item 0.
                        koth.removeRewardItem(slot, index - commands.size());
                        player.sendMessage(plugin.getMessage("reward-command-removed"));
                    } else {
                        player.sendMessage(plugin.getMessage("reward-invalid-number")
                            .replace("%max%", String.valueOf(commands.size() + items.size())));
                        return;
                    }
                    
                    plugin.getKothManager().updateKoth(koth);
                    plugin.getGUIManager().openRewardsGUI(player, kothName);
                } catch (NumberFormatException ex) {
                    player.sendMessage(plugin.getMessage("reward-enter-number"));
                }
            });
            return true;
        }
        return false;
    }

 /**
  * Handles the zone selector wand, recognised as a blaze rod whose display name equals the
  * selector's colored name exactly. Every other item, and a blaze rod with any other name, leaves
  * the event alone.
  */
 @EventHandler
    public void onPlayerInteract(PlayerInteractEvent e) {
        Player player = e.getPlayer();
        ItemStack item = e.getItem();
        
        if (item == null) return;
        
        // Verificar si es la herramienta de selección
        if (item.getType() == Material.BLAZE_ROD && item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            // getItemMeta cannot be null here, because hasItemMeta was checked first.
            if (meta.getDisplayName().equals(KothWars.translateColors("&#FF6B35✦ KOTH Zone Selector ✦"))) {
                
                // Cancelar el evento para evitar comportamiento vanilla
                e.setCancelled(true);
                
                // Manejar cancelación con shift + right click
                if ((e.getAction() == Action.RIGHT_CLICK_BLOCK || e.getAction() == Action.RIGHT_CLICK_AIR) 
                    && player.isSneaking()) {
                    // Sneak-right-click is checked before the block test, so it cancels the
                    // selection whether the player aims at a block or at air.
                    plugin.getKothManager().cancelSelection(player);
                    return;
                }
                
                // Verificar si se hizo click en un bloque válido
                if (e.getClickedBlock() == null && e.getAction() != Action.RIGHT_CLICK_AIR) {
                    return;
                }
                
                // Partículas cuando se hace click en un bloque
                if (e.getAction() == Action.LEFT_CLICK_BLOCK || e.getAction() == Action.RIGHT_CLICK_BLOCK) {
                    // Offset to the center of the block's top face. The loop spawns five bursts of
                    // two crit particles there.
                    Location blockLoc = e.getClickedBlock().getLocation().add(0.5, 1.0, 0.5);
                    for (int i = 0; i < 5; i++) {
                        player.getWorld().spawnParticle(Particle.CRIT, blockLoc.getX(), blockLoc.getY(), blockLoc.getZ(), 2, 0.2, 0.2, 0.2, 0.0);
                    }
                }
                
                // Left click = punto 1, Right click = punto 2
                if (e.getAction() == Action.LEFT_CLICK_BLOCK) {
                    // While a confirmed relocation is pending, the point is recorded only if that
                    // KOTH still exists. Otherwise the click is passed on as an ordinary selection
                    // point.
                    GUIManager.RelocateData data = plugin.getGUIManager().takePendingRelocate(player.getUniqueId());
                    if (data != null && data.confirmed) {
                        KothData koth = plugin.getKothManager().getKoth(data.kothName);
                        if (koth != null) {
                            plugin.getKothManager().handlePointSelection(player, e.getClickedBlock().getLocation(), 1);
                        }
                    } else {
                        plugin.getKothManager().handlePointSelection(player, e.getClickedBlock().getLocation(), 1);
                    }
                }
                else if (e.getAction() == Action.RIGHT_CLICK_BLOCK) {
                    GUIManager.RelocateData data = plugin.getGUIManager().takePendingRelocate(player.getUniqueId());
                    if (data != null && data.confirmed) {
                        KothData koth = plugin.getKothManager().getKoth(data.kothName);
                        if (koth != null) {
                            plugin.getKothManager().handlePointSelection(player, e.getClickedBlock().getLocation(), 2);
                        }
                    } else {
                        plugin.getKothManager().handlePointSelection(player, e.getClickedBlock().getLocation(), 2);
                    }
                }
                // Shift + Right click al aire = cancelar
                else if (e.getAction() == Action.RIGHT_CLICK_AIR && player.isSneaking()) {
                    plugin.getKothManager().cancelSelection(player);
                }
                // Si hace clic al aire sin sneak, mostrar instrucciones
                else if (e.getAction() == Action.LEFT_CLICK_AIR || e.getAction() == Action.RIGHT_CLICK_AIR) {
                    // A right click in the air without sneaking shows the selector hint in the
                    // action bar.
                    String actionText = plugin.getMessage("selection-tool-active");
                    player.sendActionBar(actionText);
                }
            }
        }
    }
    
    /**
     * Full-string match against TIME_PATTERN, checked before a time is scheduled for storage.
     */
    private boolean isValidTimeFormat(String time) {
        return TIME_PATTERN.matcher(time).matches();
    }
}
