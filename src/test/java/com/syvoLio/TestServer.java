/*
 * Runs the real server in-process and gives tests direct access to its database and log. start
 * writes a temporary config, runs TCPServer.main on a daemon thread and waits until the port
 * accepts connections. The database helpers share one lazily opened JDBC connection and bind their
 * parameters by position. Log checks take logSize as a mark before acting, then use logSince to
 * read only what was written after it.
 */
package com.syvoLio;

import com.syvoLio.network.TCPServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BooleanSupplier;

/**
 * Starts the server as its main does, on the tests' own database (fleet_test, made by setup.sh),
 * and reads that database and server.log for the tests.
 */
public final class TestServer {
    public static final String DB_URL = "jdbc:mysql://127.0.0.1/fleet_test?user=fleetUser&password=CHANGE_ME";
    /**
     * A relative path, so it resolves against the working directory the tests run in.
     */
    public static final Path LOG = Path.of("server.log");
    /**
     * Opened on the first call to db, then shared by every helper and test; nothing here closes
     * it.
     */
    private static Connection db;
    /**
     * Holds only the thread from the most recent start, so a test that starts several servers sees
     * just the last.
     */
    public static Thread serverThread;

    /** Writes a config file for the tests' database, a free port and Verbosity 15, plus the lines given. */
    public static Path config(int port, String... lines) throws IOException {
        // The extra lines are appended after the defaults, so a key such as Password or
        // ServerTimeout appears twice, and the tests expect the later value to apply.
        String text = "Verbosity=15\nPort=" + port + "\nServerTimeout=15000\nClientTimeout=15000\nBufferSize=4096\n"
                + "Threads=16\nOrigin=test\nHost=127.0.0.1\nSchema=fleet_test\nUser=fleetUser\nPassword=CHANGE_ME\n"
                + "Signature=TEST\n" + String.join("\n", lines) + "\n";
        // A new temp file per call, so each server started in the JVM has its own config.
        Path file = Files.createTempFile("config", ".txt");
        Files.writeString(file, text);
        return file;
    }

    /** TCPServer.main on a background thread; returns the port once it listens. */
    public static int start(String... configLines) throws Exception {
        int port = freePort();
        Path config = config(port, configLines);
        // Also kept in serverThread so a test can check that the accept loop is still alive.
        Thread server = serverThread = new Thread(() -> {
            try {
                TCPServer.main(new String[]{config.toString()});
            } catch (Exception e) {
                // A failure in main ends only this thread; the caller sees it as a port that never
                // opens.
                throw new RuntimeException(e);
            }
        });
        // Daemon, so a server that is still running does not keep the test JVM alive.
        server.setDaemon(true);
        server.start();
        // A successful connect means the server is listening. waitFor gives up quietly after five
        // seconds, so start can return before the port is open.
        waitFor(() -> {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return true;
            } catch (IOException notYet) {
                return false;
            }
        });
        return port;
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static String newImei() {
        // Bounds run from 10^14 inclusive to just below 10^15, so every IMEI has 15 digits; being
        // random, repeated runs on one database seldom reuse one.
        return String.valueOf(ThreadLocalRandom.current().nextLong(100_000_000_000_000L, 999_999_999_999_999L));
    }

    /** An iot_devices row and its assets row, as an installer would have entered them. */
    public static long newAsset(String imei) throws SQLException {
        long deviceId = insert("INSERT INTO iot_devices (imei) VALUES (?)", imei);
        // The asset is named after the IMEI, and LoginTest counts assets by that name.
        return insert("INSERT INTO assets (iot_device_id, asset_name, activo) VALUES (?,?,1)", deviceId, imei);
    }

    public static long assetOf(String imei) throws SQLException {
        // Throws NullPointerException when the IMEI has no asset, because row then returns null.
        return ((Number) row("SELECT a.asset_id FROM assets a JOIN iot_devices i ON a.iot_device_id = i.iot_device_id"
                + " WHERE i.imei = ?", imei).get("asset_id")).longValue();
    }

    /**
     * synchronized guards the lazy open so that concurrent callers share one connection.
     */
    public static synchronized Connection db() throws SQLException {
        if (db == null) {
            db = DriverManager.getConnection(DB_URL);
        }
        return db;
    }

    public static long insert(String sql, Object... params) throws SQLException {
        // RETURN_GENERATED_KEYS yields the new auto-increment id. The tests also send UPDATEs
        // through here; those produce no key and return -1.
        try (PreparedStatement statement = db().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            bind(statement, params).executeUpdate();
            ResultSet keys = statement.getGeneratedKeys();
            return keys.next() ? keys.getLong(1) : -1;
        }
    }

    /** The first row as column label to value, or null when there is none. */
    public static Map<String, Object> row(String sql, Object... params) throws SQLException {
        // bind returns the statement, so it can sit in try-with-resources and be closed together
        // with its result set.
        try (PreparedStatement statement = bind(db().prepareStatement(sql), params)) {
            ResultSet rs = statement.executeQuery();
            if (!rs.next()) {
                return null;
            }
            Map<String, Object> row = new HashMap<>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                // Keys are column labels, so an alias in the SQL becomes the key; a SQL NULL maps
                // to null.
                row.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
            }
            return row;
        }
    }

    public static double number(Map<String, Object> row, String column) {
        // Any numeric type the driver returns compares as a double; a missing column or a null row
        // throws.
        return ((Number) row.get(column)).doubleValue();
    }

    public static long count(String sql, Object... params) throws SQLException {
        try (PreparedStatement statement = bind(db().prepareStatement(sql), params)) {
            ResultSet rs = statement.executeQuery();
            // Assumes the query yields a row, as COUNT(*) always does.
            rs.next();
            return rs.getLong(1);
        }
    }

    private static PreparedStatement bind(PreparedStatement statement, Object... params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            // JDBC parameter indexes start at 1.
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }

    public static long logSize() throws IOException {
        // 0 when the log does not exist yet, so logSince from that mark returns the whole file.
        return Files.exists(LOG) ? Files.size(LOG) : 0;
    }

    /** What server.log has gained since it had the size given. */
    public static String logSince(long size) throws IOException {
        byte[] all = Files.readAllBytes(LOG);
        // The offset is in bytes, matching logSize, and the text after it is decoded as UTF-8.
        return new String(all, (int) size, all.length - (int) size, StandardCharsets.UTF_8);
    }

    /** Polls for up to five seconds: the server writes some rows after it has answered. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 100 checks 50 ms apart make the five seconds. It returns without error when time runs
        // out, so callers assert the condition again afterwards.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }
}
