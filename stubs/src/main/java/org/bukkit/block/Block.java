// Stand-in for the Bukkit API (KothWars stubs/): only the members KothWars and bStats call.
// The stand-in world has no block types; a block is only its position.
package org.bukkit.block;

import org.bukkit.Location;

public class Block {
    private final Location location;

    public Block(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location.clone();
    }
}
