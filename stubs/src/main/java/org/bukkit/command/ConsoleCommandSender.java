// Stand-in for the Bukkit API (KothWars stubs/): only the members KothWars and bStats call.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
