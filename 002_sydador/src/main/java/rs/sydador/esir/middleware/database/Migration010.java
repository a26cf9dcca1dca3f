package rs.sydador.esir.middleware.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import rs.sydador.esir.middleware.system.Context;

/**
 * Adds article categories to the UI database.
 */
public class Migration010 extends Migration {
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
    // Without IF NOT EXISTS, running this twice fails on the existing table, column or index.
    try (Statement statement = uiDbConnection.createStatement()) {
      statement.execute("CREATE TABLE categories ("
          + "   uuid TEXT PRIMARY KEY,"
          + "   parent_uuid TEXT,"
          + "   category_name TEXT NOT NULL,"
          + "   position INT NOT NULL,"
          + "   color TEXT"
          + ")");
      // category_uuid is plain text with no foreign key, so articles can reference categories that
      // do not exist.
      statement.execute("ALTER TABLE articles ADD COLUMN category_uuid TEXT");
      statement.execute("CREATE INDEX idx_articles_category ON articles (category_uuid)");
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
    try (Statement statement = uiDbConnection.createStatement()) {
      // The index is dropped first, because SQLite refuses to drop a column that an index uses.
      statement.execute("DROP INDEX idx_articles_category");
      // ALTER TABLE DROP COLUMN needs an SQLite version that supports it.
      statement.execute("ALTER TABLE articles DROP COLUMN category_uuid");
      statement.execute("DROP TABLE categories");
    }
  }
}
