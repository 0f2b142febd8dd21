// Stand-in for the Bukkit API (KothWars stubs/): only the members KothWars and bStats call.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public class RegisteredListener {
    private final Listener listener;
    private final Method method;
    private final Class<?> eventClass;
    private final Plugin plugin;

    public RegisteredListener(Listener listener, Method method, Class<?> eventClass, Plugin plugin) {
        this.listener = listener;
        this.method = method;
        this.eventClass = eventClass;
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    /**
     * The handler's exception is logged here, while Bukkit's callEvent throws EventException and
     * leaves the logging to the plugin manager.
     */
    public void callEvent(Event event) {
        if (!eventClass.isInstance(event)) return;
        try {
            method.invoke(listener, event);
        } catch (InvocationTargetException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                + plugin.getName(), e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
