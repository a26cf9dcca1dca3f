/*
 * Creates sync_queue, a table of typed, named entries with generated ids, and drops it on
 * rollback.
 */
package rs.sydador.esir.middleware.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import rs.sydador.esir.middleware.system.Context;

public class Migration004 extends Migration {
  @Override
  public void execute(Context context, Connection dbConnection, Connection uiDbConnection)
      throws SQLException {
    try (Statement statement = dbConnection.createStatement()) {
      // AUTOINCREMENT gives each new row an id larger than any used before, so ids follow
      // insertion order; type and name must always be given.
      statement.execute("CREATE TABLE sync_queue ("
          + "   id INTEGER PRIMARY KEY AUTOINCREMENT,"
          + "   type INT NOT NULL,"
          + "   name TEXT NOT NULL"
          + ")");
    }
  }

  @Override
  public void rollback(Context context, Connection dbConnection, Connection uiDbConnection)
      throws SQLException {
    try (Statement statement = dbConnection.createStatement()) {
      statement.execute("DROP TABLE sync_queue");
    }
  }
}
