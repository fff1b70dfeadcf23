// Stand-in for the Spigot/Paper server API, which no registry here serves: only what UniteBan_Spigot calls.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

// Folia's scheduler for work on the thread of the region that holds an entity.
public interface EntityScheduler {

    // Runs the task after the delay in ticks; false, with nothing run, when the entity is no longer there.
    boolean execute(Plugin plugin, Runnable run, Runnable retired, long delay);
}
