// Stand-in for the Spigot/Paper server API, which no registry here serves: only what UniteBan_Spigot calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {

    /**
     * No already-scheduled check, unlike Bukkit.
     */
    public void runTask(JavaPlugin plugin) {
        plugin.getServer().runTask(this);
    }

    public void runTaskTimerAsynchronously(JavaPlugin plugin, long delay, long period) {
        plugin.getServer().runTaskTimerAsynchronously(this, delay, period);
    }
}
