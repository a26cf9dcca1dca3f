package rs.sydador.esir.middleware.model.pos;

/**
 * Database version before and after a migration step.
 */
public class DebugMigrationResponse {
    /**
     * Equal values mean the database ended at the version it started from.
     */
    public int lastVersion;
    public int currentVersion;
}
