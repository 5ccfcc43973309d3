-- Tables, keys and trigger that persistence/Persistor.java's statements need.
-- Times are epoch seconds. Safe to load again: nothing that exists is dropped.

CREATE TABLE IF NOT EXISTS iot_log_raw (
    log_id BIGINT AUTO_INCREMENT PRIMARY KEY,
    rcv_timestamp BIGINT,
    raw_msg BLOB,
    source_ip VARCHAR(45),
    bytes_red INT,
    origin VARCHAR(64),
    server_signature VARCHAR(32),
    imei VARCHAR(32)
);

CREATE TABLE IF NOT EXISTS iot_log_hours (
    asset_id BIGINT,
    `utc_timestamp` BIGINT,
    hour_count BIGINT,
    hour_offset BIGINT,
    checked INT
);

CREATE TABLE IF NOT EXISTS iot_log_gps_data (
    log_gps_data_id BIGINT AUTO_INCREMENT PRIMARY KEY,
    log_id BIGINT,
    asset_id BIGINT,
    `utc_timestamp` BIGINT,
    lat DOUBLE,
    lng DOUBLE,
    alt INT,
    azimuth INT,
    speed INT,
    satellites INT,
    total_odometer DOUBLE,
    partial_odometer DOUBLE,
    total_hours BIGINT,
    is_moving INT,
    ignition INT,
    inputs INT,
    outputs INT,
    ad_1 INT,
    driver_id BIGINT,
    message_type_code INT,
    hour_offset BIGINT
);

CREATE TABLE IF NOT EXISTS iot_current_locations (
    asset_id BIGINT PRIMARY KEY,
    lat DOUBLE,
    lng DOUBLE,
    spd INT,
    azimuth INT,
    alt INT,
    ts BIGINT,
    ign INT,
    moving INT,
    ignition_count BIGINT,
    mileage DOUBLE,
    external_power INT,
    inputs INT,
    outputs INT,
    ad_1 INT,
    driver_id BIGINT,
    ignition_count_offset BIGINT
);

CREATE TABLE IF NOT EXISTS iot_log_io_teltonika (
    io_log_id BIGINT AUTO_INCREMENT PRIMARY KEY,
    log_gps_data_id BIGINT,
    element_id INT,
    is_event INT
);

CREATE TABLE IF NOT EXISTS iot_devices (
    iot_device_id BIGINT AUTO_INCREMENT PRIMARY KEY,
    imei VARCHAR(32) NOT NULL UNIQUE,
    last_message_ts BIGINT
);

CREATE TABLE IF NOT EXISTS assets (
    asset_id BIGINT AUTO_INCREMENT PRIMARY KEY,
    iot_device_id BIGINT,
    asset_name VARCHAR(64),
    asset_type_id INT,
    org_id INT,
    asset_container_id INT,
    activo INT,
    matricula VARCHAR(32),
    gateway_api_mask INT NOT NULL DEFAULT 0,
    hour_count_offset BIGINT NOT NULL DEFAULT 0,
    mileage_offset DOUBLE NOT NULL DEFAULT 0,
    max_allowed_speed INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS organizations (
    org_id INT PRIMARY KEY,
    org_name VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS iot_commands (
    command_id BIGINT AUTO_INCREMENT PRIMARY KEY,
    imei VARCHAR(32) NOT NULL,
    command_body VARCHAR(512) NOT NULL,
    retries_left INT NOT NULL,
    retry_gap INT NOT NULL DEFAULT 0,
    last_sending_ts BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS iot_log_trips (
    trip_id BIGINT AUTO_INCREMENT PRIMARY KEY,
    log_gps_data_id BIGINT,
    asset_id BIGINT,
    event_timestamp BIGINT,
    lat DOUBLE,
    lng DOUBLE,
    trip_odometer DOUBLE,
    ign_counter BIGINT,
    entry_type INT,
    odometer DOUBLE
);

CREATE TABLE IF NOT EXISTS iot_log_idling (
    idling_id BIGINT AUTO_INCREMENT PRIMARY KEY,
    log_gps_data_id BIGINT,
    asset_id BIGINT,
    event_timestamp BIGINT,
    lat DOUBLE,
    lng DOUBLE,
    idling INT,
    ign_counter BIGINT
);

CREATE TABLE IF NOT EXISTS iot_imm_locations (
    asset_id BIGINT,
    lat DOUBLE,
    lng DOUBLE,
    spd INT,
    azimuth INT,
    ts BIGINT,
    matricula VARCHAR(32),
    cli VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS iot_log_overspeeding (
    overspeed_id BIGINT AUTO_INCREMENT PRIMARY KEY,
    log_gps_data_id BIGINT,
    asset_id BIGINT,
    event_timestamp BIGINT,
    lat DOUBLE,
    lng DOUBLE,
    speed INT,
    odometer DOUBLE,
    event_id INT,
    max_speed INT,
    avg_speed INT,
    related_id BIGINT
);

CREATE TABLE IF NOT EXISTS drivers (
    driver_id BIGINT AUTO_INCREMENT PRIMARY KEY,
    tag_id VARCHAR(32)
);

CREATE TABLE IF NOT EXISTS iot_log_immobilizer (
    immobililizer_log_id BIGINT AUTO_INCREMENT PRIMARY KEY,
    log_gps_data_id BIGINT,
    asset_id BIGINT,
    driver_id BIGINT,
    tag_id VARCHAR(32),
    event_timestamp BIGINT,
    authorized INT
);

-- updateAssetPosition logs SQLSTATE 45000 as "Current position is older than previous".
DELIMITER //
CREATE TRIGGER IF NOT EXISTS iot_current_locations_newer_only
BEFORE UPDATE ON iot_current_locations FOR EACH ROW
BEGIN
    IF NEW.ts < OLD.ts THEN
        SIGNAL SQLSTATE '45000' SET MESSAGE_TEXT = 'Current position is older than previous';
    END IF;
END//
DELIMITER ;
