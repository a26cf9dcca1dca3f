package rs.sydador.esir.middleware.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import rs.sydador.esir.middleware.system.Context;

/**
 * Adds an external id to clients and categories.
 */
public class Migration013 extends Migration {
  /**
   * Upgrades database.
   * @param context - context {@link Context}.
   * @param connection - database connection.
   * @param uiDbConnection - UI database connection.
   *
   * @throws SQLException when something wrong is happening.
   */
  @Override
  public void execute(Context context, Connection connection, Connection uiDbConnection) throws SQLException {
    // The categories table must already exist before this runs.
    try (Statement statement = uiDbConnection.createStatement()) {
      statement.execute("ALTER TABLE clients ADD COLUMN external_id TEXT");
      statement.execute("ALTER TABLE categories ADD COLUMN external_id TEXT");
    }
  }

  /**
   * Rolls back database migration.
   * @param context - context {@link Context}.
   * @param connection - database connection.
   * @param uiDbConnection - UI database connection.
   *
   * @throws SQLException when something wrong is happening.
   */
  @Override
  public void rollback(Context context, Connection connection, Connection uiDbConnection) throws SQLException {
    // Reverses both added columns. DROP COLUMN needs an SQLite version that supports it.
    try (Statement statement = uiDbConnection.createStatement()) {
      statement.execute("ALTER TABLE clients DROP COLUMN external_id");
      statement.execute("ALTER TABLE categories DROP COLUMN external_id");
    }
  }
}
