// Stand-in for the Bukkit API (KothWars stubs/): only the members KothWars and bStats call.
package org.bukkit;

public enum SoundCategory {
    MASTER, BLOCKS, PLAYERS
}
