/*
 * Creates purchase_sync_info, a one-text-column table shaped like the sales and companies
 * sync-info tables, and drops it on rollback.
 */
package rs.sydador.esir.middleware.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import rs.sydador.esir.middleware.system.Context;

public class Migration006 extends Migration {
  @Override
  public void execute(Context context, Connection dbConnection, Connection uiDbConnection)
      throws SQLException {
    try (Statement statement = dbConnection.createStatement()) {
      // The table has no key, so nothing limits it to a single row.
      statement.execute("CREATE TABLE purchase_sync_info ("
          + "   last_synced_date TEXT"
          + ")");
    }
  }

  @Override
  public void rollback(Context context, Connection dbConnection, Connection uiDbConnection)
      throws SQLException {
    try (Statement statement = dbConnection.createStatement()) {
      statement.execute("DROP TABLE purchase_sync_info");
    }
  }
}
