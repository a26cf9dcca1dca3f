/*
 * Adds type and attachments columns to both invoice tables. It then reads every stored invoice XML
 * in each table's storage scope, saves the embedded PDFs as separate files and fills the new
 * columns. Reprocessing logs and skips per-invoice failures, so execute completes even when some
 * invoices cannot be read. Rollback drops the columns only, and the PDF files written during
 * execute stay in storage.
 */
package rs.sydador.esir.middleware.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.model.efaktura.InvoiceDocument;
import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.Utils;

public class Migration005 extends Migration {

  private static final Logger logger = LoggerFactory.getLogger(Migration005.class);

  @Override
  public void execute(Context context, Connection dbConnection, Connection uiDbConnection)
      throws SQLException {
    try (Statement statement = dbConnection.createStatement()) {
      // NOT NULL with a default fills existing rows with 'Invoice', so the later update only
      // overwrites rows it can match.
      statement.execute("ALTER TABLE purchase_invoices ADD COLUMN type TEXT NOT NULL DEFAULT 'Invoice'");
      statement.execute("ALTER TABLE purchase_invoices ADD COLUMN attachments TEXT");

      statement.execute("ALTER TABLE sales_invoices ADD COLUMN type TEXT NOT NULL DEFAULT 'Invoice'");
      statement.execute("ALTER TABLE sales_invoices ADD COLUMN attachments TEXT");
    }

    // This runs after the ALTERs because the UPDATE inside it writes the new columns.
    reprocessInvoices(context, dbConnection, "sales_invoices", "efaktura/sales-invoices");

    reprocessInvoices(context, dbConnection, "purchase_invoices", "efaktura/purchase-invoices");
  }

  @Override
  public void rollback(Context context, Connection dbConnection, Connection uiDbConnection)
      throws SQLException {
    try (Statement statement = dbConnection.createStatement()) {
      statement.execute("ALTER TABLE purchase_invoices DROP COLUMN type");
      statement.execute("ALTER TABLE purchase_invoices DROP COLUMN attachments");

      statement.execute("ALTER TABLE sales_invoices DROP COLUMN type");
      statement.execute("ALTER TABLE sales_invoices DROP COLUMN attachments");
    }
  }

  private void reprocessInvoices(Context context, Connection dbConnection, String table, String scope) {
    List<String> invoices = context.storageService.list(".*", scope);

    for (String invoice : invoices) {
      try {
        // Names that are not plain numbers, such as 42.pdf, throw NumberFormatException here and
        // are skipped by the catch below.
        long invoiceId = Long.parseLong(invoice);

        logger.debug("Reprocessing invoice {}", invoiceId);

        String invoiceXml = context.storageService.retrieve(invoice, scope, String.class, null);

        InvoiceDocument invoiceDocument = InvoiceDocument.fromXml(invoiceXml);

        if (invoiceDocument.invoicePdfBase64 != null) {
          context.storageService.persistBytes(invoice + ".pdf", scope,
              Utils.base64decode(invoiceDocument.invoicePdfBase64));
        }

        // Attachment i is saved under the invoice name, a dash, i and .pdf, so invoice 42 with two
        // attachments yields 42-0.pdf and 42-1.pdf.
        for (int i = 0; i < invoiceDocument.attachments.size(); i++) {
          context.storageService.persistBytes(invoice + "-" + i + ".pdf", scope,
              Utils.base64decode(invoiceDocument.attachments.get(i).data));
        }

        // Only the table name is concatenated, and execute passes it as a literal; the values are
        // bound as parameters.
        try (PreparedStatement preparedStatement = dbConnection.prepareStatement(
            "UPDATE " + table + " SET type=?, attachments=? WHERE invoice_id=?")) {
          preparedStatement.setString(1, invoiceDocument.type.toString());
          preparedStatement.setString(2, Utils.toJson(invoiceDocument.getAttachmentsIds()));
          preparedStatement.setLong(3, invoiceId);

          // A count of zero means no row has this id; the warning logs the invoice number, not the
          // id.
          if (preparedStatement.executeUpdate() <= 0) {
            logger.warn("Invoice {} does not exist, update not done",
                invoiceDocument.invoiceNumber);
          }
        }
      } catch (Exception e) {
        logger.error("Exception", e);
      }
    }
  }
}
