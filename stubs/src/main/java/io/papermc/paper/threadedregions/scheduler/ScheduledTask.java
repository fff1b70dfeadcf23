// Stand-in for the Spigot/Paper server API, which no registry here serves: only what UniteBan_Spigot calls.
package io.papermc.paper.threadedregions.scheduler;

/**
 * No cancel method, unlike Paper's ScheduledTask.
 */
public interface ScheduledTask {
}
