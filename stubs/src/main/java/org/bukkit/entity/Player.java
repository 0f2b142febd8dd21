// Stand-in for the Bukkit API (KothWars stubs/): only the members KothWars and bStats call.
// A player of the stand-in server: what it receives is printed as "[NAME] text" (see stubserver.StubServer).
package org.bukkit.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.util.Vector;

import stubserver.StubServer;

public class Player implements CommandSender, OfflinePlayer, HumanEntity {
    private final String name;
    private final UUID uuid;
    private final boolean op;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Spigot spigot = new Spigot();
    private final Map<PotionEffectType, Long> effectsUntilTick = new LinkedHashMap<>();
    private Location location;
    private boolean online = true;
    private boolean dead;
    private boolean sneaking;
    private boolean glowing;
    private Vector velocity = new Vector(0, 0, 0);
    private Scoreboard scoreboard;
    private ItemStack cursor;
    private InventoryView view;
    private Player killer;
    private String lastTitle;
    private String lastActionBar;

    public Player(String name, boolean op, Location location, Scoreboard scoreboard) {
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        this.op = op;
        this.location = location;
        this.scoreboard = scoreboard;
    }

    private static StubServer server() {
        return (StubServer) Bukkit.getServer();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    /** Called by the stand-in server when the player quits. */
    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public void sendMessage(String message) {
        server().print("[" + name + "] " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return op || server().getPluginManager().isDefaultPermission(permission);
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    /**
     * Always moves the player and returns true, whereas Bukkit fires a teleport event that
     * listeners can cancel, in which case it returns false.
     */
    public boolean teleport(Location to) {
        location = to.clone();
        return true;
    }

    public InventoryView openInventory(Inventory top) {
        view = new InventoryView(top, inventory);
        server().printInventory("[" + name + " opens] " + view.getTitle(), top);
        return view;
    }

    /** The open view, or null when only the player's own inventory is open (the console's click/close lines use it). */
    public InventoryView getOpenView() {
        return view;
    }

    public void closeInventory() {
        if (view != null) {
            view = null;
            server().print("[" + name + " closes]");
        }
    }

    /**
     * A title identical to the last one printed is not printed again, and a blank one only resets
     * that memory, whereas Bukkit sends every call to the client.
     */
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        String text = (title == null ? "" : title) + " | " + (subtitle == null ? "" : subtitle);
        if (StubServer.strip(text).equals(" | ")) {
            lastTitle = null;
        } else if (!text.equals(lastTitle)) {
            lastTitle = text;
            server().print("[" + name + " title] " + text);
        }
    }

    /** Paper's action bar. */
    public void sendActionBar(String message) {
        // As with titles, a repeat of the last printed action bar is dropped here, while Bukkit
        // sends each one.
        if (StubServer.strip(message).isEmpty()) {
            lastActionBar = null;
        } else if (!message.equals(lastActionBar)) {
            lastActionBar = message;
            server().print("[" + name + " actionbar] " + message);
        }
    }

    public Spigot spigot() {
        return spigot;
    }

    public class Spigot {
        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            String text = TextComponent.toLegacyText(components);
            if (type == ChatMessageType.ACTION_BAR) {
                sendActionBar(text);
            } else {
                Player.this.sendMessage(text);
            }
        }
    }

    /**
     * Empty, so nothing is played or printed, unlike Bukkit, which sends the sound to this player.
     */
    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) {
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    /**
     * Empty as well, whereas Bukkit shows the particles to this player.
     */
    public void spawnParticle(Particle particle, Location location, int count, Object... rest) {
    }

    public boolean isDead() {
        return dead;
    }

    /** Set by the console's kill/respawn lines. */
    public void setDead(boolean dead, Player killer) {
        this.dead = dead;
        this.killer = killer;
    }

    public Player getKiller() {
        return killer;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public boolean isGlowing() {
        return glowing;
    }

    public void setGlowing(boolean glowing) {
        this.glowing = glowing;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public void setScoreboard(Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effectsUntilTick.put(effect.getType(), server().getCurrentTick() + effect.getDuration());
        return true;
    }

    /** Effect name to the tick it runs out (for the console's who line). */
    public Map<PotionEffectType, Long> getEffectsUntilTick() {
        return effectsUntilTick;
    }

    public Vector getVelocity() {
        return velocity;
    }

    public void setVelocity(Vector velocity) {
        this.velocity = velocity;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public ItemStack getItemOnCursor() {
        return cursor == null ? new ItemStack(Material.AIR) : cursor;
    }

    public void setItemOnCursor(ItemStack item) {
        cursor = item == null || item.getType().isAir() ? null : item;
    }
}
