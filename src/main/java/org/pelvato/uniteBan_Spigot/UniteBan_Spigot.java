/*
 * Enforces a shared ban list on a Spigot or Folia server by sending player data to a remote HTTP
 * API. Each non-operator who joins has their name and IP recorded in playerdata.yml; if the IP is
 * public, the API is asked whether the player is banned and the player is kicked when it reports
 * one. The /cloudban command uploads a recorded player to the same API with a reason. On enable
 * the plugin registers the server once, then periodically posts its online and maximum player
 * counts. Network calls share one HttpClient and run off the server thread, and kicks and
 * broadcasts go back through a scheduler chosen by the static Folia probe.
 */
package org.pelvato.uniteBan_Spigot;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.MemorySection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.jetbrains.annotations.NotNull;

public final class UniteBan_Spigot extends JavaPlugin implements Listener {

    /**
     * Shared by every request in the plugin; the 10 s limit covers only connecting, while each
     * request sets its own overall timeout of 10 or 15 s.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    /**
     * Checks only the dotted-quad shape, one to three digits per part, not the value of each part;
     * extractIP uses it to decide whether the text before the last colon is an IPv4 host.
     */
    private static final Pattern IPV4_PATTERN = Pattern.compile("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$");

    private static final Pattern PRIVATE_IP_PATTERN = Pattern.compile(
            "^(127\\.0\\.0\\.1)|" +
                    "(10\\..*)|" +
                    "(172\\.1[6-9]\\..*)|" +
                    "(172\\.2[0-9]\\..*)|" +
                    "(172\\.3[0-1]\\..*)|" +
                    "(192\\.168\\..*)"
    );

    private static String messagePrefix;

    /**
     * Both flags are set once by the static initializer below and read by the scheduling helpers
     * and onEnable.
     */
    private static boolean hasPlayerScheduler = false;

    private static boolean isFolia = false;

    /**
     * Assigned in onEnable; the static config helpers reach the data folder and bundled resources
     * through it, so they must not run before onEnable.
     */
    private static UniteBan_Spigot main;

    /**
     * Maps player name to last seen IP, with case-sensitive keys. initConfig replaces the whole
     * map, and every join writes it to playerdata.yml. It is concurrent because join events write
     * to it while async ban checks and uploads read it.
     */
    private static ConcurrentHashMap<String, String> playerIpMap = new ConcurrentHashMap<>();

    /**
     * Server credential sent with registrations and ban uploads; its default is "Java" plus 28
     * random characters, stored in config.yml on first load.
     */
    private static String token;

    // UniteBan 服务地址
    private static String apiAddress;

    /**
     * Guards sendServerRegistration so the registration request goes out at most once per plugin
     * instance.
     */
    private final AtomicBoolean registrationSent = new AtomicBoolean(false);

    static {

        // Folia is detected by the presence of its region server class, and the per-player
        // scheduler is then probed separately. A failure of either lookup resets both flags to
        // false, so hasPlayerScheduler is true only together with isFolia.
        try {

            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            isFolia = true;
            Player.class.getMethod("getScheduler");
            hasPlayerScheduler = true;
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            // 不是Folia或没有玩家调度器
            isFolia = false;
            hasPlayerScheduler = false;
        }
    }

    // 打印文本到控制台

    private static void LoggerOut(Level level,String mes)
    {
        Bukkit.getLogger().log(level,mes);
    }

    /**
     * Runs the lookup on the common pool so the join event never waits on the network; it posts
     * the name and the IP recorded in the map, which is empty if none, to api.php.
     */
    private void checkCloudBan(@NotNull Player player)
    {
        CompletableFuture.runAsync(() ->
        {

            try {
                String playername = player.getName();
                String playerip = playerIpMap.getOrDefault(player.getName(),"");
                String JSON_MES= String.format("{\"name\":\"%s\",\"ip\":\"%s\"}", playername,playerip);
                HttpResponse<String> response = getHttpURLResponse(JSON_MES,apiAddress+"api.php");
                int status = response.statusCode();
                switch (status)
                {
                    // Only a 200 response whose body contains the exact text "exists":true leads
                    // to a kick; any other 200 body lets the player stay.
                    case 200:
                    {
                        String reason="违规行为";
                        if(response.body().contains("\"exists\":true"))
                        {

                            String body = response.body();
                            // The reason is cut out by plain text search, not JSON parsing. For
                            // the body {"exists":true,"reason":"cheating"}, skipping the
                            // 10-character marker lands on c and the next quote ends it, giving
                            // cheating. If either search fails, the default reason is kept.
                            int reasonIndex = body.indexOf("\"reason\":\"");
                            if (reasonIndex != -1) {
                                reasonIndex += 10; // "reason":"的长度
                                int reasonEndIndex = body.indexOf("\"", reasonIndex);
                                if (reasonEndIndex != -1) {
                                    reason = body.substring(reasonIndex, reasonEndIndex);
                                }
                            }
                            LoggerOut(Level.INFO, "玩家 " + player.getName() +" 联合封禁 - 检查未通过, 原因: " + reason);

                            // Copied into an effectively final local because reason is reassigned
                            // above and a lambda can only capture effectively final variables; the
                            // kick is handed to runSyncTaskForPlayer because this code runs on a
                            // pool thread.
                            String banReason = reason;
                            // 使用统一的同步任务方法踢出玩家
                            runSyncTaskForPlayer(player,() -> player.kickPlayer("§c联合封禁 - 检查未通过\n"+"原因: "+banReason+"\n申诉地址"+"\nhttps://uniteban.example/appeal/    "));

                        }

                        break;
                    }
                    default:
                    {
                        // Non-200 statuses are only logged, so the player is let in when the
                        // service rejects the request or is unavailable.
                        LoggerOut(Level.SEVERE, "检查失败,状态码: " + status + ", 响应体: " + response.body());
                        break;
                    }

                }
            } catch (Exception e) {
                // Network errors and timeouts are also only logged, and the player is not kicked.
                LoggerOut(Level.SEVERE, "封禁检查请求异常: " + e.getMessage());
            }

        });

    }

    // 将MemorySection转换为Map<String, Object>
    private static Map<String, Object> convertMemorySectionToMap(MemorySection section) {
        // Walks only the direct keys (getKeys(false)) and recurses into child sections, so a
        // nested YAML block becomes nested HashMaps of plain values.
        Map<String, Object> map = new HashMap<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            if (value instanceof MemorySection) {
                // 递归转换嵌套的MemorySection
                map.put(key, convertMemorySectionToMap((MemorySection) value));
            } else {
                map.put(key, value);
            }
        }
        return map;
    }

    // 获取ip
    private String extractIP(String address) {
        // A null address yields an empty string, which isPrivateIP treats as private, so no ban
        // lookup is made.
        if (address == null) return "";

        // 情况1: IPv6地址 "[2001:db8::1]:8443"
        if (address.startsWith("[")) {
            // Bracketed IPv6 with a port: for [2001:db8::1]:8443 the text between the brackets,
            // 2001:db8::1, is returned. Without a closing bracket the input comes back unchanged.
            int endBracket = address.indexOf(']');
            if (endBracket != -1) {
                return address.substring(1, endBracket);
            }
            return address;
        }

        // 情况2: IPv4地址 "192.168.1.1:25565"
        int lastColonIndex = address.lastIndexOf(':');
        if (lastColonIndex != -1) {
            String potentialIP = address.substring(0, lastColonIndex);
            // 检查是否看起来像IP地址
            if (IPV4_PATTERN.matcher(potentialIP).matches()) {
                return potentialIP;
            }
        }

        // 情况3: 直接IP或无法解析的字符串
        return address;
    }

    /**
     * Builds 28 characters, each picked uniformly by SecureRandom from the 62 letters and digits;
     * initConfig prefixes the result to form the default token.
     */
    private String generateRandomString()
    {
        StringBuilder res = new StringBuilder();
        String TABLE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom rand = new SecureRandom();
        for (int i = 0; i < 28; ++i)
        {
            res.append(TABLE.charAt(rand.nextInt(TABLE.length())));
        }
        return res.toString();
    }

    /**
     * Reads one key from <configName>.yml in the data folder and creates the file when it is
     * absent. If a bundled resource of the same name exists it is copied and then read; otherwise
     * a new file holding just the default is saved and the default is returned. A missing key is
     * written back with the default. Any exception is logged and yields the default. The casts to
     * T are unchecked, so a stored value of another type reaches the caller as is.
     */
    private static <T> T getConfig(String configName, String key, T defaultValue) {
        try {
            File configFile = new File(main.getDataFolder(), configName + ".yml");

            // 如果配置文件不存在，则创建默认配置
            if (!configFile.exists()) {
                // 首先尝试从插件资源中复制
                try {
                    // 检查插件资源中是否有预设的默认配置
                    InputStream resourceStream = main.getResource(configName + ".yml");
                    if (resourceStream != null) {
                        Files.copy(resourceStream, configFile.toPath());
                        LoggerOut(Level.INFO, "从资源文件创建了新的 " + configName + ".yml");
                    } else {
                        // 如果资源文件不存在，创建空文件并添加默认值
                        configFile.createNewFile();
                        YamlConfiguration newConfig = new YamlConfiguration();
                        newConfig.set(key, defaultValue);
                        newConfig.save(configFile);
                        return defaultValue;
                    }
                } catch (Exception e) {
                    LoggerOut(Level.SEVERE, "创建配置文件失败: " + e.getMessage());
                    return defaultValue;
                }
            }

            // 加载配置文件
            YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);

            // 获取配置项的值
            Object rawValue = config.get(key);

            // 调试日志
            LoggerOut(Level.INFO, "尝试加载配置: " + configName + ".yml 中的 '" + key + "'");

            // 如果配置项不存在，使用默认值并保存
            if (rawValue == null) {
                LoggerOut(Level.INFO, "配置项 '" + key + "' 不存在，将使用默认值");
                // 将默认值保存到配置中
                config.set(key, defaultValue);
                // Saving here keeps generated defaults such as a new token, so later loads find
                // the key and return the same value.
                config.save(configFile);
                return defaultValue;
            }

            LoggerOut(Level.INFO, "找到配置项 '" + key + "'，类型: " + rawValue.getClass().getName());

            // 特殊处理MemorySection
            if (rawValue instanceof MemorySection) {
                // A YAML block arrives as a section object and is flattened to Maps. When the
                // caller's default is a Map, each value is stringified, so a nested block becomes
                // its Map toString text.
                LoggerOut(Level.INFO, "检测到 MemorySection，正在转换为标准Map...");
                MemorySection section = (MemorySection) rawValue;
                Map<String, Object> map = convertMemorySectionToMap(section);
                LoggerOut(Level.INFO, "成功转换 MemorySection，包含 " + map.size() + " 个条目");

                // 如果需要，进一步转换为Map<String, String>
                if (defaultValue instanceof Map) {
                    Map<String, String> stringMap = new HashMap<>();
                    for (Map.Entry<String, Object> entry : map.entrySet()) {
                        stringMap.put(entry.getKey(), entry.getValue().toString());
                    }
                    return (T) stringMap;
                } else {
                    return (T) map;
                }
            }

            // 类型检查和转换
            if (!(defaultValue instanceof Map) || !(rawValue instanceof Map)) {
                // 非Map类型直接转换
                return (T) rawValue;
            }

            // 处理Map类型
            Map<?, ?> rawMap = (Map<?, ?>) rawValue;

            // 检查Map中是否包含MemorySection
            boolean containsNestedSection = false;
            // Only values one level deep are inspected for sections.
            for (Object value : rawMap.values()) {
                if (value instanceof MemorySection) {
                    containsNestedSection = true;
                    break;
                }
            }

            // If any value is a section, all values are stored as strings, with nested sections
            // given as their Map toString text.
            if (containsNestedSection) {
                LoggerOut(Level.INFO, "Map中包含MemorySection，正在进行深度转换...");
                Map<String, Object> processedMap = new HashMap<>();

                for (Map.Entry<?, ?> entry : rawMap.entrySet()) {
                    String entryKey = entry.getKey().toString();
                    Object value = entry.getValue();

                    if (value instanceof MemorySection) {
                        Map<String, Object> nestedMap = convertMemorySectionToMap((MemorySection) value);
                        processedMap.put(entryKey, nestedMap.toString());
                    } else {
                        // 处理普通值
                        processedMap.put(entryKey, value.toString());
                    }
                }

                return (T) processedMap;
            } else {
                // 尝试直接转换普通Map
                if (!rawMap.isEmpty()) {
                    // Only the first value is sampled. If it is a String, every entry is copied
                    // with keys and values stringified; otherwise the raw Map is returned.
                    Object firstValue = rawMap.values().iterator().next();
                    if (firstValue instanceof String) {
                        // 已经是Map<String, String>，直接转换
                        Map<String, String> stringMap = new HashMap<>();
                        for (Map.Entry<?, ?> entry : rawMap.entrySet()) {
                            stringMap.put(entry.getKey().toString(), entry.getValue().toString());
                        }
                        return (T) stringMap;
                    }
                }

                // 直接返回原始值
                return (T) rawValue;
            }
        } catch (Exception e) {
            LoggerOut(Level.SEVERE, "加载配置文件时出错: " + e.getMessage());
            e.printStackTrace();
            return defaultValue;
        }

    }
    // 发送http/https请求
    private static HttpResponse<String> getHttpURLResponse(String JSON_MES, String URL) throws Exception {

        // Posts JSON with a 15 s overall timeout, trimming stray whitespace from the URL. The send
        // blocks until the response arrives, so every caller runs it off the server thread.
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(URL.trim()))
                .header("Content-Type", "application/json")
                .timeout(Duration.ofSeconds(15))
                .POST(HttpRequest.BodyPublishers.ofString(JSON_MES))
                .build();
        return CLIENT.send(request,HttpResponse.BodyHandlers.ofString());

    }
    // 获取服务器mac地址
    public static String getMacAddress(){
        // Looks up the interface bound to the local host address and formats its hardware bytes as
        // upper-case hex pairs joined by colons, so bytes 0x0A and 0x1B become 0A:1B. %02X prints
        // a negative byte as its unsigned value.
        try {
            InetAddress localHost = InetAddress.getLocalHost();
            NetworkInterface networkInterface = NetworkInterface.getByInetAddress(localHost);

            if(null == networkInterface){
                throw new Exception("无法获取网络接口信息");
            }

            byte[] macBytes = networkInterface.getHardwareAddress();

            if (macBytes == null) {
                throw new Exception("无法获取 MAC 地址");
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < macBytes.length; i++) {
                sb.append(String.format("%02X%s", macBytes[i], (i < macBytes.length - 1) ? ":" : ""));
            }
            return sb.toString();

        }catch(Exception e){
            LoggerOut(Level.SEVERE, "获取MAC地址失败: " + e.getMessage());
            // Any lookup failure, including a missing interface or hardware address, returns this
            // fixed form instead of throwing, so registration, updates and uploads still send a
            // mac field.
            return "00:00:00:00:00:00";
        }
    }

    // 初始化配置
    public static boolean initConfig()
    {

        // Reloads all static settings and is called both from onEnable and by /cloudban with too
        // few arguments, each time replacing the in-memory player map with the file's contents. It
        // returns false only when the player data cast fails, and in that case the token, prefix
        // and address are not reloaded.
        LoggerOut(Level.INFO, "开始初始化配置...");

        // 玩家数据
        Object playerDataObj = getConfig("playerdata", "玩家数据",new HashMap<String,String>() );
        // getConfig returns its empty HashMap default when the file or key is missing, so a fresh
        // install takes this branch with zero entries.
        if(playerDataObj instanceof Map)
        {
            try
            {
                @SuppressWarnings("unchecked")
                Map<String,String> loadedPlayerData=(Map<String,String>) playerDataObj;
                // Copied into a new ConcurrentHashMap, so the static field now points to a
                // different map object.
                playerIpMap = new ConcurrentHashMap<>(loadedPlayerData);
                LoggerOut(Level.INFO, "从 playerdata.yml 成功加载了 " + playerIpMap.size() + " 条玩家数据。");
            }
            // 如果尝试转型出错
            catch(ClassCastException e)
            {
                LoggerOut(Level.SEVERE, "playerdata.yml 中的数据无法转换为 Map<String, String> 格式: " + e.getMessage());
                playerIpMap = new ConcurrentHashMap<>();
                return false;
            }

        }
        else
        {

         LoggerOut(Level.WARNING, "playerdata.yml 加载失败或数据格式不正确 (不是 Map 类型)，初始化为空映射。加载到的对象: " + playerDataObj);
         playerIpMap = new ConcurrentHashMap<>();

        }
        // The random default is built on every call but stored only when config.yml has no token
        // key, so an existing token is kept.
        token = getConfig("config","token","Java"+main.generateRandomString());
        messagePrefix = getConfig("config","消息前缀","联合封禁 >>> ");
        // Endpoint names such as api.php are appended directly to this address, so it must end
        // with a slash.
        apiAddress = getConfig("config","API地址","https://uniteban.example/");

        // 设置注释
        setConfig("config","提示","Token 仅在第一次使用插件时生成,请勿随意修改数值\n这是玩家信息数据的密钥,如果发生变动则所有数据都会失效\n您应该妥善保管您的 Token ,请勿泄露给其他人\n同时这也是每个服务器的唯一标识码,每次上传云黑都会验证其权限\n(申请权限请在QQ群 123456789 私聊群主获取,详情请见群公告的申请规则)\n");

        return true;

    }

    // 检测IP是否为内网或本地地址
    private boolean isPrivateIP(String IP)
    {
        // Missing or empty input counts as private, which skips the cloud check.
        if(null == IP || IP.isEmpty())
        {
            return true;
        }
        // The IPv6 cases are plain prefix tests on the exact text fc00:, fd00: and fe80:, plus the
        // loopback ::1.
        return PRIVATE_IP_PATTERN.matcher(IP).matches()
                || IP.equals("::1")  // IPv6 localhost
                || IP.startsWith("fc00:")  // IPv6唯一本地地址
                || IP.startsWith("fd00:")  // IPv6唯一本地地址
                || IP.startsWith("fe80:"); // IPv6链路本地地址
    }

    private void runSyncTask(Runnable task) {
        // On Folia a new java.util.Timer runs the task immediately on that timer's own thread;
        // elsewhere the task runs on the main server thread at the next tick.
        if (isFolia) {
            // 在Folia环境下使用兼容的方式执行
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {

                    task.run();

                }
            }, 0);
        } else {
            // 在传统Spigot环境下使用
            new BukkitRunnable() {
                @Override
                public void run() {
                    task.run();
                }
            }.runTask(this);
        }
    }

    private void runSyncTaskForPlayer(Player player, Runnable task) {
        // On Folia the player's entity scheduler runs the task after a 1-tick delay on the thread
        // that owns the player's region. With a null retired callback, nothing runs if the player
        // is removed first.
        if (isFolia) {
            // 在Folia环境下交给玩家所在区域的调度器执行
            player.getScheduler().execute(this, task, null, 1L);
        } else {
            runSyncTask(task);
        }
    }

    private void sendServerRegistration()
    {

        // compareAndSet sets the flag before sending, so even a failed registration is not sent
        // again by this instance.
        if (registrationSent.compareAndSet(false, true))
        {
            CompletableFuture.runAsync(() ->
            {
                try
                {
                    String macAddress = getMacAddress();
                    // Only the MAC and token are sent, to innerapi.php, the same endpoint that ban
                    // uploads use.
                    String registrationJson = String.format("{\"mac\":\"%s\",\"token\":\"%s\"}", macAddress, token);

                    HttpRequest request = HttpRequest.newBuilder()
                            .uri(URI.create(apiAddress+"innerapi.php"))
                            .header("Content-Type", "application/json")
                            .timeout(Duration.ofSeconds(15))
                            .POST(HttpRequest.BodyPublishers.ofString(registrationJson))
                            .build();

                    HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
                    int status = response.statusCode();
                    // A 403 means the token lacks upload permission and is logged as a warning;
                    // other non-200 statuses are logged as errors.
                    switch (status) {
                        case 200:
                        {
                            LoggerOut(Level.INFO, "服务器注册信息已发送至 UniteBan 云端。");
                            break;
                        }
                        case 403:
                        {
                            LoggerOut(Level.WARNING, "服务器注册失败，未获取上传权限。\n\n如果您也想为联合封禁做出贡献，欢迎前往网站 https://uniteban.example/     申请权限。\n\n");
                            break;
                        }
                        default:
                        {
                            LoggerOut(Level.SEVERE, "服务器注册失败，状态码: " + status);
                            break;
                        }
                    }
                } catch (Exception e) {
                    LoggerOut(Level.SEVERE, "发送服务器注册信息时发生异常: " + e.getMessage());
                }
            });
        }

    }

    // 储存/修改配置信息
    private static void setConfig(String configName, String key, Object value) {
        // 将配置文件存储在插件的数据文件夹中
        File configFile = new File(main.getDataFolder(), configName + ".yml");
        // Loads the whole file, sets one key and rewrites the file, so other keys survive. On join
        // the entire player map is stored under one key, so every join rewrites all recorded
        // entries. Only IOException is caught here.
        try { // 使用 try-catch 块来处理 IOException
            YamlConfiguration config;
            // 如果配置文件已存在，则加载它；否则创建一个新的
            if (configFile.exists()) {
                config = YamlConfiguration.loadConfiguration(configFile);
            } else {
                config = new YamlConfiguration();
            }

            config.set(key, value);

            config.save(configFile);
        } catch (IOException e) {
            LoggerOut(Level.SEVERE, "保存配置文件时出错: " + e.getMessage());
        }
    }

    /**
     * Reports online and maximum player counts, with the MAC as the server identifier, to
     * servers.php. It is called from an async timer, and failures are only logged.
     */
    private void updateServerPlayers()
    {
        try
        {

            int onlinePlayers = Bukkit.getOnlinePlayers().size();
            int maxPlayers = Bukkit.getMaxPlayers();
            String macAddress = getMacAddress();
            // For 3 players online out of 20 slots this gives {"mac":"…","online":3,"max":20},
            // with the counts as JSON numbers, not strings.
            String playerInfoJson = String.format("{\"mac\":\"%s\",\"online\":%d,\"max\":%d}", macAddress, onlinePlayers, maxPlayers);
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(apiAddress+"servers.php?action=update"))
                    .header("Content-Type", "application/json")
                    .timeout(Duration.ofSeconds(10))
                    .POST(HttpRequest.BodyPublishers.ofString(playerInfoJson))
                    .build();

            HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                LoggerOut(Level.WARNING, "服务器玩家信息更新失败"+", 状态码: " + response.statusCode());
            }

        }catch(Exception e)
        {
            LoggerOut(Level.SEVERE, "构建或发送服务器玩家信息更新请求时出错: " + e.getMessage());
        }
    }

    // 命令
    @Override
    public boolean onCommand(@NotNull CommandSender sender, Command command, @NotNull String label, String[] args) {
        // Only cloudban is handled; any other command returns false so Bukkit shows its usage
        // text.
        if(command.getName().equalsIgnoreCase("cloudban"))
        {
            // With fewer than two arguments the usage line is shown and the configuration is also
            // reloaded, so /cloudban alone acts as a reload.
            if (args.length < 2)
            {
                sender.sendMessage(messagePrefix+"用法: /cloudban <玩家名> <原因>");
                // 重载配置文件
                if(initConfig())
                {
                    sender.sendMessage(messagePrefix+"配置重载成功");
                }
                else
                {
                    sender.sendMessage(messagePrefix+"配置重载失败");
                }

                return true;
            }

            String targetPlayerName = args[0];
            // Everything after the name is joined with single spaces: the args Steve, x, ray give
            // the reason "x ray".
            String reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));

            // 获取目标玩家IP
            String targetIP="";

            // 尝试IP获取
            String playerName=targetPlayerName;
            LoggerOut(Level.INFO, "尝试查找玩家: '" + playerName + "'");
            LoggerOut(Level.INFO, "playerIpMap中SamplePlayer是否存在: " + playerIpMap.containsKey("SamplePlayer"));

            // The exact-case lookup runs first. The fallback scan takes the first case-insensitive
            // match and switches playerName to the stored spelling, because updateToCloudBlackList
            // and getPlayerExact both need the exact key.
            targetIP = playerIpMap.getOrDefault(playerName, "");
            // 如果找不到IP，尝试忽略大小写匹配已记录的玩家名
            if(targetIP.isEmpty())
            {
                for(Map.Entry<String,String> e : playerIpMap.entrySet())
                {
                    if(e.getKey().equalsIgnoreCase(targetPlayerName))
                    {
                        targetIP = e.getValue();
                        playerName=e.getKey();
                        break;
                    }
                }
                // Players never recorded cannot be banned here, and this includes operators, since
                // their joins are not stored.
                if(targetIP.isEmpty())
                {
                    sender.sendMessage(messagePrefix+"未找到该玩家的IP记录");
                    return true;
                }
            }

            // 上传云黑名单
            if(updateToCloudBlackList(playerName,reason,false))
            {
                // 如果在线直接踢出并广播
                sender.sendMessage(messagePrefix+"玩家 "+playerName+" 已添加到云端封禁，原因: "+reason);
                // An offline player is only added to the cloud list; an online one is also kicked
                // and announced.
                Player targetPlayer = Bukkit.getPlayerExact(playerName);
                if(targetPlayer!=null)
                {
                    targetPlayer.kickPlayer("§c联合封禁 - 被手动封禁\n原因: "+reason+"\n申诉地址\n    https://uniteban.example/appeal/    ");
                    Bukkit.broadcastMessage(messagePrefix+"玩家 "+playerName+" 被手动封禁，原因: "+reason);
                }
            }else{
                // This reply carries no prefix, and the cause of the failure (unrecorded name,
                // 403, other status or exception) appears only in the server log.
                sender.sendMessage("上传封禁信息失败");
                return true;
            }

            return true;
        }

        return false;
    }

    @Override
    public void onEnable() {
        // Plugin startup logic
        main=this;

        // main must be assigned before this point, and the data folder must exist before
        // initConfig, because getConfig and setConfig read and create files there.
        if(!getDataFolder().exists())
        {
            getDataFolder().mkdirs();
        }

        // A false result is only logged; listeners and timers are still set up.
        if(!initConfig())
        {
            this.getLogger().log(Level.SEVERE,"初始化配置失败，插件可能无法正常工作。");
        }

        getServer().getPluginManager().registerEvents(this,this);

        // 发送服务器注册信息
        CompletableFuture.runAsync(this::sendServerRegistration);

        // 定时上传玩家数
        if (isFolia) {
            // Folia不支持传统调度器，使用异步调度器，周期同样为 30 * 1000 刻（每刻 50 毫秒）
            Bukkit.getAsyncScheduler().runAtFixedRate(this, task -> updateServerPlayers(), 0L, 30 * 1000L * 50, TimeUnit.MILLISECONDS);
        } else {
            // Bukkit timers count in ticks: 30 * 1000 = 30000 ticks, and at 50 ms per tick that is
            // 1,500,000 ms, or 25 minutes, matching the Folia branch. The first run is immediate.
            new BukkitRunnable() {
                @Override
                public void run() {
                    updateServerPlayers();
                }
            }.runTaskTimerAsynchronously(this, 0L, 30 * 1000L);
        }

    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event)
    {
        Player player = event.getPlayer();
        // Operators are skipped entirely: they are neither recorded nor checked.
        if(!player.isOp())
        {

         // getHostAddress gives the bare address text, which extractIP returns unchanged unless it
         // has brackets or an IPv4 host:port form.
         String playerip=extractIP(player.getAddress().getAddress().getHostAddress());
         String playername=player.getName();

         // The map is updated before saving so the new IP reaches disk, and before checkCloudBan,
         // which reads the IP from the map rather than from the event.
         playerIpMap.put(playername,playerip);
         setConfig("playerdata", "玩家数据", playerIpMap);

         // 非内网IP时检查云端封禁
         if(!isPrivateIP(playerip))
         {
             checkCloudBan(player);
         }

        }

    }

    /**
     * Overload for a Player object; the success result of the name-based call is discarded.
     */
    public void updateToCloudBlackList(Player targetPlayer, String reason, boolean notify)
    {
        updateToCloudBlackList(targetPlayer.getName(),reason,notify);
    }

    /**
     * Returns false at once for names not in the map, which is checked case-sensitively. Otherwise
     * the upload runs on a pool thread, but join() blocks the caller until it finishes, so a
     * /cloudban reply can wait for the connect time plus the 15 s request timeout.
     */
    public boolean updateToCloudBlackList(String targetPlayerName, String reason, boolean notify)
    {
        if(!playerIpMap.containsKey(targetPlayerName))
        {
            return false;
        }
        else
        {
            return CompletableFuture.supplyAsync(() ->
            {
                // 异步执行网络请求，等待上传结果
                try
                {
                    String targetIP = playerIpMap.getOrDefault(targetPlayerName,"");
                    String macAddress=getMacAddress();
                    // 转义原因中的反斜杠和引号，避免破坏JSON
                    String jsonReason = reason.replace("\\", "\\\\").replace("\"", "\\\"");
                    String cloudBanJson = String.format("{\"name\":\"%s\",\"ip\":\"%s\",\"mac\":\"%s\",\"token\":\"%s\",\"reason\":\"%s\"}",targetPlayerName,targetIP,macAddress,token,jsonReason);
                    // 发送请求
                    HttpResponse<String> response = getHttpURLResponse(cloudBanJson,apiAddress+"innerapi.php");
                    int status = response.statusCode();
                    switch (status)
                    {
                        case 200:
                        {
                            // The broadcast goes through runSyncTask because this code runs on a
                            // pool thread; /cloudban passes false and does its own broadcast.
                            if (notify) {
                                runSyncTask(() -> {
                                    Bukkit.broadcastMessage("玩家 " + targetPlayerName + " 已成功加入云黑列表，原因: " + reason);
                                });
                            }
                            return true;
                        }
                        // A 403 and any other status fall through to return false after logging.
                        case 403:
                        {
                            LoggerOut(Level.WARNING, "上传失败, 未获取上传权限\n\n§e如果您也想为联合封禁做出贡献, 欢迎前往网站§6 https://uniteban.example/       §e申请权限\n\n");
                            break;
                        }
                        default:
                        {
                            LoggerOut(Level.SEVERE, "上传失败: 状态码 " + status + ", 响应体: " + response.body());
                            break;
                        }
                    }
                } catch (Exception e)
                {
                    // Exceptions are logged and also end in false.
                    LoggerOut(Level.SEVERE, "请求异常: " + e);
                }
                return false;
            }).join();
        }
    }

}
