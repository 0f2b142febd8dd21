/*
 * Builds the chest-style inventory menus used to create and configure KOTH events, and keeps
 * per-player pending state that links a menu click to a later input step. Each open method looks
 * up the KothData by name through the plugin's KothManager (most return silently when it is null),
 * fills a fresh inventory with items made by createItem, and opens it for the player. Item names
 * and lore are built from the KothData getters, so a menu shows the settings as they were when it
 * was opened. The pending maps are keyed by player UUID: some are filled by the open methods and
 * others by setters called from outside. The take methods remove the entry as they return it, so
 * each pending step is consumed once.
 */
package zenvefen.kw2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import zenvefen.kw2.data.KothData;

public class GUIManager {
    
    /**
     * Owning plugin instance, used only to reach the KothManager for lookups by KOTH name.
     */
    private final KothWars plugin;

    /**
     * Player UUID to the KOTH name they chose before confirming creation; read once through
     * takePendingKothName.
     */
    private final Map<UUID, String> pendingKothNames = new HashMap<>();
    /**
     * Player UUID to the KOTH whose configuration menu they last opened; the getter does not
     * remove it, so the entry persists until removeCurrentEditingKoth is called.
     */
    private final Map<UUID, String> currentEditingKoth = new HashMap<>();
    /**
     * Filled by openConfirmationGUI; unlike the take-style maps it is read with a plain get, so it
     * must be cleared explicitly with removePendingConfirmation.
     */
    private final Map<UUID, String> pendingConfirmations = new HashMap<>();
    /**
     * Holds an opaque string per player; this class never parses it, only stores and hands it
     * back.
     */
    private final Map<UUID, String> pendingTimeInput = new HashMap<>();
    /**
     * Stores the KOTH name and raw inventory slot, parsed from a "name:slot" string by
     * setPendingRewardCommand.
     */
    private final Map<UUID, RewardSlotData> pendingRewardCommand = new HashMap<>();
    private final Map<UUID, String> pendingRewardSlotSelection = new HashMap<>();
    private final Map<UUID, String> pendingItemTypeChange = new HashMap<>();
    private final Map<UUID, String> pendingCommandRemoval = new HashMap<>();
    private final Map<UUID, String> pendingAlertMinutes = new HashMap<>();
    private final Map<UUID, String> pendingSingleMinute = new HashMap<>();
    /**
     * Set by openItemSelectionGUI so the code that handles the item menu can tell which KOTH and
     * reward slot the edited items belong to.
     */
    private final Map<UUID, RewardSlotData> pendingItemReward = new HashMap<>();
    /**
     * Set by openRelocateConfirmGUI with an unconfirmed RelocateData; a new open replaces any
     * earlier entry for the same player.
     */
    private final Map<UUID, RelocateData> pendingRelocate = new HashMap<>();

    /**
     * Built once in the constructor and reused: the same ItemStack reference is passed to every
     * setItem call that places a filler pane.
     */
    private ItemStack glassPane;
    private ItemStack backArrow;

    /**
     * Pairs a KOTH name with a raw inventory slot number (for example 20 to 41 in the rewards
     * menu), not with the 1 to 9 reward ID shown to players.
     */
    public static class RewardSlotData {
        public final String kothName;
        public final int slot;
        
        public RewardSlotData(String kothName, int slot) {
            this.kothName = kothName;
            this.slot = slot;
        }
    }

    /**
     * Relocation request for one KOTH; confirmed starts false and nothing in this class sets it to
     * true.
     */
    public static class RelocateData {
        public final String kothName;
        public boolean confirmed;
        
        public RelocateData(String kothName) {
            this.kothName = kothName;
            this.confirmed = false;
        }
    }

    /**
     * Builds the shared filler pane and back arrow here, so every open method can place them
     * without creating new items.
     */
    public GUIManager(KothWars plugin) {
        this.plugin = plugin;
        initializeCommonItems();
    }

    /**
     * The pane is named a single space with no lore, so its tooltip shows as an essentially blank
     * name.
     */
    private void initializeCommonItems() {
        glassPane = createItem(Material.GRAY_STAINED_GLASS_PANE, " ", Collections.emptyList());
        backArrow = createItem(Material.ARROW, "&#FFD166\u2190 Back", Arrays.asList(
            "&#8D99AEReturn to previous menu",
            "&#8D99AEAll changes are auto-saved"
        ));
    }

    /**
     * Applies colour translation to the name and to each lore line one by one. If the item has no
     * meta, the bare item is returned without a name. A null or empty lore list leaves the lore
     * unset instead of writing an empty list.
     */
    private ItemStack createItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(KothWars.translateColors(name));
            if (lore != null && !lore.isEmpty()) {
                List<String> coloredLore = new ArrayList<>();
                for (String line : lore) {
                    coloredLore.add(KothWars.translateColors(line));
                }
                meta.setLore(coloredLore);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Outline menu with 27 slots: the glow toggle at 10, six colour candles laid out around it,
     * and the back arrow at 18. The title embeds the KOTH name, so colour codes in the name are
     * translated as well.
     */
    public void openOutlineGUI(Player player, String kothName) {
        KothData koth = plugin.getKothManager().getKoth(kothName);
        if (koth == null) return;

        Inventory inv = Bukkit.createInventory(null, 27, KothWars.translateColors("&#FFD166Outline: " + kothName));

        inv.setItem(18, backArrow);

        // Only these three corners get filler, so every other slot without a button stays empty.
        int[] grayGlassSlots = {0, 8, 26};
        for (int slot : grayGlassSlots) {
            inv.setItem(slot, glassPane);
        }

        inv.setItem(10, createGlowToggleItem(koth));

        // The stored colour key is passed to each candle, so each candle can decide its own status
        // line.
        String currentColor = koth.getOutlineColor();
        
        inv.setItem(2, createColorItem(Material.WHITE_CANDLE, "WHITE", "&#FFFFFFWhite", currentColor, koth));
        inv.setItem(4, createColorItem(Material.RED_CANDLE, "RED", "&#EF476FRed", currentColor, koth));
        inv.setItem(6, createColorItem(Material.BLUE_CANDLE, "BLUE", "&#118AB2Blue", currentColor, koth));
        inv.setItem(13, createColorItem(Material.GREEN_CANDLE, "GREEN", "&#06D6A0Green", currentColor, koth));
        inv.setItem(21, createColorItem(Material.YELLOW_CANDLE, "YELLOW", "&#FFD166Yellow", currentColor, koth));
        // The cyan candle stands for the key "AQUA"; the key string, not the material, is what
        // gets compared with the stored colour.
        inv.setItem(23, createColorItem(Material.CYAN_CANDLE, "AQUA", "&#00FFABAqua", currentColor, koth));

        player.openInventory(inv);
    }

    /**
     * Material and status text both follow isGlowEnabled: lime dye with "Enabled", or gray dye
     * with "Disabled".
     */
    private ItemStack createGlowToggleItem(KothData koth) {
        return createItem(
            koth.isGlowEnabled() ? Material.LIME_DYE : Material.GRAY_DYE,
            "&#FFD166Glow Effect",
            Arrays.asList(
                "&#8D99AEStatus: " + (koth.isGlowEnabled() ? "&#06D6A0Enabled" : "&#EF476FDisabled"),
                "",
                "&#8D99AEWhen enabled, the player",
                "&#8D99AEcapturing the KOTH will",
                "&#8D99AEhave a glowing outline.",
                "",
                "&#8D99AEWhen disabled, no glow",
                "&#8D99AEeffect will be applied.",
                "",
                "&#FFD166Click: &#FFFFFFToggle glow effect"
            )
        );
    }

    /**
     * A candle has three possible states: "Selected" when its key equals the stored colour and
     * glow is on, "Disabled" when the key matches but glow is off, and "Available" otherwise. For
     * example, with RED stored and glow off, the red candle reads Disabled and the other five read
     * Available. A null stored colour makes equals false, so every candle shows Available.
     */
    private ItemStack createColorItem(Material material, String color, String displayName, String currentColor, KothData koth) {
        boolean selected = color.equals(currentColor) && koth.isGlowEnabled();

        return createItem(
            material,
            displayName,
            Arrays.asList(
                "&#8D99AEStatus: " + (selected ? "&#06D6A0Selected" : 
                    (!koth.isGlowEnabled() && color.equals(currentColor) ? "&#EF476FDisabled" : "&#8D99AEAvailable")),
                "",
                "&#8D99AEThis color will be applied",
                "&#8D99AEto the player capturing the KOTH",
                "&#8D99AEas a glowing outline effect.",
                "",
                "&#8D99AEVisible to all nearby players",
                "&#8D99AEwithin render distance.",
                "",
                "&#FFD166Click: &#118AB2Apply this color"
            )
        );
    }

    /**
     * Schedule menu: seven day signs, enable-all at 0, disable-all at 8, auto-start at 18, global
     * time at 22 and back at 26.
     */
    public void openScheduleGUI(Player player, String kothName) {
        KothData koth = plugin.getKothManager().getKoth(kothName);
        if (koth == null) return;

        Inventory inv = Bukkit.createInventory(null, 27, KothWars.translateColors("&#FFD166Schedule: " + kothName));

        // Fills every slot first so that the buttons placed afterwards overwrite the filler;
        // reversing the order would bury the buttons under panes.
        for (int i = 0; i < 27; i++) {
            inv.setItem(i, glassPane);
        }
        
        // These three arrays are parallel and indexed together, so they must stay the same length
        // and order; for example i = 2 puts WEDNESDAY at slot 10.
        String[] days = {"MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY", "SUNDAY"};
        String[] names = {"&#FFD166Monday", "&#FFD166Tuesday", "&#FFD166Wednesday", "&#FFD166Thursday", "&#FFD166Friday", "&#FFD166Saturday", "&#FFD166Sunday"};
        int[] slots = {3, 5, 10, 11, 13, 15, 16};

        for (int i = 0; i < days.length; i++) {
            boolean enabled = koth.isDayEnabled(days[i]);
            // An acacia sign marks an enabled day and a birch sign a disabled one; the uppercase
            // day key is what is passed to the KothData lookups.
            inv.setItem(slots[i], createItem(
                enabled ? Material.ACACIA_HANGING_SIGN : Material.BIRCH_HANGING_SIGN,
                names[i],
                createDayLore(koth, days[i], enabled)
            ));
        }

        inv.setItem(0, createItem(Material.COMPARATOR, "&#06D6A0Enable all", Arrays.asList(
            "&#8D99AEEnables all days of the week",
            "&#8D99AEfor automatic KOTH scheduling.",
            "",
            "&#8D99AEUseful for: 24/7 servers",
            "&#8D99AEDaily events, Full-week events",
            "",
            "&#FFD166Click: &#06D6A0Enable all days"
        )));

        inv.setItem(8, createItem(Material.BARRIER, "&#EF476FDisable all", Arrays.asList(
            "&#8D99AEDisables all scheduled days",
            "&#8D99AEfor this KOTH event.",
            "",
            "&#8D99AEUse this to pause auto-start",
            "&#8D99AEwithout losing time configs.",
            "",
            "&#FFD166Click: &#EF476FDisable all days"
        )));

        inv.setItem(18, createAutoStartItem(koth));

        inv.setItem(22, createGlobalTimeItem(koth));

        inv.setItem(26, backArrow);

        player.openInventory(inv);
    }

    /**
     * Builds a day's lore from its stored times, and expects getTimesForDay to return a list
     * rather than null. Two times produce "Total: 2 events scheduled", while one time produces "1
     * event" because the plural s is added only when the size is above 1.
     */
    private List<String> createDayLore(KothData koth, String day, boolean enabled) {
        List<String> lore = new ArrayList<>();
        lore.add("&#8D99AEStatus: " + (enabled ? "&#06D6A0Active" : "&#EF476FInactive"));
        lore.add("");
        
        List<String> times = koth.getTimesForDay(day);
        if (!times.isEmpty()) {
            lore.add("&#FFD166Configured Times:");
            for (String time : times) {
                lore.add("  &f\u2022 " + time);
            }
            lore.add("");
            lore.add("&#8D99AETotal: &f" + times.size() + " event" + (times.size() > 1 ? "s" : "") + " scheduled");
        } else {
            lore.add("&#8D99AENo times configured");
            lore.add("&#8D99AEAdd times to enable auto-start");
        }
        
        lore.add("");
        lore.add("&#FFB703Controls:");
        lore.add("&#FFD166Left-Click: &#06D6A0Toggle day on/off");
        lore.add("&#FFD166Right-Click: &#118AB2Add new time");
        lore.add("&#FFD166Shift+Right: &#EF476FRemove last time");
        
        return lore;
    }

    /**
     * Lime dye with "Active" when auto-start is on, gray dye with "Inactive" otherwise; the
     * requirement lines are fixed text.
     */
    private ItemStack createAutoStartItem(KothData koth) {
        Material material = koth.isAutoStartEnabled() ? Material.LIME_DYE : Material.GRAY_DYE;
        return createItem(
            material,
            "&#FFB703Auto Start System",
            Arrays.asList(
                "&#8D99AEStatus: &f" + (koth.isAutoStartEnabled() ? "&#06D6A0Active" : "&#EF476FInactive"),
                "",
                "&#8D99AEAutomatically starts KOTH events",
                "&#8D99AEbased on configured schedule times.",
                "",
                "&#8D99AERequirements:",
                "&#8D99AE\u2022 At least 1 day enabled",
                "&#8D99AE\u2022 Times configured for that day",
                "",
                "&#8D99AEExample: Monday at 14:00, 18:00",
                "",
                "&#FFD166Click: &#FFB703Toggle auto-start"
            )
        );
    }

    /**
     * The lore is fixed and does not read any field of the KOTH.
     */
    private ItemStack createGlobalTimeItem(KothData koth) {
        return createItem(
            Material.CLOCK,
            "&#FFD166Global Time Configuration",
            Arrays.asList(
                "&#8D99AESet times for all enabled days",
                "",
                "&#8D99AEFormat: HH:MM (24-hour)",
                "&#8D99AEExample: 14:30, 20:00, 08:15",
                "",
                "&#FFD166Click: &#FFFFFFConfigure global time"
            )
        );
    }

    /**
     * Rewards menu with 54 slots: nine reward chests, an execution-mode toggle at 0, an order
     * toggle at 8, slot specification at 4 and back at 49.
     */
    public void openRewardsGUI(Player player, String kothName) {
        KothData koth = plugin.getKothManager().getKoth(kothName);
        if (koth == null) return;

        Inventory inv = Bukkit.createInventory(null, 54, KothWars.translateColors("&#FFD166Rewards: " + kothName));

        // None of the reward chest slots are in the filler list, so filling first and placing the
        // chests afterwards leaves no overlap.
        setupRewardsGlass(inv);
        
        // Reward IDs are counted in array order, so slot 20 is ID 1, 24 is ID 5, 31 is ID 6 and 41
        // is ID 9. Stored commands and items are keyed by these raw slot numbers.
        int[] rewardSlots = {20, 21, 22, 23, 24, 31, 39, 40, 41};
        int rewardId = 1;
        for (int slot : rewardSlots) {
            inv.setItem(slot, createRewardSlotItem(koth, slot, rewardId));
            rewardId++;
        }

        inv.setItem(0, createExecuteAllItem(koth));
        
        inv.setItem(8, createOrderModeItem(koth));

        inv.setItem(4, createSpecifyRewardsItem(koth));
        
        inv.setItem(49, backArrow);

        player.openInventory(inv);
    }

    /**
     * Summarises one reward slot. Commands, items and the active flag are all looked up by the raw
     * slot number, while the ID only appears as a label.
     */
    private ItemStack createRewardSlotItem(KothData koth, int slot, int rewardId) {
        List<String> lore = new ArrayList<>();
        lore.add("&#FFB703SLOT INFORMATION");
        lore.add("&#8D99AEID: &f" + rewardId);
        lore.add("&#8D99AESlot: &f" + slot);

        List<String> commands = koth.getRewardCommandsForSlot(slot);
        List<ItemStack> items = koth.getRewardItemsForSlot(slot);
        lore.add("&#8D99AECommands: &f" + commands.size());
        lore.add("&#8D99AEItems: &f" + items.size());
        // The slot counts as active when its raw number is in getActiveRewardSlots.
        lore.add("&#8D99AEStatus: " + (koth.getActiveRewardSlots().contains(slot) ? "&#06D6A0Active" : "&#EF476FInactive"));
        lore.add("");

        if (!commands.isEmpty()) {
            lore.add("&#FFB703Commands:");
            int cmdCount = 1;
            for (String cmd : commands) {
                // At most three entries are listed: with 5 commands, entries 1 to 3 are shown and
                // the fourth iteration adds "... +2 more" and stops.
                if (cmdCount > 3) {
                    lore.add("  &f... +" + (commands.size() - 3) + " more");
                    break;
                }
                // Commands longer than 25 characters are cut to their first 25 characters followed
                // by "..."; shorter ones are shown whole.
                lore.add("  &f" + cmdCount + ". &#8D99AE" + (cmd.length() > 25 ? cmd.substring(0, 25) + "..." : cmd));
                cmdCount++;
            }
            lore.add("");
        }

        if (!items.isEmpty()) {
            lore.add("&#FFB703Items:");
            int itemCount = 1;
            for (ItemStack item : items) {
                if (itemCount > 3) {
                    lore.add("  &f... +" + (items.size() - 3) + " more");
                    break;
                }
                // Shows an item's custom display name when it has one, otherwise its material
                // name; the same limit of three entries applies.
                lore.add("  &f" + itemCount + ". &#8D99AE" + (item.hasItemMeta() && item.getItemMeta().hasDisplayName() ? 
                    item.getItemMeta().getDisplayName() : item.getType().toString()));
                itemCount++;
            }
            lore.add("");
        }

        lore.add("&#FFB703Controls");
        lore.add("&#FFD166Left-Click: &#06D6A0Open item selection");
        lore.add("&#FFD166Right-Click: &#118AB2Add new command");
        lore.add("&#FFD166Shift+Right: &#EF476FRemove last command/item");
        lore.add("&#FFD166Middle-Click: &#FFD166Toggle slot active/inactive");

        return createItem(Material.CHEST, "&#FFD166Reward Slot [" + rewardId + "]", lore);
    }

    /**
     * Editable item menu for one reward slot: the stored items go into slots 0 to 44, and the
     * bottom row holds filler with a close barrier at 49.
     */
    public void openItemSelectionGUI(Player player, String kothName, int slot) {
        KothData koth = plugin.getKothManager().getKoth(kothName);
        if (koth == null) return;

        Inventory inv = Bukkit.createInventory(null, 54, 
            KothWars.translateColors("&#FFD166Items - Slot " + slot + " [" + kothName + "]"));

        List<ItemStack> items = koth.getRewardItemsForSlot(slot);
        int index = 0;
        for (ItemStack item : items) {
            // Only the first 45 items are placed. Because index stops rising at 45, the loop keeps
            // running over any remaining items but places none of them.
            if (index < 45) {
                // Places clones, so changes made to the stacks in the open inventory do not touch
                // the stack objects in the stored list.
                inv.setItem(index, item.clone());
                index++;
            }
        }

        // Fills the whole bottom row with filler except slot 49, which gets the close button.
        for (int i = 45; i < 54; i++) {
            if (i == 49) {
                inv.setItem(49, createItem(Material.BARRIER, "&#EF476FClose", Arrays.asList("&#8D99AEClose and save changes")));
            } else {
                inv.setItem(i, glassPane);
            }
        }

        // Registered before the inventory opens, replacing any earlier entry, so that closing this
        // menu can be tied back to this KOTH and slot.
        pendingItemReward.put(player.getUniqueId(), new RewardSlotData(kothName, slot));

        player.openInventory(inv);
    }

    /**
     * Lime dye for all-active mode and gray dye for specific-slots mode; the lore explains both
     * modes.
     */
    private ItemStack createExecuteAllItem(KothData koth) {
        Material material = koth.isExecuteAllRewards() ? Material.LIME_DYE : Material.GRAY_DYE;
        return createItem(
            material,
            "&#FFD166Execute All Rewards",
            Arrays.asList(
                "&#FFB703Current Mode",
                "&#8D99AEMode: &f" + (koth.isExecuteAllRewards() ? "&#06D6A0All Active Slots" : "&#EF476FSpecific Slots Only"),
                "",
                "&#FFB703Mode Descriptions:",
                "",
                "&#06D6A0ALL MODE:",
                "&#8D99AEExecutes every active reward slot",
                "&#8D99AEwhen a player captures the KOTH.",
                "",
                "&#EF476FSPECIFIC MODE:",
                "&#8D99AEOnly executes manually selected",
                "&#8D99AEreward slots (configure above).",
                "",
                "&#8D99AEExample: Slots 1,3,5 only",
                "",
                "&#FFD166Click: &#06D6A0Switch execution mode"
            )
        );
    }

    /**
     * Redstone means random order and emerald means sequential order.
     */
    private ItemStack createOrderModeItem(KothData koth) {
        Material material = koth.isRandomOrder() ? Material.REDSTONE : Material.EMERALD;
        return createItem(
            material,
            "&#FFB703Execution Order",
            Arrays.asList(
                "&#FFB703Current Order",
                "&#8D99AEMode: &f" + (koth.isRandomOrder() ? "&#EF476FRandom" : "&#06D6A0Sequential"),
                "",
                "&#FFB703Order Types:",
                "",
                "&#06D6A0SEQUENTIAL:",
                "&#8D99AEExecutes commands in order",
                "&#8D99AEfrom slot 1 \u2192 9 consistently.",
                "&#8D99AEPredictable reward distribution.",
                "",
                "&#EF476FRANDOM:",
                "&#8D99AEShuffles active slots each time",
                "&#8D99AEbefore executing commands.",
                "&#8D99AEAdds variety to rewards.",
                "",
                "&#FFD166Click: &#FFB703Change execution order"
            )
        );
    }

    /**
     * Fixed lore describing how to choose slots by ID; it reads nothing from the KOTH.
     */
    private ItemStack createSpecifyRewardsItem(KothData koth) {
        return createItem(
            Material.COMPARATOR,
            "&#118AB2Specify Active Rewards",
            Arrays.asList(
                "&#FFB703Slot Selection",
                "&#8D99AEDefines which reward slots execute",
                "&#8D99AEwhen 'Execute All' is disabled.",
                "",
                "&#FFB703Input Format:",
                "&#8D99AEEnter slot IDs separated by commas",
                "&#8D99AEExample: 1,3,5,7,9",
                "&#8D99AEValid range: 1-9",
                "",
                "&#FFB703Alternative Method:",
                "&#8D99AEMiddle-click individual slots",
                "&#8D99AEto toggle them on/off manually.",
                "",
                "&#8D99AEOnly applies when using",
                "&#8D99AE'Specific Mode' execution.",
                "",
                "&#FFD166Click: &#118AB2Enter slot IDs manually"
            )
        );
    }

    /**
     * Places filler in pairs at the corners of the rewards menu, 16 slots in all, leaving 0, 4 and
     * 8 free for the top-row buttons and 49 for the back arrow.
     */
    private void setupRewardsGlass(Inventory inv) {
        int[] glassSlots = {1, 10, 9, 18, 7, 16, 17, 26, 36, 37, 45, 46, 43, 44, 52, 53};
        for (int slot : glassSlots) {
            inv.setItem(slot, glassPane);
        }
    }

    /**
     * Alert time menu: four preset buttons at 10, 12, 14 and 16, and back at 22.
     */
    public void openAlertTimeGUI(Player player, String kothName) {
        KothData koth = plugin.getKothManager().getKoth(kothName);
        if (koth == null) return;

        Inventory inv = Bukkit.createInventory(null, 27, KothWars.translateColors("&#FFD166Alert Time: " + kothName));

        for (int i = 0; i < 27; i++) {
            // Skips the five button slots while filling, so the buttons set afterwards land in
            // empty slots.
            if (i != 10 && i != 12 && i != 14 && i != 16 && i != 22) {
                inv.setItem(i, glassPane);
            }
        }
        
        // The stored alert time in seconds is passed to each button so that it can mark itself as
        // selected.
        int currentAlertTime = koth.getAlertTime();

        inv.setItem(10, createAlertTimeItem(Material.IRON_INGOT, "&#FFD1665 seconds", 5, currentAlertTime));
        inv.setItem(12, createAlertTimeItem(Material.GOLD_INGOT, "&#FFD16610 seconds", 10, currentAlertTime));
        inv.setItem(14, createAlertTimeItem(Material.DIAMOND, "&#FFD16615 seconds", 15, currentAlertTime));
        inv.setItem(16, createAlertTimeItem(Material.EMERALD, "&#FFD16620 seconds", 20, currentAlertTime));

        inv.setItem(22, backArrow);

        player.openInventory(inv);
    }

    /**
     * A button counts as selected only on an exact match, so a stored value such as 12, which
     * matches none of 5, 10, 15 or 20, leaves all four showing "Available".
     */
    private ItemStack createAlertTimeItem(Material material, String name, int time, int currentTime) {
        boolean isSelected = time == currentTime;
        
        List<String> lore = new ArrayList<>();
        lore.add("&#8D99AEStatus: &f" + (isSelected ? "&#06D6A0Currently Selected" : "&#8D99AEAvailable"));
        lore.add("");
        lore.add("&#8D99AENotifies all players when");
        lore.add("&#8D99AEonly " + time + " seconds remain");
        lore.add("&#8D99AEbefore KOTH is captured.");
        lore.add("");
        lore.add("&#8D99AEAlert types: Chat, Title, Sound");
        lore.add("&#8D99AEHelps create urgency for defenders");
        lore.add("");
        lore.add("&#FFD166Click: &#FFFFFFSelect " + time + "s alert");
        
        return createItem(material, name, lore);
    }

    /**
     * No KOTH lookup is done here, since the KOTH does not exist yet; the name is recorded before
     * the menu opens so that the confirm click can find it.
     */
    public void openConfirmationGUI(Player player, String kothName) {
        pendingConfirmations.put(player.getUniqueId(), kothName);
        
        Inventory inv = Bukkit.createInventory(null, 27, KothWars.translateColors("&#FFD166Confirm Creation"));

        // Fills everything except the confirm slot 11 and the cancel slot 15.
        for (int i = 0; i < 27; i++) {
            if (i != 11 && i != 15) {
                inv.setItem(i, glassPane);
            }
        }
        
        inv.setItem(11, createItem(Material.EMERALD, "&#06D6A0Confirm Creation", Arrays.asList(
            "&#8D99AEName: &#FFD166" + kothName,
            "",
            "&#8D99AEThe KOTH will be created with",
            "&#8D99AEdefault settings and you'll",
            "&#8D99AEreceive the selection wand.",
            "",
            "&#8D99AENext steps:",
            "&#8D99AE1. Use wand to select area",
            "&#8D99AE2. Configure settings in menu",
            "&#8D99AE3. Start the event",
            "",
            "&#FFD166Click: &#06D6A0Proceed with creation"
        )));

        inv.setItem(15, createItem(Material.BARRIER, "&#EF476FCancel Creation", Arrays.asList(
            "&#8D99AECancels the KOTH creation",
            "&#8D99AEprocess and returns you",
            "&#8D99AEto the main menu.",
            "",
            "&#8D99AENo changes will be made",
            "&#8D99AEor data will be saved.",
            "",
            "&#FFD166Click: &#EF476FCancel and go back"
        )));
        
        player.openInventory(inv);
    }

    /**
     * Records a fresh unconfirmed relocation request, replacing any earlier one for this player.
     * Like creation, it does not check that the KOTH exists.
     */
    public void openRelocateConfirmGUI(Player player, String kothName) {
        pendingRelocate.put(player.getUniqueId(), new RelocateData(kothName));
        
        Inventory inv = Bukkit.createInventory(null, 27, KothWars.translateColors("&#FFD166Confirm Relocation"));

        for (int i = 0; i < 27; i++) {
            if (i != 11 && i != 15) {
                inv.setItem(i, glassPane);
            }
        }
        
        inv.setItem(11, createItem(Material.EMERALD, "&#06D6A0Confirm Relocation", Arrays.asList(
            "&#8D99AEKOTH: &#FFD166" + kothName,
            "",
            "&#8D99AEYou will receive the selection",
            "&#8D99AEwand to choose a new zone.",
            "",
            "&#8D99AECurrent zone will be",
            "&#8D99AEoverwritten with new points.",
            "",
            "&#FFD166Click: &#06D6A0Proceed with relocation"
        )));

        inv.setItem(15, createItem(Material.BARRIER, "&#EF476FCancel", Arrays.asList(
            "&#8D99AECancels the relocation",
            "&#8D99AEprocess and returns you",
            "&#8D99AEto the configuration menu.",
            "",
            "&#8D99AEYour current zone will",
            "&#8D99AEremain unchanged.",
            "",
            "&#FFD166Click: &#EF476FCancel relocation"
        )));
        
        player.openInventory(inv);
    }

    /**
     * Advance-alert menu with 54 slots: back at 0, status toggle at 4, one clock per alert minute
     * starting at slot 9, and an add button at 44.
     */
    public void openAlertMinutesGUI(Player player, String kothName) {
        KothData koth = plugin.getKothManager().getKoth(kothName);
        if (koth == null) return;

        Inventory inv = Bukkit.createInventory(null, 54, KothWars.translateColors("&#FFD166Advance Alerts"));

        for (int i = 0; i < 54; i++) {
            // Filler goes only on the top row (apart from 0 and 4) and on the bottom row 45 to 53;
            // slots 9 to 43 stay open for the minute clocks.
            if (i != 0 && i != 4 && i != 44 && !(i >= 9 && i <= 43)) {
                inv.setItem(i, glassPane);
            }
        }

        inv.setItem(0, backArrow);

        // Lime or gray dye depending on isAlertMinutesEnabled; the 14:00 to 13:55 example in the
        // lore is fixed text.
        ItemStack toggleItem = createItem(
            koth.isAlertMinutesEnabled() ? Material.LIME_DYE : Material.GRAY_DYE,
            "&#FFD166Alert System Status",
            Arrays.asList(
                "&#8D99AEStatus: &f" + (koth.isAlertMinutesEnabled() ? "&#06D6A0Enabled" : "&#EF476FDisabled"),
                "",
                "&#8D99AESends advance notifications",
                "&#8D99AEbefore auto-start begins.",
                "",
                "&#8D99AEHow it works:",
                "&#8D99AEIf KOTH starts at 14:00 and",
                "&#8D99AEyou set 5min alert, players",
                "&#8D99AEget notified at 13:55.",
                "",
                "&#8D99AERequires: Auto-start enabled",
                "",
                "&#FFD166Click: &#FFFFFFToggle / Configure alerts"
            )
        );
        inv.setItem(4, toggleItem);

        int slot = 9;
        // Minutes are shown in the order getAlertMinutes returns them, one clock each.
        for (int minute : koth.getAlertMinutes()) {
            // Stops once the cursor reaches 44, the add button's slot, so extra minutes beyond
            // what fits are not shown.
            if (slot >= 44) break;
            
            ItemStack minuteItem = createItem(
                Material.CLOCK,
                "&#FFD166Alert " + minute + " min before",
                Arrays.asList(
                    "&#8D99AEWarning sent " + minute + " minutes",
                    "&#8D99AEbefore KOTH auto-starts.",
                    "",
                    "&#8D99AENotification includes:",
                    "&#8D99AE\u2022 KOTH name and location",
                    "&#8D99AE\u2022 Time until start",
                    "&#8D99AE\u2022 Server-wide broadcast",
                    "",
                    "&#FFD166Click: &#EF476FRemove this alert"
                )
            );
            inv.setItem(slot, minuteItem);
            // Starting at 9, the clocks fill 9 to 17, then 18 jumps to 20, 27 to 29 and 36 to 38.
            // The rows therefore hold 9 + 7 + 7 + 6 = 29 clocks before the cursor reaches 44.
            slot++;
            // jump over the last column of this row and the first of the next
            if (slot == 18 || slot == 27 || slot == 36) slot += 2;
        }

        // The add button is always placed, whatever the number of minutes already configured.
        ItemStack addItem = createItem(
            Material.LIME_DYE,
            "&#06D6A0Add New Alert",
            Arrays.asList(
                "&#8D99AEAdds a new advance",
                "&#8D99AEalert minute to the list.",
                "",
                "&#8D99AEYou can add multiple alerts",
                "&#8D99AEto notify at different times.",
                "",
                "&#8D99AEExample: 30, 15, 5 minutes",
                "&#8D99AEfor progressive warnings.",
                "",
                "&#FFD166Click: &#06D6A0Add alert minute"
            )
        );
        inv.setItem(44, addItem);

        player.openInventory(inv);
    }

    /**
     * Entry menu holding only two buttons, create at 11 and manage at 15, with no filler and no
     * pending state.
     */
    public void openMainGUI(Player player) {
        Inventory inv = Bukkit.createInventory(null, 27, KothWars.translateColors("&#FFD166KothWars Panel"));

        ItemStack createKothItem = createItem(Material.STICK, "&#06D6A0Create New KOTH", Arrays.asList(
            "&#8D99AECreates a new KOTH event",
            "&#8D99AEfrom scratch.",
            "",
            "&#8D99AEYou will need to:",
            "&#8D99AE\u2022 Choose a unique name",
            "&#8D99AE\u2022 Select the capture area",
            "&#8D99AE\u2022 Configure settings",
            "",
            "&#FFD166Click: &#FFFFFFStart creation wizard"
        ));

        ItemStack manageItem = createItem(Material.PAPER, "&#FFD166Manage Existing KOTHs", Arrays.asList(
            "&#8D99AEView and manage all",
            "&#8D99AEyour created KOTH events.",
            "",
            "&#8D99AEAvailable actions:",
            "&#8D99AE\u2022 Edit configurations",
            "&#8D99AE\u2022 Start/Stop events",
            "&#8D99AE\u2022 Delete KOTHs",
            "&#8D99AE\u2022 View statistics",
            "",
            "&#FFD166Click: &#FFFFFFOpen KOTH list"
        ));

        inv.setItem(11, createKothItem);
        inv.setItem(15, manageItem);
        player.openInventory(inv);
    }

    /**
     * Lists every KOTH as a beacon in the middle of a 54-slot menu with a filler frame, or shows a
     * single barrier at 22 when there are none.
     */
    public void openKothListGUI(Player player) {
        Inventory inv = Bukkit.createInventory(null, 54, KothWars.translateColors(" &#FFD166KOTH List "));

        int[] glassSlots = {0, 1, 7, 8, 9, 17, 36, 44, 45, 46, 52, 53};
        for (int slot : glassSlots) {
            inv.setItem(slot, glassPane);
        }
        // Set after the filler, so the back arrow replaces the pane at 45.
        inv.setItem(45, backArrow);

        Map<String, KothData> koths = plugin.getKothManager().getAllKoths();
        if (!koths.isEmpty()) {
            int slot = 10;
            // Beacons follow the iteration order of the map returned by getAllKoths.
            for (KothData koth : koths.values()) {
                if (slot >= 44) break;
                
                // Removes section-sign colour codes (digits, a to f, k to o and r, lowercase only)
                // so that the name takes the header colour instead of its own.
                String cleanName = koth.getName().replaceAll("\u00a7[0-9a-fk-or]", "");
                
                ItemStack kothItem = createItem(Material.BEACON, "&#FFD166" + cleanName, Arrays.asList(
                    "&#8D99AEWorld: &f" + (koth.getWorld() != null ? koth.getWorld() : "Not defined"),
                    "&#8D99AEStatus: &f" + (koth.isActive() ? "&#06D6A0Active" : "&#EF476FInactive"),
                    "&#8D99AECapture Time: &f" + koth.getCaptureTime() + "s",
                    "&#8D99AERewards: &f" + koth.getActiveRewardSlots().size() + " active",
                    "",
                    "&#8D99AEClick to access full",
                    "&#8D99AEconfiguration menu.",
                    "",
                    "&#FFD166Click: &#FFFFFFOpen configuration"
                ));

                inv.setItem(slot, kothItem);
                // Starting at 10, beacons fill 10 to 16, 19 to 25, 28 to 34 and 37 to 43, because
                // reaching 17 jumps to 19, 26 to 28 and 35 to 37. That fits 28 KOTHs; the check at
                // the top of the loop stops at 44.
                slot++;
                // jump over the border columns between rows
                if (slot == 17 || slot == 26 || slot == 35) slot += 2;
            }
        } else {
            inv.setItem(22, createItem(Material.BARRIER, "&#EF476FNo KOTHs Found", Arrays.asList(
                "&#8D99AEYou haven't created",
                "&#8D99AEany KOTH events yet.",
                "",
                "&#8D99AECreate your first KOTH",
                "&#8D99AEusing the main menu.",
                "",
                "&#FFD166Tip: &#8D99AEStart with a simple",
                "&#8D99AEsetup and adjust later"
            )));
        }

        player.openInventory(inv);
    }

    /**
     * Full configuration menu for one KOTH; every button is drawn from the KOTH's current values.
     */
    public void openKothConfigGUI(Player player, String kothName) {
        // Stored before the null check, so the editing entry is recorded even when no KOTH has
        // this name and no menu opens.
        currentEditingKoth.put(player.getUniqueId(), kothName);
        
        KothData koth = plugin.getKothManager().getKoth(kothName);
        if (koth == null) return;

        Inventory inv = Bukkit.createInventory(null, 54, KothWars.translateColors(" &#FFD166Configuration: " + kothName + " "));

        // Filler goes in first and the buttons are set afterwards; the button slots (4, 11, 15,
        // 22, 29, 33, 39 to 41, 45, 47, 49, 51, 53) are all outside the gray list.
        setupCommonGlass(inv);

        inv.setItem(4, createKothInfoItem(koth));

        inv.setItem(11, createCaptureTimeItem(koth));
        inv.setItem(15, createScheduleItem(koth));
        inv.setItem(22, createRewardsItem(koth));
        inv.setItem(39, createOutlineItem(koth));
        inv.setItem(40, createStartStopItem(koth));
        inv.setItem(41, createRelocateItem(koth));

        inv.setItem(45, backArrow);
        inv.setItem(47, createTeleportItem(koth));
        inv.setItem(51, createDeleteItem(koth));
        inv.setItem(53, createAutoSuspendItem(koth));

        inv.setItem(29, createBossbarItem(koth));
        inv.setItem(33, createAlertItem(koth));

        inv.setItem(49, createAlertMinutesItem(koth));

        player.openInventory(inv);
    }

    private ItemStack createRelocateItem(KothData koth) {
        return createItem(Material.OAK_BUTTON, "&#FFD166Relocate KOTH Zone", Arrays.asList(
            "&#FFB703Zone Information",
            "&#8D99AECurrent World: &f" + (koth.getWorld() != null ? koth.getWorld() : "Not defined"),
            "",
            "&#8D99AEAllows you to change the",
            "&#8D99AEcapture zone location.",
            "",
            "&#8D99AEYou will receive the selection",
            "&#8D99AEwand to choose new points.",
            "",
            "&#8D99AEWarning: Current zone will",
            "&#8D99AEbe overwritten.",
            "",
            "&#FFD166Click: &#FFFFFFRelocate KOTH"
        ));
    }

    /**
     * Read-only summary. Completion is progress × 100.0 ÷ capture time shown to one decimal, so 45
     * of 120 seconds reads 37.5%. With a capture time of 0 the floating-point division gives NaN
     * or Infinity instead of throwing.
     */
    private ItemStack createKothInfoItem(KothData koth) {
        return createItem(Material.DIAMOND_SWORD, "&#FFD166General Information", Arrays.asList(
            "&#FFB703Event Details",
            "&#8D99AEName: &f" + koth.getName(),
            "&#8D99AEWorld: &f" + (koth.getWorld() != null ? koth.getWorld() : "Not defined"),
            "&#8D99AEStatus: &f" + (koth.isActive() ? "&#06D6A0Active" : "&#EF476FInactive"),
            "",
            "&#FFB703Progress Status",
            "&#8D99AEProgress: &f" + koth.getCaptureProgress() + "/" + koth.getCaptureTime() + "s",
            "&#8D99AECompletion: &f" + String.format("%.1f", (koth.getCaptureProgress() * 100.0) / koth.getCaptureTime()) + "%",
            "",
            "&#FFB703Players",
            "&#8D99AECreator: &f" + (koth.getCreator() != null ? Bukkit.getOfflinePlayer(koth.getCreator()).getName() : "Unknown"),
            "&#8D99AECapturing: &f" + (koth.getCurrentCapturer() != null ? Bukkit.getOfflinePlayer(koth.getCurrentCapturer()).getName() : "No one"),
            "",
            "&#8D99AEThis is an information display",
            "&#8D99AEUpdates in real-time"
        ));
    }

    /**
     * Splits the seconds by integer division and remainder, so 150 seconds shows as "2m 30s" and
     * 45 seconds as "0m 45s".
     */
    private ItemStack createCaptureTimeItem(KothData koth) {
        return createItem(Material.CLOCK, "&#FFD166Capture Time", Arrays.asList(
            "&#FFB703Current Setting",
            "&#8D99AETime: &f" + koth.getCaptureTime() + "s",
            "&#8D99AEFormatted: &f" + (koth.getCaptureTime() / 60) + "m " + (koth.getCaptureTime() % 60) + "s",
            "",
            "&#8D99AETime required for a player",
            "&#8D99AEto fully capture the KOTH",
            "&#8D99AEwhile inside the zone.",
            "",
            "&#FFB703Adjustment Controls",
            "&#FFD166Left-Click: &#06D6A0+10 seconds",
            "&#FFD166Right-Click: &#EF476F-10 seconds",
            "",
            "&#8D99AEMinimum allowed: 10s",
            "&#8D99AERecommended: 60-300s"
        ));
    }

    /**
     * Shows only whether auto-start is on; the example schedule in the lore is fixed text.
     */
    private ItemStack createScheduleItem(KothData koth) {
        return createItem(Material.NETHER_STAR, "&#FFD166Schedule", Arrays.asList(
            "&#FFB703Current Configuration",
            "&#8D99AEAuto-Start: &f" + (koth.isAutoStartEnabled() ? "&#06D6A0Enabled" : "&#EF476FDisabled"),
            "",
            "&#8D99AEConfigure automatic KOTH",
            "&#8D99AEstart times by day and hour.",
            "",
            "&#8D99AEExample schedule:",
            "&#8D99AEMonday: 14:00, 18:00, 22:00",
            "&#8D99AEFriday: 16:00, 20:00",
            "",
            "&#FFB703Controls",
            "&#FFD166Left-Click: &#FFFFFFEdit full schedule"
        ));
    }

    /**
     * The "/9" matches the nine reward chests in the rewards menu; the active count comes from the
     * size of getActiveRewardSlots.
     */
    private ItemStack createRewardsItem(KothData koth) {
        return createItem(Material.CHEST, "&#FFD166Reward System", Arrays.asList(
            "&#FFB703Current Setup",
            "&#8D99AEActive Slots: &f" + koth.getActiveRewardSlots().size() + "/9",
            "&#8D99AEExecution: &f" + (koth.isExecuteAllRewards() ? "All active" : "Specific"),
            "&#8D99AEOrder: &f" + (koth.isRandomOrder() ? "Random" : "Sequential"),
            "",
            "&#8D99AERewards are executed when",
            "&#8D99AEa player captures the KOTH.",
            "",
            "&#8D99AESupports console commands",
            "&#8D99AEwith %player% placeholder.",
            "",
            "&#8D99AESupports physical items with",
            "&#8D99AEall metadata (enchants, lore, etc)",
            "",
            "&#FFD166Click: &#FFFFFFOpen reward configurator"
        ));
    }

    /**
     * Shows the stored colour key as it is stored (for example "AQUA"), together with the glow
     * flag.
     */
    private ItemStack createOutlineItem(KothData koth) {
        return createItem(Material.CANDLE, "&#FFD166Player Outline Effect", Arrays.asList(
            "&#FFB703Visual Settings",
            "&#8D99AECurrent Color: &f" + koth.getOutlineColor(),
            "&#8D99AEGlow Effect: &f" + (koth.isGlowEnabled() ? "&#06D6A0Enabled" : "&#EF476FDisabled"),
            "",
            "&#8D99AEGlowing outline applied to",
            "&#8D99AEthe player capturing the KOTH.",
            "",
            "&#8D99AEVisible to all players within",
            "&#8D99AErender distance of the capturer.",
            "",
            "&#8D99AEHelps identify who is",
            "&#8D99AEcurrently capturing the point.",
            "",
            "&#8D99AEAutomatically applied/removed",
            "",
            "&#FFD166Click: &#FFFFFFSelect outline color"
        ));
    }

    /**
     * Material, title, lore and click text all switch on isActive, so a running KOTH shows a stop
     * button and a stopped one shows a start button.
     */
    private ItemStack createStartStopItem(KothData koth) {
        Material material = koth.isActive() ? Material.REDSTONE_TORCH : Material.TORCH;
        String name = koth.isActive() ? "&#EF476FStop KOTH" : "&#06D6A0Start KOTH";
        
        return createItem(material, name, Arrays.asList(
            "&#FFB703Event Status",
            "&#8D99AECurrent: &f" + (koth.isActive() ? "&#06D6A0Running" : "&#EF476FStopped"),
            "",
            koth.isActive() ? "&#8D99AEStopping will:" : "&#8D99AEStarting will:",
            koth.isActive() ? "&#8D99AE\u2022 End the current event" : "&#8D99AE\u2022 Activate the KOTH zone",
            koth.isActive() ? "&#8D99AE\u2022 Reset capture progress" : "&#8D99AE\u2022 Enable player capturing",
            koth.isActive() ? "&#8D99AE\u2022 Clear capturer data" : "&#8D99AE\u2022 Start tracking progress",
            "",
            "&#8D99AEManual override for",
            "&#8D99AEauto-scheduled events.",
            "",
            "&#FFD166Click: " + (koth.isActive() ? "&#EF476FStop event" : "&#06D6A0Start event")
        ));
    }

    /**
     * Each shown coordinate is the midpoint of the two corners on that axis, divided by 2.0 to
     * keep halves; for example x1 = 10 and x2 = 25 give 17.5.
     */
    private ItemStack createTeleportItem(KothData koth) {
        return createItem(Material.ENDER_EYE, "&#FFD166Teleport to Center", Arrays.asList(
            "&#FFB703Location Data",
            "&#8D99AEWorld: &f" + (koth.getWorld() != null ? koth.getWorld() : "Not defined"),
            "&#8D99AEX: &f" + String.format("%.1f", (koth.getX1() + koth.getX2()) / 2.0),
            "&#8D99AEY: &f" + String.format("%.1f", (koth.getY1() + koth.getY2()) / 2.0),
            "&#8D99AEZ: &f" + String.format("%.1f", (koth.getZ1() + koth.getZ2()) / 2.0),
            "",
            "&#8D99AEInstantly teleports you to",
            "&#8D99AEthe center of the KOTH zone.",
            "",
            "&#8D99AEUseful for quick access",
            "&#8D99AEand testing configurations.",
            "",
            "&#FFD166Click: &#FFFFFFTeleport now"
        ));
    }

    /**
     * Shows the target name and its creator, whose name is looked up through the offline player
     * record for the creator UUID.
     */
    private ItemStack createDeleteItem(KothData koth) {
        return createItem(Material.BARRIER, "&#EF476FDelete KOTH Event", Arrays.asList(
            "&#FFB703Deletion Warning",
            "&#8D99AETarget: &f" + koth.getName(),
            "&#8D99AECreator: &f" + (koth.getCreator() != null ? Bukkit.getOfflinePlayer(koth.getCreator()).getName() : "Unknown"),
            "",
            "&#EF476FThis action is PERMANENT",
            "&#EF476Fand CANNOT be undone!",
            "",
            "&#8D99AEAll data will be lost:",
            "&#8D99AE\u2022 Schedule configuration",
            "&#8D99AE\u2022 Reward setup",
            "&#8D99AE\u2022 Zone coordinates",
            "&#8D99AE\u2022 All settings",
            "",
            "&#FFD166Click: &#EF476FConfirm deletion"
        ));
    }

    /**
     * Uses the same minutes-and-seconds split as capture time, so 300 seconds shows as "5m 0s".
     */
    private ItemStack createAutoSuspendItem(KothData koth) {
        return createItem(Material.HOPPER, "&#FFD166Auto-Suspend Timer", Arrays.asList(
            "&#FFB703Current Setting",
            "&#8D99AETimeout: &f" + koth.getAutoSuspendTime() + "s",
            "&#8D99AEFormatted: &f" + (koth.getAutoSuspendTime() / 60) + "m " + (koth.getAutoSuspendTime() % 60) + "s",
            "",
            "&#8D99AEAutomatically suspends KOTH",
            "&#8D99AEif no players are present",
            "&#8D99AEwithin the specified time.",
            "",
            "&#8D99AEPrevents wasted runtime on",
            "&#8D99AEempty or abandoned events.",
            "",
            "&#FFB703Controls",
            "&#FFD166Left-Click: &#06D6A0+30 seconds",
            "&#FFD166Right-Click: &#EF476F-30 seconds",
            "",
            "&#8D99AEMinimum: 30s | Recommended: 300s"
        ));
    }

    /**
     * Picks an icon, a description and a colour for the four named styles; any other stored value
     * falls through to the default branch, shown as prismarine crystals with a gray label.
     * Switching on a null String would throw a NullPointerException.
     */
    private ItemStack createBossbarItem(KothData koth) {
        String currentType = koth.getBossbarType();
        Material material;
        String description;
        String styleColor;
        
        switch (currentType) {
            case "ANIMATED":
                material = Material.PRISMARINE_CRYSTALS;
                description = "Dynamic with visual effects";
                styleColor = "&#118AB2";
                break;
            case "MINIMALIST":
                material = Material.QUARTZ;
                description = "Clean and simple";
                styleColor = "&#FFFFFF";
                break;
            case "PROGRESS_BAR":
                material = Material.REDSTONE_TORCH;
                description = "Classic progress display";
                styleColor = "&#EF476F";
                break;
            case "PARTICLES_ACTIONBAR":
                material = Material.FIRE_CHARGE;
                description = "Actionbar with effects";
                styleColor = "&#FFB703";
                break;
            default:
                material = Material.PRISMARINE_CRYSTALS;
                description = "Animated style";
                styleColor = "&#8D99AE";
        }
        
        List<String> lore = new ArrayList<>();
        lore.add("&#FFB703Current Display");
        // The style colour goes in front of the raw stored type, so an unrecognised type is still
        // printed as it is.
        lore.add("&#8D99AEStyle: " + styleColor + currentType);
        lore.add("&#8D99AE" + description);
        lore.add("");
        lore.add("&#FFB703Available Styles:");
        lore.add("");
        lore.add("&#118AB2ANIMATED");
        lore.add("&#8D99AEColorful, eye-catching display");
        lore.add("&#8D99AEwith smooth transitions");
        lore.add("");
        lore.add("&#FFFFFFMINIMALIST");
        lore.add("&#8D99AESimple text-based progress");
        lore.add("&#8D99AEClean and unobtrusive");
        lore.add("");
        lore.add("&#EF476FPROGRESS_BAR");
        lore.add("&#8D99AEClassic fill-up bar style");
        lore.add("&#8D99AEShowcases exact completion");
        lore.add("");
        lore.add("&#FFB703PARTICLES_ACTIONBAR");
        lore.add("&#8D99AEActionbar text with particles");
        lore.add("&#8D99AEImmersive visual experience");
        lore.add("");
        lore.add("&#FFD166Click: &#FFFFFFCycle through styles");
        
        return createItem(material, "&#FFD166Bossbar Display Style", lore);
    }

    /**
     * Shows the on/off flag and the alert time in seconds; the 5 to 20 range matches the four
     * presets in the alert time menu.
     */
    private ItemStack createAlertItem(KothData koth) {
        return createItem(Material.BELL, "&#FFD166Capture Alert System", Arrays.asList(
            "&#FFB703Current Settings",
            "&#8D99AEStatus: &f" + (koth.isAlertEnabled() ? "&#06D6A0Enabled" : "&#EF476FDisabled"),
            "&#8D99AEAlert Time: &f" + koth.getAlertTime() + "s before capture",
            "",
            "&#8D99AEBroadcasts server-wide alerts",
            "&#8D99AEwhen someone is close to",
            "&#8D99AEcapturing the KOTH.",
            "",
            "&#8D99AENotification includes:",
            "&#8D99AE\u2022 Player name capturing",
            "&#8D99AE\u2022 Time remaining",
            "&#8D99AE\u2022 KOTH location",
            "",
            "&#FFB703Controls",
            "&#FFD166Left-Click: &#FFFFFFToggle system on/off",
            "&#FFD166Right-Click: &#FFFFFFAdjust alert timing",
            "",
            "&#8D99AEValid range: 5-20 seconds"
        ));
    }

    /**
     * A non-empty list is shown through List.toString, for example "[30, 15, 5]"; an empty one
     * shows "None configured".
     */
    private ItemStack createAlertMinutesItem(KothData koth) {
        List<Integer> minutes = koth.getAlertMinutes();
        String minutesStr = minutes.isEmpty() ? "None configured" : minutes.toString();
        
        return createItem(Material.SKULL_BANNER_PATTERN, "&#FFD166Advance Alert System", Arrays.asList(
            "&#FFB703Configuration",
            "&#8D99AEAlert Minutes: &f" + minutesStr,
            "&#8D99AEStatus: &f" + (koth.isAlertMinutesEnabled() ? "&#06D6A0Active" : "&#EF476FInactive"),
            "",
            "&#8D99AESends countdown warnings",
            "&#8D99AEbefore auto-start begins.",
            "",
            "&#8D99AEExample with 30,15,5 setup:",
            "&#8D99AEIf start is at 14:00:",
            "&#8D99AE\u2022 13:30 - First alert (30m)",
            "&#8D99AE\u2022 13:45 - Second alert (15m)",
            "&#8D99AE\u2022 13:55 - Final alert (5m)",
            "",
            "&#FFB703Requirements:",
            "&#8D99AE\u2022 Auto-start must be enabled",
            "&#8D99AE\u2022 Active schedule required",
            "",
            "&#FFD166Click: &#FFFFFFManage alert minutes"
        ));
    }

    /**
     * Gray and white filler for the configuration menu. Slot 49 is whitened here but then
     * overwritten by the alert-minutes button, because openKothConfigGUI calls this method before
     * placing its buttons.
     */
    private void setupCommonGlass(Inventory inv) {
        int[] grayGlass = {0, 1, 2, 6, 7, 8, 9, 10, 12, 13, 14, 16, 17, 18, 19, 21, 23, 25, 26, 27, 28, 30, 32, 34, 35, 36, 37, 38, 42, 43, 44, 46, 52};
        int[] whiteGlass = {3, 5, 20, 24, 31, 48, 49, 50};

        for (int slot : grayGlass) {
            inv.setItem(slot, glassPane);
        }
        
        // A new white pane is created on each call, unlike the gray pane, which is shared.
        ItemStack whiteGlassPane = createItem(Material.WHITE_STAINED_GLASS_PANE, " ", Collections.emptyList());
        for (int slot : whiteGlass) {
            inv.setItem(slot, whiteGlassPane);
        }
    }

    /**
     * Take methods remove and return the entry, or return null when the player has none.
     */
    public void setPendingKothName(UUID uuid, String name) { pendingKothNames.put(uuid, name); }
    public String takePendingKothName(UUID uuid) { return pendingKothNames.remove(uuid); }
    
    /**
     * Plain get: reading does not clear the entry.
     */
    public String getCurrentEditingKoth(UUID uuid) { return currentEditingKoth.get(uuid); }
    public void removeCurrentEditingKoth(UUID uuid) { currentEditingKoth.remove(uuid); }
    
    /**
     * Read without removal; the caller must call removePendingConfirmation once the confirmation
     * is handled.
     */
    public String getPendingConfirmation(UUID uuid) { return pendingConfirmations.get(uuid); }
    public void removePendingConfirmation(UUID uuid) { pendingConfirmations.remove(uuid); }

    public void setPendingTimeInput(UUID uuid, String data) { pendingTimeInput.put(uuid, data); }
    public String takePendingTimeInput(UUID uuid) { return pendingTimeInput.remove(uuid); }
    /**
     * Lets a caller test for a pending entry without consuming it, as the other has methods do.
     */
    public boolean hasPendingTimeInput(UUID uuid) { return pendingTimeInput.containsKey(uuid); }

    /**
     * Expects "name:slot". For example, "arena:22" stores the name "arena" with slot 22. The
     * string is split on every colon and only the first two parts are used, so "a:b:22" fails to
     * parse "b". A string with no colon throws ArrayIndexOutOfBoundsException, and a non-numeric
     * slot throws NumberFormatException.
     */
    public void setPendingRewardCommand(UUID uuid, String data) { 
        pendingRewardCommand.put(uuid, new RewardSlotData(data.split(":")[0], Integer.parseInt(data.split(":")[1]))); 
    }
    public RewardSlotData takePendingRewardCommand(UUID uuid) { return pendingRewardCommand.remove(uuid); }
    public boolean hasPendingRewardCommand(UUID uuid) { return pendingRewardCommand.containsKey(uuid); }

    /**
     * Stores only the KOTH name for the slot-ID input step.
     */
    public void setPendingRewardSlotSelection(UUID uuid, String kothName) { pendingRewardSlotSelection.put(uuid, kothName); }
    public String takePendingRewardSlotSelection(UUID uuid) { return pendingRewardSlotSelection.remove(uuid); }
    public boolean hasPendingRewardSlotSelection(UUID uuid) { return pendingRewardSlotSelection.containsKey(uuid); }

    /**
     * Stores an opaque string that this class never parses.
     */
    public void setPendingItemTypeChange(UUID uuid, String data) { pendingItemTypeChange.put(uuid, data); }
    public String takePendingItemTypeChange(UUID uuid) { return pendingItemTypeChange.remove(uuid); }
    public boolean hasPendingItemTypeChange(UUID uuid) { return pendingItemTypeChange.containsKey(uuid); }

    /**
     * Same opaque-string pattern as the item type change map.
     */
    public void setPendingCommandRemoval(UUID uuid, String data) { pendingCommandRemoval.put(uuid, data); }
    public String takePendingCommandRemoval(UUID uuid) { return pendingCommandRemoval.remove(uuid); }
    public boolean hasPendingCommandRemoval(UUID uuid) { return pendingCommandRemoval.containsKey(uuid); }

    /**
     * Stores the KOTH name for the alert-minutes input step.
     */
    public void setPendingAlertMinutes(UUID uuid, String kothName) { pendingAlertMinutes.put(uuid, kothName); }
    public String takePendingAlertMinutes(UUID uuid) { return pendingAlertMinutes.remove(uuid); }
    public boolean hasPendingAlertMinutes(UUID uuid) { return pendingAlertMinutes.containsKey(uuid); }

    /**
     * Stores the KOTH name for a single-minute input step, a separate entry from the alert-minutes
     * one.
     */
    public void setPendingSingleMinute(UUID uuid, String kothName) { pendingSingleMinute.put(uuid, kothName); }
    public String takePendingSingleMinute(UUID uuid) { return pendingSingleMinute.remove(uuid); }
    public boolean hasPendingSingleMinute(UUID uuid) { return pendingSingleMinute.containsKey(uuid); }

    /**
     * Lets callers set or replace the entry that openItemSelectionGUI otherwise creates.
     */
    public void setPendingItemReward(UUID uuid, RewardSlotData data) { pendingItemReward.put(uuid, data); }
    public RewardSlotData takePendingItemReward(UUID uuid) { return pendingItemReward.remove(uuid); }
    public boolean hasPendingItemReward(UUID uuid) { return pendingItemReward.containsKey(uuid); }

    /**
     * Lets callers store a RelocateData directly, replacing the one that openRelocateConfirmGUI
     * recorded.
     */
    public void setPendingRelocate(UUID uuid, RelocateData data) { pendingRelocate.put(uuid, data); }
    public RelocateData takePendingRelocate(UUID uuid) { return pendingRelocate.remove(uuid); }
    public boolean hasPendingRelocate(UUID uuid) { return pendingRelocate.containsKey(uuid); }
}
