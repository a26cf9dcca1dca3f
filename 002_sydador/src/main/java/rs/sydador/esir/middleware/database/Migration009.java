package rs.sydador.esir.middleware.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import rs.sydador.esir.middleware.system.Context;

/**
 * Adds tables tracking incomplete purchase and sales invoices.
 */
public class Migration009 extends Migration {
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
    // These tables go into the main database, not the UI database. Without IF NOT EXISTS this
    // fails when a table already exists.
    try (Statement statement = connection.createStatement()) {
      // Each table holds only invoice ids, so an id appears at most once.
      statement.execute("CREATE TABLE purchase_invoices_incomplete ("
          + "   invoice_id BIGINT PRIMARY KEY"
          + ")");
      statement.execute("CREATE TABLE sales_invoices_incomplete ("
              + "   invoice_id BIGINT PRIMARY KEY"
              + ")");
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
    try (Statement statement = connection.createStatement()) {
      statement.execute("DROP TABLE purchase_invoices_incomplete");
      statement.execute("DROP TABLE sales_invoices_incomplete");
    }
  }
}
