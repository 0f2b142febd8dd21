/*
 * Writes the plugin's player stats, koth definitions and koth stats out as a gzip-compressed tar
 * archive holding one pretty-printed JSON entry, and loads such an archive back into the database.
 * Each export builds its JSON off the calling thread inside a CompletableFuture, adds export_type,
 * export_date and plugin_version to the root, and hands the text to writeTarGz, which frames it
 * with a header from buildTarHeader. importFile checks that the name resolves inside the data
 * folder, reads the single entry back through readTarGz, saves each record through the plugin's
 * DB, then reloads the koth and stats managers. serializeKoth and deserializeKoth are a matched
 * pair, so a JSON key renamed in one must be renamed in the other.
 */
package zenvefen.kw2.export;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bukkit.entity.Player;

import zenvefen.kw2.KothWars;
import zenvefen.kw2.data.KothData;
import zenvefen.kw2.stats.KothStats;
import zenvefen.kw2.stats.PlayerStats;

public class ExportManager {
    private final KothWars plugin;
    private final Gson gson;
    /**
     * The plugin's data folder; new archives are written here and importFile resolves file names
     * against it.
     */
    private final File exportFolder;

    public ExportManager(KothWars plugin) {
        this.plugin = plugin;
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        this.exportFolder = plugin.getDataFolder();
    }

    /**
     * Builds a name from the year, the month and day padded to two digits (month 3 becomes 03),
     * the type, and the first eight characters of a random UUID. Those eight characters are all
     * hex digits, because the UUID's first hyphen comes at index 8. Two exports of the same type
     * on the same day differ only in this suffix.
     */
    private String generateFileName(String type) {
        LocalDate now = LocalDate.now();
        String id = UUID.randomUUID().toString().substring(0, 8);
        return String.format("kothwars-%d-%02d-%02d-%s-%s.tar.gz",
            now.getYear(), now.getMonthValue(), now.getDayOfMonth(), type, id);
    }

    /**
     * Completes with the archive's file name, or with null if any step throws; the error is only
     * logged. With no executor given, supplyAsync runs this on the common pool, so the stats map
     * is read off the server thread.
     */
    public CompletableFuture<String> exportPlayers(Player sender) {
        return CompletableFuture.supplyAsync(() -> {
            String fileName = generateFileName("players");
            File outputFile = new File(exportFolder, fileName);

            try {
                JsonArray playersArray = new JsonArray();
                
                // One JSON object per known player, with the same keys importFile reads back when
                // it builds PlayerStats.
                for (PlayerStats ps : plugin.getStatsManager().getAllPlayerStats().values()) {
                    JsonObject obj = new JsonObject();
                    obj.addProperty("uuid", ps.getPlayerUUID().toString());
                    obj.addProperty("name", ps.getPlayerName());
                    obj.addProperty("captures", ps.getTotalCaptures());
                    obj.addProperty("kills", ps.getTotalKills());
                    obj.addProperty("deaths", ps.getTotalDeaths());
                    obj.addProperty("assists", ps.getTotalAssists());
                    obj.addProperty("time_capturing", ps.getTotalTimeCapturing());
                    obj.addProperty("koths_participated", ps.getTotalKothsParticipated());
                    playersArray.add(obj);
                }

                JsonObject root = new JsonObject();
                root.addProperty("export_type", "players");
                root.addProperty("export_date", LocalDate.now().toString());
                root.addProperty("plugin_version", plugin.getDescription().getVersion());
                root.add("players", playersArray);

                // The archive holds a single entry named players.json; readTarGz ignores the entry
                // name when it reads.
                writeTarGz(outputFile, "players.json", gson.toJson(root));
                return fileName;
            } catch (Exception e) {
                plugin.getLogger().severe("Error exporting players: " + e.getMessage());
                return null;
            }
        });
    }

    /**
     * Writes the koth definitions through serializeKoth, plus a separate koth_stats array of
     * per-koth totals. The failure behaviour is the same as in exportPlayers: null is returned and
     * the error is logged.
     */
    public CompletableFuture<String> exportKoths(Player sender) {
        return CompletableFuture.supplyAsync(() -> {
            String fileName = generateFileName("koths");
            File outputFile = new File(exportFolder, fileName);

            try {
                JsonArray kothsArray = new JsonArray();
                
                for (KothData koth : plugin.getKothManager().getAllKoths().values()) {
                    kothsArray.add(serializeKoth(koth));
                }

                JsonArray kothStatsArray = new JsonArray();
                for (KothStats ks : plugin.getStatsManager().getAllKothStats().values()) {
                    JsonObject obj = new JsonObject();
                    obj.addProperty("koth_name", ks.getKothName());
                    obj.addProperty("total_captures", ks.getTotalCaptures());
                    obj.addProperty("total_kills", ks.getTotalKillsInZone());
                    obj.addProperty("total_deaths", ks.getTotalDeathsInZone());
                    obj.addProperty("total_activations", ks.getTotalActivations());
                    obj.addProperty("total_active_time", ks.getTotalActiveTime());
                    kothStatsArray.add(obj);
                }

                JsonObject root = new JsonObject();
                root.addProperty("export_type", "koths");
                root.addProperty("export_date", LocalDate.now().toString());
                root.addProperty("plugin_version", plugin.getDescription().getVersion());
                root.add("koths", kothsArray);
                root.add("koth_stats", kothStatsArray);

                writeTarGz(outputFile, "koths.json", gson.toJson(root));
                return fileName;
            } catch (Exception e) {
                plugin.getLogger().severe("Error exporting koths: " + e.getMessage());
                return null;
            }
        });
    }

    /**
     * Combines the player and koth exports into one root object with the same keys. importFile
     * checks for each key on its own, so it accepts this file and the two narrower ones alike.
     */
    public CompletableFuture<String> exportAll(Player sender) {
        return CompletableFuture.supplyAsync(() -> {
            String fileName = generateFileName("all");
            File outputFile = new File(exportFolder, fileName);

            try {
                JsonArray playersArray = new JsonArray();
                for (PlayerStats ps : plugin.getStatsManager().getAllPlayerStats().values()) {
                    JsonObject obj = new JsonObject();
                    obj.addProperty("uuid", ps.getPlayerUUID().toString());
                    obj.addProperty("name", ps.getPlayerName());
                    obj.addProperty("captures", ps.getTotalCaptures());
                    obj.addProperty("kills", ps.getTotalKills());
                    obj.addProperty("deaths", ps.getTotalDeaths());
                    obj.addProperty("assists", ps.getTotalAssists());
                    obj.addProperty("time_capturing", ps.getTotalTimeCapturing());
                    obj.addProperty("koths_participated", ps.getTotalKothsParticipated());
                    playersArray.add(obj);
                }

                JsonArray kothsArray = new JsonArray();
                for (KothData koth : plugin.getKothManager().getAllKoths().values()) {
                    kothsArray.add(serializeKoth(koth));
                }

                JsonArray kothStatsArray = new JsonArray();
                for (KothStats ks : plugin.getStatsManager().getAllKothStats().values()) {
                    JsonObject obj = new JsonObject();
                    obj.addProperty("koth_name", ks.getKothName());
                    obj.addProperty("total_captures", ks.getTotalCaptures());
                    obj.addProperty("total_kills", ks.getTotalKillsInZone());
                    obj.addProperty("total_deaths", ks.getTotalDeathsInZone());
                    obj.addProperty("total_activations", ks.getTotalActivations());
                    obj.addProperty("total_active_time", ks.getTotalActiveTime());
                    kothStatsArray.add(obj);
                }

                JsonObject root = new JsonObject();
                root.addProperty("export_type", "all");
                root.addProperty("export_date", LocalDate.now().toString());
                root.addProperty("plugin_version", plugin.getDescription().getVersion());
                root.add("players", playersArray);
                root.add("koths", kothsArray);
                root.add("koth_stats", kothStatsArray);

                writeTarGz(outputFile, "kothwars_full.json", gson.toJson(root));
                return fileName;
            } catch (Exception e) {
                plugin.getLogger().severe("Error exporting all: " + e.getMessage());
                return null;
            }
        });
    }

    /**
     * Completes with an ImportResult whose messageKey is one of export-file-not-found,
     * export-read-error, export-import-error, export-import-success or export-import-conflicts.
     * Records are saved one at a time. If a later record fails to parse, the rows saved before it
     * stay in the database, the two reload calls are skipped, and the result reports zero imports.
     */
    public CompletableFuture<ImportResult> importFile(String fileName, Player sender) {
        return CompletableFuture.supplyAsync(() -> {
            File file = new File(exportFolder, fileName);
            // The folder check runs before the existence check. A name such as "../config.yml" is
            // refused and reported as not found, even when that file exists.
            if (!isInsideExportFolder(file) || !file.exists()) {
                return new ImportResult(false, "export-file-not-found", 0, 0);
            }

            try {
                String jsonContent = readTarGz(file);
                if (jsonContent == null) {
                    return new ImportResult(false, "export-read-error", 0, 0);
                }

                // getAsJsonObject throws when the root is not a JSON object; the catch below turns
                // that into export-import-error.
                JsonObject root = JsonParser.parseString(jsonContent).getAsJsonObject();
                int importedKoths = 0;
                int importedPlayers = 0;
                List<String> conflicts = new ArrayList<>();
                plugin.getStatsManager().saveAll(); // reloadAll below reads the stats back from the database

                if (root.has("players")) {
                    JsonArray arr = root.getAsJsonArray("players");
                    for (JsonElement el : arr) {
                        JsonObject obj = el.getAsJsonObject();
                        // UUID.fromString throws on a malformed uuid, and get() returns null for a
                        // missing key. Either one ends the whole import in the catch block.
                        UUID uuid = UUID.fromString(obj.get("uuid").getAsString());
                        String name = obj.get("name").getAsString();

                        PlayerStats ps = new PlayerStats(uuid, name,
                            obj.get("captures").getAsInt(),
                            obj.get("kills").getAsInt(),
                            obj.get("deaths").getAsInt(),
                            obj.get("assists").getAsInt(),
                            obj.get("time_capturing").getAsLong(),
                            obj.get("koths_participated").getAsInt()
                        );

                        // Players are written without any conflict check, unlike koths, so an
                        // imported row goes to savePlayerStats whether or not that UUID already
                        // has stats.
                        plugin.getDB().savePlayerStats(ps);
                        importedPlayers++;
                    }
                }

                if (root.has("koths")) {
                    JsonArray arr = root.getAsJsonArray("koths");
                    for (JsonElement el : arr) {
                        JsonObject obj = el.getAsJsonObject();
                        String kothName = obj.get("name").getAsString();

                        // A koth whose name is already loaded is left untouched and its name is
                        // listed as a conflict. Its entry in koth_stats is still saved, because
                        // that loop has no such check.
                        if (plugin.getKothManager().getKoth(kothName) != null) {
                            conflicts.add(kothName);
                            continue;
                        }

                        KothData koth = deserializeKoth(obj);
                        plugin.getDB().saveKoth(koth);
                        importedKoths++;
                    }
                }

                if (root.has("koth_stats")) {
                    JsonArray arr = root.getAsJsonArray("koth_stats");
                    for (JsonElement el : arr) {
                        JsonObject obj = el.getAsJsonObject();
                        KothStats ks = new KothStats(obj.get("koth_name").getAsString(),
                            obj.get("total_captures").getAsInt(),
                            obj.get("total_kills").getAsInt(),
                            obj.get("total_deaths").getAsInt(),
                            obj.get("total_activations").getAsInt(),
                            obj.get("total_active_time").getAsLong()
                        );
                        
                        // Koth stats are saved for every entry, whether or not a koth with that
                        // name was imported.
                        plugin.getDB().saveKothStats(ks);
                    }
                }

                // The koths are reloaded first and the stats second, so both managers are rebuilt
                // from the rows just written.
                plugin.getKothManager().loadKoths();
                plugin.getStatsManager().reloadAll();

                // Conflicts do not make the import fail. success stays true and only the message
                // key changes, with the skipped names carried in conflicts.
                return new ImportResult(true, 
                    conflicts.isEmpty() ? "export-import-success" : "export-import-conflicts",
                    importedKoths, importedPlayers, conflicts);

            } catch (Exception e) {
                plugin.getLogger().severe("Error importing: " + e.getMessage());
                return new ImportResult(false, "export-import-error", 0, 0);
            }
        });
    }

    /**
     * Canonicalising both paths resolves ".." and symbolic links before the comparison. If
     * canonicalisation throws an IOException, the file counts as outside, and importFile reports
     * it as not found.
     */
    private boolean isInsideExportFolder(File file) {
        try {
            File base = exportFolder.getCanonicalFile();
            File target = file.getCanonicalFile();
            // Path.startsWith compares whole name elements, so a sibling folder whose name merely
            // begins with the data folder's name does not match.
            return target.toPath().startsWith(base.toPath());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes a 512-byte header, then the UTF-8 data, then zeros up to the next multiple of 512,
     * then 1024 zero bytes, which are the two empty blocks that end a tar archive. For example,
     * 1300 data bytes leave 1300 % 512 = 276, so 236 padding bytes bring the data to 1536.
     */
    private void writeTarGz(File output, String entryName, String content) throws IOException {
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        
        try (FileOutputStream fos = new FileOutputStream(output);
             GZIPOutputStream gzip = new GZIPOutputStream(fos)) {
            
            byte[] header = buildTarHeader(entryName, data.length);
            gzip.write(header);
            gzip.write(data);
            // When the length is already a multiple of 512, the remainder is 0 and padding comes
            // out as 512. The check below skips that case, so no empty block is added.
            int padding = 512 - (data.length % 512);
            if (padding != 512) {
                gzip.write(new byte[padding]);
            }
            gzip.write(new byte[1024]);
        }
    }

    /**
     * Reads only the first entry. Its length is the octal size field at offset 124, and trim()
     * removes the trailing NUL and any spaces. For example, "00000002424" parses as octal 2424,
     * which is 1300 bytes. Returns null when the first read yields fewer than 512 bytes or when
     * the size is not positive, and importFile reports either case as export-read-error.
     */
    private String readTarGz(File input) throws IOException {
        try (FileInputStream fis = new FileInputStream(input);
             GZIPInputStream gzip = new GZIPInputStream(fis)) {
            
            byte[] header = new byte[512];
            if (gzip.read(header) < 512) return null;
            
            String sizeStr = new String(header, 124, 12, StandardCharsets.UTF_8).trim();
            // Integer.parseInt throws NumberFormatException on a field that is not octal;
            // importFile catches it as export-import-error.
            int size = sizeStr.isEmpty() ? 0 : Integer.parseInt(sizeStr, 8);
            
            if (size <= 0) return null;
            
            byte[] data = new byte[size];
            int totalRead = 0;
            // A single read may return fewer bytes than asked for, so the loop keeps reading until
            // size bytes have arrived or the stream ends. If it ends early, only the bytes read
            // are decoded, and the JSON parser will then likely reject the text.
            while (totalRead < size) {
                int read = gzip.read(data, totalRead, size - totalRead);
                if (read == -1) break;
                totalRead += read;
            }
            
            return new String(data, 0, totalRead, StandardCharsets.UTF_8);
        }
    }

    /**
     * Fills a 512-byte tar header with the entry name (truncated to 100 bytes) at offset 0, mode
     * 0644 at 100, size at 124, the modification time in seconds at 136, and type flag '0' (a
     * regular file) at 156. All other bytes stay zero.
     */
    private byte[] buildTarHeader(String name, long size) {
        byte[] header = new byte[512];
        
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(nameBytes, 0, header, 0, Math.min(nameBytes.length, 100));
        
        byte[] mode = "0000644\0".getBytes(StandardCharsets.UTF_8);
        System.arraycopy(mode, 0, header, 100, mode.length);
        
        // Eleven octal digits plus a NUL fill the 12-byte size field, which caps the size at 8^11
        // - 1 bytes.
        byte[] sizeOctal = String.format("%011o\0", size).getBytes(StandardCharsets.UTF_8);
        System.arraycopy(sizeOctal, 0, header, 124, sizeOctal.length);
        
        byte[] mtime = String.format("%011o\0", System.currentTimeMillis() / 1000).getBytes(StandardCharsets.UTF_8);
        System.arraycopy(mtime, 0, header, 136, mtime.length);
        
        header[156] = '0';
        
        // The tar checksum is defined with its own eight-byte field counted as spaces, so those
        // bytes are set to spaces before the sum is taken.
        Arrays.fill(header, 148, 156, (byte) ' ');
        
        int checksum = 0;
        // The mask treats each byte as unsigned, which matters only for name bytes above 127, such
        // as UTF-8 multibyte characters.
        for (byte b : header) checksum += (b & 0xFF);
        
        // Six octal digits, a NUL and a space make eight bytes, which exactly overwrite the spaces
        // counted in the sum.
        byte[] csBytes = String.format("%06o\0 ", checksum).getBytes(StandardCharsets.UTF_8);
        System.arraycopy(csBytes, 0, header, 148, csBytes.length);
        
        return header;
    }

    /**
     * Integer-keyed maps are written with their keys as strings, because JSON object keys must be
     * strings. Raw reward item bytes are stored as Base64 text. deserializeKoth reverses both
     * steps.
     */
    private JsonObject serializeKoth(KothData koth) {
        JsonObject obj = new JsonObject();
        obj.addProperty("name", koth.getName());
        obj.addProperty("world", koth.getWorld());
        obj.addProperty("x1", koth.getX1());
        obj.addProperty("y1", koth.getY1());
        obj.addProperty("z1", koth.getZ1());
        obj.addProperty("x2", koth.getX2());
        obj.addProperty("y2", koth.getY2());
        obj.addProperty("z2", koth.getZ2());
        obj.addProperty("capture_time", koth.getCaptureTime());
        obj.addProperty("outline_color", koth.getOutlineColor());
        obj.addProperty("bossbar_type", koth.getBossbarType());
        obj.addProperty("auto_suspend_time", koth.getAutoSuspendTime());
        obj.addProperty("alert_time", koth.getAlertTime());
        obj.addProperty("alert_enabled", koth.isAlertEnabled());
        obj.addProperty("auto_start_enabled", koth.isAutoStartEnabled());
        obj.addProperty("glow_enabled", koth.isGlowEnabled());
        obj.addProperty("execute_all_rewards", koth.isExecuteAllRewards());
        obj.addProperty("random_order", koth.isRandomOrder());
        obj.addProperty("alert_minutes_enabled", koth.isAlertMinutesEnabled());
        obj.addProperty("next_start_timestamp", koth.getNextStartTimestamp());

        JsonArray alertMinutes = new JsonArray();
        for (int minute : koth.getAlertMinutes()) {
            alertMinutes.add(minute);
        }
        obj.add("alert_minutes", alertMinutes);

        JsonObject days = new JsonObject();
        for (Map.Entry<String, String> e : koth.getScheduledDays().entrySet()) {
            days.addProperty(e.getKey(), e.getValue());
        }
        obj.add("scheduled_days", days);

        JsonObject times = new JsonObject();
        for (Map.Entry<String, List<String>> e : koth.getScheduledTimes().entrySet()) {
            JsonArray timeArr = new JsonArray();
            for (String t : e.getValue()) timeArr.add(t);
            times.add(e.getKey(), timeArr);
        }
        obj.add("scheduled_times", times);

        JsonObject commands = new JsonObject();
        for (Map.Entry<Integer, List<String>> e : koth.getRewardCommands().entrySet()) {
            JsonArray cmdArr = new JsonArray();
            for (String c : e.getValue()) cmdArr.add(c);
            // deserializeKoth turns these keys back into slot numbers with Integer.parseInt.
            commands.add(String.valueOf(e.getKey()), cmdArr);
        }
        obj.add("reward_commands", commands);

        JsonObject items = new JsonObject();
        for (Map.Entry<Integer, List<byte[]>> e : koth.getRewardItemsRaw().entrySet()) {
            JsonArray itemArr = new JsonArray();
            for (byte[] data : e.getValue()) {
                itemArr.add(Base64.getEncoder().encodeToString(data));
            }
            items.add(String.valueOf(e.getKey()), itemArr);
        }
        obj.add("reward_items", items);

        JsonArray activeSlots = new JsonArray();
        for (int slot : koth.getActiveRewardSlots()) {
            activeSlots.add(slot);
        }
        obj.add("active_reward_slots", activeSlots);

        return obj;
    }

    /**
     * Builds a fresh KothData from the JSON. The coordinates, capture settings and boolean flags
     * are required, and a missing one makes get() return null, which throws and ends the import.
     * world may be absent or JSON null, and next_start_timestamp and every collection may be
     * absent; each of these is then left as the KothData constructor set it.
     */
    private KothData deserializeKoth(JsonObject obj) {
        String name = obj.get("name").getAsString();
        KothData koth = new KothData(name, plugin);

        if (obj.has("world") && !obj.get("world").isJsonNull()) {
            koth.setWorld(obj.get("world").getAsString());
        }
        koth.setX1(obj.get("x1").getAsDouble());
        koth.setY1(obj.get("y1").getAsDouble());
        koth.setZ1(obj.get("z1").getAsDouble());
        koth.setX2(obj.get("x2").getAsDouble());
        koth.setY2(obj.get("y2").getAsDouble());
        koth.setZ2(obj.get("z2").getAsDouble());
        koth.setCaptureTime(obj.get("capture_time").getAsInt());
        koth.setOutlineColor(obj.get("outline_color").getAsString());
        koth.setBossbarType(obj.get("bossbar_type").getAsString());
        koth.setAutoSuspendTime(obj.get("auto_suspend_time").getAsInt());
        koth.setAlertTime(obj.get("alert_time").getAsInt());
        koth.setAlertEnabled(obj.get("alert_enabled").getAsBoolean());
        koth.setAutoStartEnabled(obj.get("auto_start_enabled").getAsBoolean());
        koth.setGlowEnabled(obj.get("glow_enabled").getAsBoolean());
        koth.setExecuteAllRewards(obj.get("execute_all_rewards").getAsBoolean());
        koth.setRandomOrder(obj.get("random_order").getAsBoolean());
        koth.setAlertMinutesEnabled(obj.get("alert_minutes_enabled").getAsBoolean());
        if (obj.has("next_start_timestamp")) koth.setNextStartTimestamp(obj.get("next_start_timestamp").getAsLong());

        if (obj.has("alert_minutes")) {
            List<Integer> mins = new ArrayList<>();
            for (JsonElement e : obj.getAsJsonArray("alert_minutes")) {
                mins.add(e.getAsInt());
            }
            koth.setAlertMinutes(mins);
        }

        if (obj.has("scheduled_days")) {
            for (Map.Entry<String, JsonElement> e : obj.getAsJsonObject("scheduled_days").entrySet()) {
                // Day values were written as strings. Boolean.parseBoolean gives true only for
                // "true" in any letter case, so any other text disables that day.
                koth.setDayEnabled(e.getKey(), Boolean.parseBoolean(e.getValue().getAsString()));
            }
        }

        if (obj.has("scheduled_times")) {
            for (Map.Entry<String, JsonElement> e : obj.getAsJsonObject("scheduled_times").entrySet()) {
                for (JsonElement t : e.getValue().getAsJsonArray()) {
                    koth.addTimeForDay(e.getKey(), t.getAsString());
                }
            }
        }

        if (obj.has("reward_commands")) {
            for (Map.Entry<String, JsonElement> e : obj.getAsJsonObject("reward_commands").entrySet()) {
                // Slot keys must be decimal integers; any other key throws NumberFormatException
                // and ends the import.
                int slot = Integer.parseInt(e.getKey());
                for (JsonElement c : e.getValue().getAsJsonArray()) {
                    koth.addRewardCommand(slot, c.getAsString());
                }
            }
        }

        if (obj.has("reward_items")) {
            for (Map.Entry<String, JsonElement> e : obj.getAsJsonObject("reward_items").entrySet()) {
                int slot = Integer.parseInt(e.getKey());
                for (JsonElement itemEl : e.getValue().getAsJsonArray()) {
                    String base64 = itemEl.getAsString();
                    // The decoded bytes are appended to the list this new koth already holds for
                    // that slot. That list must exist in the raw item map from construction,
                    // because no list is created here. Base64 text that fails to decode throws
                    // IllegalArgumentException.
                    koth.getRewardItemsRaw().get(slot).add(Base64.getDecoder().decode(base64));
                }
            }
        }

        if (obj.has("active_reward_slots")) {
            Set<Integer> slots = new HashSet<>();
            for (JsonElement e : obj.getAsJsonArray("active_reward_slots")) {
                slots.add(e.getAsInt());
            }
            // A HashSet drops duplicate slot numbers from the JSON array.
            koth.setActiveRewardSlots(slots);
        }

        return koth;
    }

    public File getExportFolder() {
        return exportFolder;
    }

    /**
     * Carries the outcome of importFile back to its caller. messageKey names one of the keys set
     * in importFile, and the counts are zero whenever success is false.
     */
    public static class ImportResult {
        public final boolean success;
        public final String messageKey;
        public final int importedKoths;
        public final int importedPlayers;
        public final List<String> conflicts;

        /**
         * Used for the failure results; it fills conflicts with an empty list.
         */
        public ImportResult(boolean success, String messageKey, int koths, int players) {
            this(success, messageKey, koths, players, new ArrayList<>());
        }

        public ImportResult(boolean success, String messageKey, int koths, int players, 
                           List<String> conflicts) {
            this.success = success;
            this.messageKey = messageKey;
            this.importedKoths = koths;
            this.importedPlayers = players;
            // The list is stored as given, and in importFile that is the same list the conflict
            // loop filled.
            this.conflicts = conflicts;
        }
    }
}
