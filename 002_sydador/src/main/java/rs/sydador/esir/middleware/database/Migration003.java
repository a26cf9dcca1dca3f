/*
 * Creates a companies table keyed on three identifiers, with one index per searchable column, plus
 * a companies_sync_info table; rollback drops both.
 */
package rs.sydador.esir.middleware.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import rs.sydador.esir.middleware.system.Context;

public class Migration003 extends Migration {
  @Override
  public void execute(Context context, Connection dbConnection, Connection uiDbConnection)
      throws SQLException {
    try (Statement statement = dbConnection.createStatement()) {
      // The key is the triple, so two rows may share a vat_id as long as registration_id or
      // budget_id differ; only a repeated full triple is rejected.
      statement.execute("CREATE TABLE companies ("
          + "   vat_id TEXT,"
          + "   registration_id TEXT,"
          + "   budget_id TEXT,"
          + "   name TEXT,"
          + "   PRIMARY KEY (vat_id, registration_id, budget_id)"
          + ")");
      // Separate single-column indexes let lookups by registration_id, budget_id or name alone use
      // an index, not just lookups that lead with vat_id.
      statement.execute("CREATE INDEX idx_companies_vat_id " + "ON companies (vat_id)");
      statement.execute(
          "CREATE INDEX idx_companies_registration_id " + "ON companies (registration_id)");
      statement.execute("CREATE INDEX idx_companies_budget_id " + "ON companies (budget_id)");
      statement.execute("CREATE INDEX idx_companies_name " + "ON companies (name)");

      statement.execute("CREATE TABLE companies_sync_info ("
          + "   last_synced_date TEXT"
          + ")");
    }
  }

  @Override
  public void rollback(Context context, Connection dbConnection, Connection uiDbConnection)
      throws SQLException {
    try (Statement statement = dbConnection.createStatement()) {
      statement.execute("DROP TABLE companies_sync_info");
      statement.execute("DROP TABLE companies");
    }
  }
}
