/*
 * Persists KOTH zone definitions and two statistics tables through one shared JDBC connection to
 * either SQLite or MySQL, chosen by the database.type setting. init connects, creates the tables
 * and adds the later columns, and only then raises the initialized flag that the data methods
 * check before touching the database. Each operation gets the connection through
 * getValidConnection, which reopens it when closed and revalidates it at most every 30 seconds.
 * Collection fields of a zone are flattened into delimited text columns by paired serialize and
 * deserialize helpers on save, and rebuilt on load. shutdown closes the connection and clears the
 * flag.
 */
package zenvefen.kw2;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import zenvefen.kw2.data.KothData;
import zenvefen.kw2.stats.KothStats;
import zenvefen.kw2.stats.PlayerStats;

public class DB {
    private final KothWars plugin;
    /**
     * Read once in the constructor. Any value other than mysql (case ignored) selects SQLite, a
     * misspelled value included, and later config changes have no effect on this instance.
     */
    private final String type;
    /**
     * Single connection shared by all operations. reconnect replaces it in place, and shutdown or
     * closeConnectionSilently set it to null.
     */
    private Connection connection;
    /**
     * Raised by init only after the tables exist. While false, the data methods log or return
     * empty results instead of using the connection.
     */
    private boolean initialized = false;
    /**
     * Time in milliseconds of the last isValid probe. Because it starts at 0, the first
     * getValidConnection call after startup always probes, since the current time minus 0 exceeds
     * the interval.
     */
    private long lastConnectionCheck = 0;
    private static final long CONNECTION_CHECK_INTERVAL = 30000; // 30 segundos

    public DB(KothWars plugin) {
        this.plugin = plugin;
        this.type = plugin.getConfig().getString("database.type", "sqlite");
    }

    /**
     * Connects first, then creates and extends the tables. The flag is raised only if both steps
     * succeed, so a failed connection or a failed CREATE leaves every data method a no-op until
     * init is called again.
     */
    public void init() {
        try {
            if ("mysql".equalsIgnoreCase(type)) {
                setupMySQL();
            } else {
                setupSQLite();
            }
            createTables();
            initialized = true;
            plugin.getLogger().info("Database initialized successfully with " + type.toUpperCase());
        } catch (SQLException e) {
            plugin.getLogger().severe("Error initializing database: " + e.getMessage());
            e.printStackTrace();
            initialized = false;
        }
    }

    private void setupSQLite() throws SQLException {
        try {
            // Loading the driver class explicitly turns a missing driver jar into a clear
            // SQLException rather than a generic no-suitable-driver failure from DriverManager.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            throw new SQLException("SQLite JDBC driver not found", e);
        }
        
        // The database file sits in the plugin data folder, and SQLite creates it on the first
        // connect if it is absent.
        String path = plugin.getDataFolder().getAbsolutePath() + "/kothwars.db";
        String url = "jdbc:sqlite:" + path;
        connection = DriverManager.getConnection(url);
        // With autocommit on, every executeUpdate in this class is its own transaction. No method
        // here commits or rolls back explicitly.
        connection.setAutoCommit(true);
        
        try (Statement stmt = connection.createStatement()) {
            // WAL lets readers continue while a write is in progress, and synchronous NORMAL syncs
            // less often than FULL. A positive cache_size is a page count, and temp_store keeps
            // temporary tables in memory. reconnect goes through setupSQLite again, so these
            // settings are reapplied to each new connection.
            stmt.execute("PRAGMA journal_mode=WAL");
            stmt.execute("PRAGMA synchronous=NORMAL");
            stmt.execute("PRAGMA cache_size=10000");
            stmt.execute("PRAGMA temp_store=MEMORY");
        }
    }

    private void setupMySQL() throws SQLException {
        try {
            Class.forName("com.mysql.cj.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            throw new SQLException("MySQL JDBC driver not found", e);
        }
        
        // Each setting falls back to a default when absent from the config, for example port 3306
        // and database kothwars.
        String host = plugin.getConfig().getString("database.host", "localhost");
        int port = plugin.getConfig().getInt("database.port", 3306);
        String database = plugin.getConfig().getString("database.database", "kothwars");
        String username = plugin.getConfig().getString("database.username", "root");
        String password = plugin.getConfig().getString("database.password", "");
        
        // Connector/J options: up to three reconnect tries with initialTimeout in seconds between
        // them. connectTimeout and socketTimeout are in milliseconds, so 10 s to connect and 30 s
        // per blocked read.
        String url = "jdbc:mysql://" + host + ":" + port + "/" + database + 
                "?useSSL=false" +
                "&autoReconnect=true" +
                "&failOverReadOnly=false" +
                "&maxReconnects=3" +
                "&initialTimeout=3" +
                "&connectTimeout=10000" +
                "&socketTimeout=30000";
        
        connection = DriverManager.getConnection(url, username, password);
        connection.setAutoCommit(true);
        
        // Logs host, port and database name only; the password is not part of the message.
        plugin.getLogger().info("MySQL database connected to: " + host + ":" + port + "/" + database);
    }

    private void createTables() throws SQLException {
        // Fresh installs get every column from this statement. The later columns are also listed
        // in the ALTER calls below so that older tables gain them. Column order here does not
        // matter to saveKoth, which names its columns.
        String sql = "CREATE TABLE IF NOT EXISTS koths ("
                + "name VARCHAR(255) PRIMARY KEY,"
                + "world VARCHAR(255),"
                + "x1 DOUBLE,"
                + "y1 DOUBLE,"
                + "z1 DOUBLE,"
                + "x2 DOUBLE,"
                + "y2 DOUBLE,"
                + "z2 DOUBLE,"
                + "capture_time INT,"
                + "chroma_outline BOOLEAN,"
                + "outline_color VARCHAR(50),"
                + "auto_suspend_time INT,"
                + "bossbar_type VARCHAR(50),"
                + "creator VARCHAR(36),"
                + "is_active BOOLEAN,"
                + "current_capturer VARCHAR(36),"
                + "capture_progress INT,"
                + "alert_time INT,"
                + "alert_enabled BOOLEAN,"
                + "auto_start_enabled BOOLEAN,"
                + "scheduled_days TEXT,"
                + "scheduled_times TEXT,"
                + "reward_commands TEXT,"
                + "reward_items TEXT,"
                + "execute_all_rewards BOOLEAN,"
                + "active_reward_slots TEXT,"
                + "random_order BOOLEAN,"
                + "alert_minutes TEXT,"
                + "alert_minutes_enabled BOOLEAN,"
                + "last_koth_time TEXT,"
                + "last_capturer_name TEXT,"
                + "alert_shown_map TEXT,"
                + "next_start_timestamp BIGINT DEFAULT -1,"
                + "glow_enabled BOOLEAN DEFAULT TRUE"
                + ")";

        try (Statement create = connection.createStatement()) {
            create.executeUpdate(sql);
        }
        // Each call tolerates an existing column, so on a fresh table all eight are no-ops. Any
        // other error skips the remaining ALTERs but is only logged, and the stats tables are
        // still created.
        try {
            addColumnIfNotExists("alert_minutes", "TEXT");
            addColumnIfNotExists("alert_minutes_enabled", "BOOLEAN DEFAULT TRUE");
            addColumnIfNotExists("last_koth_time", "TEXT");
            addColumnIfNotExists("last_capturer_name", "TEXT");
            addColumnIfNotExists("alert_shown_map", "TEXT");
            addColumnIfNotExists("reward_items", "TEXT");
            addColumnIfNotExists("next_start_timestamp", "BIGINT DEFAULT -1");
            addColumnIfNotExists("glow_enabled", "BOOLEAN DEFAULT TRUE");
            
        } catch (SQLException e) {
            plugin.getLogger().warning("Error adding columns: " + e.getMessage());
        }
        
        createPlayerStatsTable();
        createKothStatsTable();
    }

    /**
     * Issues ALTER TABLE ADD COLUMN and treats the engine's duplicate-column error as success; any
     * other error is rethrown. Both branches run the same statement and differ only in how the
     * existing-column case is recognised. Column name and type are spliced into the SQL text, and
     * the callers here pass fixed literals.
     */
    private void addColumnIfNotExists(String columnName, String columnType) throws SQLException {
        Statement stmt = null;
        try {
            stmt = connection.createStatement();
            if ("mysql".equalsIgnoreCase(type)) {
                try {
                    stmt.executeUpdate("ALTER TABLE koths ADD COLUMN " + columnName + " " + columnType);
                } catch (SQLException e) {
                    if (e.getErrorCode() != 1060) { // ER_DUP_FIELDNAME: the column is already there
                        throw e;
                    }
                }
            } else {
                try {
                    stmt.executeUpdate("ALTER TABLE koths ADD COLUMN " + columnName + " " + columnType);
                } catch (SQLException e) {
                    // SQLite reports this case only through its message text, so the check depends
                    // on that exact wording.
                    if (!e.getMessage().contains("duplicate column name")) {
                        throw e;
                    }
                }
            }
        } finally {
            // Close errors are swallowed so they cannot replace the outcome of the ALTER.
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                }
            }
        }
    }

    /**
     * Returns the shared connection, reopening it when it is null or closed. An open connection is
     * probed at most once per interval. For example, with the last probe at t=100000 ms, calls up
     * to t=130000 skip the probe, and the first call after that probes and records the new time. A
     * failed probe, or one that throws, leads to reconnect.
     */
    private Connection getValidConnection() throws SQLException {
        if (connection == null || connection.isClosed()) {
            if (plugin.getConfig().getBoolean("debug-mode", false)) {
                plugin.getLogger().warning("Connection was null or closed, reconnecting...");
            }
            reconnect();
            // This path returns right after reconnecting and does not update lastConnectionCheck.
            return connection;
        }
        
        // Validación periódica optimizada (no en cada llamada)
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastConnectionCheck > CONNECTION_CHECK_INTERVAL) {
            lastConnectionCheck = currentTime;
            try {
                // isValid waits up to 2 seconds for the driver's check.
                if (!connection.isValid(2)) {
                    if (plugin.getConfig().getBoolean("debug-mode", false)) {
                        plugin.getLogger().warning("Connection validation failed, reconnecting...");
                    }
                    reconnect();
                }
            } catch (SQLException e) {
                if (plugin.getConfig().getBoolean("debug-mode", false)) {
                    plugin.getLogger().warning("Error validating connection, reconnecting...");
                }
                reconnect();
            }
        }
        
        return connection;
    }
    
    /**
     * Synchronized so two threads that both find a bad connection do not interleave closing and
     * opening it; the methods that call getValidConnection are not synchronized themselves. Only
     * the connection is rebuilt and no tables are created here. If opening the connection throws,
     * the field stays null, so the next call tries again.
     */
    private synchronized void reconnect() throws SQLException {
        // Cerrar conexión vieja primero
        closeConnectionSilently();
        
        // Crear nueva conexión
        if ("mysql".equalsIgnoreCase(type)) {
            setupMySQL();
        } else {
            setupSQLite();
        }
        initialized = true;
    }
    
    /**
     * Close failures are ignored and the field is nulled either way, so setup always starts from
     * an empty reference.
     */
    private void closeConnectionSilently() {
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException ignored) {
        }
        connection = null;
    }

    /**
     * Upserts one zone row keyed by name. REPLACE INTO deletes any existing row with that name and
     * inserts the new values, on both SQLite and MySQL. All 34 columns are written, so the stored
     * row always mirrors the object in full.
     */
    public void saveKoth(KothData koth) {
        if (!initialized) {
            plugin.getLogger().warning("Database not initialized, cannot save koth: " + koth.getName());
            return;
        }
        
        int captureTimeToSave = koth.getCaptureTime();
        // Capture times under 10 are treated as invalid. A value of 5, for example, is logged,
        // stored as 60 and also written back into the object, so the in-memory and stored values
        // agree.
        if (captureTimeToSave < 10) {
            plugin.getLogger().warning("Attempting to save invalid capture time " + captureTimeToSave + 
                " for KOTH " + koth.getName() + ", resetting to 60");
            captureTimeToSave = 60;
            koth.setCaptureTime(60);
        }
        
        String sql = "REPLACE INTO koths ("
                + "name,world,x1,y1,z1,x2,y2,z2,capture_time,chroma_outline,"
                + "outline_color,auto_suspend_time,bossbar_type,creator,is_active,current_capturer,"
                + "capture_progress,alert_time,alert_enabled,auto_start_enabled,"
                + "scheduled_days,scheduled_times,reward_commands,reward_items,execute_all_rewards,"
                + "active_reward_slots,random_order,alert_minutes,alert_minutes_enabled,"
                + "last_koth_time,last_capturer_name,alert_shown_map,next_start_timestamp,glow_enabled"
                + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        
        PreparedStatement ps = null;
        try {
            Connection conn = getValidConnection();
            // Placeholder indexes below must follow the column list above, one per column from 1
            // to 34.
            ps = conn.prepareStatement(sql);
            
            ps.setString(1, koth.getName());
            ps.setString(2, koth.getWorld());
            ps.setDouble(3, koth.getX1());
            ps.setDouble(4, koth.getY1());
            ps.setDouble(5, koth.getZ1());
            ps.setDouble(6, koth.getX2());
            ps.setDouble(7, koth.getY2());
            ps.setDouble(8, koth.getZ2());
            ps.setInt(9, captureTimeToSave);
            ps.setBoolean(10, koth.isChromaOutline());
            ps.setString(11, koth.getOutlineColor());
            ps.setInt(12, koth.getAutoSuspendTime());
            ps.setString(13, koth.getBossbarType());
            // UUIDs are stored as their 36-character text form, which fits the VARCHAR(36)
            // columns. null stays SQL NULL and loads back as no creator.
            ps.setString(14, koth.getCreator() != null ? koth.getCreator().toString() : null);
            ps.setBoolean(15, koth.isActive());
            ps.setString(16, koth.getCurrentCapturer() != null ? koth.getCurrentCapturer().toString() : null);
            ps.setInt(17, koth.getCaptureProgress());
            ps.setInt(18, koth.getAlertTime());
            ps.setBoolean(19, koth.isAlertEnabled());
            ps.setBoolean(20, koth.isAutoStartEnabled());
            
            // Collections go through the text encoders further down, and each decoder used by
            // loadSerializedData must read the same format back.
            ps.setString(21, serializeMap(koth.getScheduledDays()));
            ps.setString(22, serializeScheduledTimes(koth.getScheduledTimes()));
            ps.setString(23, serializeRewardCommands(koth.getRewardCommands()));
            ps.setString(24, serializeRewardItems(koth.getRewardItemsRaw()));
            ps.setBoolean(25, koth.isExecuteAllRewards());
            ps.setString(26, serializeSet(koth.getActiveRewardSlots()));
            ps.setBoolean(27, koth.isRandomOrder());
            ps.setString(28, serializeIntList(koth.getAlertMinutes()));
            ps.setBoolean(29, koth.isAlertMinutesEnabled());
            ps.setString(30, koth.getLastKothTime());
            ps.setString(31, koth.getLastCapturerName());
            
            // Shown flags are saved only for minutes currently in the alert list, keyed by the
            // minute as text. For example, minutes 10 and 5 with only 10 shown give entries
            // 10:true and 5:false, in HashMap order.
            Map<String, Boolean> alertShownMap = new HashMap<>();
            for (int minute : koth.getAlertMinutes()) {
                alertShownMap.put(String.valueOf(minute), koth.isAlertShownForMinute(minute));
            }
            ps.setString(32, serializeBooleanMap(alertShownMap));
            ps.setLong(33, koth.getNextStartTimestamp());
            ps.setBoolean(34, koth.isGlowEnabled());

            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Error saving koth " + koth.getName() + ": " + e.getMessage());
            e.printStackTrace();
            // These phrases match SQLite's error text. migrateDatabase only adds the known columns
            // and creates no tables. The failed save is not repeated here, so the row is written
            // on the next saveKoth call.
            if (e.getMessage().contains("no such table") || e.getMessage().contains("no such column")) {
                try {
                    migrateDatabase();
                } catch (Exception ex) {
                    plugin.getLogger().severe("Migration failed: " + ex.getMessage());
                }
            }
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                }
            }
        }
    }

    /**
     * Only logs a severe message; no table is dropped or recreated.
     */
    private void dropAndRecreateTables() throws SQLException {
        plugin.getLogger().severe("Database schema mismatch detected. Backup your data and restart.");
    }

    /**
     * Builds one KothData per row, setting scalar columns directly and passing the text columns to
     * loadSerializedData. Each row has its own try, so a row whose creator is not a valid UUID,
     * for example, is logged and skipped while the rest still load. Returns an empty list when not
     * initialized or when the query fails.
     */
    public List<KothData> loadAllKoths() {
        List<KothData> koths = new ArrayList<>();
        if (!initialized) {
            plugin.getLogger().warning("Database not initialized, cannot load koths");
            return koths;
        }
        
        String sql = "SELECT * FROM koths";
        
        Statement stmt = null;
        ResultSet rs = null;
        try {
            Connection conn = getValidConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);

            while (rs.next()) {
                try {
                    KothData koth = new KothData(rs.getString("name"), plugin);
                    koth.setWorld(rs.getString("world"));
                    koth.setX1(rs.getDouble("x1"));
                    koth.setY1(rs.getDouble("y1"));
                    koth.setZ1(rs.getDouble("z1"));
                    koth.setX2(rs.getDouble("x2"));
                    koth.setY2(rs.getDouble("y2"));
                    koth.setZ2(rs.getDouble("z2"));
                    // Loaded as stored, without the under-10 check; saveKoth applies that check on
                    // the next write.
                    koth.setCaptureTime(rs.getInt("capture_time"));
                    koth.setChromaOutline(rs.getBoolean("chroma_outline"));
                    koth.setOutlineColor(rs.getString("outline_color"));
                    koth.setAutoSuspendTime(rs.getInt("auto_suspend_time"));
                    koth.setBossbarType(rs.getString("bossbar_type"));
                    
                    String creatorStr = rs.getString("creator");
                    if (creatorStr != null) {
                        koth.setCreator(UUID.fromString(creatorStr));
                    }
                    
                    koth.setActive(rs.getBoolean("is_active"));
                    
                    String capturerStr = rs.getString("current_capturer");
                    if (capturerStr != null) {
                        koth.setCurrentCapturer(UUID.fromString(capturerStr));
                    }
                    
                    koth.setCaptureProgress(rs.getInt("capture_progress"));
                    koth.setAlertTime(rs.getInt("alert_time"));
                    koth.setAlertEnabled(rs.getBoolean("alert_enabled"));
                    koth.setAutoStartEnabled(rs.getBoolean("auto_start_enabled"));
                    koth.setExecuteAllRewards(rs.getBoolean("execute_all_rewards"));
                    koth.setRandomOrder(rs.getBoolean("random_order"));
                    koth.setAlertMinutesEnabled(rs.getBoolean("alert_minutes_enabled"));
                    koth.setLastKothTime(rs.getString("last_koth_time"));
                    koth.setLastCapturerName(rs.getString("last_capturer_name"));
                    
                    // A NULL in this column reads as 0 through getLong, not -1.
                    koth.setNextStartTimestamp(rs.getLong("next_start_timestamp"));
                    // Read in its own try so that a failure on this column alone does not discard
                    // the whole row.
                    try { koth.setGlowEnabled(rs.getBoolean("glow_enabled")); } catch(Exception ignored) {}
                    
                    loadSerializedData(koth, rs);
                    koths.add(koth);
                    
                } catch (Exception e) {
                    // Reading the name still works here because the cursor stays on the failing
                    // row.
                    plugin.getLogger().warning("Error loading koth data for: " + rs.getString("name") + " - " + e.getMessage());
                    e.printStackTrace();
                }
            }

            plugin.getLogger().info("Loaded " + koths.size() + " koths from database");
        } catch (SQLException e) {
            plugin.getLogger().severe("Error loading koths: " + e.getMessage());
            e.printStackTrace();
            // Only a missing table triggers createTables. The method still returns the empty list,
            // and a later call sees the new tables.
            if (e.getMessage().contains("no such table")) {
                try {
                    plugin.getLogger().warning("Creating missing tables...");
                    createTables();
                } catch (SQLException ex) {
                    plugin.getLogger().severe("Failed to create tables: " + ex.getMessage());
                }
            }
        } finally {
            // The ResultSet is closed before its Statement.
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                }
            }
        }
        return koths;
    }

    /**
     * Merges the text-encoded columns into the new object; NULL or empty columns leave the
     * object's defaults untouched. One try covers all seven fields, so a decoding error such as
     * bad Base64 in reward_items stops the remaining fields for that zone. The zone itself is
     * still added by the caller.
     */
    private void loadSerializedData(KothData koth, ResultSet rs) throws SQLException {
        try {
            String scheduledDaysStr = rs.getString("scheduled_days");
            if (scheduledDaysStr != null && !scheduledDaysStr.isEmpty()) {
                Map<String, String> daysMap = deserializeMap(scheduledDaysStr);
                for (Map.Entry<String, String> entry : daysMap.entrySet()) {
                    // Values go through Boolean.parseBoolean, so anything but true (in any case)
                    // disables the day.
                    koth.setDayEnabled(entry.getKey(), Boolean.parseBoolean(entry.getValue()));
                }
            }
            
            String scheduledTimesStr = rs.getString("scheduled_times");
            if (scheduledTimesStr != null && !scheduledTimesStr.isEmpty()) {
                Map<String, List<String>> timesMap = deserializeScheduledTimes(scheduledTimesStr);
                for (Map.Entry<String, List<String>> entry : timesMap.entrySet()) {
                    for (String time : entry.getValue()) {
                        // Times are added one at a time through addTimeForDay rather than by
                        // replacing a list.
                        koth.addTimeForDay(entry.getKey(), time);
                    }
                }
            }
            
            String rewardCommandsStr = rs.getString("reward_commands");
            if (rewardCommandsStr != null && !rewardCommandsStr.isEmpty()) {
                Map<Integer, List<String>> commandsMap = deserializeRewardCommands(rewardCommandsStr);
                for (Map.Entry<Integer, List<String>> entry : commandsMap.entrySet()) {
                    for (String command : entry.getValue()) {
                        koth.addRewardCommand(entry.getKey(), command);
                    }
                }
            }

            String rewardItemsStr = rs.getString("reward_items");
            if (rewardItemsStr != null && !rewardItemsStr.isEmpty()) {
                Map<Integer, List<byte[]>> itemsMap = deserializeRewardItems(rewardItemsStr);
                for(Map.Entry<Integer, List<byte[]>> entry : itemsMap.entrySet()) {
                    // The object's per-slot list is reused when present: it is cleared and
                    // refilled, so the same list instance stays in the raw map.
                    List<byte[]> slotItems = koth.getRewardItemsRaw().get(entry.getKey());
                    if (slotItems == null) {
                        slotItems = new ArrayList<>();
                        koth.getRewardItemsRaw().put(entry.getKey(), slotItems);
                    }
                    slotItems.clear();
                    slotItems.addAll(entry.getValue());
                }
            }
            
            String activeRewardSlotsStr = rs.getString("active_reward_slots");
            if (activeRewardSlotsStr != null && !activeRewardSlotsStr.isEmpty()) {
                Set<Integer> activeSlots = deserializeIntSet(activeRewardSlotsStr);
                // The slot set returned by the getter is cleared and refilled in place.
                Set<Integer> currentSlots = koth.getActiveRewardSlots();
                currentSlots.clear();
                currentSlots.addAll(activeSlots);
            }
            
            String alertMinutesStr = rs.getString("alert_minutes");
            if (alertMinutesStr != null && !alertMinutesStr.isEmpty()) {
                List<Integer> minutes = deserializeIntList(alertMinutesStr);
                koth.setAlertMinutes(minutes);
            }
            
            // Applied after the minute list has been set. A key that is not an integer is skipped
            // without ending the loop.
            String alertShownMapStr = rs.getString("alert_shown_map");
            if (alertShownMapStr != null && !alertShownMapStr.isEmpty()) {
                Map<String, Boolean> alertShownMap = deserializeBooleanMap(alertShownMapStr);
                for (Map.Entry<String, Boolean> entry : alertShownMap.entrySet()) {
                    try {
                        int minute = Integer.parseInt(entry.getKey());
                        koth.setAlertShownForMinute(minute, entry.getValue());
                    } catch (NumberFormatException e) {
                        continue;
                    }
                }
            }
            
        } catch (Exception e) {
            plugin.getLogger().warning("Error loading serialized data for koth " + koth.getName() + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Encodes entries as key:value; pairs, so MONDAY -> true becomes MONDAY:true;. A null or empty
     * map gives an empty string, which the loader treats as no data.
     */
    private String serializeMap(Map<String, String> map) {
        if (map == null || map.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            sb.append(entry.getKey()).append(":").append(entry.getValue()).append(";");
        }
        return sb.toString();
    }

    /**
     * Splits on semicolons; the trailing one yields no empty token because String.split drops
     * trailing empties. Each pair is then split at its first colon only, so a value may contain
     * colons while a key cannot. Pieces without a colon are ignored.
     */
    private Map<String, String> deserializeMap(String str) {
        Map<String, String> map = new HashMap<>();
        if (str == null || str.isEmpty()) return map;
        String[] pairs = str.split(";");
        for (String pair : pairs) {
            if (pair.contains(":")) {
                String[] kv = pair.split(":", 2);
                if (kv.length == 2) map.put(kv[0], kv[1]);
            }
        }
        return map;
    }

    /**
     * Writes day:time1,time2; for each day and drops the trailing comma when the list is
     * non-empty. For example, MONDAY with 18:00 and 20:00 becomes MONDAY:18:00,20:00;. A day with
     * no times becomes MONDAY:; and still round-trips as an empty list.
     */
    private String serializeScheduledTimes(Map<String, List<String>> times) {
        if (times == null || times.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<String>> entry : times.entrySet()) {
            sb.append(entry.getKey()).append(":");
            for (String time : entry.getValue()) {
                sb.append(time).append(",");
            }
            if (!entry.getValue().isEmpty()) sb.deleteCharAt(sb.length() - 1);
            sb.append(";");
        }
        return sb.toString();
    }

    private Map<String, List<String>> deserializeScheduledTimes(String str) {
        Map<String, List<String>> times = new HashMap<>();
        if (str == null || str.isEmpty()) return times;
        String[] dayPairs = str.split(";");
        for (String dayPair : dayPairs) {
            if (dayPair.contains(":")) {
                // The limit of 2 keeps the colons inside clock times: MONDAY:18:00,20:00 splits
                // into MONDAY and 18:00,20:00, which is then split on commas.
                String[] parts = dayPair.split(":", 2);
                String day = parts[0];
                List<String> timesList = new ArrayList<>();
                if (parts.length == 2 && !parts[1].isEmpty()) {
                    String[] timesArr = parts[1].split(",");
                    for (String time : timesArr) if (!time.isEmpty()) timesList.add(time);
                }
                times.put(day, timesList);
            }
        }
        return times;
    }

    /**
     * Uses the same slot:item,item; layout as the times encoder. Commands may contain the
     * delimiters, so each semicolon and comma inside a command gets a backslash prefix. For
     * example, slot 2 holding say a,b gives 2:say a\,b;.
     */
    private String serializeRewardCommands(Map<Integer, List<String>> commands) {
        if (commands == null || commands.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, List<String>> entry : commands.entrySet()) {
            sb.append(entry.getKey()).append(":");
            for (String cmd : entry.getValue()) {
                sb.append(cmd.replace(";", "\\;").replace(",", "\\,")).append(",");
            }
            if (!entry.getValue().isEmpty()) sb.deleteCharAt(sb.length() - 1);
            sb.append(";");
        }
        return sb.toString();
    }

    private Map<Integer, List<String>> deserializeRewardCommands(String str) {
        Map<Integer, List<String>> commands = new HashMap<>();
        if (str == null || str.isEmpty()) return commands;
        // Escaped semicolons belong to a command, not to the slot separator
        String[] slotPairs = str.split("(?<!\\\\);");
        for (String slotPair : slotPairs) {
            if (slotPair.contains(":")) {
                String[] parts = slotPair.split(":", 2);
                try {
                    // A slot key that is not an integer drops that slot only.
                    int slot = Integer.parseInt(parts[0]);
                    List<String> cmdList = new ArrayList<>();
                    if (parts.length == 2 && !parts[1].isEmpty()) {
                        // The lookbehind splits only on commas not preceded by a backslash.
                        // Afterwards the escapes are removed, turning say a\,b back into say a,b.
                        String[] cmds = parts[1].split("(?<!\\\\),");
                        for (String cmd : cmds) {
                            if (!cmd.isEmpty()) cmdList.add(cmd.replace("\\,", ",").replace("\\;", ";"));
                        }
                    }
                    commands.put(slot, cmdList);
                } catch (NumberFormatException e) { continue; }
            }
        }
        return commands;
    }
    
    /**
     * Each item's bytes become standard Base64, whose alphabet has no colon, comma or semicolon.
     * Items therefore need no escaping, and the decoder can split on the delimiters directly.
     */
    private String serializeRewardItems(Map<Integer, List<byte[]>> items) {
        if (items == null || items.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, List<byte[]>> entry : items.entrySet()) {
            sb.append(entry.getKey()).append(":");
            for (byte[] data : entry.getValue()) {
                sb.append(Base64.getEncoder().encodeToString(data)).append(",");
            }
            if (!entry.getValue().isEmpty()) sb.deleteCharAt(sb.length() - 1);
            sb.append(";");
        }
        return sb.toString();
    }

    private Map<Integer, List<byte[]>> deserializeRewardItems(String str) {
        Map<Integer, List<byte[]>> items = new HashMap<>();
        if (str == null || str.isEmpty()) return items;
        String[] slotPairs = str.split(";");
        for (String slotPair : slotPairs) {
            if (slotPair.contains(":")) {
                String[] parts = slotPair.split(":", 2);
                try {
                    int slot = Integer.parseInt(parts[0]);
                    List<byte[]> itemList = new ArrayList<>();
                    if (parts.length == 2 && !parts[1].isEmpty()) {
                        String[] itemStrings = parts[1].split(",");
                        for (String itemStr : itemStrings) {
                            // An invalid Base64 token throws IllegalArgumentException, which this
                            // method does not catch; the general catch in loadSerializedData
                            // handles it.
                            if (!itemStr.isEmpty()) itemList.add(Base64.getDecoder().decode(itemStr));
                        }
                    }
                    items.put(slot, itemList);
                } catch (NumberFormatException e) { continue; }
            }
        }
        return items;
    }

    /**
     * Joins the numbers with commas in the set's iteration order, so {3, 7} gives 3,7. The guard
     * above ensures the set is non-empty, so deleting the last character always removes a trailing
     * comma.
     */
    private String serializeSet(Set<Integer> set) {
        if (set == null || set.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (int i : set) {
            sb.append(i).append(",");
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Tokens that are not integers are skipped, and duplicates collapse because the result is a
     * HashSet.
     */
    private Set<Integer> deserializeIntSet(String str) {
        Set<Integer> set = new HashSet<>();
        if (str == null || str.isEmpty()) return set;
        String[] nums = str.split(",");
        for (String num : nums) {
            try { set.add(Integer.parseInt(num)); } catch (NumberFormatException e) {}
        }
        return set;
    }
    
    /**
     * Same format as serializeSet, but list order and duplicates are kept, so [10, 5, 1] gives
     * 10,5,1.
     */
    private String serializeIntList(List<Integer> list) {
        if (list == null || list.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (int i : list) {
            sb.append(i).append(",");
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Unparsable tokens are dropped one at a time, so 10,x,1 loads as [10, 1].
     */
    private List<Integer> deserializeIntList(String str) {
        List<Integer> list = new ArrayList<>();
        if (str == null || str.isEmpty()) return list;
        String[] nums = str.split(",");
        for (String num : nums) {
            try { list.add(Integer.parseInt(num)); } catch (NumberFormatException e) {}
        }
        return list;
    }

    /**
     * Same key:value; layout as serializeMap, with the booleans written as true or false.
     */
    private String serializeBooleanMap(Map<String, Boolean> map) {
        if (map == null || map.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Boolean> entry : map.entrySet()) {
            sb.append(entry.getKey()).append(":").append(entry.getValue()).append(";");
        }
        return sb.toString();
    }
    
    private Map<String, Boolean> deserializeBooleanMap(String str) {
        Map<String, Boolean> map = new HashMap<>();
        if (str == null || str.isEmpty()) return map;
        String[] pairs = str.split(";");
        for (String pair : pairs) {
            if (pair.contains(":")) {
                String[] kv = pair.split(":", 2);
                // parseBoolean ignores case and returns false for any other text, so a damaged
                // value reads as not shown.
                if (kv.length == 2) map.put(kv[0], Boolean.parseBoolean(kv[1]));
            }
        }
        return map;
    }

    /**
     * Removes the row with exactly this name. The update count is not read, so the success message
     * is logged even when no row matched. Rows in koth_stats for the same name are left in place.
     */
    public void deleteKoth(String name) {
        if (!initialized) {
            plugin.getLogger().warning("Database not initialized, cannot delete koth: " + name);
            return;
        }
        
        String sql = "DELETE FROM koths WHERE name = ?";
        PreparedStatement ps = null;
        try {
            Connection conn = getValidConnection();
            ps = conn.prepareStatement(sql);
            ps.setString(1, name);
            ps.executeUpdate();
            plugin.getLogger().info("Koth " + name + " deleted successfully");
        } catch (SQLException e) {
            plugin.getLogger().severe("Error deleting koth " + name + ": " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                }
            }
        }
    }

    /**
     * Returns whether a row with exactly this name exists. false is also returned when the
     * database is not initialized or the query fails, so callers cannot tell those cases from a
     * missing zone.
     */
    public boolean kothExists(String name) {
        if (!initialized) {
            plugin.getLogger().warning("Database not initialized, cannot check koth existence: " + name);
            return false;
        }
        
        String sql = "SELECT name FROM koths WHERE name = ?";
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        try {
            Connection conn = getValidConnection();
            ps = conn.prepareStatement(sql);
            ps.setString(1, name);
            rs = ps.executeQuery();
            return rs.next();
        } catch (SQLException e) {
            plugin.getLogger().severe("Error checking koth existence " + name + ": " + e.getMessage());
            e.printStackTrace();
            return false;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                }
            }
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Closes the connection and lowers the flag. After this, every data method returns early until
     * init runs again, and no reconnect is attempted because the initialized checks come first.
     */
    public void shutdown() {
        if (connection != null) {
            try {
                if (!connection.isClosed()) {
                    connection.close();
                    plugin.getLogger().info("Database connection closed successfully");
                }
            } catch (SQLException e) {
                plugin.getLogger().warning("Error closing database connection: " + e.getMessage());
            }
        }
        connection = null;
        initialized = false;
    }

    /**
     * Adds the same eight later columns as createTables, each in its own try, so one failure is
     * logged and the rest are still attempted. The two arrays are parallel: entry i of columnTypes
     * is the type for entry i of columnsToCheck, so they must stay the same length and order.
     */
    public void migrateDatabase() {
        if (!initialized) {
            plugin.getLogger().warning("Database not initialized, cannot migrate");
            return;
        }
        
        try {
            plugin.getLogger().info("Starting database migration...");
            
            String[] columnsToCheck = {"alert_minutes", "alert_minutes_enabled", "last_koth_time", "last_capturer_name", "alert_shown_map", "reward_items", "next_start_timestamp", "glow_enabled"};
            String[] columnTypes = {"TEXT", "BOOLEAN DEFAULT TRUE", "TEXT", "TEXT", "TEXT", "TEXT", "BIGINT DEFAULT -1", "BOOLEAN DEFAULT TRUE"};
            
            for (int i = 0; i < columnsToCheck.length; i++) {
                try {
                    addColumnIfNotExists(columnsToCheck[i], columnTypes[i]);
                    plugin.getLogger().info("Column " + columnsToCheck[i] + " checked/added successfully");
                } catch (SQLException e) {
                    plugin.getLogger().warning("Error adding column " + columnsToCheck[i] + ": " + e.getMessage());
                }
            }
            
            plugin.getLogger().info("Database migration completed successfully");
            
        } catch (Exception e) {
            plugin.getLogger().severe("Error during database migration: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Uses the field directly rather than getValidConnection because it runs inside createTables.
     * Column order matters because savePlayerStats inserts values by position, without a column
     * list.
     */
    private void createPlayerStatsTable() throws SQLException {
        String sql = "CREATE TABLE IF NOT EXISTS player_stats (uuid VARCHAR(36) PRIMARY KEY,player_name VARCHAR(255),total_captures INT DEFAULT 0,total_kills INT DEFAULT 0,total_deaths INT DEFAULT 0,total_assists INT DEFAULT 0,total_time_capturing BIGINT DEFAULT 0,total_koths_participated INT DEFAULT 0)";
        try (Statement stmt = connection.createStatement()) { stmt.executeUpdate(sql); }
    }

    /**
     * Column order must match the six positional values written by saveKothStats.
     */
    private void createKothStatsTable() throws SQLException {
        String sql = "CREATE TABLE IF NOT EXISTS koth_stats (koth_name VARCHAR(255) PRIMARY KEY,total_captures INT DEFAULT 0,total_kills INT DEFAULT 0,total_deaths INT DEFAULT 0,total_activations INT DEFAULT 0,total_active_time BIGINT DEFAULT 0)";
        try (Statement stmt = connection.createStatement()) { stmt.executeUpdate(sql); }
    }

    /**
     * Upserts by UUID with REPLACE INTO, and the eight values fill the player_stats columns in
     * table order. Errors are logged without a stack trace and are not retried.
     */
    public void savePlayerStats(PlayerStats ps) {
        if (!initialized) return;
        String sql = "REPLACE INTO player_stats VALUES (?,?,?,?,?,?,?,?)";
        PreparedStatement st = null;
        try {
            st = getValidConnection().prepareStatement(sql);
            st.setString(1, ps.getPlayerUUID().toString());
            st.setString(2, ps.getPlayerName());
            st.setInt(3, ps.getTotalCaptures());
            st.setInt(4, ps.getTotalKills());
            st.setInt(5, ps.getTotalDeaths());
            st.setInt(6, ps.getTotalAssists());
            st.setLong(7, ps.getTotalTimeCapturing());
            st.setInt(8, ps.getTotalKothsParticipated());
            st.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Error saving player stats: " + e.getMessage());
        } finally { if (st != null) try { st.close(); } catch (SQLException e) {} }
    }

    /**
     * Reads every row into the list. On a query error, the rows read so far are still returned.
     */
    public List<PlayerStats> loadAllPlayerStats() {
        List<PlayerStats> list = new ArrayList<>();
        if (!initialized) return list;
        Statement st = null;
        ResultSet rs = null;
        try {
            st = getValidConnection().createStatement();
            rs = st.executeQuery("SELECT * FROM player_stats");
            while (rs.next()) {
                list.add(new PlayerStats(UUID.fromString(rs.getString("uuid")), rs.getString("player_name"), rs.getInt("total_captures"), rs.getInt("total_kills"), rs.getInt("total_deaths"), rs.getInt("total_assists"), rs.getLong("total_time_capturing"), rs.getInt("total_koths_participated")));
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Error loading player stats: " + e.getMessage());
        } finally { if (rs != null) try { rs.close(); } catch (SQLException e) {} if (st != null) try { st.close(); } catch (SQLException e) {} }
        return list;
    }

    /**
     * Upserts by zone name; kills and deaths in the zone go to total_kills and total_deaths by
     * position.
     */
    public void saveKothStats(KothStats ks) {
        if (!initialized) return;
        String sql = "REPLACE INTO koth_stats VALUES (?,?,?,?,?,?)";
        PreparedStatement st = null;
        try {
            st = getValidConnection().prepareStatement(sql);
            st.setString(1, ks.getKothName());
            st.setInt(2, ks.getTotalCaptures());
            st.setInt(3, ks.getTotalKillsInZone());
            st.setInt(4, ks.getTotalDeathsInZone());
            st.setInt(5, ks.getTotalActivations());
            st.setLong(6, ks.getTotalActiveTime());
            st.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Error saving koth stats: " + e.getMessage());
        } finally { if (st != null) try { st.close(); } catch (SQLException e) {} }
    }

    /**
     * Loads every row, passing constructor arguments in the table's column order. As in
     * loadAllPlayerStats, rows read before an error are still returned.
     */
    public List<KothStats> loadAllKothStats() {
        List<KothStats> list = new ArrayList<>();
        if (!initialized) return list;
        Statement st = null;
        ResultSet rs = null;
        try {
            st = getValidConnection().createStatement();
            rs = st.executeQuery("SELECT * FROM koth_stats");
            while (rs.next()) {
                list.add(new KothStats(rs.getString("koth_name"), rs.getInt("total_captures"), rs.getInt("total_kills"), rs.getInt("total_deaths"), rs.getInt("total_activations"), rs.getLong("total_active_time")));
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Error loading koth stats: " + e.getMessage());
        } finally { if (rs != null) try { rs.close(); } catch (SQLException e) {} if (st != null) try { st.close(); } catch (SQLException e) {} }
        return list;
    }
}
