// Stand-in for the Bukkit API (KothWars stubs/): only the members KothWars and bStats call. Particles do nothing.
package org.bukkit;

public enum Particle {
    CAMPFIRE_COSY_SMOKE, CRIT, DUST, ELECTRIC_SPARK, ENCHANT, END_ROD, FIREWORK, FLAME, FLASH,
    HAPPY_VILLAGER, SMOKE, WAX_ON;

    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }
    }
}
