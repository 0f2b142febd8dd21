// Stand-in for the Bukkit API (KothWars stubs/): only the members KothWars and bStats call.
package org.bukkit;

public final class Color {
    public static final Color RED = fromRGB(255, 0, 0);
    private final int rgb;

    private Color(int red, int green, int blue) {
        this.rgb = (red << 16) | (green << 8) | blue;
    }

    public static Color fromRGB(int red, int green, int blue) {
        // No 0 to 255 check here; Bukkit throws outside that range.
        return new Color(red, green, blue);
    }
}
