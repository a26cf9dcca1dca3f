/*
 * Creates the initial schema on dbConnection: a migrations table, matching purchase and sales
 * invoice tables with two composite indexes each, and a sales sync-info table. The statements run
 * one at a time on a single Statement, so a failure stops at that step and the objects created
 * before it remain. No IF NOT EXISTS is used, so running execute on a database that already has
 * these tables throws on the first CREATE.
 */
package rs.sydador.esir.middleware.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import rs.sydador.esir.middleware.system.Context;

public class Migration001 extends Migration {
  @Override
  public void execute(Context context, Connection dbConnection, Connection uiDbConnection)
      throws SQLException {
    try (Statement statement = dbConnection.createStatement()) {

      // version is the primary key, so each version number can be recorded only once; created_at
      // fills itself when a row omits it.
      statement.execute("CREATE TABLE migrations ("
          + "   version INT PRIMARY KEY,"
          + "   created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP"
          + ")");

      // status and glob_uniq_id are NOT NULL, so every insert must supply them; the money columns
      // declare two decimal places.
      statement.execute("CREATE TABLE purchase_invoices ("
          + "   invoice_id BIGINT PRIMARY KEY,"
          + "   status TEXT NOT NULL,"
          + "   glob_uniq_id TEXT NOT NULL,"
          + "   comment TEXT,"
          + "   cir_status TEXT,"
          + "   cir_invoice_id TEXT,"
          + "   version INT,"
          + "   last_modified_utc TIMESTAMP,"
          + "   cir_settled_amount NUMERIC(16,2),"
          + "   vat_number_factoring_company TEXT,"
          + "   factoring_contract_number TEXT,"
          + "   cancel_comment TEXT,"
          + "   storno_comment TEXT,"

          + "   invoice_number TEXT,"
          + "   issue_date DATE,"
          + "   total_amount NUMERIC(16,2),"
          + "   currency TEXT,"
          + "   supplier_name TEXT,"
          + "   supplier_address TEXT,"
          + "   supplier_city TEXT,"
          + "   supplier_country TEXT,"
          + "   supplier_email TEXT,"
          + "   supplier_registration_id TEXT,"
          + "   supplier_tax_id TEXT,"
          + "   customer_name TEXT,"
          + "   customer_address TEXT,"
          + "   customer_city TEXT,"
          + "   customer_country TEXT,"
          + "   customer_email TEXT,"
          + "   customer_registration_id TEXT,"
          + "   customer_tax_id TEXT,"

          + "   created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"
          + "   updated_at TIMESTAMP"
          + ")");

      // The index leads with issue_date and ends with invoice_id, so queries can filter or order
      // by date and break ties by id from the index alone.
      statement.execute("CREATE INDEX idx_purchase_invoices_issue_date_invoice_id "
          + "ON purchase_invoices (issue_date, invoice_id)");

      // Same pattern keyed on status, for listing the invoices in a given status in id order.
      statement.execute("CREATE INDEX idx_purchase_invoices_status_invoice_id "
          + "ON purchase_invoices (status, invoice_id)");

      // The column list mirrors purchase_invoices exactly; later steps such as Migration005 alter
      // both tables together so they stay alike.
      statement.execute("CREATE TABLE sales_invoices ("
          + "   invoice_id BIGINT PRIMARY KEY,"
          + "   status TEXT NOT NULL,"
          + "   glob_uniq_id TEXT NOT NULL,"
          + "   comment TEXT,"
          + "   cir_status TEXT,"
          + "   cir_invoice_id TEXT,"
          + "   version INT,"
          + "   last_modified_utc TIMESTAMP,"
          + "   cir_settled_amount NUMERIC(16,2),"
          + "   vat_number_factoring_company TEXT,"
          + "   factoring_contract_number TEXT,"
          + "   cancel_comment TEXT,"
          + "   storno_comment TEXT,"

          + "   invoice_number TEXT,"
          + "   issue_date DATE,"
          + "   total_amount NUMERIC(16,2),"
          + "   currency TEXT,"
          + "   supplier_name TEXT,"
          + "   supplier_address TEXT,"
          + "   supplier_city TEXT,"
          + "   supplier_country TEXT,"
          + "   supplier_email TEXT,"
          + "   supplier_registration_id TEXT,"
          + "   supplier_tax_id TEXT,"
          + "   customer_name TEXT,"
          + "   customer_address TEXT,"
          + "   customer_city TEXT,"
          + "   customer_country TEXT,"
          + "   customer_email TEXT,"
          + "   customer_registration_id TEXT,"
          + "   customer_tax_id TEXT,"

          + "   created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"
          + "   updated_at TIMESTAMP"
          + ")");

      statement.execute("CREATE INDEX idx_sales_invoices_issue_date_invoice_id "
          + "ON sales_invoices (issue_date, invoice_id)");

      statement.execute("CREATE INDEX idx_sales_invoices_status_invoice_id "
          + "ON sales_invoices (status, invoice_id)");

      // A single text column with no key, so nothing in the schema limits it to one row.
      statement.execute("CREATE TABLE sales_sync_info ("
          + "   last_synced_date TEXT"
          + ")");
    }
  }

  @Override
  public void rollback(Context context, Connection dbConnection, Connection uiDbConnection)
      throws SQLException {
    // Tables are dropped in reverse creation order; their indexes go with them, so no DROP INDEX
    // is needed.
    try (Statement statement = dbConnection.createStatement()) {
      statement.execute("DROP TABLE sales_sync_info");
      statement.execute("DROP TABLE sales_invoices");
      statement.execute("DROP TABLE purchase_invoices");
      statement.execute("DROP TABLE migrations");
    }
  }
}
