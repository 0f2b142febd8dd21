// Stand-in for the Bukkit API (KothWars stubs/): only the members KothWars and bStats call.
// Slots 0-35 (0 = the hand), 36-39 armour, 40 off hand.
package org.bukkit.inventory;

import java.util.Arrays;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {
    public PlayerInventory() {
        super(41, "Inventory");
    }

    public ItemStack getItemInMainHand() {
        // Always slot 0; Bukkit reads the held hotbar slot.
        return items[0] == null ? new ItemStack(Material.AIR) : items[0];
    }

    public ItemStack getItemInOffHand() {
        return items[40] == null ? new ItemStack(Material.AIR) : items[40];
    }

    public ItemStack[] getArmorContents() {
        return Arrays.copyOfRange(items, 36, 40);
    }

    @Override
    protected int firstEmpty() {
        for (int i = 0; i < 36; i++) {
            if (items[i] == null) return i;
        }
        return -1;
    }
}
