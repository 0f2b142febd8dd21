/*
 * Every 10 ticks, this class checks each online player who stands inside an active KOTH zone for
 * items whose material is listed in the config's "banned-items" list. It looks at inventory
 * contents, armor and the cursor item. A player carrying one is pushed away from the zone centre
 * and gets particles, sounds, brief potion effects, a chat message and a title, and then the
 * zone's bounding box is outlined in red three times. The repeating task starts in the
 * constructor, so creating an instance is what turns checking on. Two public lookups report which
 * active zone, if any, holds a player.
 */
package zenvefen.kw2.sp;

import java.util.List;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

import zenvefen.kw2.KothWars;
import zenvefen.kw2.data.KothData;

public class KothChecker {

    private final KothWars plugin;
    /**
     * Used only to pick a random horizontal push direction when a player is too close to the zone
     * centre.
     */
    private final Random random;

    public KothChecker(KothWars plugin) {
        this.plugin = plugin;
        this.random = new Random();
        // Each constructed instance schedules its own timer, so building a second one would double
        // every check and ejection.
        startCheckerTask();
    }

    private void startCheckerTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                // The list is read from the plugin's config object on every run, so edits to the
                // loaded config apply on the next run.
                List<String> bannedItems = plugin.getConfig().getStringList("banned-items");

                // With an empty list nothing is scanned and nobody is ejected.
                if (bannedItems.isEmpty()) return;

                for (Player player : Bukkit.getOnlinePlayers()) {
                    for (KothData koth : plugin.getKothManager().getAllKoths().values()) {
                        if (koth.isActive() && koth.isInZone(player.getLocation())) {
                            if (hasBannedItem(player, bannedItems)) {
                                ejectPlayer(player, koth, getBannedItemMaterial(player, bannedItems));
                            }
                            // Stops at the first active zone containing the player, so a player
                            // inside overlapping zones is scanned and ejected at most once per
                            // run.
                            break;
                        }
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 10L);
    }

    /**
     * Returns true at the first banned stack found, checking inventory contents, then armor, then
     * the cursor item.
     */
    private boolean hasBannedItem(Player player, List<String> bannedItems) {
        PlayerInventory inv = player.getInventory();

        for (ItemStack item : inv.getContents()) {
            if (isItemBanned(item, bannedItems)) return true;
        }

        for (ItemStack armor : inv.getArmorContents()) {
            if (isItemBanned(armor, bannedItems)) return true;
        }

        if (isItemBanned(player.getItemOnCursor(), bannedItems)) return true;

        return false;
    }

    private boolean isItemBanned(ItemStack item, List<String> bannedItems) {
        // Null slots and air are never banned, so empty slots are harmless.
        if (item == null || item.getType() == Material.AIR) return false;

        String itemName = item.getType().toString();

        for (String bannedItem : bannedItems) {
            // Matches the enum name case-insensitively, so "diamond_sword" matches DIAMOND_SWORD,
            // while partial names or patterns never match.
            if (bannedItem.equalsIgnoreCase(itemName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks the same places as hasBannedItem, but the main hand and off hand come first so the
     * message names the item being held when possible. If nothing matches it returns AIR, and the
     * message would then say "air".
     */
    private Material getBannedItemMaterial(Player player, List<String> bannedItems) {
        PlayerInventory inv = player.getInventory();

        if (isItemBanned(inv.getItemInMainHand(), bannedItems)) {
            return inv.getItemInMainHand().getType();
        }
        if (isItemBanned(inv.getItemInOffHand(), bannedItems)) {
            return inv.getItemInOffHand().getType();
        }

        for (ItemStack item : inv.getContents()) {
            if (isItemBanned(item, bannedItems)) return item.getType();
        }

        for (ItemStack armor : inv.getArmorContents()) {
            if (isItemBanned(armor, bannedItems)) return armor.getType();
        }

        if (isItemBanned(player.getItemOnCursor(), bannedItems)) {
            return player.getItemOnCursor().getType();
        }

        return Material.AIR;
    }

    private void ejectPlayer(Player player, KothData koth, Material bannedMaterial) {
        Location center = koth.getCenter();
        // Without a centre no direction can be computed, so the whole ejection, including effects
        // and message, is skipped.
        if (center == null) return;

        Location playerLoc = player.getLocation();
        World world = player.getWorld();

        // Efectos visuales
        createBarrierEffect(world, playerLoc, koth);

        // Empujar al jugador
        Vector direction = playerLoc.toVector().subtract(center.toVector());
        // Within 1 block of the centre, the offset vector is too short or zero to give a stable
        // direction after normalising, so a random horizontal direction with a slight upward tilt
        // is used instead.
        if (direction.length() < 1.0) {
            direction = new Vector(random.nextDouble() * 2 - 1, 0.3, random.nextDouble() * 2 - 1);
        }
        direction.normalize();
        direction.multiply(3.0);
        // Y is set after scaling, so every push is a fixed upward arc. For example, an offset of
        // (5,0,0) becomes (1,0,0), then (3,0,0), then (3,0.8,0).
        direction.setY(0.8);
        player.setVelocity(direction);

        // Sonidos
        world.playSound(playerLoc, Sound.ENTITY_IRON_GOLEM_HURT, SoundCategory.PLAYERS, 1.0f, 0.8f);
        world.playSound(playerLoc, Sound.BLOCK_ANVIL_LAND, SoundCategory.PLAYERS, 0.5f, 1.2f);
        world.playSound(playerLoc, Sound.ENTITY_ZOMBIE_ATTACK_IRON_DOOR, SoundCategory.PLAYERS, 0.7f, 0.9f);

        // Partículas
        player.spawnParticle(Particle.CRIT, playerLoc, 15, 0.3, 0.5, 0.3, 0.1);
        player.spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, playerLoc, 8, 0.4, 0.4, 0.4, 0.05);
        player.spawnParticle(Particle.FLAME, playerLoc, 5, 0.2, 0.2, 0.2, 0.02);

        // Efectos de poción breves
        try {
            // Durations are in ticks: blindness lasts 20 and nausea 40, about one and two seconds,
            // both at the lowest amplifier. Any failure here is swallowed so the message and title
            // still go out.
            player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 20, 0));
            player.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 40, 0));
        } catch (Exception e) {
            // Ignorar
        }

        // Mensaje
        String message = plugin.getKickMessage()
                .replace("%item%", bannedMaterial.toString().toLowerCase().replace("_", " "))
                .replace("%koth%", koth.getName());
        // In chat, DIAMOND_SWORD appears as "diamond sword", while the title below keeps the upper
        // case as "DIAMOND SWORD".
        player.sendMessage(message);

        // Título
        player.sendTitle(
                KothWars.translateColors("&#FF5555⚠ PROHIBIDO ⚠"),
                KothWars.translateColors("&#FFAA00Item: " + bannedMaterial.toString().replace("_", " ")),
                10, 40, 10
        );

        // Crear barrera temporal alrededor del KOTH
        createTemporaryBarrier(koth, player);
    }

    /**
     * Draws a radius-2 ring of 24 red dust points around the player, one every 15 degrees, with
     * flash and sparks on the 12 points at multiples of 30 degrees. It then draws 8 rays at
     * 45-degree steps with 7 points each, at distances 0 through 3 in steps of 0.5. The koth
     * argument is not read.
     */
    private void createBarrierEffect(World world, Location location, KothData koth) {
        for (int angle = 0; angle < 360; angle += 15) {
            double radian = Math.toRadians(angle);
            double x = Math.cos(radian) * 2.0;
            double z = Math.sin(radian) * 2.0;
            Location particleLoc = location.clone().add(x, 0.5, z);

            world.spawnParticle(Particle.DUST, particleLoc, 3, 0.1, 0.1, 0.1, 0.0,
                    new Particle.DustOptions(Color.fromRGB(255, 50, 50), 2.0f)); // Color rojo

            if (angle % 30 == 0) {
                world.spawnParticle(Particle.FLASH, particleLoc, 1, 0.0, 0.0, 0.0, 0.0);
                world.spawnParticle(Particle.ELECTRIC_SPARK, particleLoc, 5, 0.2, 0.2, 0.2, 0.1);
            }
        }

        // Líneas radiales en 8 direcciones desde el jugador
        for (double distance = 0; distance <= 3; distance += 0.5) {
            for (int i = 0; i < 8; i++) {
                double angle = Math.toRadians(i * 45);
                double x = Math.cos(angle) * distance;
                double z = Math.sin(angle) * distance;
                Location lineLoc = location.clone().add(x, 0.3, z);

                world.spawnParticle(Particle.END_ROD, lineLoc, 1, 0, 0, 0, 0.02);
                world.spawnParticle(Particle.WAX_ON, lineLoc, 1, 0.05, 0.05, 0.05, 0);
            }
        }
    }

    /**
     * Outlines the zone's axis-aligned box along all 12 edges, placing one dust point per block
     * along each edge. This is drawn three times, at 0, 5 and 10 ticks, with the beacon sound's
     * pitch rising from 1.0 to 1.1 to 1.2.
     */
    private void createTemporaryBarrier(KothData koth, Player player) {
        Location center = koth.getCenter();
        if (center == null) return;

        final World world = center.getWorld();
        // Taking the min and max of each pair lets the two stored corners be in any order.
        final double minX = Math.min(koth.getX1(), koth.getX2());
        final double maxX = Math.max(koth.getX1(), koth.getX2());
        final double minY = Math.min(koth.getY1(), koth.getY2());
        final double maxY = Math.max(koth.getY1(), koth.getY2());
        final double minZ = Math.min(koth.getZ1(), koth.getZ2());
        final double maxZ = Math.max(koth.getZ1(), koth.getZ2());

        for (int i = 0; i < 3; i++) {
            final int iteration = i;
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                Particle.DustOptions dustRed = new Particle.DustOptions(Color.RED, 1.5f);

                // Each loop starts at the minimum and steps by one block up to the maximum
                // inclusive, so a span of 10 gives 11 points per edge. With a fractional span, the
                // last point falls short of the maximum.
                for (double x = minX; x <= maxX; x += 1.0) {
                    world.spawnParticle(Particle.DUST, x, minY, minZ, 1, 0, 0, 0, 0, dustRed);
                    world.spawnParticle(Particle.DUST, x, maxY, minZ, 1, 0, 0, 0, 0, dustRed);
                    world.spawnParticle(Particle.DUST, x, minY, maxZ, 1, 0, 0, 0, 0, dustRed);
                    world.spawnParticle(Particle.DUST, x, maxY, maxZ, 1, 0, 0, 0, 0, dustRed);
                }

                for (double z = minZ; z <= maxZ; z += 1.0) {
                    world.spawnParticle(Particle.DUST, minX, minY, z, 1, 0, 0, 0, 0, dustRed);
                    world.spawnParticle(Particle.DUST, maxX, minY, z, 1, 0, 0, 0, 0, dustRed);
                    world.spawnParticle(Particle.DUST, minX, maxY, z, 1, 0, 0, 0, 0, dustRed);
                    world.spawnParticle(Particle.DUST, maxX, maxY, z, 1, 0, 0, 0, 0, dustRed);
                }

                for (double y = minY; y <= maxY; y += 1.0) {
                    world.spawnParticle(Particle.DUST, minX, y, minZ, 1, 0, 0, 0, 0, dustRed);
                    world.spawnParticle(Particle.DUST, maxX, y, minZ, 1, 0, 0, 0, 0, dustRed);
                    world.spawnParticle(Particle.DUST, minX, y, maxZ, 1, 0, 0, 0, 0, dustRed);
                    world.spawnParticle(Particle.DUST, maxX, y, maxZ, 1, 0, 0, 0, 0, dustRed);
                }

                world.playSound(center, Sound.BLOCK_BEACON_DEACTIVATE, SoundCategory.BLOCKS, 0.5f, 1.0f + iteration * 0.1f);
            }, iteration * 5L);
        }
    }

    /**
     * Uses the same test as the periodic check: only active zones count, and only the player's
     * current location matters.
     */
    public boolean isPlayerInKothZone(Player player) {
        for (KothData koth : plugin.getKothManager().getAllKoths().values()) {
            if (koth.isActive() && koth.isInZone(player.getLocation())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first active zone containing the player in the map's iteration order, or null if
     * there is none.
     */
    public KothData getPlayerKothZone(Player player) {
        for (KothData koth : plugin.getKothManager().getAllKoths().values()) {
            if (koth.isActive() && koth.isInZone(player.getLocation())) {
                return koth;
            }
        }
        return null;
    }
}
