/*
 * Keeps two SQLite connections open for the life of the service, one for the middleware database
 * under the data folder and one for the UI database, each guarded by its own lock. Callers borrow
 * a connection with getDbConnection or getUiDbConnection, which take the lock. They must hand it
 * back on the same thread through the matching release method, which commits, rolls back or leaves
 * the transaction as it is, then unlocks. After open, both connections run with auto-commit off,
 * so writes persist only through a commit. Static helpers convert dates to and from text.
 */
package rs.sydador.esir.middleware.service;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.SQLiteConfig;

import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.Utils;

public class DatabaseService {
	private static final Logger logger = LoggerFactory.getLogger(DatabaseService.class);

	public static class StringList extends LinkedList<String> {}

	private final static String FOLDER_NAME = "db";
	private final static String DATABASE_NAME = "sydador-esir.db";
	private final static String UI_DATABASE_NAME = "theron_pos_db.db";

	final private Context context;

	final private String databaseFolder;

	/**
	 * A ReentrantLock is owned by the thread that locked it, so the release call must come from
	 * that thread. Nested get calls on one thread need one release each.
	 */
	final private Lock dbLock = new ReentrantLock();
	final private Lock uiDbLock = new ReentrantLock();

    private Connection dbConnection;
    private Connection uiDbConnection;

	public DatabaseService(Context context) {
		this.context = context;

		this.databaseFolder = context.dataFolder + File.separator + FOLDER_NAME;
	}

	/**
	 * open runs first so both connections exist before executeMigrations is called.
	 */
	public void start() throws Exception {
		open();

		context.migrationDb.executeMigrations();

		logger.info("Service started");
	}

	public void stop() {
		logger.info("Service stopped");
	}

	public void open() throws SQLException {
		SQLiteConfig config = new SQLiteConfig();
		// Both connections wait up to 300 ms for a busy database file before a statement fails.
		config.setBusyTimeout(300);

		if (dbConnection == null) {
			String databaseFilename = databaseFolder + File.separator + DATABASE_NAME;

			logger.info("Opening database: {}", databaseFilename);

			try {
				Utils.ensureFolder(databaseFolder);
			} catch (IOException e) {
				throw new SQLException("Unable to create database folder: " + e);
			}

			dbConnection = DriverManager.getConnection("jdbc:sqlite:" + databaseFilename, config.toProperties());
			dbConnection.setAutoCommit(true);

			// In order to make sure that only we use the database file, acquire
			// exclusive lock on it
			try (Statement stmt = dbConnection.createStatement()) {
				// BEGIN EXCLUSIVE throws if another connection holds the file past the busy
				// timeout, which makes open fail; the COMMIT then releases the lock again.
				stmt.execute("BEGIN EXCLUSIVE");
				stmt.execute("COMMIT");

				logger.info("Exclusive database lock obtained");
			}

			// Set SQLite temporary store folder
			try (Statement stmt = dbConnection.createStatement()) {
				// Single quotes in the path are doubled so it stays a valid SQL string literal. A
				// failure here is only logged.
				stmt.execute("PRAGMA temp_store_directory = '" + String.valueOf(context.tempFolder).replace("'", "''") + "'");

				logger.info("SQLite temp store directory set to {}", context.tempFolder);
			} catch (Exception e) {
				logger.error("Exception", e);
			}

			// Auto-commit stays on during setup so the statements above take effect on their own.
			// Once it is off, every later change waits for releaseDbConnection with success true.
			dbConnection.setAutoCommit(false);
		}


		if (uiDbConnection == null) {
			String databaseFilename = context.uiDbFolder + File.separator + UI_DATABASE_NAME;

			logger.info("Opening UI database: {}", databaseFilename);

			try {
				Utils.ensureFolder(context.uiDbFolder);
			} catch (IOException e) {
				throw new SQLException("Unable to create database folder: " + e);
			}

			uiDbConnection = DriverManager.getConnection("jdbc:sqlite:" + databaseFilename, config.toProperties());
			uiDbConnection.setAutoCommit(true);

			// In order to make sure that only we use the database file, acquire
			// exclusive lock on it
			try (Statement stmt = uiDbConnection.createStatement()) {
				stmt.execute("BEGIN EXCLUSIVE");
				stmt.execute("COMMIT");

				logger.info("Exclusive database lock obtained");
			}

			// Set SQLite temporary store folder
			try (Statement stmt = uiDbConnection.createStatement()) {
				stmt.execute("PRAGMA temp_store_directory = '" + String.valueOf(context.tempFolder).replace("'", "''") + "'");

				logger.info("SQLite temp store directory set to {}", context.tempFolder);
			} catch (Exception e) {
				logger.error("Exception", e);
			}

			uiDbConnection.setAutoCommit(false);
		}
	}

	/**
	 * Each connection is nulled after closing, so a later open reopens it.
	 */
	public void close() throws SQLException {
		if (dbConnection != null) {
			logger.info("Closing database");
			dbConnection.close();
			dbConnection = null;
		}

		if (uiDbConnection != null) {
			logger.info("Closing UI database");
			uiDbConnection.close();
			uiDbConnection = null;
		}
	}

	/**
	 * Takes the same lock as getDbConnection without returning the connection; each lock needs one
	 * unlock.
	 */
	public void lock() {
		dbLock.lock();
	}

	public void unlock() {
		dbLock.unlock();
	}

	public Connection getDbConnection() {
		dbLock.lock();
		return dbConnection;
	}

	/**
	 * A null success only unlocks, which leaves any open transaction on the connection for the
	 * next holder. A commit or rollback error is logged, and the lock is still released.
	 */
	public void releaseDbConnection(Connection connection, Boolean success) {
		try {
			if (success != null) {
				if (success) {
					connection.commit();
				} else {
					connection.rollback();
				}
			}
		} catch (Exception e) {
			logger.error("Exception", e);
		}

		dbLock.unlock();
	}

	public void releaseDbConnection(Connection connection) throws SQLException {
		releaseDbConnection(connection, null);
	}

	public Connection getUiDbConnection() {
		uiDbLock.lock();
		return uiDbConnection;
	}

	public void releaseUiDbConnection(Connection connection, Boolean success) {
		try {
			if (success != null) {
				if (success) {
					connection.commit();
				} else {
					connection.rollback();
				}
			}
		} catch (Exception e) {
			logger.error("Exception", e);
		}

		uiDbLock.unlock();
	}

	public void releaseUiDbConnection(Connection connection) throws SQLException {
		releaseUiDbConnection(connection, null);
	}

	/**
	 * getTables treats tableName as a pattern in which "_" and "%" are wildcards. getRow gives 0
	 * when next found no row, so an empty result yields false.
	 */
	public boolean tableExists(Connection connection, String tableName) throws SQLException {
		DatabaseMetaData metaData = connection.getMetaData();
		try(ResultSet rs = metaData.getTables(null, null, tableName, null)) {
			rs.next();
			return rs.getRow() > 0;
		}
	}

	/**
	 * Each helper builds its own SimpleDateFormat, because those objects are not thread-safe. The
	 * XXX pattern accepts offsets such as +01:00 or Z.
	 */
	public static Date parseTimestamp(String timestamp) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
		return sdf.parse(timestamp);
	}

	/**
	 * parseDateTime, parseDate and formatDate use the JVM default time zone.
	 */
	public static Date parseDateTime(String timestamp) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.parse(timestamp);
	}

	public static String formatDate(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(date);
	}

	public static Date parseDate(String date) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.parse(date);
	}

	/**
	 * Always formats in UTC with a literal Z. For example, an instant shown as 12:30:00.000 in
	 * UTC+1 becomes "...T11:30:00.000Z".
	 */
	public static String formatTimestamp(Date date) {
		TimeZone tz = TimeZone.getTimeZone("UTC");
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		df.setTimeZone(tz);
		return df.format(date);
	}

}
