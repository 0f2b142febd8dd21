// Stand-in for the Bukkit API (KothWars stubs/): only the members KothWars and bStats call.
package org.bukkit;

public enum Material {
    AIR, ACACIA_HANGING_SIGN, ARROW, BARRIER, BEACON, BELL, BIRCH_HANGING_SIGN, BLAZE_ROD, BLUE_CANDLE,
    CANDLE, CHEST, CLOCK, COMPARATOR, CYAN_CANDLE, DIAMOND, DIAMOND_SWORD, EMERALD, ENDER_EYE,
    FIRE_CHARGE, GOLD_INGOT, GRAY_DYE, GRAY_STAINED_GLASS_PANE, GREEN_CANDLE, HOPPER, IRON_INGOT,
    LIME_DYE, NETHER_STAR, OAK_BUTTON, PAPER, PRISMARINE_CRYSTALS, QUARTZ, REDSTONE, REDSTONE_TORCH,
    RED_CANDLE, SKULL_BANNER_PATTERN, STICK, TORCH, WHITE_CANDLE, WHITE_STAINED_GLASS_PANE, YELLOW_CANDLE,
    // a few more for the console's give/cursor lines
    STONE, GOLDEN_APPLE, ENDER_PEARL, TNT, ELYTRA, TOTEM_OF_UNDYING, DIAMOND_CHESTPLATE, SHIELD;

    public boolean isAir() {
        return this == AIR;
    }

    public static Material matchMaterial(String name) {
        String n = name.toUpperCase(java.util.Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_');
        for (Material m : values()) {
            if (m.name().equals(n)) return m;
        }
        return null;
    }
}
