// Stand-in for the Spigot/Paper server API, which no registry here serves: only what UniteBan_Spigot calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

// Folia's scheduler for work off the region threads.
public interface AsyncScheduler {

    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit);
}
