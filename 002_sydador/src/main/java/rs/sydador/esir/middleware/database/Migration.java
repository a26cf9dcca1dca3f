/*
 * Defines the contract for one schema step. execute applies the change and rollback reverses it,
 * both working over JDBC connections and able to throw SQLException.
 */
package rs.sydador.esir.middleware.database;

import java.sql.Connection;
import java.sql.SQLException;

import rs.sydador.esir.middleware.system.Context;

public abstract class Migration {

  public abstract void execute(Context context, Connection dbConnection, Connection uiDbConnection)
      throws SQLException;

  public abstract void rollback(Context context, Connection dbConnection, Connection uiDbConnection)
      throws SQLException;

}
