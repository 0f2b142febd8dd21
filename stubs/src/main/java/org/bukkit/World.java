// Stand-in for the Bukkit API (KothWars stubs/): only the members KothWars and bStats call.
// Particles and sounds do nothing.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<Player> getPlayers() {
        List<Player> list = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getWorld() == this) list.add(p);
        }
        return list;
    }

    public void spawnParticle(Particle particle, Location location, int count, Object... rest) {
    }

    public void spawnParticle(Particle particle, double x, double y, double z, int count, Object... rest) {
    }

    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) {
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    /** Items on the ground are not modelled; the drop vanishes. */
    public void dropItemNaturally(Location location, ItemStack item) {
    }
}
