// Stand-in for the Spigot/Paper server API, which no registry here serves: only what UniteBan_Spigot calls.
package org.bukkit.configuration.file;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

// A configuration read from and written to a UTF-8 YAML file through SnakeYAML.
public class YamlConfiguration extends MemorySection {

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try (Reader reader = Files.newBufferedReader(file.toPath(), UTF_8)) {
            Object loaded = new Yaml().load(reader);
            if (loaded instanceof Map) {
                ((Map<?, ?>) loaded).forEach((key, value) -> config.set(String.valueOf(key), value));
            }
        } catch (Exception e) {
            // A missing file is logged here too; Bukkit skips that silently.
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setAllowUnicode(true);
        Files.writeString(file.toPath(), new Yaml(options).dump(toMap()), UTF_8);
    }
}
