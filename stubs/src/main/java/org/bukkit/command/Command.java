// Stand-in for the Spigot/Paper server API, which no registry here serves: only what UniteBan_Spigot calls.
package org.bukkit.command;

public class Command {

    private final String name;

    public Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
