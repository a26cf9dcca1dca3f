package rs.sydador.esir.middleware.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import rs.sydador.esir.middleware.system.Context;

/**
 * Adds an external id to articles and an imported flag to purchase invoices.
 */
public class Migration011 extends Migration {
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
    // The UI database change runs before the main database change. If the second fails, the first
    // stays applied.
    try (Statement statement = uiDbConnection.createStatement()) {
      statement.execute("ALTER TABLE articles ADD COLUMN external_id TEXT");
    }
    try (Statement statement = connection.createStatement()) {
      // The NOT NULL DEFAULT FALSE gives every existing row the value false, so the column can be
      // added to a filled table.
      statement.execute("ALTER TABLE purchase_invoices ADD COLUMN imported BOOLEAN NOT NULL DEFAULT FALSE");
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
    // Reverses both changes in the same order as execute, with the same partial-failure behaviour.
    try (Statement statement = uiDbConnection.createStatement()) {
      statement.execute("ALTER TABLE articles DROP COLUMN external_id");
    }
    try (Statement statement = connection.createStatement()) {
      statement.execute("ALTER TABLE purchase_invoices DROP COLUMN imported");
    }
  }
}
