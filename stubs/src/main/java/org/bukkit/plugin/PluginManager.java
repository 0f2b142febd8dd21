// Stand-in for the Bukkit API (KothWars stubs/): only the members KothWars and bStats call.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();

    /** Called by the stand-in server's loader. */
    public void addPlugin(JavaPlugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public List<JavaPlugin> getPluginList() {
        return new ArrayList<>(plugins.values());
    }

    public void enablePlugin(Plugin plugin) {
        JavaPlugin p = (JavaPlugin) plugin;
        if (p.isEnabled()) return;
        // Unlike Bukkit, this fires no PluginEnableEvent once onEnable has run.
        p.getLogger().info("Enabling " + p.getName() + " v" + p.getDescription().getVersion());
        try {
            p.setEnabled(true);
        } catch (Throwable t) {
            p.getLogger().log(Level.SEVERE, "Error occurred while enabling " + p.getName(), t);
            disablePlugin(p);
        }
    }

    public void disablePlugin(Plugin plugin) {
        JavaPlugin p = (JavaPlugin) plugin;
        if (!p.isEnabled()) return;
        p.getLogger().info("Disabling " + p.getName() + " v" + p.getDescription().getVersion());
        try {
            p.setEnabled(false);
        } catch (Throwable t) {
            p.getLogger().log(Level.SEVERE, "Error occurred while disabling " + p.getName(), t);
        }
        // Unlike Bukkit, this fires no PluginDisableEvent.
        Bukkit.getScheduler().cancelTasks(p);
        HandlerList.unregisterAll(p);
        Bukkit.getServicesManager().unregisterAll(p);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>();
        for (Method m : listener.getClass().getMethods()) methods.add(m);
        for (Method m : listener.getClass().getDeclaredMethods()) methods.add(m);
        for (Method m : methods) {
            if (!m.isAnnotationPresent(EventHandler.class) || m.isBridge() || m.isSynthetic() || m.getParameterCount() != 1
                || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            Class<?> eventClass = m.getParameterTypes()[0];
            handlerList(eventClass).register(new RegisteredListener(listener, m, eventClass, plugin));
        }
    }

    private static HandlerList handlerList(Class<?> eventClass) {
        for (Class<?> c = eventClass; c != null && c != Event.class; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                if (Modifier.isStatic(m.getModifiers())) {
                    m.setAccessible(true);
                    return (HandlerList) m.invoke(null);
                }
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("Unable to find handler list for event " + eventClass.getName()
            + ". Static getHandlerList method required!");
    }

    /**
     * The calling thread is never checked against the event's async flag, whereas Bukkit throws on
     * a mismatch.
     */
    public void callEvent(Event event) {
        for (RegisteredListener l : event.getHandlers().getRegisteredListeners()) {
            if (l.getPlugin().isEnabled()) l.callEvent(event);
        }
    }

    /** Whether plugin.yml of any plug-in gives this permission to everyone (default true / not op). */
    public boolean isDefaultPermission(String permission) {
        for (JavaPlugin p : plugins.values()) {
            String d = p.getDescription().getPermissionDefault(permission);
            if (d != null) return d.equalsIgnoreCase("true") || d.equalsIgnoreCase("not op");
        }
        return false;
    }
}
