// Stand-in for the Bukkit API (KothWars stubs/): only the members KothWars and bStats call.
package org.bukkit.entity;

/** What InventoryClickEvent.getWhoClicked returns; here only players click. */
public interface HumanEntity {
}
