package org.pelvato.uniteBan_Spigot;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.configuration.MemorySection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.UniteBanService;

// The plug-in as the stand-in server loads it, against the service stand-in on a free local port.
class UniteBanSpigotTest {

    private static final String PERMITTED = "JavaPermittedTokenForTheTests0000";

    @TempDir
    Path root;

    /**
     * Kept for the whole test, unlike serverOut, which enable replaces on each restart.
     */
    private final ByteArrayOutputStream serviceOut = new ByteArrayOutputStream();
    private UniteBanService service;
    private ByteArrayOutputStream serverOut;
    private Server server;
    private UniteBan_Spigot plugin;

    @BeforeEach
    void startService() throws Exception {
        // Port 0 lets the service bind any free loopback port; configure reads it back through
        // service.port().
        service = new UniteBanService(0, List.of(PERMITTED), new PrintStream(serviceOut, true, UTF_8));
    }

    @AfterEach
    void stopAll() {
        // Every test calls enable at least once, so server is set by the time this runs.
        server.stop();
        service.stop();
    }

    // config.yml with the service stand-in's address and the given lines
    private void configure(String lines) throws Exception {
        Path folder = Files.createDirectories(root.resolve("plugins/UniteBan_Spigot"));
        // The API address always comes first and the test's lines are appended; with configure("")
        // there is no token line, so the plug-in must generate one.
        Files.writeString(folder.resolve("config.yml"), "API地址: http://127.0.0.1:" + service.port() + "/\n" + lines, UTF_8);
    }

    private void enable() throws Exception {
        // Stopping the old server keeps its scheduler threads from printing into the next run, and
        // the fresh output buffer means await only sees the new run. The root stays the same, so
        // config.yml and playerdata.yml carry over.
        if (server != null) {
            server.stop();
        }
        serverOut = new ByteArrayOutputStream();
        server = new Server(root.toFile(), new PrintStream(serverOut, true, UTF_8));
        // The test class loader finds plugin.yml on the test classpath, so the plug-in class is
        // loaded from there.
        plugin = (UniteBan_Spigot) server.load(getClass().getClassLoader());
    }

    private static void await(ByteArrayOutputStream out, String text) throws InterruptedException {
        // Up to 200 polls of 50 ms, about ten seconds, before the assertion below reports the full
        // output.
        for (int i = 0; i < 200 && !out.toString(UTF_8).contains(text); i++) {
            Thread.sleep(50);
        }
        assertTrue(out.toString(UTF_8).contains(text), () -> "no \"" + text + "\" in:\n" + out.toString(UTF_8));
    }

    private YamlConfiguration config(String name) {
        return YamlConfiguration.loadConfiguration(root.resolve("plugins/UniteBan_Spigot/" + name + ".yml").toFile());
    }

    private MemorySection playerData() {
        // The section that maps each recorded player name to its IP.
        return (MemorySection) config("playerdata").get("玩家数据");
    }

    @Test
    void enableGeneratesTokenOnceAndIsRefusedWithoutPermission() throws Exception {
        configure("");
        enable();
        String token = (String) config("config").get("token");
        assertTrue(token.matches("Java[A-Za-z0-9]{28}"), token);
        assertEquals("联合封禁 >>> ", config("config").get("消息前缀"));
        assertTrue(config("config").get("提示").toString().startsWith("Token 仅在第一次使用插件时生成"));
        assertTrue(playerData().getKeys(false).isEmpty());
        await(serverOut, "服务器注册失败，未获取上传权限");
        await(serviceOut, "POST /servers.php?action=update {\"mac\":");
        await(serviceOut, "\"online\":0,\"max\":20} -> 200");

        server.console("join Gina 203.0.113.9");
        // The upload is answered with 403, so the plug-in reports the failure and never kicks
        // Gina.
        server.console("cloudban Gina spam");
        await(serverOut, "上传失败, 未获取上传权限");
        await(serviceOut, "\"reason\":\"spam\"} -> 403");
        assertTrue(serverOut.toString(UTF_8).contains("上传封禁信息失败"));
        assertFalse(serverOut.toString(UTF_8).contains("Gina was kicked"));

        // A restart reads the saved config.yml and must keep the token it generated the first
        // time.
        enable();
        assertEquals(token, config("config").get("token"));
    }

    @Test
    void joinRecordsNonOpPlayersAndChecksOnlyPublicIps() throws Exception {
        configure("token: " + PERMITTED);
        enable();
        // Alice's private address is recorded but never checked; Bob is an op, so he is neither
        // recorded nor looked up.
        server.console("join Alice 192.168.1.20");
        server.console("join Bob 127.0.0.1 op");
        assertEquals("192.168.1.20", playerData().get("Alice"));
        assertNull(playerData().get("Bob"));

        enable();
        server.console("join Carol 203.0.113.30");
        assertEquals("192.168.1.20", playerData().get("Alice"));
        assertEquals("203.0.113.30", playerData().get("Carol"));
        await(serviceOut, "POST /api.php {\"name\":\"Carol\"");
        // Carol's public address is checked through /api.php, but Alice's record, which survived
        // the restart, has never been sent there.
        assertFalse(serviceOut.toString(UTF_8).contains("\"name\":\"Alice\""));
    }

    @Test
    void cloudbanShowsUsageReloadsAndNeedsAnIpRecord() throws Exception {
        configure("token: " + PERMITTED);
        enable();
        // The output shows that a bare cloudban prints usage and also reloads the configuration.
        server.console("cloudban");
        assertTrue(serverOut.toString(UTF_8).contains("联合封禁 >>> 用法: /cloudban <玩家名> <原因>"));
        assertTrue(serverOut.toString(UTF_8).contains("联合封禁 >>> 配置重载成功"));
        // Each test gets its own temporary root, so Carol has no IP record here.
        server.console("cloudban Carol spam");
        assertTrue(serverOut.toString(UTF_8).contains("联合封禁 >>> 未找到该玩家的IP记录"));
    }

    @Test
    void cloudbanUploadsKicksAndBroadcastsThenTheJoinCheckKicks() throws Exception {
        configure("token: " + PERMITTED);
        enable();
        await(serverOut, "服务器注册信息已发送至 UniteBan 云端。");
        server.console("join Erin 198.51.100.4");
        server.console("join Dave 203.0.113.7");
        // Waiting for Dave's join check ensures the ban upload lands after it, so the later rejoin
        // check is the one that finds the ban.
        await(serviceOut, "{\"name\":\"Dave\",\"ip\":\"203.0.113.7\"} -> 200 {\"exists\":false}");

        // The lower-case name still finds Dave because player lookup ignores case, and the upload
        // and messages use the stored name "Dave".
        server.console("cloudban dave cheating");
        await(serverOut, "联合封禁 >>> 玩家 Dave 已添加到云端封禁，原因: cheating");
        await(serverOut, "Dave was kicked: §c联合封禁 - 被手动封禁\n原因: cheating");
        await(serverOut, "[Broadcast] 联合封禁 >>> 玩家 Dave 被手动封禁，原因: cheating");
        await(serviceOut, "{\"name\":\"Dave\",\"ip\":\"203.0.113.7\",\"mac\":");
        await(serviceOut, "\"token\":\"" + PERMITTED + "\",\"reason\":\"cheating\"} -> 200");

        server.console("join Dave 203.0.113.7");
        await(serverOut, "Dave was kicked: §c联合封禁 - 检查未通过\n原因: cheating");
        assertFalse(serverOut.toString(UTF_8).contains("Erin was kicked"));
    }

    @Test
    void publicCallUploadsAndBroadcastsOnlyForRecordedPlayers() throws Exception {
        configure("token: " + PERMITTED);
        enable();
        server.console("join Frank 203.0.113.20");
        // The public call returns true for a recorded player, uploads the ban and broadcasts a
        // message without the configured prefix.
        assertTrue(plugin.updateToCloudBlackList("Frank", "xray", true));
        await(serverOut, "[Broadcast] 玩家 Frank 已成功加入云黑列表，原因: xray");
        await(serviceOut, "\"reason\":\"xray\"} -> 200");
        // With no IP record for the name, nothing is uploaded and the call returns false.
        assertFalse(plugin.updateToCloudBlackList("Nobody", "xray", true));
    }
}
