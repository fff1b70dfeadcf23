// Stand-in for a Spigot/Paper server, which no registry here serves: it does the host's part for one plug-in.
// It loads the plug-in by its plugin.yml, enables it, then reads console lines: "join <name> <ip> [op]" makes a
// player join, "stop" ends it, any other line is a command for the plug-in. Usage: Server <plugin jar>
package org.bukkit;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {

    static final Logger LOGGER = Logger.getLogger("Minecraft");

    static {
        LOGGER.setUseParentHandlers(false);
        LOGGER.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                Bukkit.server.print("[" + record.getLevel() + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    final Map<String, Player> players = new ConcurrentHashMap<>();
    /**
     * The limit is fixed at 20, whereas a real server takes its player limit from its own
     * settings.
     */
    final int maxPlayers = 20;
    private final File root;
    private final PrintStream out;
    private final ExecutorService mainThread = Executors.newSingleThreadExecutor(daemon("Server thread"));
    private final ScheduledExecutorService asyncScheduler = Executors.newScheduledThreadPool(2, daemon("Scheduler"));
    private final PluginManager pluginManager = new PluginManager();
    private final CommandSender console = this::print;
    private JavaPlugin plugin;
    private Map<?, ?> commands;

    public Server(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        Bukkit.server = this;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), new PrintStream(new FileOutputStream(FileDescriptor.out), true, UTF_8));
        server.load(new URLClassLoader(new URL[]{new File(args[0]).toURI().toURL()}, Server.class.getClassLoader()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            if (!line.isBlank()) {
                server.console(line);
            }
        }
        server.stop();
    }

    // Loads the plug-in that the class loader's plugin.yml names, with its data folder plugins/<name>/, and enables it.
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<?, ?> description;
        try (Reader reader = new InputStreamReader(loader.getResourceAsStream("plugin.yml"), UTF_8)) {
            description = new Yaml().load(reader);
        }
        commands = (Map<?, ?>) description.get("commands");
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(root, "plugins/" + description.get("name")), loader);
        onMainThread(() -> {
            plugin.onEnable();
            return null;
        });
        return plugin;
    }

    // One console line, run on the main thread.
    public void console(String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        String name = words[0].toLowerCase(Locale.ROOT);
        onMainThread(() -> {
            if (name.equals("join") && words.length > 2) {
                Player player = new Player(this, words[1], new InetSocketAddress(InetAddress.getByName(words[2]), 25565),
                        words.length > 3 && words[3].equals("op"));
                players.put(words[1].toLowerCase(Locale.ROOT), player);
                print(words[1] + " joined the game");
                pluginManager.callEvent(new PlayerJoinEvent(player));
            } else if (commands != null && commands.containsKey(name)) {
                plugin.onCommand(console, new Command(name), words[0], Arrays.copyOfRange(words, 1, words.length));
            } else {
                print("Unknown command: " + words[0]);
            }
            return null;
        });
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public void runTask(Runnable task) {
        mainThread.execute(task);
    }

    // Delay and period in ticks of 50 ms.
    public void runTaskTimerAsynchronously(Runnable task, long delay, long period) {
        asyncScheduler.scheduleAtFixedRate(task, delay * 50, period * 50, TimeUnit.MILLISECONDS);
    }

    AsyncScheduler asyncScheduler() {
        return (plugin, task, initialDelay, period, unit) -> {
            ScheduledTask scheduled = new ScheduledTask() {
            };
            asyncScheduler.scheduleAtFixedRate(() -> task.accept(scheduled), initialDelay, period, unit);
            return scheduled;
        };
    }

    // Runs the task on the main thread after the delay in ticks, if the player is still online then.
    public boolean runTaskLater(String player, Runnable task, long delay) {
        if (!players.containsKey(player)) {
            return false;
        }
        asyncScheduler.schedule(() -> runTask(() -> {
            if (players.containsKey(player)) {
                task.run();
            }
        }), delay * 50, TimeUnit.MILLISECONDS);
        return true;
    }

    public boolean quit(String key) {
        return players.remove(key) != null;
    }

    public void print(String message) {
        out.println(message);
    }

    public void stop() {
        mainThread.shutdown();
        asyncScheduler.shutdownNow();
    }

    private void onMainThread(Callable<Void> task) {
        try {
            mainThread.submit(task).get();
        } catch (ExecutionException e) {
            e.getCause().printStackTrace(out);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static ThreadFactory daemon(String name) {
        return task -> {
            Thread thread = new Thread(task, name);
            thread.setDaemon(true);
            return thread;
        };
    }
}
