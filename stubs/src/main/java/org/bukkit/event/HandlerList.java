// Stand-in for the Bukkit API (KothWars stubs/): only the members KothWars and bStats call.
// Each event class keeps one (static getHandlerList()); registerEvents adds to it, callEvent reads it.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    private static final List<HandlerList> ALL = new ArrayList<>();
    private final List<RegisteredListener> listeners = new ArrayList<>();

    public HandlerList() {
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    public synchronized void register(RegisteredListener listener) {
        listeners.add(listener);
    }

    /**
     * Registration order, not sorted by priority as in Bukkit.
     */
    public synchronized RegisteredListener[] getRegisteredListeners() {
        return listeners.toArray(new RegisteredListener[0]);
    }

    public static void unregisterAll(Plugin plugin) {
        synchronized (ALL) {
            for (HandlerList h : ALL) {
                synchronized (h) {
                    h.listeners.removeIf(l -> l.getPlugin() == plugin);
                }
            }
        }
    }
}
