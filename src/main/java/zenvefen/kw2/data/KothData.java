/*
 * Holds the settings and live state of one KOTH: a box between two corners in a named world,
 * capture and alert timing, a weekly schedule, per-slot rewards and alert bookkeeping. Several
 * setters clamp numbers into fixed ranges, and setCaptureProgress keeps progress within
 * 0..captureTime. Most collection getters return the internal maps, lists and sets themselves, so
 * callers edit this object's state directly. Reward items are kept as serialized bytes and turned
 * back into ItemStacks only when read. Timezone reads and writes go to the plugin-wide config
 * rather than to this object.
 */
package zenvefen.kw2.data;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;

import zenvefen.kw2.KothWars;

public class KothData {

    /**
     * Names of bossbar styles; setBossbarType stores any string without checking it against this
     * array.
     */
    public static final String[] BOSSBAR_STYLES = {
            "ANIMATED", "MINIMALIST", "PROGRESS_BAR", "PARTICLES_ACTIONBAR"
    };

    private final String name;
    private String world;
    /**
     * The two corners may be given in any order. isInZone sorts each axis and getCenter takes the
     * midpoint, so swapping x1 and x2 changes neither result.
     */
    private double x1, y1, z1;
    private double x2, y2, z2;

    /**
     * setCaptureTime enforces a floor of 10; this value is also the upper bound for
     * captureProgress.
     */
    private int captureTime = 60;

    private boolean chromaOutline = false;

    private String outlineColor = "RED";

    /**
     * setAutoSuspendTime raises anything below 30 to 30.
     */
    private int autoSuspendTime = 300;
    private String bossbarType = "ANIMATED";
    private UUID creator;
    private boolean isActive = false;
    private UUID currentCapturer;
    private int captureProgress = 0;
    /**
     * Kept within 5..20 by setAlertTime.
     */
    private int alertTime = 10;
    private boolean alertEnabled = true;
    private boolean autoStartEnabled = false;
    private boolean glowEnabled = true;
    private boolean executeAllRewards = false;
    private boolean randomOrder = false;
    private boolean alertMinutesEnabled = true;
    private String lastKothTime;
    /**
     * -1 means no next start is set; the copy constructor resets it to -1.
     */
    private long nextStartTimestamp = -1;
    private String lastCapturerName;

    /**
     * Maps an upper-case day name to the text "true" or "false", which isDayEnabled reads back
     * with Boolean.parseBoolean.
     */
    private final Map<String, String> scheduledDays = new HashMap<>();
    private final Map<String, List<String>> scheduledTimes = new HashMap<>();
    /**
     * Pre-filled with an empty list for each reward slot, so addRewardCommand and
     * removeRewardCommand can call get without a null check.
     */
    private final Map<Integer, List<String>> rewardCommands = new HashMap<>();
    /**
     * Each entry is one serialized ItemStack, decoded only in getRewardItemsForSlot.
     */
    private final Map<Integer, List<byte[]>> rewardItemsRaw = new HashMap<>();
    private final Set<Integer> activeRewardSlots = new HashSet<>();
    private List<Integer> alertMinutes = new ArrayList<>();
    /**
     * Maps a minute to whether its alert has been shown; a missing key means not shown, and
     * clearAlertShown resets every minute at once.
     */
    private final Map<Integer, Boolean> alertShownMap = new HashMap<>();

    private final KothWars plugin;

    public KothData(String name, KothWars plugin) {
        this.name = name;
        this.plugin = plugin;

        // The nine reward slots are 20–24, 31 and 39–41. The loop below marks the same nine as
        // active, so a new KOTH starts with every slot on.
        for (int i : new int[]{20, 21, 22, 23, 24, 31, 39, 40, 41}) {
            rewardCommands.put(i, new ArrayList<>());
            rewardItemsRaw.put(i, new ArrayList<>());
        }

        for (int i = 20; i <= 41; i++) {
            if (i == 20 || i == 21 || i == 22 || i == 23 || i == 24
                    || i == 31 || i == 39 || i == 40 || i == 41) {
                activeRewardSlots.add(i);
            }
        }

        // Keys are upper-case English day names, and day lookups upper-case their argument to
        // match. Every day starts disabled with no times.
        String[] days = {"MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY", "SUNDAY"};
        for (String day : days) {
            scheduledDays.put(day, "false");
            scheduledTimes.put(day, new ArrayList<>());
        }
    }

    /**
     * Copies the configuration of oldKoth under a new name, with no capture running.
     */
    public KothData(KothData oldKoth, String newName, KothWars plugin) {
        this.plugin = plugin;
        this.name = newName;

        this.world = oldKoth.world;
        this.x1 = oldKoth.x1;
        this.y1 = oldKoth.y1;
        this.z1 = oldKoth.z1;
        this.x2 = oldKoth.x2;
        this.y2 = oldKoth.y2;
        this.z2 = oldKoth.z2;
        this.captureTime = oldKoth.captureTime;
        this.chromaOutline = oldKoth.chromaOutline;
        this.outlineColor = oldKoth.outlineColor;
        this.autoSuspendTime = oldKoth.autoSuspendTime;
        this.bossbarType = oldKoth.bossbarType;
        this.creator = oldKoth.creator;

        // Runtime state is not copied: the copy is inactive, has no capturer and has zero
        // progress.
        this.isActive = false;
        this.currentCapturer = null;
        this.captureProgress = 0;

        this.alertTime = oldKoth.alertTime;
        this.alertEnabled = oldKoth.alertEnabled;
        this.autoStartEnabled = oldKoth.autoStartEnabled;
        this.glowEnabled = oldKoth.glowEnabled;
        this.executeAllRewards = oldKoth.executeAllRewards;
        this.randomOrder = oldKoth.randomOrder;
        this.alertMinutesEnabled = oldKoth.alertMinutesEnabled;
        this.lastKothTime = oldKoth.lastKothTime;
        this.nextStartTimestamp = -1;
        this.lastCapturerName = oldKoth.lastCapturerName;

        this.scheduledDays.putAll(oldKoth.scheduledDays);
        // Each list is copied, so adding times or commands on one KOTH does not change the other.
        for (Map.Entry<String, List<String>> entry : oldKoth.scheduledTimes.entrySet()) {
            this.scheduledTimes.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }

        for (Map.Entry<Integer, List<String>> entry : oldKoth.rewardCommands.entrySet()) {
            this.rewardCommands.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }

        for (Map.Entry<Integer, List<byte[]>> entry : oldKoth.rewardItemsRaw.entrySet()) {
            // The list is new, but the byte arrays inside it are the same objects as in oldKoth.
            this.rewardItemsRaw.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }

        this.activeRewardSlots.addAll(oldKoth.activeRewardSlots);
        this.alertMinutes = new ArrayList<>(oldKoth.alertMinutes);
        this.alertShownMap.putAll(oldKoth.alertShownMap);
    }

    public String getName() {
        return name;
    }

    public String getWorld() {
        return world;
    }
    public void setWorld(String world) {
        this.world = world;
    }

    public double getX1() {
        return x1;
    }
    public void setX1(double x1) {
        this.x1 = x1;
    }

    public double getY1() {
        return y1;
    }
    public void setY1(double y1) {
        this.y1 = y1;
    }

    public double getZ1() {
        return z1;
    }
    public void setZ1(double z1) {
        this.z1 = z1;
    }

    public double getX2() {
        return x2;
    }
    public void setX2(double x2) {
        this.x2 = x2;
    }

    public double getY2() {
        return y2;
    }
    public void setY2(double y2) {
        this.y2 = y2;
    }

    public double getZ2() {
        return z2;
    }
    public void setZ2(double z2) {
        this.z2 = z2;
    }

    public int getCaptureTime() {
        return captureTime;
    }

    public void setCaptureTime(int captureTime) {
        // Floor of 10: setCaptureTime(4) stores 10. While active, progress above the new time is
        // cut back, e.g. progress 50 with a new time of 30 becomes 30.
        int newTime = Math.max(10, captureTime);

        if (!this.isActive) {
            this.captureTime = newTime;
        } else {
            this.captureTime = newTime;
            if (this.captureProgress > newTime) this.captureProgress = newTime;
        }
    }

    public boolean isChromaOutline() {
        return chromaOutline;
    }

    public void setChromaOutline(boolean chromaOutline) {
        this.chromaOutline = chromaOutline;
    }

    public String getOutlineColor() {
        return outlineColor;
    }

    public void setOutlineColor(String outlineColor) {
        this.outlineColor = outlineColor;
    }

    public int getAutoSuspendTime() {
        return autoSuspendTime;
    }

    public void setAutoSuspendTime(int autoSuspendTime) {
        this.autoSuspendTime = Math.max(30, autoSuspendTime);
    }

    public String getBossbarType() {
        return bossbarType;
    }

    public void setBossbarType(String bossbarType) {
        this.bossbarType = bossbarType;
    }

    public UUID getCreator() {
        return creator;
    }
    public void setCreator(UUID creator) {
        this.creator = creator;
    }

    public boolean isActive() {
        return isActive;
    }
    public void setActive(boolean active) {
        this.isActive = active;
    }

    public UUID getCurrentCapturer() {
        return currentCapturer;
    }

    public void setCurrentCapturer(UUID currentCapturer) {
        this.currentCapturer = currentCapturer;
    }

    public int getCaptureProgress() {
        return captureProgress;
    }

    public void setCaptureProgress(int captureProgress) {
        // Clamped to 0..captureTime: with captureTime 60, 75 becomes 60 and -5 becomes 0.
        this.captureProgress = Math.max(0, Math.min(captureProgress, captureTime));
    }

    public int getAlertTime() {
        return alertTime;
    }

    public void setAlertTime(int alertTime) {
        // Clamped to 5..20: 3 becomes 5 and 25 becomes 20.
        this.alertTime = Math.max(5, Math.min(20, alertTime));
    }

    public boolean isAlertEnabled() {
        return alertEnabled;
    }

    public void setAlertEnabled(boolean alertEnabled) {
        this.alertEnabled = alertEnabled;
    }

    public boolean isAutoStartEnabled() {
        return autoStartEnabled;
    }

    public void setAutoStartEnabled(boolean autoStartEnabled) {
        this.autoStartEnabled = autoStartEnabled;
    }

    public boolean isGlowEnabled() {
        return glowEnabled;
    }

    public void setGlowEnabled(boolean glowEnabled) {
        this.glowEnabled = glowEnabled;
    }

    public boolean isExecuteAllRewards() {
        return executeAllRewards;
    }

    public void setExecuteAllRewards(boolean executeAllRewards) {
        this.executeAllRewards = executeAllRewards;
    }

    public boolean isRandomOrder() {
        return randomOrder;
    }

    public void setRandomOrder(boolean randomOrder) {
        this.randomOrder = randomOrder;
    }

    public boolean isAlertMinutesEnabled() {
        return alertMinutesEnabled;
    }

    public void setAlertMinutesEnabled(boolean alertMinutesEnabled) {
        this.alertMinutesEnabled = alertMinutesEnabled;
    }

    public String getLastKothTime() {
        return lastKothTime;
    }

    public void setLastKothTime(String lastKothTime) {
        this.lastKothTime = lastKothTime;
    }

    public long getNextStartTimestamp() {
        return nextStartTimestamp;
    }

    public void setNextStartTimestamp(long nextStartTimestamp) {
        this.nextStartTimestamp = nextStartTimestamp;
    }

    public String getLastCapturerName() {
        return lastCapturerName;
    }

    public void setLastCapturerName(String lastCapturerName) {
        this.lastCapturerName = lastCapturerName;
    }

    /**
     * This and the next three getters return the live collection, so any change by the caller
     * changes this KOTH.
     */
    public Map<String, String> getScheduledDays() {
        return scheduledDays;
    }

    public Map<String, List<String>> getScheduledTimes() {
        return scheduledTimes;
    }

    public Map<Integer, List<String>> getRewardCommands() {
        return rewardCommands;
    }

    public Map<Integer, List<byte[]>> getRewardItemsRaw() {
        return rewardItemsRaw;
    }

    public Set<Integer> getActiveRewardSlots() {
        return activeRewardSlots;
    }

    public void setActiveRewardSlots(Set<Integer> slots) {
        // Clears and refills the final set in place, so references obtained earlier from
        // getActiveRewardSlots see the new contents.
        this.activeRewardSlots.clear();
        this.activeRewardSlots.addAll(slots);
    }

    public List<Integer> getAlertMinutes() {
        return alertMinutes;
    }

    public void setAlertMinutes(List<Integer> alertMinutes) {
        // Stores a copy, so later edits to the caller's list do not reach this KOTH. Lists handed
        // out earlier by getAlertMinutes keep the old contents.
        this.alertMinutes = new ArrayList<>(alertMinutes);
    }

    public void setDayEnabled(String day, boolean enabled) {
        // Stored as the text "true" or "false" under the upper-cased day, so "monday" and "MONDAY"
        // share one entry.
        scheduledDays.put(day.toUpperCase(), String.valueOf(enabled));
    }

    public boolean isDayEnabled(String day) {
        // A day that was never set, or a name outside the seven seeded days, reads as disabled.
        return Boolean.parseBoolean(scheduledDays.getOrDefault(day.toUpperCase(), "false"));
    }

    public void addTimeForDay(String day, String time) {
        String upperDay = day.toUpperCase();
        List<String> times = scheduledTimes.get(upperDay);
        // Only the seven seeded days have lists, so other day names are ignored, and a time that
        // is already present is not added twice.
        if (times != null && !times.contains(time)) times.add(time);
    }

    public void removeTimeForDay(String day, String time) {
        String upperDay = day.toUpperCase();
        List<String> times = scheduledTimes.get(upperDay);
        if (times != null) times.remove(time);
    }

    public List<String> getTimesForDay(String day) {
        // For an unknown day this returns a fresh empty list that is not stored, so adding to it
        // schedules nothing.
        return scheduledTimes.getOrDefault(day.toUpperCase(), new ArrayList<>());
    }

    public void addRewardCommand(int slot, String command) {
        // The slot must be one of the nine pre-created keys; for any other slot get returns null
        // and the call throws NullPointerException.
        rewardCommands.get(slot).add(command);
    }

    public void removeRewardCommand(int slot, int index) {
        List<String> commands = rewardCommands.get(slot);
        // An index outside 0..size-1 is ignored instead of throwing.
        if (index >= 0 && index < commands.size()) commands.remove(index);
    }

    public List<String> getRewardCommandsForSlot(int slot) {
        return rewardCommands.getOrDefault(slot, new ArrayList<>());
    }

    public List<ItemStack> getRewardItemsForSlot(int slot) {
        List<ItemStack> items = new ArrayList<>();
        // Decodes each stored byte array with Bukkit's object stream. An entry that fails to
        // decode is printed and skipped, so the result can be shorter than the raw list, and its
        // positions need not match the indices that removeRewardItem uses.
        for (byte[] data : rewardItemsRaw.getOrDefault(slot, new ArrayList<>())) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                BukkitObjectInputStream bois = new BukkitObjectInputStream(bais);
                ItemStack item = (ItemStack) bois.readObject();
                bois.close();
                items.add(item);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    public void removeRewardItem(int slot, int index) {
        List<byte[]> items = rewardItemsRaw.get(slot);
        if (index >= 0 && index < items.size()) items.remove(index);
    }

    public void toggleRewardSlot(int slot) {
        // Flips membership: an active slot becomes inactive and an inactive one becomes active.
        if (activeRewardSlots.contains(slot)) {
            activeRewardSlots.remove(slot);
        } else {
            activeRewardSlots.add(slot);
        }
    }

    public void addAlertMinute(int minute) {
        // Duplicates are ignored and the list is re-sorted after each add, so it stays ascending:
        // [5, 15] plus 10 gives [5, 10, 15].
        if (!alertMinutes.contains(minute)) {
            alertMinutes.add(minute);
            Collections.sort(alertMinutes);
        }
    }

    public void removeAlertMinute(int minute) {
        // Boxing to Integer selects remove(Object), which removes the value; remove(int) would
        // remove by position instead.
        alertMinutes.remove(Integer.valueOf(minute));
    }

    public boolean isAlertShownForMinute(int minute) {
        return alertShownMap.getOrDefault(minute, false);
    }

    public void setAlertShownForMinute(int minute, boolean shown) {
        alertShownMap.put(minute, shown);
    }

    public void clearAlertShown() {
        alertShownMap.clear();
    }

    public Location getCenter() {
        // Returns null when no world name is set or no loaded world has that name.
        if (world == null) return null;
        World w = Bukkit.getWorld(world);
        if (w == null) return null;
        // Midpoint of the two corners: (0, 64, 0) and (10, 70, 20) give (5, 67, 10).
        return new Location(w, (x1 + x2) / 2.0, (y1 + y2) / 2.0, (z1 + z2) / 2.0);
    }

    public boolean isInZone(Location loc) {
        if (loc == null || world == null) return false;
        // A location in another world is outside whatever its coordinates; world names are
        // compared exactly.
        if (!loc.getWorld().getName().equals(world)) return false;

        // Bounds are sorted per axis and both ends count as inside: with x1 = 10 and x2 = 0, both
        // x = 10 and x = 0 are in the zone.
        double minX = Math.min(x1, x2);
        double maxX = Math.max(x1, x2);
        double minY = Math.min(y1, y2);
        double maxY = Math.max(y1, y2);
        double minZ = Math.min(z1, z2);
        double maxZ = Math.max(z1, z2);

        return loc.getX() >= minX && loc.getX() <= maxX
                && loc.getY() >= minY && loc.getY() <= maxY
                && loc.getZ() >= minZ && loc.getZ() <= maxZ;
    }

    public String getTimezone() {
        // Read from the plugin config rather than stored per KOTH, so every KOTH reports the same
        // zone ID.
        return plugin.getConfig().getString("settings.default-timezone", "America/El_Salvador");
    }

    public void setTimezone(String timezone) {
        // Writes the shared config key and saves the file, which changes the timezone for every
        // KOTH, not only this one.
        plugin.getConfig().set("settings.default-timezone", timezone);
        plugin.saveConfig();
    }
}
