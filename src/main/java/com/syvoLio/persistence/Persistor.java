/*
 * Stores and reads a tracking server's data in a MySQL database over one JDBC connection held by
 * the instance. The constructor copies the connection settings into static fields and opens the
 * connection through getConnection, which only keeps a connection that answers a SELECT 1 ping.
 * reconnect and checkConnection replace the connection when it no longer validates, and
 * persistReceivedMessage calls reconnect after every raw insert. Each persist or query method
 * prepares its own statement, binds values by position, executes it, reads any generated key or
 * first row, and closes the statement in a finally block. Most methods log failures through the
 * server log and return a sentinel such as -1, 0, false, null or an empty list instead of
 * throwing.
 */
package com.syvoLio.persistence;

import com.syvoLio.bl.SpeedStatistic;
import com.syvoLio.bl.SpeedingEvent;
import com.syvoLio.network.TCPServer;
import com.syvoLio.protocol.GpsElementSection;
import com.syvoLio.protocol.IgnitionCount;
import com.syvoLio.protocol.IoElementsSection;
import com.syvoLio.protocol.immobilizerEvent;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One instance wraps one Connection that the methods sharing this.connection all use; reconnect
 * replaces that reference in place, so later calls pick up the new connection without any other
 * change.
 */
public final class Persistor {

    /**
     * Static defaults that the constructor overwrites with its arguments; getConnection reads
     * these four fields on every attempt, so each reconnect reuses whatever the most recently
     * built instance stored.
     */
    public static String MYSQL_HOST = "db.tracking.example ";
    public static String MYSQL_SCHEMA = "f22";
    public static String MYSQL_USER = "app_user";
    public static String MYSQL_PASS = "CHANGE_ME";
    /**
     * Null when the first connection attempt failed; afterwards it is only replaced by a
     * connection that has passed the SELECT 1 ping.
     */
    private Connection connection;
    /**
     * Holds the SELECT 1 statement of the latest getConnection call and is reassigned on each
     * attempt.
     */
    public PreparedStatement dbmsPing;
    /**
     * Passed to Connection.isValid, whose timeout is in seconds, so a validity check waits at most
     * 5 seconds before reporting the connection invalid.
     */
    private static final int VALIDATION_TIMEOUT = 5;

    /**
     * Constructor
     *
     * @param auxHost
     * @param auxSchema
     * @param auxUser
     * @param auxPassword
     * @throws ClassNotFoundException
     * @throws SQLException
     * @throws InstantiationException
     * @throws IllegalAccessException
     */
    public Persistor(String auxHost, String auxSchema, String auxUser, String auxPassword) throws ClassNotFoundException,
            SQLException, InstantiationException, IllegalAccessException {

        // getConnection builds its URL from these static fields, so they must be assigned before
        // the connection request below.
        MYSQL_HOST = auxHost;
        MYSQL_SCHEMA = auxSchema;
        MYSQL_USER = auxUser;
        MYSQL_PASS = auxPassword;

        // Goes to standard output, separately from the server log used everywhere else.
        System.out.println("Persisting: " + MYSQL_HOST);

        // getConnection returns null on any driver or ping failure rather than throwing, so the
        // constructor can finish with no usable connection.
        this.connection = getConnection(MYSQL_USER, MYSQL_PASS);

        // Both checks are needed because getConnection can return null, and a non-null connection
        // could already be closed.
        if (this.connection != null && !this.connection.isClosed()) {

            // The log line shows the schema and user but prints a fixed mask in place of the
            // password.
            TCPServer.serverLog.logEvent(Level.SEVERE, "Conexión DBMS establecida al esquema " + MYSQL_SCHEMA + " mediante TCP/IP... (" + MYSQL_USER + ",*******)");

        } else {

            // The object is still constructed in this case; the connection stays null until
            // reconnect or checkConnection succeeds.
            TCPServer.serverLog.logEvent(Level.SEVERE, "ERROR 220 (Constructor connection request fail)");

        }

    }

    /**
     * Prepares on the current connection as it stands, with no validity check or reconnect, and
     * the caller must close the returned statement; three methods below reach it through
     * TCPServer.persistor.
     */
    public PreparedStatement getStatement(String sqlSentence) throws SQLException {

        return this.connection.prepareStatement(sqlSentence);

    }

    /**
     * Reenganche con el servidor de base de datos.
     *
     * @return Conexión a la base de datos
     * @throws SQLException
     * @throws InstantiationException
     * @throws IllegalAccessException
     */
    public Connection reconnect() throws SQLException, InstantiationException, IllegalAccessException {

        // Opens a new connection only when the current one is missing or fails isValid; a healthy
        // connection is kept untouched, so calling this after every insert costs only the validity
        // check.
        try {
            // The null check lets a connection attempt that failed earlier be retried on the next
            // call. A failed attempt keeps the old connection, so later calls fail with an
            // SQLException that each method handles, and the next call retries.
            if ((this.connection == null) || !this.connection.isValid(VALIDATION_TIMEOUT)) {

                Connection newConnection = getConnection(MYSQL_USER, MYSQL_PASS);

                if (newConnection != null) {

                    this.connection = newConnection;

                }

            }
        } catch (SQLException exception) {

            // Each exception type gets its own code, 211 to 213, so the log shows which failure
            // stopped the reconnect.
            TCPServer.serverLog.logEvent(Level.SEVERE, "ERROR 211 (Reconnect fail): " + exception.getMessage());

        } catch (InstantiationException exception) {

            TCPServer.serverLog.logEvent(Level.SEVERE, "ERROR 212 (Reconnect fail): " + exception.getMessage());

        } catch (IllegalAccessException exception) {

            TCPServer.serverLog.logEvent(Level.SEVERE, "ERROR 213 (Reconnect fail): " + exception.getMessage());

        }

        // Null only when no connection attempt has succeeded yet. Exceptions are logged here, not
        // rethrown.
        return this.connection;

    }

    /**
     * Valida la conexión con la base de datos y reconecta si no es válida.
     *
     * @throws SQLException
     * @throws InstantiationException
     * @throws IllegalAccessException
     */
    public void checkConnection() throws SQLException, InstantiationException, IllegalAccessException {

        // reconnect runs the same isValid test again before opening a connection, and it catches
        // all three exception types itself, so the catches here only see a failure of the isValid
        // call in this method.
        try {

            if (this.connection == null || !this.connection.isValid(VALIDATION_TIMEOUT)) {

                reconnect();

            }

        } catch (SQLException exception) {

            TCPServer.serverLog.logEvent(Level.SEVERE, "Check connection fail: " + exception.getMessage());

        } catch (InstantiationException exception) {

            TCPServer.serverLog.logEvent(Level.SEVERE, "Check connection fail: " + exception.getMessage());

        } catch (IllegalAccessException exception) {

            TCPServer.serverLog.logEvent(Level.SEVERE, "Check connection fail: " + exception.getMessage());

        }

    }

    /**
     * Abre una conexión y la verifica con un ping; devuelve null si falla.
     *
     * @param auxUser
     * @param auxPassword
     * @return
     * @throws InstantiationException
     * @throws IllegalAccessException
     */
    public Connection getConnection(String auxUser, String auxPassword) throws InstantiationException, IllegalAccessException {
        // Two nested try blocks: the outer one handles a failure to open the connection, the inner
        // one handles a failed ping so the already opened connection can be closed before
        // returning null.
        try {

            // Logged before every attempt, including each attempt made by reconnect.
            TCPServer.serverLog.logEvent(Level.SEVERE, "Persisting (MySQL): " + MYSQL_SCHEMA);
            Connection aConnection = DriverManager.getConnection("jdbc:mysql://" + MYSQL_HOST + "/" + MYSQL_SCHEMA + "?user=" + MYSQL_USER + "&password=" + MYSQL_PASS + "&serverTimezone=UTC");
            try {

                // Replaces whatever statement the previous attempt left in dbmsPing.
                this.dbmsPing = aConnection.prepareStatement("SELECT 1");

                ResultSet rs = this.dbmsPing.executeQuery();

                // The connection is returned only if SELECT 1 answers 1. Any other answer or a
                // ping error closes it, with its ping statement, and returns null.
                if (rs.next() && rs.getInt(1) == 1) {

                    return aConnection;

                } else {

                    aConnection.close();
                    return null;

                }

            } catch (SQLException ex) {

                // If closing the connection here throws in turn, that SQLException escapes to the
                // outer catch and is logged as code 231 instead.
                TCPServer.serverLog.logEvent(Level.SEVERE, "ERROR 230 (PING fail): " + ex.getMessage());
                aConnection.close();
                return null;

            }

        } catch (SQLException e) {

            // Unreachable host, refused credentials or an unknown schema all end here, and the
            // caller gets null.
            TCPServer.serverLog.logEvent(Level.SEVERE, "ERROR 231 (Get connection fail): " + e.getMessage());
            return null;

        }

    }

    /**
     * Almacenar el mensaje original recibido
     *
     * @param rawBuffer
     * @param sourceIp
     * @param receiver
     * @param signature
     * @param imei
     * @return ID del mensaje recién ingresado.
     */
    public long persistReceivedMessage(byte[] rawBuffer, String sourceIp, String receiver, String signature, String imei) {

        // Stores one received message as raw bytes and returns the generated row id; -1 means the
        // insert failed or produced no key. A reconnect check follows every call, whether the
        // insert worked or not.
        PreparedStatement rawIns = null;
        long logEntryId = -1;

        try {

            rawIns = this.connection.prepareStatement("INSERT INTO iot_log_raw (rcv_timestamp,raw_msg,source_ip,bytes_red,origin,server_signature,imei) VALUES (?,?,?,?,?,?,?);", Statement.RETURN_GENERATED_KEYS);

            // The receive time is the server's clock at insert time in epoch seconds, not any time
            // carried inside the message.
            rawIns.setLong(1, Instant.now().getEpochSecond());
            // rawBuffer must not be null: its length is read just below, and a
            // NullPointerException there is not caught here, although the finally block still
            // closes the statement and checks the connection.
            rawIns.setBytes(2, rawBuffer);
            rawIns.setString(3, sourceIp);
            // bytes_red receives the byte count of the whole buffer, e.g. 45 for a 45-byte
            // message.
            rawIns.setInt(4, rawBuffer.length);
            rawIns.setString(5, receiver);
            rawIns.setString(6, signature);
            rawIns.setString(7, imei);

            rawIns.executeUpdate();

            // Generated keys are available only because RETURN_GENERATED_KEYS was passed when the
            // statement was prepared.
            ResultSet rs = rawIns.getGeneratedKeys();

            if (rs.next()) {

                logEntryId = rs.getLong(1);

            }

            // A failure to close the result set is logged on its own, so an id already read is
            // still returned.
            try {
                rs.close();
            } catch (SQLException rsException) {

                TCPServer.serverLog.logEvent(Level.SEVERE, "ERROR 240 (RS CLOSE fail): " + rsException.getMessage());

            }

        } catch (SQLException ex) {

            TCPServer.serverLog.logEvent(Level.SEVERE, "ERROR 241 (Raw message insert fail): " + ex.getMessage());

        } finally {

            // Closing the statement and checking the connection share one try block, so if closing
            // throws, the reconnect check is skipped for this call and the error is logged as code
            // 244.
            try {

                if (rawIns != null) {

                    rawIns.close();

                }

                try {

                    // Replaces the connection after a failed insert when it no longer validates,
                    // so the next persist call does not run on a dead connection.
                    reconnect();

                } catch (InstantiationException ex) {

                    TCPServer.serverLog.logEvent(Level.SEVERE, "ERROR 242 (Reconnect fail): " + ex.getMessage());

                } catch (IllegalAccessException ex) {

                    TCPServer.serverLog.logEvent(Level.SEVERE, "ERROR 243 (Reconnect fail): " + ex.getMessage());

                }

            } catch (SQLException s) {

                TCPServer.serverLog.logEvent(Level.SEVERE, "ERROR 244 (Reconnect fail): " + s.getMessage());

            }

        }

        return logEntryId;

    }

    /**
     * Persistir el contador de horas leído.
     *
     * @param assetId
     * @param utcTimestamp
     * @param hourCount
     * @param hourCountOffset
     * @param countStatus
     */
    public void persistIgnitionCounter(long assetId, long utcTimestamp, long hourCount, long hourCountOffset, int countStatus) {

        // Appends one row per call to the hour log; nothing is returned, so a failure is visible
        // only in the log and the printed stack trace.
        PreparedStatement statement = null;

        try {

            // The backquotes make utc_timestamp a column name; unquoted, MySQL would read it as
            // its UTC_TIMESTAMP function.
            statement = this.connection.prepareStatement("INSERT INTO iot_log_hours (asset_id, `utc_timestamp`, hour_count, hour_offset,checked) VALUES (?,?,?,?,?);");

            statement.setLong(1, assetId);
            statement.setLong(2, utcTimestamp);
            statement.setLong(3, hourCount);
            statement.setLong(4, hourCountOffset);
            // countStatus is stored in the checked column.
            statement.setInt(5, countStatus);

            statement.executeUpdate();

        } catch (SQLException ex) {

            TCPServer.serverLog.logEvent(Level.SEVERE, "ERROR 251 (Persist ignition fail): " + ex.getMessage());

            // Prints the stack trace to standard error in addition to the server log entry.
            ex.printStackTrace();
        } finally {

            if (statement != null) {

                try {

                    statement.close();

                } catch (SQLException ex) {

                    // Statement close failures reuse code 251, so the log alone does not tell them
                    // apart from insert failures.
                    TCPServer.serverLog.logEvent(Level.SEVERE, "ERROR 251 (Persist ignition fail): " + ex.getMessage());

                }

            }

        }

    }

    /**
     * Capturar datos de GPS.
     *
     * @param gpsElement
     * @param asset
     * @param logId
     * @param ioElement
     * @param counterOffset
     * @param messageTypeCode
     * @return
     */
    public long persistGPS_Data(GpsElementSection gpsElement, Asset asset, long logId, IoElementsSection ioElement, long counterOffset, int messageTypeCode) {

        // Inserts one GPS record with its IO readings and returns the generated id, or -1 on
        // failure or when no key comes back.
        PreparedStatement statement = null;
        long gpsLogId = -1;

        try {

            // The 20 placeholders are bound strictly by position in the order of the column list,
            // so adding or moving a column means shifting every later setter index.
            statement = this.connection.prepareStatement("INSERT INTO iot_log_gps_data (log_id, asset_id, `utc_timestamp`, lat, lng, alt, azimuth, speed, satellites, total_odometer, partial_odometer, total_hours, is_moving, ignition, inputs, outputs, ad_1, driver_id, message_type_code, hour_offset) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);", Statement.RETURN_GENERATED_KEYS);

            statement.setLong(1, logId);
            statement.setLong(2, asset.getAssetId());
            statement.setLong(3, gpsElement.getUtcTimestamp());
            statement.setDouble(4, gpsElement.getLat());
            statement.setDouble(5, gpsElement.getLng());
            statement.setInt(6, gpsElement.getAltitude());
            statement.setInt(7, gpsElement.getAngle());
            statement.setInt(8, gpsElement.getSpeed());
            statement.setInt(9, gpsElement.getSatellites());

            // A negative reading is treated as absent and stored as SQL NULL; for example
            // getOdometer() returning -1 writes NULL to total_odometer, while 0 is stored as 0.
            double totalOdometer = ioElement.getOdometer();

            if (totalOdometer < 0) {

                statement.setNull(10, Types.DOUBLE);

            } else {

                statement.setDouble(10, totalOdometer);

            }

            double tripOdometer = ioElement.getTripOdometer();

            if (tripOdometer < 0) {

                statement.setNull(11, Types.DOUBLE);

            } else {

                statement.setDouble(11, tripOdometer);

            }

            // The ignition counter is stored in total_hours, with the same rule that a negative
            // value becomes NULL.
            long ignCount = ioElement.getIgnitionCounter();

            if (ignCount < 0) {

                statement.setNull(12, Types.DOUBLE);

            } else {

                statement.setLong(12, ignCount);

            }

            // Movement and ignition status follow the same rule: any value of 0 or more is stored
            // as is, and a negative one becomes NULL.
            int isMoving = ioElement.getMovementStatus();

            if (isMoving < 0) {

                statement.setNull(13, Types.DOUBLE);

            } else {

                statement.setInt(13, isMoving);

            }

            int ignition = ioElement.getIgnitionStatus();

            if (ignition < 0) {

                statement.setNull(14, Types.DOUBLE);

            } else {

                statement.setInt(14, ignition);

            }

            // inputs, outputs, ad_1 and driver_id get no negative check, so whatever the getters
            // return is written unchanged.
            statement.setInt(15, ioElement.getInputs());
            statement.setInt(16, ioElement.getOutputs());
            statement.setInt(17, ioElement.getAd1());
            statement.setLong(18, ioElement.getDriverId());
            statement.setInt(19, messageTypeCode);
            // counterOffset goes to hour_offset.
            statement.setLong(20, counterOffset);

            statement.executeUpdate();

            ResultSet rs = statement.getGeneratedKeys();

            if (rs.next()) {

                gpsLogId = rs.getLong(1);

            }

            // Closing the result set is guarded separately so a close failure does not discard the
            // id already read.
            try {

                rs.close();

            } catch (SQLException rsException) {

                TCPServer.serverLog.logEvent(Level.SEVERE, "ERROR 261 (LogId Close fail): " + rsException.getMessage());

            }

        } catch (SQLException ex) {

            // gpsLogId stays -1 here, and that return value is the only sign of the failure the
            // caller receives.
            TCPServer.serverLog.logEvent(Level.SEVERE, "ERROR 260 (log GPS data fail): " + ex.getMessage());

        } finally {

            try {

                if (statement != null) {

                    statement.close();

                }

            } catch (SQLException s) {

                TCPServer.serverLog.logEvent(Level.SEVERE, "ERROR 262 (Statement close fail): " + s.getMessage());

            }

        }

        return gpsLogId;

    }

    /**
     * Update current asset position.
     *
     * @param gpsElement
     * @param assetId
     * @param ign
     * @param moving
     * @param ignCount
     * @param mileage
     * @param externalPower
     * @param driverId
     * @param inputs
     * @param outputs
     * @param ad1
     * @param updateDriver
     * @param ignCountOffset
     * @return
     */
    public int updateAssetPosition(GpsElementSection gpsElement, long assetId, int ign, int moving, long ignCount, double mileage, int externalPower, long driverId, int inputs, int outputs, int ad1, boolean updateDriver, long ignCountOffset) {

        // Upserts the asset's current position: a new row is inserted, and if the insert collides
        // with an existing unique key MySQL updates that row instead. It returns the affected-row
        // count from MySQL, which is positive when a row was written, or 0 when the statement
        // failed.
        PreparedStatement statement = null;
        int updated = 0;

        try {

            // With updateDriver true both the insert and the update write driver_id; with false
            // the column is left out, so an existing row keeps its driver_id and a new row gets
            // the column's default.
            if (updateDriver) {

                String sql = "INSERT INTO iot_current_locations (asset_id, lat, lng, spd, azimuth, alt, ts, ign, moving, ignition_count, mileage, external_power, inputs, outputs, ad_1, driver_id, ignition_count_offset) ";
                sql += " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";
                sql += " ON DUPLICATE KEY UPDATE lat = ?, lng = ?, spd = ?, azimuth = ?, alt = ?, ts = ?, ign = ?, moving = ?, ignition_count = ?, mileage = ?, external_power = ?, inputs = ?, outputs=?, ad_1=?, driver_id = ?, ignition_count_offset = ?;";

                statement = this.connection.prepareStatement(sql);

                // Indexes 1 to 17 fill the VALUES list including asset_id; the ON DUPLICATE KEY
                // UPDATE part has its own 16 placeholders, so every value except asset_id is bound
                // twice.
                statement.setLong(1, assetId);
                statement.setDouble(2, gpsElement.getLat());
                statement.setDouble(3, gpsElement.getLng());
                statement.setInt(4, gpsElement.getSpeed());
                statement.setInt(5, gpsElement.getAngle());
                statement.setInt(6, gpsElement.getAltitude());
                statement.setLong(7, gpsElement.getUtcTimestamp());
                statement.setInt(8, ign);
                statement.setInt(9, moving);
                statement.setLong(10, ignCount);
                statement.setDouble(11, mileage);
                statement.setInt(12, externalPower);
                statement.setInt(13, inputs);
                statement.setInt(14, outputs);
                statement.setInt(15, ad1);
                statement.setLong(16, driverId);
                statement.setLong(17, ignCountOffset);

                // From here on the same values are bound again for the update part, in the same
                // order as its SET list.
                statement.setDouble(18, gpsElement.getLat());
                statement.setDouble(19, gpsElement.getLng());
                statement.setInt(20, gpsElement.getSpeed());
                statement.setInt(21, gpsElement.getAngle());
                statement.setInt(22, gpsElement.getAltitude());
                statement.setLong(23, gpsElement.getUtcTimestamp());
                statement.setInt(24, ign);
                statement.setInt(25, moving);
                statement.setLong(26, ignCount);
                statement.setDouble(27, mileage);
                statement.setInt(28, externalPower);
                statement.setInt(29, inputs);
                statement.setInt(30, outputs);
                statement.setInt(31, ad1);
                statement.setLong(32, driverId);
                statement.setLong(33, ignCountOffset);

            } else {

                // The 16 insert placeholders are followed by 15 update placeholders, for a total
                // of 31 instead of 33.
                String sql = "INSERT INTO iot_current_locations (asset_id, lat, lng, spd, azimuth, alt, ts, ign, moving, ignition_count, mileage, external_power, inputs, outputs, ad_1, ignition_count_offset)";
                sql += " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";
                sql += " ON DUPLICATE KEY UPDATE lat = ?, lng = ?, spd = ?, azimuth = ?, alt = ?, ts = ?, ign = ?, moving = ?, ignition_count = ?, mileage = ?, external_power = ?, inputs = ?, outputs=?, ad_1=?, ignition_count_offset = ?;";

                statement = this.connection.prepareStatement(sql);

                statement.setLong(1, assetId);
                statement.setDouble(2, gpsElement.getLat());
                statement.setDouble(3, gpsElement.getLng());
                statement.setInt(4, gpsElement.getSpeed());
                statement.setInt(5, gpsElement.getAngle());
                statement.setInt(6, gpsElement.getAltitude());
                statement.setLong(7, gpsElement.getUtcTimestamp());
                statement.setInt(8, ign);
                statement.setInt(9, moving);
                statement.setLong(10, ignCount);
                statement.setDouble(11, mileage);
                statement.setInt(12, externalPower);
                statement.setInt(13, inputs);
                statement.setInt(14, outputs);
                statement.setInt(15, ad1);
                // Without driver_id, ignCountOffset moves to index 16 and the update part starts
                // at 17.
                statement.setLong(16, ignCountOffset);

                statement.setDouble(17, gpsElement.getLat());
                statement.setDouble(18, gpsElement.getLng());
                statement.setInt(19, gpsElement.getSpeed());
                statement.setInt(20, gpsElement.getAngle());
                statement.setInt(21, gpsElement.getAltitude());
                statement.setLong(22, gpsElement.getUtcTimestamp());
                statement.setInt(23, ign);
                statement.setInt(24, moving);
                statement.setLong(25, ignCount);
                statement.setDouble(26, mileage);
                statement.setInt(27, externalPower);
                statement.setInt(28, inputs);
                statement.setInt(29, outputs);
                statement.setInt(30, ad1);
                statement.setLong(31, ignCountOffset);

            }

            updated = statement.executeUpdate();

        } catch (SQLException ex) {

            // SQLState 45000 is the generic state raised by a SIGNAL statement; the code treats it
            // as the database rejecting a position older than the stored one and logs it only at
            // FINE, while any other error is logged as a warning.
            if (ex.getSQLState().equals("45000")) {

                TCPServer.serverLog.logEvent(Level.FINE, "270 (Current position is older than previous): " + ex.getMessage());

            } else {

                TCPServer.serverLog.logEvent(Level.WARNING, "271 (Persist ignition fail): " + ex.getMessage());

            }

        } finally {

            try {

                if (statement != null) {

                    statement.close();

                }

            } catch (SQLException s) {

                TCPServer.serverLog.logEvent(Level.SEVERE, "ERROR 272 (Persist ignition statement close fail): " + s.getMessage());

            }

        }

        return updated;

    }

    /**
     * Capturar el evento.
     *
     * @param eventId
     * @param logGpsDataId
     * @return
     */
    public long persistEvent(int eventId, long logGpsDataId) {

        // Inserts one event row linked to a GPS record, with is_event fixed to 1 in the SQL, and
        // returns the generated id, or -1.
        PreparedStatement statement = null;
        long ioLogId = -1;
        try {

            statement = this.connection.prepareStatement("INSERT INTO iot_log_io_teltonika (log_gps_data_id,element_id,is_event) VALUES (?,?,1);", Statement.RETURN_GENERATED_KEYS);

            statement.setLong(1, logGpsDataId);
            statement.setInt(2, eventId);

            statement.executeUpdate();

            ResultSet rs = statement.getGeneratedKeys();

            if (rs.next()) {

                ioLogId = rs.getLong(1);

                try {

                    rs.close();

                } catch (SQLException closeException) {

                    // Close failures are written both to java.util.logging and to the server log.
                    Logger.getLogger(Persistor.class.getName()).log(Level.SEVERE, null, closeException);

                    TCPServer.serverLog.logEvent(Level.SEVERE, "ERROR 282 (Persist event insert rs close fail): " + closeException.getMessage());

                }

            }

        } catch (SQLException ex) {

            TCPServer.serverLog.logEvent(Level.SEVERE, "ERROR 280 (Persist event insert fail): " + ex.getMessage());

        } finally {

            try {

                if (statement != null) {

                    statement.close();

                }

            } catch (SQLException s) {

                TCPServer.serverLog.logEvent(Level.SEVERE, "ERROR 281 (Persist event statement close fail): " + s.getMessage());

            }

        }

        return ioLogId;

    }

    /**
     * Buscar el ID vinculado al IMEI que llega.
     *
     * @param imei
     * @return iotDeviceId id vinculado al IMEI
     */
    private long getDeviceIdFromImei(String imei) {

        // Looks up the device id for an imei and returns -1 when no row matches or the query
        // fails.
        PreparedStatement getDeviceStatement = null;
        long deviceId = -1;

        try {

            getDeviceStatement = this.connection.prepareStatement("SELECT iot_device_id FROM iot_devices WHERE imei = ?");
            getDeviceStatement.setString(1, imei);

            ResultSet rs = getDeviceStatement.executeQuery();

            // Only the first matching row is read if several devices share the imei.
            if (rs.next()) {

                deviceId = rs.getLong("iot_device_id");

            }

            try {
                rs.close();
            } catch (SQLException ex) {

                TCPServer.serverLog.logEvent(Level.SEVERE, "ERROR DB.031 (Resultset Close fail) " + ex.getMessage());

            }

        } catch (SQLException s) {

            TCPServer.serverLog.logEvent(Level.SEVERE, "ERROR DB.031 (Get device id fail) " + s.getMessage());

        } finally {

            try {

                if (getDeviceStatement != null) {

                    getDeviceStatement.close();

                }

            } catch (SQLException s) {

                TCPServer.serverLog.logEvent(Level.SEVERE, "ERROR DB.032 (Close statement fail) " + s.getMessage());

            }

        }

        // Logged after every lookup, so a failed or empty lookup shows up as id -1.
        TCPServer.serverLog.logEvent(Level.INFO, "Previously assigned id for imei " + imei + " is " + deviceId);

        return deviceId;

    }

    /**
     * Crear nuevo dispositivo IoT
     *
     * @param imei
     * @return iotDeviceId id creado
     */
    private long persistNewIotDevice(String imei) {

        // Creates a device row for the imei and returns its generated id. When the insert fails,
        // for instance because the schema rejects a second row for the same imei, it falls back to
        // looking up the existing id.
        long deviceId = -1;
        PreparedStatement newDeviceStatement = null;

        try {

            newDeviceStatement = this.connection.prepareStatement("INSERT INTO iot_devices (imei) VALUES (?);", Statement.RETURN_GENERATED_KEYS);

            newDeviceStatement.setString(1, imei);

            newDeviceStatement.executeUpdate();

            ResultSet rs = newDeviceStatement.getGeneratedKeys();

            if (rs.next()) {

                deviceId = rs.getLong(1);

            }
            try {
                rs.close();
            } catch (SQLException closeFail) {

                TCPServer.serverLog.logEvent(Level.SEVERE, "ERROR DB.021 (Close resultset fail) " + closeFail.getMessage());

            }

        } catch (SQLException insertException) {

            TCPServer.serverLog.logEvent(Level.SEVERE, "ERROR DB.020 (Persist new device insert fail) " + insertException.getMessage());

            // If this lookup also finds nothing, deviceId comes back as -1.
            deviceId = getDeviceIdFromImei(imei);
        } finally {

            try {

                if (newDeviceStatement != null) {

                    newDeviceStatement.close();

                }

            } catch (SQLException s) {

                TCPServer.serverLog.logEvent(Level.SEVERE, "ERROR DB.022 (Persist close statement fail) " + s.getMessage());

            }

        }

        return deviceId;

    }

    /**
     * Almacenar nuevos assets.
     *
     * @param imei
     * @return assetId de un nuevo asset
     */
    private long persistNewAsset(String imei) {

        // Creates the device first and then an asset row that points to it. The result is the new
        // asset id, 0 when no key comes back, or -1 when the insert fails. A device id of -1 from
        // persistNewIotDevice is written to iot_device_id unchanged.
        long assetId = 0;
        PreparedStatement newAssetStatement = null;
        long deviceId = persistNewIotDevice(imei);

        try {

            // activo is fixed to 1 in the SQL, and the imei doubles as the asset name.
            newAssetStatement = this.connection.prepareStatement("INSERT INTO assets (iot_device_id, asset_name, asset_type_id, org_id, asset_container_id,activo) VALUES (?,?,?,?,?,1);", Statement.RETURN_GENERATED_KEYS);

            newAssetStatement.setLong(1, deviceId);
            newAssetStatement.setString(2, imei);
            newAssetStatement.setInt(3, 2); //Asset type
            newAssetStatement.setInt(4, 4); //Organization ID
            newAssetStatement.setInt(5, 200); //Asset Container

            newAssetStatement.executeUpdate();

            ResultSet rs = newAssetStatement.getGeneratedKeys();

            if (rs.next()) {

                assetId = rs.getLong(1);
                try {
                    rs.close();
                } catch (SQLException s) {

                    // Code 300 here covers only a failure to close the result set; the insert has
                    // already succeeded.
                    TCPServer.serverLog.logEvent(Level.SEVERE, "ERROR 300 (Persist new asset insert fail): " + s.getMessage());

                }

            } else {

                // Reached when the insert ran but returned no generated key; the method then
                // returns 0, not -1.
                TCPServer.serverLog.logEvent(Level.SEVERE, "WARNING 301 (Persist new asset autoinc fail): ");

                assetId = 0;

            }

        } catch (SQLException ex) {

            assetId = -1;

            TCPServer.serverLog.logEvent(Level.SEVERE, "ERROR 302 (Persist new asset insert fail): " + ex.getMessage());

        } finally {

            try {

                if (newAssetStatement != null) {

                    newAssetStatement.close();

                }

            } catch (SQLException s) {

                TCPServer.serverLog.logEvent(Level.SEVERE, "ERROR 303 (Persist new device insert fail): " + s.getMessage());

            }

        }

        return assetId;

    }

    /**
     * Buscar assets por IMEI
     *
     * @param imei
     * @return Asset
     */
    public Asset getAssetFromImei(String imei) {

        // Returns a non-null Asset in every path: the stored asset when the imei is known, a newly
        // created one with placeholder values when it is not, and an Asset untouched since new
        // Asset() when the query fails.
        PreparedStatement statement = null;
        Asset asset = new Asset();

        try {

            // The inner join means an asset is only found through its device's imei; the left
            // joins let an asset without an organization or current location still match, and
            // their NULL columns read back as 0 from getLong and getInt and as null from
            // getString.
            statement = this.connection.prepareStatement("SELECT a.asset_id, a.asset_name, a.matricula, a.org_id, a.iot_device_id, a.gateway_api_mask, a.hour_count_offset, mileage_offset, o.org_name,  l.ignition_count, l.driver_id, l.ts, a.max_allowed_speed FROM assets a JOIN iot_devices i ON a.iot_device_id = i.iot_device_id LEFT JOIN organizations o ON o.org_id = a.org_id LEFT JOIN iot_current_locations l ON l.asset_id = a.asset_id WHERE imei = ?");

            statement.setString(1, imei);

            ResultSet rs = statement.executeQuery();

            // Only the first row is used if the imei matches several assets.
            if (rs.next()) {

                asset.setAssetId(rs.getLong("asset_id"));
                asset.setAssetName(rs.getString("asset_name"));
                asset.setOrgId(rs.getInt("org_id"));
                asset.setIotDeviceId(rs.getLong("iot_device_id"));
                asset.setGatewayApiMask(rs.getInt("gateway_api_mask"));
                asset.setMatricula(rs.getString("matricula"));
                asset.setOrgName(rs.getString("org_name"));
                asset.setIgnitionCounterOffset(rs.getLong("hour_count_offset"));
                asset.setMileageOffset(rs.getDouble("mileage_offset"));
                asset.setLastIgnitionCounter(rs.getLong("ignition_count"));
                asset.setDriverId(rs.getLong("driver_id"));
                asset.setLastTimestamp(rs.getLong("ts"));
                // max_allowed_speed is copied only here; the new-asset branch below leaves it as
                // the Asset constructor set it.
                asset.setMaxAllowedSpeed(rs.getInt("max_allowed_speed"));

            } else {

                // An unknown imei creates a device and an asset on the spot, so the first message
                // from a new device registers it; the id is 0 or -1 if that creation failed.
                long assetId = persistNewAsset(imei);

                asset.setAssetId(assetId);
                asset.setAssetName(imei);
                asset.setOrgId(0);
                // iotDeviceId is set to 0 here, not to the id that persistNewIotDevice created.
                asset.setIotDeviceId(0);
                asset.setGatewayApiMask(0);
                asset.setMatricula("-");
                asset.setOrgName("-");
                asset.setIgnitionCounterOffset(0);
                asset.setMileageOffset(0);
                asset.setLastIgnitionCounter(0);
                asset.setDriverId(0);
                asset.setLastTimestamp(0);
            }
            try {

                rs.close();

            } catch (SQLException rsCloseException) {

                TCPServer.serverLog.logEvent(Level.SEVERE, "ERROR DB.010 (getAssetFromImei): " + rsCloseException.getMessage());

            }

        } catch (SQLException sqlException) {

            TCPServer.serverLog.logEvent(Level.SEVERE, "ERROR DB.011 (getAssetFromImei): " + sqlException.getMessage());

        } finally {

            try {

                if (statement != null) {

                    statement.close();
                }

            } catch (SQLException statementCloseException) {

                TCPServer.serverLog.logEvent(Level.SEVERE, "ERROR DB.012 (getAssetFromImei): " + statementCloseException.getMessage());

            }

        }

        return asset;

    }

    /**
     * Obtener los comandos que esten pendientes.
     *
     * @param imei
     * @return Comandos disponibles
     */
    public ArrayList<Command> getPendingCommands(String imei) {

        // Returns the commands for the imei that still have retries left and whose retry gap has
        // passed since the last send; the list is empty when none qualify or when the query fails.
        PreparedStatement statement = null;
        ArrayList<Command> pendingCommands = new ArrayList<>();

        try {

            // The gap test is strict and uses the database clock: with last_sending_ts 1000 and
            // retry_gap 60 the command qualifies only once UNIX_TIMESTAMP(NOW()) reaches 1061.
            statement = this.connection.prepareStatement("SELECT * FROM iot_commands WHERE imei = ? AND retries_left > 0 AND (last_sending_ts + retry_gap < unix_timestamp(now()));");
            statement.setString(1, imei);

            ResultSet rs = statement.executeQuery();
            long commandId;
            String commandBody;
            Command command;

            while (rs.next()) {
                // Each row has its own try, so a row that cannot be read is logged and skipped
                // while the remaining rows are still collected.
                try {
                    commandId = rs.getLong("command_id");
                    commandBody = rs.getString("command_body");

                    command = new Command();
                    command.setCommandBody(commandBody);
                    command.setCommandId(commandId);

                    pendingCommands.add(command);
                } catch (SQLException sqlException) {

                    TCPServer.serverLog.logEvent(Level.SEVERE, "ERROR 320 (getPendingCommands fail): " + sqlException.getMessage());

                }

            }

            rs.close();

        } catch (SQLException ex) {

            TCPServer.serverLog.logEvent(Level.SEVERE, "ERROR 321 (getPendingCommands fail): " + ex.getMessage());

        } finally {
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (SQLException e) {
                TCPServer.serverLog.logEvent(Level.SEVERE, "ERROR 322 (getPendingCommands fail): " + e.getMessage());
            }
        }

        return pendingCommands;

    }

    /**
     * Persistir los viajes.
     *
     * @param gps
     * @param gpsLogId
     * @param assetId
     * @param tripOdometer
     * @param odometer
     * @param ignCounter
     * @param entryType
     * @return
     */
    public long persistTrip(GpsElementSection gps, long gpsLogId, long assetId, double tripOdometer, double odometer, long ignCounter, int entryType) {

        // Inserts one trip row linked to a GPS record and returns the generated id, or -1 both on
        // failure and when no key comes back.
        PreparedStatement newTripStatement = null;
        long tripId = -1;

        try {

            newTripStatement = this.connection.prepareStatement("INSERT INTO iot_log_trips (log_gps_data_id, asset_id, event_timestamp,  lat, lng, trip_odometer, ign_counter, entry_type, odometer) VALUES (?,?,?,?,?,?,?,?,?);", Statement.RETURN_GENERATED_KEYS);

            newTripStatement.setLong(1, gpsLogId);
            newTripStatement.setLong(2, assetId);
            newTripStatement.setLong(3, gps.getUtcTimestamp());
            newTripStatement.setDouble(4, gps.getLat());
            newTripStatement.setDouble(5, gps.getLng());
            newTripStatement.setDouble(6, tripOdometer);
            newTripStatement.setLong(7, ignCounter);
            // entryType is stored as given in entry_type; this method does not check its value.
            newTripStatement.setInt(8, entryType);
            newTripStatement.setDouble(9, odometer);

            newTripStatement.executeUpdate();

            ResultSet rs = newTripStatement.getGeneratedKeys();

            if (rs.next()) {

                tripId = rs.getLong(1);

            } else {

                TCPServer.serverLog.logEvent(Level.SEVERE, "WARNING 330 (Persist trip fail)");

            }

            rs.close();

        } catch (SQLException ex) {

            // The exception message is not included in this log line.
            TCPServer.serverLog.logEvent(Level.SEVERE, "WARNING 331 (Persist trip fail)");

        } finally {

            try {

                if (newTripStatement != null) {

                    newTripStatement.close();

                }

            } catch (SQLException statementCloseError) {

                TCPServer.serverLog.logEvent(Level.SEVERE, "WARNING 333 (Persist trip fail)");

            }

        }

        return tripId;

    }

    /**
     * Marcar el envío del comando: actualiza la hora de envío y descuenta un reintento.
     *
     * @param command
     */
    public void markCommandSending(Command command) {

        // Works together with getPendingCommands: setting last_sending_ts from the database clock
        // hides the command until retry_gap seconds have passed, and each send lowers
        // retries_left, so a command with 3 retries is offered at most three times.
        PreparedStatement statement = null;

        try {

            // Both timestamps come from NOW() on the database server, so the gap check compares
            // times from one clock whatever the application host's clock says.
            statement = this.connection.prepareStatement("UPDATE iot_commands SET last_sending_ts = UNIX_TIMESTAMP(NOW()), retries_left = retries_left-1 WHERE command_id = ?;");

            statement.setLong(1, command.getCommandId());
            statement.executeUpdate();

        } catch (SQLException ex) {

            TCPServer.serverLog.logEvent(Level.SEVERE, "WARNING 340 (Persist IOT COMMAND SENDING)");

        } finally {

            try {

                if (statement != null) {

                    statement.close();

                }

            } catch (SQLException e) {

                TCPServer.serverLog.logEvent(Level.SEVERE, "WARNING 341 (Persist IOT COMMAND Statement close problem)");

            }

        }

    }

    /**
     * Persistir un evento de idling.
     *
     * @param gps
     * @param gpsLogId
     * @param assetId
     * @param idlingType
     * @param ignCounter
     * @return idling_id
     */
    public long persistIdling(GpsElementSection gps, long gpsLogId, long assetId, int idlingType, long ignCounter) {

        // Inserts one idling row and returns the generated id, 0 when no key comes back, or -1
        // when the insert fails.
        PreparedStatement idlingStatement = null;
        long idlingId = -1;

        try {

            idlingStatement = this.connection.prepareStatement("INSERT INTO iot_log_idling (log_gps_data_id, asset_id, event_timestamp,  lat, lng, idling, ign_counter) VALUES (?,?,?,?,?,?,?);", Statement.RETURN_GENERATED_KEYS);

            idlingStatement.setLong(1, gpsLogId);
            idlingStatement.setLong(2, assetId);
            idlingStatement.setLong(3, gps.getUtcTimestamp());
            idlingStatement.setDouble(4, gps.getLat());
            idlingStatement.setDouble(5, gps.getLng());
            idlingStatement.setInt(6, idlingType);
            idlingStatement.setLong(7, ignCounter);

            // executeLargeUpdate returns the count as a long; the count is not used, only the
            // generated key is read.
            idlingStatement.executeLargeUpdate();

            ResultSet rs = idlingStatement.getGeneratedKeys();

            if (rs.next()) {

                idlingId = rs.getLong(1);

            } else {

                idlingId = 0;

            }

            try {

                rs.close();

            } catch (SQLException resultSetCloseError) {

                TCPServer.serverLog.logEvent(Level.WARNING, "DB.ERROR: No se puede cerrar Resultset (Persist Iddling)");

            }

        } catch (SQLException ex) {

            TCPServer.serverLog.logEvent(Level.WARNING, "DB.ERROR: No se puede persistir (Persist Iddling)");

        } finally {

            try {
                if (idlingStatement != null) {
                    idlingStatement.close();
                }
            } catch (SQLException statementCloseError) {
                TCPServer.serverLog.logEvent(Level.WARNING, "DB.ERROR: No se puede cerrar Statement (Persist Iddling)");
            }

        }

        return idlingId;

    }

    /**
     * Insertar posición (IMM)
     *
     * @param gpsElement
     * @param assetId
     * @param matricula
     * @param orgName
     * @return
     */
    public int appendIMMPositions(GpsElementSection gpsElement, long assetId, String matricula, String orgName) {

        // Appends a position row on every call, with no upsert, so repeated calls give repeated
        // rows; the result is the affected-row count, or 0 on failure.
        PreparedStatement statement = null;
        int updated = 0;

        try {

            // The organization name is stored in the cli column and the plate in matricula;
            // altitude is not stored here.
            String sql = "INSERT INTO iot_imm_locations (asset_id, lat, lng, spd, azimuth, ts, matricula, cli) VALUES (?,?,?,?,?,?,?,?) ";
            statement = this.connection.prepareStatement(sql);

            statement.setLong(1, assetId);
            statement.setDouble(2, gpsElement.getLat());
            statement.setDouble(3, gpsElement.getLng());
            statement.setInt(4, gpsElement.getSpeed());
            statement.setInt(5, gpsElement.getAngle());
            statement.setLong(6, gpsElement.getUtcTimestamp());
            statement.setString(7, matricula);
            statement.setString(8, orgName);

            updated = statement.executeUpdate();

        } catch (SQLException ex) {

            // The failure log includes the plate and the coordinates with their timestamp, so the
            // lost position can be identified.
            TCPServer.serverLog.logEvent(Level.SEVERE, "Error 370 al persistir posición (IMM), Matrícula: " + matricula + ", Coords: (" + gpsElement.getLat() + "," + gpsElement.getLng() + "," + gpsElement.getUtcTimestamp() + ")");

        } finally {

            try {

                if (statement != null) {

                    statement.close();

                }

            } catch (SQLException s) {

                TCPServer.serverLog.logEvent(Level.SEVERE, "Error 371 (Persist IMM statement close)");

            }

        }

        return updated;

    }

    /**
     * Guardar la hora del último mensaje del dispositivo.
     *
     * @param imei
     * @param currentTs
     * @return success
     */
    public boolean persistMessageTs(String imei, long currentTs) {

        // Stores the last-message time on the device row; the result is true only when a row was
        // updated, so an unknown imei gives false with no error logged.
        PreparedStatement statement = null;
        int updated = 0;

        try {

            // LIMIT 1 caps the update at one row even if several devices share the imei.
            String sql = "UPDATE iot_devices SET last_message_ts = ? WHERE imei = ? LIMIT 1";
            statement = this.connection.prepareStatement(sql);

            statement.setLong(1, currentTs);
            statement.setString(2, imei);

            updated = statement.executeUpdate();

        } catch (SQLException ex) {

            TCPServer.serverLog.logEvent(Level.SEVERE, "Error 360 (Persist LastMessage)");

        } finally {

            try {

                if (statement != null) {

                    statement.close();

                }

            } catch (SQLException s) {

                TCPServer.serverLog.logEvent(Level.SEVERE, "Error 361 (Persist LastMessage)");

            }

        }

        // false covers both a failed statement and an imei with no matching row.
        if (updated > 0) {

            return true;

        } else {

            return false;

        }

    }

    /**
     * Obtener las estadísticas de la velocidad.
     *
     * @param assetId
     * @param baseSpeed
     * @param openingEvent
     * @param currentTs
     * @return
     */
    private SpeedStatistic getSpeedingStatistic(long assetId, int baseSpeed, SpeedingEvent openingEvent, long currentTs) {

        // Built before the query, so the caller gets a statistic even with no opening event or a
        // failed query. Query errors below are logged, and any speeds added before the failure
        // stay in the result.
        SpeedStatistic sStat = new SpeedStatistic(baseSpeed);

        // The window query runs only when an opening event exists; otherwise the statistic holds
        // just the base speed.
        if (openingEvent != null) {

            // BETWEEN is inclusive at both ends: with the opening event at 1000 and currentTs
            // 1060, readings stamped 1000 and 1060 are both counted.
            String statQuery = "SELECT speed FROM iot_log_gps_data g WHERE asset_id = ? AND g.utc_timestamp BETWEEN ? AND ?;";

            try {

                // A failure while preparing goes to the outer catch; once prepared, the inner
                // finally closes the statement and ignores a close error.
                PreparedStatement statement = this.connection.prepareStatement(statQuery);

                statement.setLong(1, assetId);
                statement.setLong(2, openingEvent.getSpeedingEventTimestamp());
                statement.setLong(3, currentTs);

                try {

                    ResultSet rs = statement.executeQuery();

                    while (rs.next()) {
                        // Each logged speed in the window is added to the statistic that was
                        // seeded with baseSpeed.
                        sStat.addSpeed(rs.getInt("speed"));
                    }

                    rs.close();

                } catch (SQLException e) {
                    TCPServer.serverLog.logEvent(Level.SEVERE, "Error 382 (Speeding statistic query fail): " + e.getMessage());
                } finally {
                    try {
                        statement.close();
                    } catch (SQLException e) {
                    }
                }

            } catch (SQLException e) {
                TCPServer.serverLog.logEvent(Level.SEVERE, "Error 382 (Speeding statistic query fail): " + e.getMessage());
            }

        }

        return sStat;

    }

    /**
     * Obtener el último evento de apertura de velocidad
     *
     * @param assetId
     * @return
     */
    private SpeedingEvent getLastOpenSpeeding(long assetId) {

        // event_id 1 marks an opening event, while persistOverspeeding writes 0 for a closing
        // event and calls this lookup when it does so.
        return getLastSpeedingEvent(assetId, 1);

    }

    /**
     * Obtener evento de velocidad o apertura o cerrado.
     *
     * @param assetId
     * @param eventId (0,1)
     * @return
     */
    private SpeedingEvent getLastSpeedingEvent(long assetId, int eventId) {

        // Returns the newest overspeeding row for the asset with the given event_id, or null when
        // none exists or the query fails.
        PreparedStatement statement = null;
        ResultSet resultSet = null;

        SpeedingEvent sEvt;

        try {

            // Ordering by event_timestamp descending with LIMIT 0,1 keeps only the newest row;
            // rows that share a timestamp come back in no defined order.
            String statQuery = "SELECT * FROM iot_log_overspeeding WHERE asset_id = ? AND event_id = ? ORDER by event_timestamp DESC LIMIT 0,1;";

            statement = this.connection.prepareStatement(statQuery);

            statement.setLong(1, assetId);
            statement.setLong(2, eventId);

            resultSet = statement.executeQuery();

            if (resultSet.next()) {

                sEvt = new SpeedingEvent();
                sEvt.setSpeedingEventId(resultSet.getLong("overspeed_id"));
                sEvt.setSpeedingEventTimestamp(resultSet.getLong("event_timestamp"));

            } else {

                sEvt = null;

            }

        } catch (SQLException ex) {

            if (resultSet != null) {
                try {
                    resultSet.close();
                } catch (SQLException e) {
                }
            }

            // Any query error is reported to the caller only as null; nothing is logged here.
            sEvt = null;

        } finally {
            try {

                if (statement != null) {

                    statement.close();

                }

            } catch (SQLException e) {
            }
        }

        return sEvt;

    }

    /**
     * Persistir los eventos de velocidad
     *
     * @param gps
     * @param gpsDataLogId
     * @param assetId
     * @param mileage
     * @param eventId
     * @return
     */
    public boolean persistOverspeeding(GpsElementSection gps, long gpsDataLogId, long assetId, double mileage, int eventId) {

        TCPServer.serverLog.logEvent(Level.INFO, "Persisting O/S (ASSET: " + assetId + ", speed: " + gps.getSpeed());

        PreparedStatement speedingStatement = null;
        int updated = 0;

        try {

            // Eleven placeholders; the first eight are bound directly, and max_speed, avg_speed
            // and related_id are bound in the branches below depending on the event kind.
            String overspeedQuery = "INSERT INTO iot_log_overspeeding (log_gps_data_id, asset_id, event_timestamp, lat, lng, speed, odometer,event_id,max_speed,avg_speed,related_id) VALUES (?,?,?,?,?,?,?,?,?,?,?)";

            speedingStatement = this.connection.prepareStatement(overspeedQuery);

            speedingStatement.setLong(1, gpsDataLogId);
            speedingStatement.setLong(2, assetId);
            speedingStatement.setLong(3, gps.getUtcTimestamp());
            speedingStatement.setDouble(4, gps.getLat());
            speedingStatement.setDouble(5, gps.getLng());
            speedingStatement.setInt(6, gps.getSpeed());
            speedingStatement.setDouble(7, mileage);
            speedingStatement.setInt(8, eventId);

            // A closing event gets the statistics of its opening event
            if (eventId == 0) {

                // The opening taken is the newest row with event_id 1 for this asset, whether or
                // not a closing row has already been written for it.
                SpeedingEvent sEvt = getLastOpenSpeeding(assetId);

                if (sEvt != null) {

                    // Worked case: an opening at 1000 and a closing at 1060 with speed 95 produce
                    // a statistic seeded with 95 plus every speed logged for the asset from 1000
                    // to 1060.
                    SpeedStatistic sStat = getSpeedingStatistic(assetId, gps.getSpeed(), sEvt, gps.getUtcTimestamp());

                    speedingStatement.setInt(9, sStat.getMaxSpeed());
                    speedingStatement.setInt(10, sStat.getAvgSpeed());
                    // related_id links the closing row to the overspeed_id of its opening row.
                    speedingStatement.setLong(11, sEvt.getSpeedingEventId());

                } else {

                    // A closing event with no opening row stores zeros for the statistics and for
                    // the link.
                    speedingStatement.setInt(9, 0);
                    speedingStatement.setInt(10, 0);
                    speedingStatement.setInt(11, 0);

                }

            } else {

                // Opening events store zeros; their statistics are computed only when the closing
                // event arrives.
                speedingStatement.setInt(9, 0);
                speedingStatement.setInt(10, 0);
                speedingStatement.setInt(11, 0);

            }

            updated = speedingStatement.executeUpdate();

        } catch (SQLException ex) {

            TCPServer.serverLog.logEvent(Level.SEVERE, "Error 380 (Overspeeding)");

        } finally {

            try {
                if (speedingStatement != null) {
                    speedingStatement.close();
                }
            } catch (SQLException s) {

                TCPServer.serverLog.logEvent(Level.SEVERE, "Error 381 (Overspeedind statement close)");

            }

        }

        if (updated > 0) {

            return true;

        } else {

            return false;

        }

    }

    /**
     * Obtener el ID del conductor desde su tag RFID
     *
     * @param tagId
     * @return
     */
    public long getDriverIdFromTagId(String tagId) {

        // Returns the driver id for an RFID tag, or -1 when the tag is unknown or the query fails.
        // It runs on the connection of TCPServer.persistor, which is this object's own connection
        // only when this instance is the one stored there.
        long driverId = -1;
        PreparedStatement statement = null;

        try {

            // LIMIT 0,1 keeps only the first matching driver when several share a tag.
            statement = TCPServer.persistor.getStatement("SELECT driver_id FROM drivers WHERE tag_id = ? LIMIT 0,1;");

            statement.setString(1, tagId);

            ResultSet rs = statement.executeQuery();

            if (rs.next()) {

                driverId = rs.getLong("driver_id");

            }

            rs.close();

        } catch (SQLException s) {

            TCPServer.serverLog.logEvent(Level.SEVERE, "Error 390 (Driver ID)");

        } finally {

            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (SQLException s) {

                TCPServer.serverLog.logEvent(Level.SEVERE, "Error 391 (Driver ID)");

            }

        }

        return driverId;

    }

    /**
     * Persistir un evento del inmovilizador
     *
     * @param gps
     * @param logGpsDataId
     * @param assetId
     * @param authorized
     * @param driverId
     * @param tagId
     */
    public void persistImmobilizerEvent(GpsElementSection gps, long logGpsDataId, long assetId, int authorized, long driverId, String tagId) {

        // Inserts one immobilizer row through TCPServer.persistor's connection; failures are only
        // logged, and nothing is returned.
        PreparedStatement statement = null;

        try {

            statement = TCPServer.persistor.getStatement("INSERT INTO iot_log_immobilizer (log_gps_data_id, asset_id, driver_id, tag_id, event_timestamp,authorized) VALUES (?,?,?,?,?,?);");

            statement.setLong(1, logGpsDataId);
            statement.setLong(2, assetId);
            statement.setLong(3, driverId);
            statement.setString(4, tagId);
            statement.setLong(5, gps.getUtcTimestamp());
            // authorized is stored as the int passed in, with no check on its value.
            statement.setInt(6, authorized);

            statement.executeUpdate();

        } catch (SQLException e) {

            TCPServer.serverLog.logEvent(Level.SEVERE, "Error 400 (ImmobilizerEvent)");

        } finally {

            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (SQLException e) {

                TCPServer.serverLog.logEvent(Level.SEVERE, "Error 401 (Driver ID)");
            }

        }

    }

    /**
     * Obtener el último evento del inmovilizador (conductor actual) de ese asset.
     *
     * @param assetId
     * @return
     */
    public immobilizerEvent getCurrentDriver(long assetId) {

        // Returns the newest immobilizer row for the asset as an immobilizerEvent, or null when
        // there is none or the query fails; the event's public fields are filled directly from the
        // columns.
        PreparedStatement stmt = null;
        immobilizerEvent event = null;
        ResultSet rs = null;

        try {

            // Ordering by event_timestamp descending with LIMIT 0,1 makes the newest entry define
            // the current driver.
            stmt = TCPServer.persistor.getStatement("SELECT * FROM iot_log_immobilizer WHERE asset_id = ? ORDER BY event_timestamp DESC LIMIT 0,1;");

            stmt.setLong(1, assetId);

            rs = stmt.executeQuery();

            if (rs.next()) {

                event = new immobilizerEvent();

                event.assetId = rs.getLong("asset_id");
                event.logGpsDataId = rs.getLong("log_gps_data_id");
                event.immobilizerLogId = rs.getLong("immobililizer_log_id");
                event.driverId = rs.getLong("driver_id");
                event.tagId = rs.getString("tag_id");
                event.eventTimestamp = rs.getLong("event_timestamp");
                event.authorized = rs.getInt("authorized");

            }

            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException sqlE) {

                TCPServer.serverLog.logEvent(Level.SEVERE, "Error 412 (GET Current Driver)");

            }

        } catch (SQLException ex) {

            TCPServer.serverLog.logEvent(Level.SEVERE, "Error 410 (GET Current Driver)");

        } finally {

            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException sqlE) {

                TCPServer.serverLog.logEvent(Level.SEVERE, "Error 411 (GET Current Driver)");

            }

        }

        return event;

    }

    /**
     * Actualizar el offset en la tabla de assets.
     *
     * @param assetId
     * @param ignCounterOffset
     * @return
     * @throws java.sql.SQLException
     */
    public boolean persistIgnitionCounterOffset(long assetId, long ignCounterOffset) throws SQLException {

        // Sets the asset's hour count offset and returns true only when exactly one row was
        // changed. Every SQLException is caught inside, although the signature still makes callers
        // handle one.
        PreparedStatement statement = null;
        boolean updated = false;

        try {

            statement = this.connection.prepareStatement("UPDATE assets SET hour_count_offset = ? WHERE asset_id = ? LIMIT 1;");

            statement.setLong(1, ignCounterOffset);
            statement.setLong(2, assetId);

            // LIMIT 1 caps the count at one, so false means no row matched or the statement
            // failed.
            updated = (statement.executeUpdate() == 1);

        } catch (SQLException sqlException) {

            TCPServer.serverLog.logEvent(Level.SEVERE, "Error 420 (Update Ign Count error)" + sqlException.getMessage());

        } finally {

            try {

                if (statement != null) {
                    statement.close();
                }

            } catch (SQLException ex) {

                TCPServer.serverLog.logEvent(Level.SEVERE, "Error 421 (Update Ign Count error) " + ex.getMessage());

            }

        }

        return updated;

    }

    /**
     * Obtener el contador actual de horas.
     *
     * @param assetId
     * @return
     */
    public IgnitionCount getCurrentHourCount(long assetId) {
        // Returns the newest hour-counter row for the asset, or null when none exists or the query
        // fails.
        PreparedStatement statement = null;
        IgnitionCount ignCnt = null;

        try {

            // Rows with the same timestamp are ordered by hour_count plus hour_offset; for two
            // rows at 500 holding (100, 20) and (110, 0), the sums 120 and 110 make the first row
            // win.
            String query = "SELECT `utc_timestamp`,hour_count,hour_offset FROM iot_log_hours WHERE asset_id = ? ORDER BY `utc_timestamp` DESC, (hour_count+hour_offset) DESC LIMIT 0,1;";
            statement = this.connection.prepareStatement(query);

            statement.setLong(1, assetId);

            ResultSet rs = statement.executeQuery();

            if (rs.next()) {

                ignCnt = new IgnitionCount();
                // The three values are copied directly into the public fields of the
                // IgnitionCount.
                ignCnt.timestamp = rs.getLong("utc_timestamp");
                ignCnt.ignitionCount = rs.getLong("hour_count");
                ignCnt.ignitionCountOffset = rs.getLong("hour_offset");
            }

            rs.close();

        } catch (SQLException e) {

            TCPServer.serverLog.logEvent(Level.SEVERE, "Error 600 (GET current Hour Count)" + e.getMessage());

        } finally {

            try {

                if (statement != null) {
                    statement.close();
                }

            } catch (SQLException s) {
                TCPServer.serverLog.logEvent(Level.SEVERE, "Error 601 (GET current Hour Count)" + s.getLocalizedMessage());
            }
        }

        return ignCnt;

    }

}
