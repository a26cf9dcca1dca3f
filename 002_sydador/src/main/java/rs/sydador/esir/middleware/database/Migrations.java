/*
 * Applies and reverts numbered schema migrations and records which have run in a migrations table.
 * A static registry maps version numbers, parsed from each migration class name, to classes;
 * execute reads the highest recorded version and runs every registered successor in order, while
 * rollback reverts just the highest one. Each step gets its own pair of main and UI connections
 * and writes or deletes its version row on the main connection in the same transaction as its
 * changes.
 */
package rs.sydador.esir.middleware.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.service.DatabaseService;
import rs.sydador.esir.middleware.system.Context;

public class Migrations {
    private static final Logger logger = LoggerFactory.getLogger(Migrations.class);

    private static final String MIGRATION_CLASS_PREFIX = "Migration";

    /**
     * Filled once in the static initializer and keyed by version, so the order of register calls
     * does not matter, but a gap in the numbering ends execute early.
     */
    private static Map<Integer, Class<? extends Migration>> migrations = new HashMap<>();

    static {
        register(Migration001.class);
        register(Migration002.class);
        register(Migration003.class);
        register(Migration004.class);
        register(Migration005.class);
        register(Migration006.class);
        register(Migration007.class);
        register(Migration008.class);
        register(Migration009.class);
        register(Migration010.class);
        register(Migration011.class);
        register(Migration012.class);
        register(Migration013.class);
    }

    private final Context context;
    private final DatabaseService databaseService;

    public Migrations(Context context) {
        this.context = context;
        this.databaseService = context.databaseService;
    }

    public void execute() throws Exception {
        int migrationVersion = getLastMigrationVersion();
        logger.info("Current database version: {}", migrationVersion);
        //Execute all migrations that follow migrationVersion
        Class<? extends Migration> next;
        // Pre-increment tries the next version on each pass and stops at the first number with no
        // registered class; with version 5 recorded it runs 6 through 13 and stops when 14 is not
        // found.
        while ((next = migrations.get(++migrationVersion)) != null) {
            logger.info("Executing migration {}", migrationVersion);
            boolean doCommit = false;
            Connection dbConnection = databaseService.getDbConnection();
            Connection uiDbConnection = databaseService.getUiDbConnection();
            try {
                // Class.newInstance needs an accessible no-argument constructor; the version row
                // is inserted only after the migration itself returns.
                next.newInstance().execute(context, dbConnection, uiDbConnection);
                try (PreparedStatement ps = dbConnection.prepareStatement("INSERT INTO migrations (version) VALUES (?)")) {
                    ps.setInt(1, migrationVersion);
                    ps.executeUpdate();
                }
                doCommit = true;
            } finally {
                // doCommit is true only if both the migration and the version insert finished, so
                // a failure releases both connections without commit and the loop stops at that
                // migration.
                databaseService.releaseUiDbConnection(uiDbConnection, doCommit);
                databaseService.releaseDbConnection(dbConnection, doCommit);
            }
        }
    }

    public void rollback() throws Exception {
        int migrationVersion = getLastMigrationVersion();
        logger.info("Current database version: {}", migrationVersion);
        Class<? extends Migration> current = migrations.get(migrationVersion);
        logger.info("Rolling back migration {}", migrationVersion);
        boolean doCommit = false;
        Connection dbConnection = databaseService.getDbConnection();
        Connection uiDbConnection = databaseService.getUiDbConnection();
        try {
            // Reverts the migration recorded as the highest version, then deletes its row so the
            // next read reports the previous version.
            current.newInstance().rollback(context, dbConnection, uiDbConnection);
            try (PreparedStatement ps = dbConnection.prepareStatement("DELETE FROM migrations WHERE version = ?")) {
                ps.setInt(1, migrationVersion);
                ps.executeUpdate();
            }
            doCommit = true;
        } finally {
            databaseService.releaseUiDbConnection(uiDbConnection, doCommit);
            databaseService.releaseDbConnection(dbConnection, doCommit);
        }
    }

    public int getLastMigrationVersion() throws SQLException {
        int ret;
        Connection dbConnection = databaseService.getDbConnection();
        try {
            // A missing table counts as version 0, and COALESCE also turns the null MAX of an
            // empty table into 0.
            if (!databaseService.tableExists(dbConnection, "migrations")) {
                //If table 'migrations' doesn't exist it means no migrations are executed
                return 0;
            }
            try (Statement stmt = dbConnection.createStatement(); ResultSet rs = stmt.executeQuery("SELECT COALESCE(MAX(version), 0) AS version FROM migrations")) {
                rs.next();
                ret = rs.getInt("version");
            }
        } finally {
            databaseService.releaseDbConnection(dbConnection);
        }
        return ret;
    }

    private static void register(Class<? extends Migration> cls) {
        String clsName = cls.getSimpleName();
        // The simple name must be the prefix followed by exactly three digits, so Migration013
        // parses to 13; any other name throws during class initialization, and a repeated number
        // replaces the earlier class.
        if (!clsName.matches(MIGRATION_CLASS_PREFIX + "\\d\\d\\d")) {
            throw new RuntimeException("Invalid migration class name: " + clsName);
        }

        int ver = Integer.parseInt(clsName.substring(MIGRATION_CLASS_PREFIX.length()));
        migrations.put(ver, cls);
    }
}
