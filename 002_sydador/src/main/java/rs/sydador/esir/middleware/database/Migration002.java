/*
 * Adds a nullable read_at timestamp to purchase_invoices, marks every existing row as read now,
 * and indexes the column together with invoice_id; rollback reverses those steps.
 */
package rs.sydador.esir.middleware.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import rs.sydador.esir.middleware.system.Context;

public class Migration002 extends Migration {
  @Override
  public void execute(Context context, Connection dbConnection, Connection uiDbConnection)
      throws SQLException {
    try (Statement statement = dbConnection.createStatement()) {
      statement.execute(
          "ALTER TABLE purchase_invoices ADD COLUMN " + "read_at TIMESTAMP DEFAULT NULL");

      // The backfill runs after the column exists, so invoices present before this step count as
      // read, while rows added later start as NULL.
      statement.execute("UPDATE purchase_invoices SET read_at = CURRENT_TIMESTAMP");

      statement.execute("CREATE INDEX idx_purchase_invoices_read_at_invoice_id "
          + "ON purchase_invoices (read_at, invoice_id)");
    }
  }

  @Override
  public void rollback(Context context, Connection dbConnection, Connection uiDbConnection)
      throws SQLException {
    try (Statement statement = dbConnection.createStatement()) {
      // The index is dropped before the column it covers.
      statement.execute("DROP INDEX idx_purchase_invoices_read_at_invoice_id");
      statement.execute("ALTER TABLE purchase_invoices DROP COLUMN read_at");
    }
  }
}
