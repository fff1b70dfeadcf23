// Stand-in for the Spigot/Paper server API, which no registry here serves: only what UniteBan_Spigot calls.
package org.bukkit;

import java.util.Collection;
import java.util.Locale;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import org.bukkit.entity.Player;

public final class Bukkit {

    static Server server;

    public static Logger getLogger() {
        return Server.LOGGER;
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.players.values();
    }

    public static int getMaxPlayers() {
        return server.maxPlayers;
    }

    // As on a real server, the name is matched ignoring case.
    public static Player getPlayerExact(String name) {
        return server.players.get(name.toLowerCase(Locale.ROOT));
    }

    public static AsyncScheduler getAsyncScheduler() {
        return server.asyncScheduler();
    }

    /**
     * Only printed; Bukkit also sends it to every player.
     */
    public static void broadcastMessage(String message) {
        server.print("[Broadcast] " + message);
    }
}
