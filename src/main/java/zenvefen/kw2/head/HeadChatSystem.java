/*
 * Renders a player's face as eight lines of hex-colored block characters and broadcasts them to
 * chat. generateHeadLinesFromName is the core: it checks a timed head cache keyed by lowercase
 * name, and on a miss picks a download chain based on whether the server runs in online mode. It
 * then stores the image, scales it to 8x8 and turns each pixel into a color code plus a block
 * character. sendHeadToChat does all of this on the calling thread, while displayPlayerHeadInChat
 * does the work in an async task and schedules the broadcasts back onto the main thread. Each
 * chain tries several sources in turn, and most chains end in a plain filled 8x8 image.
 */
package zenvefen.kw2.head;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import zenvefen.kw2.KothWars;

public class HeadChatSystem {

    private final KothWars plugin;

    /**
     * These maps are static and concurrent because async tasks read and write them, and every
     * instance shares them. This one maps a color key to a finished chat color code.
     */
    private static final Map<String, String> COLOR_CACHE = new ConcurrentHashMap<>();
    /**
     * Head images keyed by lowercase player name; an entry counts only while its CACHE_TIMESTAMP
     * entry is within CACHE_DURATION.
     */
    private static final Map<String, BufferedImage> HEAD_CACHE = new ConcurrentHashMap<>();
    private static final Map<String, Long> CACHE_TIMESTAMP = new ConcurrentHashMap<>();
    /**
     * In milliseconds: 1800000 ms is 30 minutes.
     */
    private static final long CACHE_DURATION = 1800000;

    private final boolean isOnlineMode;
    private final File skinsFolder;

    public HeadChatSystem(KothWars plugin) {
        this.plugin = plugin;

        // Read once, so the download chain chosen in generateHeadLinesFromName stays fixed for
        // this instance's lifetime.
        this.isOnlineMode = Bukkit.getServer().getOnlineMode();

        // Resolved against the world container and read only in offline mode. The existence check
        // below only logs; loading still tries this folder later.
        this.skinsFolder = new File(Bukkit.getWorldContainer(), "plugins/SkinsRestorer/Skins");

        Bukkit.getLogger().info("Head system initialized");
        Bukkit.getLogger().info("Server mode: " + (isOnlineMode ? "PREMIUM" : "NO PREMIUM"));
        if (!isOnlineMode) {
            if (skinsFolder.exists()) {
                Bukkit.getLogger().info("SkinsRestorer folder found: " + skinsFolder.getAbsolutePath());
            } else {
                Bukkit.getLogger().warning("SkinsRestorer folder not found!");
                Bukkit.getLogger().warning("Install SkinsRestorer for skin support in offline mode");
            }
        }
    }

    /**
     * Generation runs on the calling thread, including any downloads on a cache miss. A null or
     * empty result sends the not-available message instead of the head.
     */
    public void sendHeadToChat(Player player) {
        try {
            String[] headLines = generateHeadLines(player);

            if (headLines != null && headLines.length > 0) {
                Bukkit.broadcastMessage("");
                Bukkit.broadcastMessage(plugin.getMessageNoPrefix("head-chat-title")
                        .replace("%player%", player.getName()));

                for (String line : headLines) {
                    Bukkit.broadcastMessage(line);
                }
                Bukkit.broadcastMessage("");
            } else {
                Bukkit.broadcastMessage(plugin.getMessageNoPrefix("head-not-available")
                        .replace("%player%", player.getName()));
            }

        } catch (Exception e) {
            // Any failure while broadcasting is also reported to players as the head not being
            // available.
            e.printStackTrace();
            Bukkit.broadcastMessage(plugin.getMessageNoPrefix("head-not-available")
                    .replace("%player%", player.getName()));
        }
    }

    public void displayPlayerHeadInChat(String playerName, UUID uuid) {
        displayPlayerHeadInChat(playerName, uuid, null);
    }

    public void displayPlayerHeadInChat(String playerName, UUID uuid, String message) {
        // The head is built off the main thread, and each broadcast is rescheduled with runTask so
        // that chat output goes through the server on its main thread.
        Bukkit.getScheduler().runTaskAsynchronously(
                Bukkit.getPluginManager().getPlugin("KothWars"),
                () -> {
                    try {
                        String[] headLines = generateHeadLinesFromName(playerName, uuid);

                        // Сообщение выводится справа от четвертой строки головы
                        if (message != null && !message.isEmpty() && headLines != null && headLines.length >= 8) {
                            // Row index 3 is the fourth of the eight lines, and the length check
                            // guarantees it exists. That row becomes its blocks, the §r reset, two
                            // spaces and then the message.
                            int messageRow = 3;
                            headLines[messageRow] = headLines[messageRow] + "  " + message;
                        }

                        if (headLines != null && headLines.length > 0) {
                            Bukkit.getScheduler().runTask(
                                    Bukkit.getPluginManager().getPlugin("KothWars"),
                                    () -> {
                                        for (String line : headLines) {
                                            Bukkit.broadcastMessage(line);
                                        }
                                    }
                            );
                        } else {
                            Bukkit.getScheduler().runTask(
                                    Bukkit.getPluginManager().getPlugin("KothWars"),
                                    () -> Bukkit.broadcastMessage(plugin.getMessageNoPrefix("head-not-available")
                                            .replace("%player%", playerName))
                            );
                        }
                    } catch (Exception e) {
                        // The exception is printed from the main-thread task, after the error
                        // message is broadcast.
                        Bukkit.getScheduler().runTask(
                                Bukkit.getPluginManager().getPlugin("KothWars"),
                                () -> {
                                    Bukkit.broadcastMessage(plugin.getMessageNoPrefix("head-error-loading")
                                            .replace("%player%", playerName));
                                    e.printStackTrace();
                                }
                        );
                    }
                }
        );
    }

    /**
     * Wraps the public builder so any exception becomes null, which sendHeadToChat treats as the
     * head not being available.
     */
    private String[] generateHeadLines(Player player) {
        try {
            return generateHeadLinesFromName(player.getName(), player.getUniqueId());
        } catch (Exception e) {
            return null;
        }
    }

    public String[] generateHeadLinesFromName(String playerName, UUID uuid) {
        try {
            // A cache hit skips all downloading.
            BufferedImage head = getCachedHead(playerName);

            if (head != null) {
                if (plugin.getConfig().getBoolean("debug-mode", false)) {
                    Bukkit.getLogger().info("Using cached head for " + playerName);
                }
            } else {
                if (isOnlineMode) {
                    head = downloadPlayerHeadPremium(uuid, playerName);
                } else {
                    head = downloadPlayerHeadNoPremium(playerName);
                }

                // A null from the chosen chain is returned without caching, so the next request
                // tries again.
                if (head == null) {
                    return null;
                }

                // Both maps get the same lowercase key, because getCachedHead accepts an image
                // only when its timestamp is present.
                HEAD_CACHE.put(playerName.toLowerCase(), head);
                CACHE_TIMESTAMP.put(playerName.toLowerCase(), System.currentTimeMillis());

                if (plugin.getConfig().getBoolean("debug-mode", false)) {
                    Bukkit.getLogger().info("Downloaded and cached head for " + playerName);
                }
            }

            // Every source returns 8x8 images, but this covers any other size so that getRGB(x, y)
            // stays in range.
            if (head.getWidth() != 8 || head.getHeight() != 8) {
                head = resizeImage(head, 8, 8);
            }

            String[] headLines = new String[8];
            for (int y = 0; y < 8; y++) {
                StringBuilder line = new StringBuilder();
                for (int x = 0; x < 8; x++) {
                    int pixel = head.getRGB(x, y);
                    Color color = new Color(pixel, true);

                    // Pixels with alpha below 20 become two spaces instead of a colored block, so
                    // see-through parts of the face leave gaps.
                    if (color.getAlpha() < 20) {
                        line.append("  ");
                    } else {
                        String hexColor = toHexColor(color);
                        // Each visible pixel adds a 14-character color code plus the block; for
                        // example, pixel 0xFF336699 appends §x§3§3§6§6§9§9█.
                        line.append(hexColor).append("█");
                    }
                }
                // The reset stops the last color from spilling into anything appended after the
                // line, such as the message in displayPlayerHeadInChat.
                line.append(resetColor());
                headLines[y] = line.toString();
            }

            return headLines;

        } catch (Exception e) {
            Bukkit.getLogger().warning("Error generating head for " + playerName + ": " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Tries sources in this order: the local skins folder, a name-to-UUID lookup followed by the
     * session profile, the name-based avatar services, and finally the plain filled image.
     */
    private BufferedImage downloadPlayerHeadNoPremium(String playerName) {
        try {
            if (plugin.getConfig().getBoolean("debug-mode", false)) {
                Bukkit.getLogger().info("Loading head for " + playerName + " (NO PREMIUM mode)");
            }

            BufferedImage skin = loadFromSkinsRestorer(playerName);
            if (skin != null) {
                return extractHeadFromSkin(skin);
            }

            String uuid = getMojangUUIDFromName(playerName);
            if (uuid != null) {
                BufferedImage head = downloadFromMojangByUUID(uuid);
                if (head != null) return head;
            }

            BufferedImage head = tryNameBasedAPIs(playerName);
            if (head != null) return head;

            return getSteveSkin();
        } catch (Exception e) {
            // Any unexpected exception also ends in the plain filled image.
            return getSteveSkin();
        }
    }

    private BufferedImage loadFromSkinsRestorer(String playerName) {
        try {
            // Tries the exact lowercase file first, then scans for any file whose lowercase name
            // starts with the name plus a dot. The dot keeps the name ab from matching abc.png.
            File skinFile = new File(skinsFolder, playerName.toLowerCase() + ".png");

            if (!skinFile.exists()) {
                // listFiles returns null when the folder is missing or unreadable, and the loop is
                // then skipped.
                File[] files = skinsFolder.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.getName().toLowerCase().startsWith(playerName.toLowerCase() + ".")) {
                            skinFile = file;
                            break;
                        }
                    }
                }
            }

            if (!skinFile.exists()) {
                return null;
            }

            return ImageIO.read(skinFile);
        } catch (Exception e) {
            return null;
        }
    }

    private String getMojangUUIDFromName(String playerName) {
        HttpURLConnection conn = null;
        try {
            String apiUrl = "https://api.mojang.com/users/profiles/minecraft/" + playerName;
            URL url = new URL(apiUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);

            // Only a 200 response is parsed; any other code or an exception gives null, and the
            // caller moves on to the name-based services.
            if (conn.getResponseCode() == 200) {
                JsonObject json = JsonParser.parseReader(
                        new InputStreamReader(conn.getInputStream())
                ).getAsJsonObject();

                if (json.has("id")) {
                    return json.get("id").getAsString();
                }
            }
        } catch (Exception e) {
        } finally {
            if (conn != null) conn.disconnect();
        }
        return null;
    }

    private BufferedImage downloadFromMojangByUUID(String uuid) {
        HttpURLConnection conn = null;
        try {
            String apiUrl = "https://sessionserver.mojang.com/session/minecraft/profile/" + uuid;
            URL url = new URL(apiUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);

            // A non-200 response gives null, so the caller falls through to tryNameBasedAPIs.
            if (conn.getResponseCode() != 200) return null;

            JsonObject json = JsonParser.parseReader(
                    new InputStreamReader(conn.getInputStream())
            ).getAsJsonObject();
            conn.disconnect();

            // The first property's value is base64 JSON whose textures.SKIN.url points to the skin
            // image. Any missing field throws, and the method returns null.
            String texturesBase64 = json.getAsJsonArray("properties")
                    .get(0).getAsJsonObject()
                    .get("value").getAsString();

            String decodedTextures = new String(Base64.getDecoder().decode(texturesBase64));
            JsonObject texturesJson = JsonParser.parseString(decodedTextures).getAsJsonObject();
            String skinUrl = texturesJson.getAsJsonObject("textures")
                    .getAsJsonObject("SKIN")
                    .get("url").getAsString();

            // extractHeadFromSkin crops the face out of the full skin image.
            BufferedImage skin = ImageIO.read(new URL(skinUrl));
            return extractHeadFromSkin(skin);
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private BufferedImage tryNameBasedAPIs(String playerName) {
        // Tried in order, each asking for an 8-pixel image. The first 200 response that decodes is
        // still resized to 8x8 to guarantee that size.
        String[] apis = {
                "https://minotar.net/helm/" + playerName + "/8",
                "https://mc-heads.net/avatar/" + playerName + "/8",
                "https://crafatar.com/avatars/" + playerName + "?size=8&overlay=true&default=MHF_Steve"
        };

        for (String api : apis) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(api).openConnection();
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                int responseCode = conn.getResponseCode();

                if (responseCode == 200) {
                    BufferedImage image = ImageIO.read(conn.getInputStream());

                    if (image != null) {
                        return resizeImage(image, 8, 8);
                    }
                }
            } catch (Exception e) {
            } finally {
                if (conn != null) conn.disconnect();
            }
        }
        return null;
    }

    /**
     * Fetches the session profile by UUID. Any failure there goes to tryAlternativeSources, so
     * this returns null only when extractHeadFromSkin does.
     */
    private BufferedImage downloadPlayerHeadPremium(UUID uuid, String playerName) {
        HttpURLConnection conn = null;
        try {
            // Profile and avatar URLs take the UUID with its dashes removed.
            String uuidString = uuid.toString().replace("-", "");
            String apiUrl = "https://sessionserver.mojang.com/session/minecraft/profile/" + uuidString + "?unsigned=false";

            URL url = new URL(apiUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);

            if (conn.getResponseCode() != 200) {
                // A non-200 response skips profile parsing and goes straight to the UUID-based
                // services.
                return tryAlternativeSources(uuid);
            }

            JsonObject json = JsonParser.parseReader(
                    new InputStreamReader(conn.getInputStream())
            ).getAsJsonObject();
            conn.disconnect();

            String texturesBase64 = json.getAsJsonArray("properties")
                    .get(0).getAsJsonObject()
                    .get("value").getAsString();

            String decodedTextures = new String(Base64.getDecoder().decode(texturesBase64));
            JsonObject texturesJson = JsonParser.parseString(decodedTextures).getAsJsonObject();
            String skinUrl = texturesJson.getAsJsonObject("textures")
                    .getAsJsonObject("SKIN")
                    .get("url").getAsString();

            BufferedImage skinImage = ImageIO.read(new URL(skinUrl));
            return extractHeadFromSkin(skinImage);

        } catch (Exception e) {
            // Exceptions, including a profile without a SKIN texture, take the same fallback as a
            // non-200 response.
            return tryAlternativeSources(uuid);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private BufferedImage tryAlternativeSources(UUID uuid) {
        String uuidString = uuid.toString().replace("-", "");
        String[] urls = {
                "https://crafatar.com/avatars/" + uuidString + "?size=8&overlay=true",
                "https://mc-heads.net/avatar/" + uuidString + "/8",
                "https://minotar.net/helm/" + uuidString + "/8"
        };

        for (String urlStr : urls) {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(urlStr);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);

                if (conn.getResponseCode() == 200) {
                    BufferedImage image = ImageIO.read(conn.getInputStream());
                    if (image != null) {
                        return resizeImage(image, 8, 8);
                    }
                }
            } catch (Exception e) {
            } finally {
                if (conn != null) conn.disconnect();
            }
        }
        // Reached only when all three sources fail, so this method never returns null.
        return getSteveSkin();
    }

    private BufferedImage getSteveSkin() {
        // A solid single-color 8x8 image that is fully opaque, so every pixel renders as a block.
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(242, 191, 179));
        g.fillRect(0, 0, 8, 8);
        g.dispose();
        return img;
    }

    private BufferedImage extractHeadFromSkin(BufferedImage skinImage) {
        try {
            BufferedImage skin = skinImage;
            // Skins that are not 64 wide, or are shorter than 32, are scaled to 64x64 so that the
            // coordinates below apply; for example, 128x128 becomes 64x64. A 64x32 skin is kept as
            // it is.
            if (skin.getWidth() != 64 || skin.getHeight() < 32) {
                skin = resizeImage(skin, 64, 64);
            }

            BufferedImage head = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = head.createGraphics();
            // The face sits in the 8x8 square at (8, 8) of the standard skin layout.
            g.drawImage(skin.getSubimage(8, 8, 8, 8), 0, 0, null);

            // The hat layer at (40, 8) is drawn over the face only for skins at least 64 tall, and
            // its transparent pixels let the face show through. A failure here is ignored so the
            // bare face is still returned.
            if (skin.getHeight() >= 64) {
                try {
                    BufferedImage overlay = skin.getSubimage(40, 8, 8, 8);
                    g.drawImage(overlay, 0, 0, null);
                } catch (Exception e) { }
            }

            g.dispose();
            return head;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A plain scaled draw into a new ARGB image, which keeps alpha for the transparency check in
     * generateHeadLinesFromName.
     */
    private BufferedImage resizeImage(BufferedImage original, int width, int height) {
        BufferedImage resized = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = resized.createGraphics();
        g.drawImage(original, 0, 0, width, height, null);
        g.dispose();
        return resized;
    }

    /**
     * Expired entries, or entries without a timestamp, are removed on lookup. For example, an
     * image cached at time t and read at t plus 1800001 ms is dropped, and null makes the caller
     * download again.
     */
    private BufferedImage getCachedHead(String playerName) {
        String key = playerName.toLowerCase();
        if (HEAD_CACHE.containsKey(key)) {
            Long timestamp = CACHE_TIMESTAMP.get(key);
            if (timestamp != null && System.currentTimeMillis() - timestamp <= CACHE_DURATION) {
                return HEAD_CACHE.get(key);
            } else {
                HEAD_CACHE.remove(key);
                CACHE_TIMESTAMP.remove(key);
            }
        }
        return null;
    }

    public void clearCache() {
        // These maps are static, so clearing them affects every instance.
        COLOR_CACHE.clear();
        HEAD_CACHE.clear();
        CACHE_TIMESTAMP.clear();
        Bukkit.getLogger().info("All caches cleared");
    }

    public int getHeadCacheSize() {
        return HEAD_CACHE.size();
    }

    private String toHexColor(Color color) {
        // The key combines the packed ARGB value and the alpha, so equal colors reuse the string
        // already built.
        String key = color.getRGB() + "_" + color.getAlpha();
        if (COLOR_CACHE.containsKey(key)) {
            return COLOR_CACHE.get(key);
        }

        // Each %1X prints one nibble in uppercase hex; for example, r = 171 (0xAB) gives (r >> 4)
        // & 0xF = 10, printed A, and r & 0xF = 11, printed B, so red becomes §A§B.
        int r = color.getRed();
        int g = color.getGreen();
        int b = color.getBlue();

        // Формат RGB-цвета чата: §x и по одной hex-цифре после каждого §
        String hex = String.format("§x§%1X§%1X§%1X§%1X§%1X§%1X",
                (r >> 4) & 0xF, r & 0xF,
                (g >> 4) & 0xF, g & 0xF,
                (b >> 4) & 0xF, b & 0xF);

        COLOR_CACHE.put(key, hex);
        return hex;
    }

    private String resetColor() {
        // §r clears both color and formatting for the text that follows.
        return "§r";
    }
}
