// Stand-in for the Spigot/Paper server API, which no registry here serves: only what UniteBan_Spigot calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.Locale;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Server;

// A player on the console server: it joins with "join <name> <ip> [op]"; a kick prints and ends its session.
public class Player {

    private final Server server;
    private final String name;
    private final InetSocketAddress address;
    private final boolean op;

    public Player(Server server, String name, InetSocketAddress address, boolean op) {
        this.server = server;
        this.name = name;
        this.address = address;
        this.op = op;
    }

    public String getName() {
        return name;
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    public boolean isOp() {
        return op;
    }

    // The console server has one thread for every region: the task runs there, while the player is online.
    public EntityScheduler getScheduler() {
        // retired never runs and plugin is ignored, unlike Folia's EntityScheduler.
        return (plugin, run, retired, delay) -> server.runTaskLater(name.toLowerCase(Locale.ROOT), run, delay);
    }

    public void kickPlayer(String message) {
        if (server.quit(name.toLowerCase(Locale.ROOT))) {
            server.print(name + " was kicked: " + message);
        }
    }
}
