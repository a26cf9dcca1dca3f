package rs.sydador.esir.middleware.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import rs.sydador.esir.middleware.system.Context;

/**
 * Converts the cashier PIN from a number to zero-padded text.
 */
public class Migration012 extends Migration {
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
    try (Statement statement = uiDbConnection.createStatement()) {
	  // SQLite cannot change a column's type, so the value is copied into a new column, the old
	  // one is dropped, and the new one is renamed.
	  statement.execute("ALTER TABLE cashier ADD COLUMN new_pin TEXT");
	  // PINs are padded to at least four digits, for example 42 becomes "0042" and 1111 stays
	  // "1111". Longer PINs are kept whole.
	  statement.execute("UPDATE cashier SET new_pin = PRINTF('%04d', pin)");
	  statement.execute("ALTER TABLE cashier DROP COLUMN pin");
	  statement.execute("ALTER TABLE cashier RENAME COLUMN new_pin TO pin");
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
      statement.execute("ALTER TABLE cashier ADD COLUMN new_pin INTEGER");
      // Text PINs are converted back through the INTEGER column affinity, which drops the leading
      // zeros, for example "0042" becomes 42.
      statement.execute("UPDATE cashier SET new_pin = pin");
      statement.execute("ALTER TABLE cashier DROP COLUMN pin");
      statement.execute("ALTER TABLE cashier RENAME COLUMN new_pin TO pin");
    }
  }
}
