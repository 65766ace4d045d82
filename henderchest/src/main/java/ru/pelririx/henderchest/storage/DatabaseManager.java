package ru.pelririx.henderchest.storage;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;

import ru.pelririx.henderchest.Main;
import ru.pelririx.henderchest.config.Config;

/**
 * Stores each player's 54-slot ender chest under their UUID in MySQL, MariaDB or SQLite. Async
 * methods run on a one-thread executor, in the order they are called, which shutdown drains before
 * closing the pool.
 */
public final class DatabaseManager {

    private HikariDataSource ds;
    private final ExecutorService executor;
    private final Main plugin;
    private final Config config;

    public DatabaseManager(Main plugin, Config config) {
        this.plugin = plugin;
        this.config = config;
        this.executor = Executors.newSingleThreadExecutor();
        init();
    }

    private void init() {
        HikariConfig cfg = new HikariConfig();
        
        String databaseType = config.settings_database_type.toLowerCase();
        if (databaseType.equals("mysql") || databaseType.equals("mariadb")) {
            cfg.setJdbcUrl("jdbc:" + databaseType + "://" +
                config.settings_database_mysql_host + ":" +
                config.settings_database_mysql_port + "/" +
                config.settings_database_mysql_database);
            cfg.setUsername(config.settings_database_mysql_user);
            cfg.setPassword(config.settings_database_mysql_password);
        } else {
            // Режим 1: enderchest_mode1.db (обычное хранилище)
            // Режим 2: enderchest_mode2.db (хранилище с куплеными слотами)
            String fileName = (config.settings_mode == 2 ? "enderchest_mode2" : "enderchest_mode1") + ".db";
            File dataFolder = plugin.getDataFolder();
            // The folder must exist before SQLite can create the database file in it.
            dataFolder.mkdirs();
            cfg.setJdbcUrl("jdbc:sqlite:" + dataFolder.getAbsolutePath() + "/" + fileName);
        }

        // The timeouts are in milliseconds: 10 seconds to obtain a connection, 5 minutes idle, 15
        // minutes maximum lifetime. Five connections cover the executor thread plus calls made
        // outside the executor.
        cfg.setMaximumPoolSize(5);
        cfg.setMinimumIdle(1);
        cfg.setConnectionTimeout(10000);
        cfg.setIdleTimeout(300000);
        cfg.setMaxLifetime(900000);
        cfg.setPoolName("hEnderChest-Pool");

        ds = new HikariDataSource(cfg);
        createTables();
    }

    private void createTables() {
        try (Connection c = ds.getConnection();
             Statement st = c.createStatement()) {
            
            // Определяем тип UUID колонки в зависимости от БД
            boolean mysqlDatabase = config.settings_database_type.equalsIgnoreCase("mysql") || 
                          config.settings_database_type.equalsIgnoreCase("mariadb");
            // A UUID string is 36 characters. MySQL cannot index an unbounded TEXT column as a
            // primary key, so a sized VARCHAR is used there.
            String uuidType = mysqlDatabase ? "VARCHAR(36)" : "TEXT";
            
            // Создаём таблицу в зависимости от режима хранения
            if (config.settings_mode == 2) { // Режим с куплеными слотами
                // IF NOT EXISTS never alters an existing table. The separate SQLite files per mode
                // keep the two schemas apart. The column default is fixed when the table is
                // created, and later changes to settings_database_slots do not update it.
                st.execute("CREATE TABLE IF NOT EXISTS enderchest (" +
                    "uuid " + uuidType + " PRIMARY KEY, " +
                    "data BLOB NOT NULL, " +
                    "purchased_slots INTEGER DEFAULT " + config.settings_database_slots +
                    ")");
            } else { // Обычное хранилище БД
                st.execute("CREATE TABLE IF NOT EXISTS enderchest (" +
                    "uuid " + uuidType + " PRIMARY KEY, " +
                    "data BLOB NOT NULL" +
                    ")");
            }
            
            if (config.settings_database_type.equalsIgnoreCase("sqlite")) {
                st.execute("PRAGMA journal_mode=WAL");
                st.execute("PRAGMA synchronous=NORMAL");
            }
        } catch (SQLException e) {
            // Without the tables no chest can be loaded or saved, so the pool is closed and
            // construction fails.
            plugin.getLogger().severe("Не удалось создать таблицы в базе данных: " + e.getMessage());
            ds.close();
            throw new IllegalStateException("Не удалось создать таблицы в базе данных", e);
        }
    }

    public CompletableFuture<ItemStack[]> loadItemsAsync(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return loadItems(uuid);
            } catch (SQLException e) {
                throw new RuntimeException("Не удалось загрузить предметы для " + uuid, e);
            }
        }, executor).exceptionally(e -> {
            plugin.getLogger().warning("Не удалось загрузить предметы для " + uuid + ": " + e.getMessage());
            // An empty chest here would be saved over the stored one, so the future fails.
            throw new CompletionException(e);
        });
    }

    public CompletableFuture<Integer> loadPurchasedSlotsAsync(UUID uuid) {
        // Для режима 1 (обычное хранилище) возвращаем стандартное количество слотов
        if (config.settings_mode != 2) {
            return CompletableFuture.completedFuture(config.settings_database_slots);
        }
        
        return CompletableFuture.supplyAsync(() -> {
            try (Connection c = ds.getConnection();
                 PreparedStatement ps = c.prepareStatement("SELECT purchased_slots FROM enderchest WHERE uuid=?")) {
                ps.setString(1, uuid.toString());
                ResultSet rs = ps.executeQuery();
                // A missing row falls back to the configured default slot count; a failed query
                // fails the future, so the default is never saved over the bought slots.
                return rs.next() ? rs.getInt(1) : config.settings_database_slots;
            } catch (SQLException e) {
                plugin.getLogger().warning("Не удалось загрузить купленные слоты для " + uuid + ": " + e.getMessage());
                throw new CompletionException(e);
            }
        }, executor);
    }

    public void saveAsync(UUID uuid, ItemStack[] items, int purchasedSlots) {
        executor.execute(() -> {
            try {
                save(uuid, items, purchasedSlots);
            } catch (Exception e) {
                plugin.getLogger().warning("Не удалось сохранить данные для " + uuid + ": " + e.getMessage());
            }
        });
    }

    public CompletableFuture<Void> savePurchasedSlotsAsync(UUID uuid, int purchasedSlots) {
        // Для режима 1 (обычное хранилище) не требуется сохранение купленных слотов
        if (config.settings_mode != 2) {
            return CompletableFuture.completedFuture(null);
        }
        
        return CompletableFuture.runAsync(() -> {
            try {
                savePurchasedSlots(uuid, purchasedSlots);
            } catch (Exception e) {
                plugin.getLogger().warning("Не удалось сохранить купленные слоты для " + uuid + ": " + e.getMessage());
                // Unlike saveAsync, the failure is rethrown after logging so the returned future
                // completes exceptionally.
                throw new RuntimeException("Не удалось сохранить купленные слоты для " + uuid, e);
            }
        }, executor);
    }

    private ItemStack[] loadItems(UUID uuid) throws SQLException {
        try (Connection c = ds.getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT data FROM enderchest WHERE uuid=?")) {
            ps.setString(1, uuid.toString());
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                byte[] data = rs.getBytes(1);
                // A row with null data is treated the same as a missing row: an empty 54-slot
                // chest.
                return data != null ? fromBytes(data) : new ItemStack[54];
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new SQLException("Ошибка десериализации предметов: " + e.getMessage(), e);
        }
        return new ItemStack[54];
    }

    private void save(UUID uuid, ItemStack[] items, int purchasedSlots) throws SQLException {
        try (Connection c = ds.getConnection()) {
            byte[] serializedData = toBytes(items);

            if (config.settings_mode == 2) { // Режим с куплеными слотами
                // REPLACE rewrites the whole row, so purchased_slots is always set to the value
                // passed here. In mode 1, purchasedSlots is ignored.
                try (PreparedStatement ps = c.prepareStatement(
                    "REPLACE INTO enderchest (uuid, data, purchased_slots) VALUES(?,?,?)")) {
                    ps.setString(1, uuid.toString());
                    ps.setBytes(2, serializedData);
                    ps.setInt(3, purchasedSlots);
                    ps.executeUpdate();
                }
            } else { // Обычное хранилище БД
                try (PreparedStatement ps = c.prepareStatement(
                    "REPLACE INTO enderchest (uuid, data) VALUES(?,?)")) {
                    ps.setString(1, uuid.toString());
                    ps.setBytes(2, serializedData);
                    ps.executeUpdate();
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Не удалось сериализовать предметы для сохранения", e);
        }
    }

    /**
     * Сохраняет купленные слоты. Если записи для игрока нет, создаёт её с пустыми
     * предметами — иначе UPDATE ничего бы не обновил.
     * Только для режима 2 (вызывающий метод уже проверил config.settings_mode == 2).
     */
    private void savePurchasedSlots(UUID uuid, int purchasedSlots) throws SQLException {
        try (Connection c = ds.getConnection()) {
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE enderchest SET purchased_slots=? WHERE uuid=?")) {
                ps.setInt(1, purchasedSlots);
                ps.setString(2, uuid.toString());
                // Zero rows means no record exists for this UUID yet. The insert below then runs
                // on a separate connection after this one is closed.
                int updated = ps.executeUpdate();
                if (updated > 0) {
                    return;
                }
            }
        }
        try (Connection c = ds.getConnection();
             PreparedStatement ps = c.prepareStatement(
                     "INSERT INTO enderchest (uuid, data, purchased_slots) VALUES(?,?,?)")) {
            ps.setString(1, uuid.toString());
            // A new record gets an empty chest so the NOT NULL data column is satisfied.
            ps.setBytes(2, toBytes(new ItemStack[54]));
            ps.setInt(3, purchasedSlots);
            ps.executeUpdate();
        } catch (IOException e) {
            throw new RuntimeException("Не удалось сериализовать пустой эндерсундук для сохранения слотов", e);
        }
    }

    /** Версия формата, записываемая в столбец «data» таблицы enderchest. */
    private static final int FORMAT_VERSION = 2;

    private byte[] toBytes(ItemStack[] items) throws IOException {
        // Каждый из 54 слотов сериализуется штатно (ItemStack.serializeAsBytes()),
        // кодируется в Base64 и записывается списком в YAML; пустые слоты — null.
        List<String> serialized = new ArrayList<>(54);
        Base64.Encoder encoder = Base64.getEncoder();
        // Exactly 54 entries are always written. Null or short arrays are padded with nulls, and
        // anything past index 53 is dropped. Nulls keep each item at its slot position.
        for (int i = 0; i < 54; i++) {
            ItemStack item = (items != null && i < items.length) ? items[i] : null;
            serialized.add(item == null ? null : encoder.encodeToString(item.serializeAsBytes()));
        }
        YamlConfiguration cfg = new YamlConfiguration();
        // The readers never check this value. They detect the format from the shape of the "items"
        // list.
        cfg.set("format-version", FORMAT_VERSION);
        cfg.set("items", serialized);
        return cfg.saveToString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The order of these attempts matters. Version 1 data holds Maps, so the version 2 reader
     * returns null on the first Map and falls through. Both YAML readers return null without an
     * "items" key, which leaves the binary reader last.
     */
    private ItemStack[] fromBytes(byte[] data) throws IOException, ClassNotFoundException {
        // Версия 2: YAML со списком Base64-строк из нативных байтов предметов.
        ItemStack[] items = deserializeFromBinaryNBT(data);
        if (items != null) return items;

        // Версия 1: YAML, где предметы хранятся как Map для ItemStack.deserialize().
        items = deserializeFromYaml(data);
        if (items != null) return items;

        // Версия 0: двоичные данные BukkitObjectInputStream.
        return deserializeFromBinary(data);
    }

    // Версия 2: YAML со списком Base64-строк. Если данные не в этом формате (нет ключа
    // "items", элемент не строка или не декодируется) — возвращается null, и вызывающий
    // переходит к следующему формату.
    private ItemStack[] deserializeFromBinaryNBT(byte[] data) {
        String content = new String(data, StandardCharsets.UTF_8);
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(new StringReader(content));
        if (!cfg.contains("items")) return null;

        List<?> serialized = cfg.getList("items");
        if (serialized == null) return null;

        ItemStack[] items = new ItemStack[54];
        Base64.Decoder decoder = Base64.getDecoder();
        // Entries past 54 are ignored. The result always has 54 slots, and missing entries stay
        // null.
        int len = Math.min(serialized.size(), 54);
        for (int i = 0; i < len; i++) {
            Object entry = serialized.get(i);
            if (entry == null) continue;
            // A non-string entry means this is not version 2 data. Returning null, rather than
            // skipping the entry, lets the caller try version 1.
            if (!(entry instanceof String raw)) return null;
            try {
                byte[] decoded = decoder.decode(raw);
                items[i] = ItemStack.deserializeBytes(decoded);
            } catch (IllegalArgumentException ex) {
                return null;
            }
        }
        return items;
    }

    // Версия 1: YAML, где каждый слот — Map для ItemStack.deserialize(); прочие элементы
    // пропускаются. Возвращает null, если нет ключа "items".
    @SuppressWarnings("unchecked")
    private ItemStack[] deserializeFromYaml(byte[] data) {
        String content = new String(data, StandardCharsets.UTF_8);
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(new StringReader(content));
        if (!cfg.contains("items")) return null;

        List<?> serialized = cfg.getList("items");
        if (serialized == null) return null;

        ItemStack[] items = new ItemStack[54];
        int len = Math.min(serialized.size(), 54);
        for (int i = 0; i < len; i++) {
            Object entry = serialized.get(i);
            // Entries that are not Maps are skipped and leave that slot empty, unlike version 2,
            // which rejects the whole list.
            if (entry instanceof Map<?, ?> map) {
                items[i] = ItemStack.deserialize((Map<String, Object>) map);
            }
        }
        return items;
    }

    // Версия 0: устаревшая двоичная десериализация через BukkitObjectInputStream,
    // сохранена для чтения старых данных.
    @SuppressWarnings("deprecation")
    private ItemStack[] deserializeFromBinary(byte[] data) throws IOException, ClassNotFoundException {
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        try (BukkitObjectInputStream bois = new BukkitObjectInputStream(bis)) {
            // The array length comes from the stream, so this result is the only one not fixed at
            // 54 slots.
            int len = bois.readInt();
            ItemStack[] items = new ItemStack[len];
            for (int i = 0; i < len; i++)
                items[i] = (ItemStack) bois.readObject();
            return items;
        }
    }

    public void shutdown() {
        try {
            executor.shutdown();
            // The executor is stopped before the pool is closed, so queued saves can still get
            // connections. Anything left after 10 seconds is dropped by shutdownNow.
            if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        } finally {
            if (ds != null && !ds.isClosed()) {
                ds.close();
            }
        }
    }
}
