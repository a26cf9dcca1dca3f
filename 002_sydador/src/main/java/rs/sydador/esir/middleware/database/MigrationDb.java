/*
 * Thin entry points for reading the schema version, applying pending migrations and undoing the
 * latest one, each handing the work to a fresh Migrations built from the shared context.
 */
package rs.sydador.esir.middleware.database;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.service.DatabaseService;
import rs.sydador.esir.middleware.system.Context;

public class MigrationDb {
    private static final Logger logger = LoggerFactory.getLogger(MigrationDb.class);

    private final Context context;
    private final DatabaseService databaseService;

    public MigrationDb(Context context) {
        this.context = context;
        this.databaseService = context.databaseService;
    }

    /**
     * Holds a connection from the service for the whole call and releases it in finally, so it is
     * returned even when the lookup throws; the two methods below follow the same pattern.
     */
    public int getMigrationVersion() throws SQLException {
        Connection dbConnection = databaseService.getDbConnection();
        try {
            return new Migrations(context).getLastMigrationVersion();
        } finally {
            databaseService.releaseDbConnection(dbConnection);
        }
    }

    public void executeMigrations() throws Exception {
        Connection dbConnection = databaseService.getDbConnection();
        try {
            new Migrations(context).execute();
        } finally {
            databaseService.releaseDbConnection(dbConnection);
        }
    }

    /**
     * Undoes only the single highest applied version, not a range.
     */
    public void rollbackLastMigration() throws Exception {
        Connection dbConnection = databaseService.getDbConnection();
        try {
            new Migrations(context).rollback();
        } finally {
            databaseService.releaseDbConnection(dbConnection);
        }
    }
}
