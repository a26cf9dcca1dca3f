/*
 * Stores e-invoicing data in the middleware's relational database: sales and purchase invoices,
 * the "incomplete" marker tables beside them, read and imported flags on purchase invoices, one
 * sync-cursor row each for sales and purchases, and a company directory downloaded as a
 * bzip2-compressed JSON array. Each public method takes a connection from the DatabaseService held
 * in Context, runs its statements, and hands the connection back in a finally block. Writing
 * methods also pass a success flag, which turns true only after all their statements have run. The
 * find methods build a WHERE clause in one pass and bind its placeholders in the same order in a
 * second pass. Two private mappers turn rows back into model objects. Sales and purchase cursors
 * need their initialize...IfNeeded method to run before they are read or set.
 */
package rs.sydador.esir.middleware.database;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.model.efaktura.InvoiceDocument;
import rs.sydador.esir.middleware.model.efaktura.Party;
import rs.sydador.esir.middleware.model.efaktura.PurchaseInvoice;
import rs.sydador.esir.middleware.model.efaktura.PurchaseInvoicesFilter;
import rs.sydador.esir.middleware.model.efaktura.SalesInvoice;
import rs.sydador.esir.middleware.model.efaktura.SalesInvoicesFilter;
import rs.sydador.esir.middleware.model.efaktura.SefCompanyFilter;
import rs.sydador.esir.middleware.model.efaktura.sef.PurchaseInvoiceResponse;
import rs.sydador.esir.middleware.model.efaktura.sef.PurchaseInvoiceStatus;
import rs.sydador.esir.middleware.model.efaktura.sef.SalesInvoiceResponse;
import rs.sydador.esir.middleware.model.efaktura.sef.SalesInvoiceStatus;
import rs.sydador.esir.middleware.model.efaktura.sef.SefCompany;
import rs.sydador.esir.middleware.service.DatabaseService;
import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.Utils;

/**
 * Holds no state of its own beyond the context and its database service, so instances can be
 * created freely. Each method calls getDbConnection itself. Helpers called from inside a method,
 * such as getSalesInvoiceFirstDate inside initializeSyncSalesInfoIfNeeded, request another
 * connection while the outer one is still held, so their work is not part of the outer method's
 * unit of work.
 */
public class SefDb {
    private static final Logger logger = LoggerFactory.getLogger(SefDb.class);
    /**
     * Default download address of the company list. loadCompanies uses it unchanged, or keeps only
     * its path when a base URL is configured.
     */
    private static final String FIS_EFAKTURA_COMPANIES = "https://downloads.example/efaktura/companies.bz2";

    private final Context context;
    /**
     * Cached at construction. createSalesInvoice uses this field, while the other methods read
     * context.databaseService on each call; both refer to the same object unless the context's
     * field is reassigned later.
     */
    private final DatabaseService databaseService;

    public SefDb(Context context) {
        this.context = context;
        this.databaseService = context.databaseService;
    }

    /**
     * Inserts one row that merges the status metadata returned by the service (response) with the
     * content of the parsed document (invoiceDocument). The 33 placeholders are bound strictly in
     * column-list order. invoiceDocument.type, response.status, supplier and customer are
     * dereferenced, so a null in any of them throws NullPointerException before anything is
     * written.
     */
    public void createSalesInvoice(SalesInvoiceResponse response, InvoiceDocument invoiceDocument) throws SQLException {
        // Stays false if any setter or executeUpdate throws, so releaseDbConnection learns that
        // the insert did not complete.
        boolean success = false;
        Connection connection = databaseService.getDbConnection();
        try {
            try (PreparedStatement statement = connection.prepareStatement("INSERT INTO sales_invoices (" +
                    "   invoice_id, type, status, glob_uniq_id, comment, cir_status, cir_invoice_id, version, last_modified_utc, " +
                    "   cir_settled_amount, vat_number_factoring_company, factoring_contract_number, cancel_comment, storno_comment, " +
                    "   invoice_number, issue_date, total_amount, currency, " +
                    "   supplier_name, supplier_address, supplier_city, supplier_country, supplier_email, supplier_registration_id, supplier_tax_id, " +
                    "   customer_name, customer_address, customer_city, customer_country, customer_email, customer_registration_id, customer_tax_id, " +
                    "  attachments) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                statement.setLong(1, response.invoiceId);
                statement.setString(2, invoiceDocument.type.toString());
                statement.setString(3, response.status.toString());
                statement.setString(4, response.globUniqId);
                statement.setString(5, response.comment);
                statement.setString(6, response.cirStatus);
                statement.setString(7, response.cirInvoiceId);
                statement.setLong(8, response.version);
                statement.setString(9, DatabaseService.formatTimestamp(response.lastModifiedUtc));
                statement.setBigDecimal(10, response.cirSettledAmount);
                statement.setString(11, response.vatNumberFactoringCompany);
                statement.setString(12, response.factoringContractNumber);
                statement.setString(13, response.cancelComment);
                statement.setString(14, response.stornoComment);
                statement.setString(15, invoiceDocument.invoiceNumber);
                statement.setString(16, DatabaseService.formatDate(invoiceDocument.issueDate));
                statement.setBigDecimal(17, invoiceDocument.totalAmount);
                statement.setString(18, invoiceDocument.currency);
                statement.setString(19, invoiceDocument.supplier.name);
                statement.setString(20, invoiceDocument.supplier.address);
                statement.setString(21, invoiceDocument.supplier.city);
                statement.setString(22, invoiceDocument.supplier.country);
                statement.setString(23, invoiceDocument.supplier.email);
                statement.setString(24, invoiceDocument.supplier.registrationId);
                statement.setString(25, invoiceDocument.supplier.taxId);
                statement.setString(26, invoiceDocument.customer.name);
                statement.setString(27, invoiceDocument.customer.address);
                statement.setString(28, invoiceDocument.customer.city);
                statement.setString(29, invoiceDocument.customer.country);
                statement.setString(30, invoiceDocument.customer.email);
                statement.setString(31, invoiceDocument.customer.registrationId);
                statement.setString(32, invoiceDocument.customer.taxId);
                // Attachment ids are stored as one JSON text column. resultSetToSalesInvoice
                // parses it back into a DatabaseService.StringList.
                statement.setString(33, Utils.toJson(invoiceDocument.getAttachmentsIds()));
                statement.executeUpdate();
                success = true;
            } // sales invoices insert statement
        } finally {
            databaseService.releaseDbConnection(connection, success);
        } // connection
    } // createSalesInvoice()

    /**
     * Refreshes only the service-side status columns and stamps updated_at. Number, date, amount,
     * currency, parties and attachments keep the values written by createSalesInvoice. The row is
     * matched by response.invoiceId, which is bound last to fit the WHERE placeholder.
     */
    public void updateSalesInvoice(SalesInvoiceResponse response) throws SQLException {
        boolean success = false;
        Connection connection = context.databaseService.getDbConnection();
        try {
            try (PreparedStatement statement = connection
                    .prepareStatement("UPDATE sales_invoices SET status=?, glob_uniq_id=?, comment=?, cir_status=?, cir_invoice_id=?, version=?, last_modified_utc=?, cir_settled_amount=?, vat_number_factoring_company=?, factoring_contract_number=?, cancel_comment=?, storno_comment=?, updated_at=CURRENT_TIMESTAMP WHERE invoice_id=?")) {
                statement.setString(1, response.status.toString());
                statement.setString(2, response.globUniqId);
                statement.setString(3, response.comment);
                statement.setString(4, response.cirStatus);
                statement.setString(5, response.cirInvoiceId);
                statement.setLong(6, response.version);
                statement.setString(7, DatabaseService.formatTimestamp(response.lastModifiedUtc));
                statement.setBigDecimal(8, response.cirSettledAmount);
                statement.setString(9, response.vatNumberFactoringCompany);
                statement.setString(10, response.factoringContractNumber);
                statement.setString(11, response.cancelComment);
                statement.setString(12, response.stornoComment);
                statement.setLong(13, response.invoiceId);
                // An unknown invoice id is not an error: zero affected rows only logs a warning,
                // and success is still reported, so a caller that needs the row must insert it
                // itself.
                if (statement.executeUpdate() <= 0) {
                    logger.warn("Sales invoice {} does not exist, update not done", response.invoiceId);
                }
                success = true;
            }
        } finally {
            context.databaseService.releaseDbConnection(connection, success);
        }
    } // updateSalesInvoice()

    /**
     * Returns null when no row has this id; otherwise maps the single matching row.
     */
    public SalesInvoice getSalesInvoice(long invoiceId) throws SQLException, ParseException {
        Connection connection = context.databaseService.getDbConnection();
        try {
            try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM sales_invoices WHERE invoice_id = ?")) {
                statement.setLong(1, invoiceId);
                try (ResultSet resultSet = statement.executeQuery()) {
                    return (resultSet.next()) ? resultSetToSalesInvoice(resultSet) : null;
                }
            }
        } finally {
            context.databaseService.releaseDbConnection(connection);
        }
    } // getSalesInvoice()

    /**
     * "Last" means latest issue_date, then latest created_at, then highest invoice_id, so rows
     * sharing an issue date still produce one fixed winner. Returns null on an empty table.
     */
    public SalesInvoice getLastSalesInvoice() throws SQLException, ParseException {
        Connection connection = context.databaseService.getDbConnection();
        try {
            String sql = "SELECT * FROM sales_invoices ORDER BY issue_date DESC, created_at DESC, invoice_id DESC LIMIT 1";
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                try (ResultSet resultSet = statement.executeQuery()) {
                    return (resultSet.next()) ? resultSetToSalesInvoice(resultSet) : null;
                }
            }
        } finally {
            context.databaseService.releaseDbConnection(connection);
        }
    } // getLastSalesInvoice()

    /**
     * Builds the SQL and binds its values in two separate passes over the same fields in the same
     * order. For example, with only fromDate and customerName set, the clause becomes "TRUE AND
     * issue_date >= ? AND customer_name LIKE ?": the formatted fromDate is bound at index 1 and
     * "%" + name + "%" at index 2.
     */
    public List<SalesInvoice> findSalesInvoices(SalesInvoicesFilter filter) throws SQLException, ParseException {
        // Starting from TRUE lets every condition be appended as " AND ..." with no
        // first-condition special case. With every filter field null, the WHERE clause is just
        // TRUE and all rows come back.
        StringBuilder sb = new StringBuilder("TRUE");
        if (filter.fromDate != null) {
            sb.append(" AND issue_date >= ?");
        }
        if (filter.toDate != null) {
            sb.append(" AND issue_date <= ?");
        }
        if (filter.amountFrom != null) {
            sb.append(" AND total_amount >= ?");
        }
        if (filter.amountTo != null) {
            sb.append(" AND total_amount <= ?");
        }
        if (filter.supplierName != null) {
            sb.append(" AND supplier_name LIKE ?");
        }
        if (filter.supplierRegistrationId != null) {
            sb.append(" AND supplier_registration_id = ?");
        }
        if (filter.supplierTaxId != null) {
            sb.append(" AND supplier_tax_id = ?");
        }
        if (filter.customerName != null) {
            sb.append(" AND customer_name LIKE ?");
        }
        if (filter.customerRegistrationId != null) {
            sb.append(" AND customer_registration_id = ?");
        }
        if (filter.customerTaxId != null) {
            sb.append(" AND customer_tax_id = ?");
        }
        if (filter.type != null) {
            sb.append(" AND type = ?");
        }
        // Statuses are written into the SQL text as double-quoted enum names instead of
        // placeholders. Because of that they use no parameter index, and the binding pass below
        // has no matching step for them.
        if ((filter.statuses != null) && !filter.statuses.isEmpty()) {
            sb.append(" AND status IN (");
            for (SalesInvoiceStatus status : filter.statuses) {
                sb.append('"').append(status.toString()).append('"').append(',');
            }
            // Removes the comma after the last status. The non-empty check above guarantees at
            // least one comma exists, so the opening parenthesis is never removed.
            sb.deleteCharAt(sb.length() - 1);
            sb.append(')');
        }
        // Only "desc", in any letter case, gives descending order; null, empty or any other text
        // gives ascending. Only one of the two keywords is ever concatenated, so the caller's text
        // never enters the SQL.
        String order = "desc".equalsIgnoreCase(filter.order) ? "DESC" : "ASC";

        Connection connection = context.databaseService.getDbConnection();
        try {
            int paramNo;
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT * FROM sales_invoices WHERE " + sb + " ORDER BY issue_date " + order + ", created_at " + order + ", invoice_id " + order)) {
                // Placeholder indexes are handed out in the same order the conditions were
                // appended above. A new filter must sit at the same position in both blocks, or
                // every later value shifts onto the wrong column.
                paramNo = 1;
                if (filter.fromDate != null) {
                    statement.setString(paramNo++, DatabaseService.formatDate(filter.fromDate));
                }
                if (filter.toDate != null) {
                    statement.setString(paramNo++, DatabaseService.formatDate(filter.toDate));
                }
                if (filter.amountFrom != null) {
                    statement.setBigDecimal(paramNo++, filter.amountFrom);
                }
                if (filter.amountTo != null) {
                    statement.setBigDecimal(paramNo++, filter.amountTo);
                }
                if (filter.supplierName != null) {
                    // Wrapping in % makes a substring match. Any % or _ inside the name is passed
                    // through and keeps its LIKE meaning.
                    statement.setString(paramNo++, '%' + filter.supplierName + '%');
                }
                if (filter.supplierRegistrationId != null) {
                    statement.setString(paramNo++, filter.supplierRegistrationId);
                }
                if (filter.supplierTaxId != null) {
                    statement.setString(paramNo++, filter.supplierTaxId);
                }
                if (filter.customerName != null) {
                    statement.setString(paramNo++, '%' + filter.customerName + '%');
                }
                if (filter.customerRegistrationId != null) {
                    statement.setString(paramNo++, filter.customerRegistrationId);
                }
                if (filter.customerTaxId != null) {
                    statement.setString(paramNo++, filter.customerTaxId);
                }
                if (filter.type != null) {
                    statement.setString(paramNo++, filter.type.toString());
                }
                // Rows are mapped while the result set is open. A stored type or status that is
                // not a known enum name makes valueOf throw IllegalArgumentException, which ends
                // the whole search.
                List<SalesInvoice> salesInvoices = new LinkedList<>();
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        salesInvoices.add(resultSetToSalesInvoice(resultSet));
                    }
                }
                return salesInvoices;
            }
        } finally {
            context.databaseService.releaseDbConnection(connection);
        }
    } // findSalesInvoices()

    /**
     * Only the presence of a marker row matters; the selected columns are never read.
     */
    public boolean isSalesInvoiceIncomplete(long invoiceId) throws SQLException {
        Connection connection = context.databaseService.getDbConnection();
        try {
            try (PreparedStatement statement = connection
                    .prepareStatement("SELECT * FROM sales_invoices_incomplete WHERE invoice_id = ?")) {
                statement.setLong(1, invoiceId);
                try (ResultSet resultSet = statement.executeQuery()) {
                    return resultSet.next();
                }
            }
        } finally {
            context.databaseService.releaseDbConnection(connection);
        }
    } // isSalesInvoiceIncomplete()

    /**
     * Records the id in sales_invoices_incomplete at most once, then removes the invoice's own
     * row, all on one connection. success turns true only after both steps. An id with no stored
     * invoice is still marked; the delete just affects nothing.
     */
    public void markSalesInvoiceAsIncomplete(long invoiceId) throws SQLException {
        boolean success = false;
        Connection connection = context.databaseService.getDbConnection();
        try {
            try (PreparedStatement statementSelectSalesInvoiceIncomplete = connection
                    .prepareStatement("SELECT * FROM sales_invoices_incomplete WHERE invoice_id = ?")) {
                // Prepared up front but executed only after the marker insert, so the marker
                // exists before the invoice row is dropped.
                try (PreparedStatement statementDeleteSalesPurchaseInvoice = connection.prepareStatement("DELETE FROM sales_invoices WHERE invoice_id = ?")) {
                    statementSelectSalesInvoiceIncomplete.setLong(1, invoiceId);
                    try (ResultSet resultSet = statementSelectSalesInvoiceIncomplete.executeQuery()) {
                        // Select-before-insert makes repeated calls leave a single marker row
                        // instead of adding duplicates.
                        if (!resultSet.next()) {
                            try (PreparedStatement statementCreateSalesInvoiceIncomplete = connection
                                    .prepareStatement("INSERT INTO sales_invoices_incomplete (invoice_id) VALUES (?)")) {
                                statementCreateSalesInvoiceIncomplete.setLong(1, invoiceId);
                                statementCreateSalesInvoiceIncomplete.executeUpdate();
                            }
                        }
                    }
                    statementDeleteSalesPurchaseInvoice.setLong(1, invoiceId);
                    statementDeleteSalesPurchaseInvoice.executeUpdate();
                    success = true;
                }
            }
        } finally {
            context.databaseService.releaseDbConnection(connection, success);
        }
    } // markSalesInvoiceAsIncomplete()

    /**
     * Removes only the marker. The sales_invoices row deleted by markSalesInvoiceAsIncomplete is
     * not recreated here. Deleting a marker that does not exist changes nothing and still reports
     * success.
     */
    public void markSalesInvoiceAsNotIncomplete(long invoiceId) throws SQLException {
        boolean success = false;
        Connection connection = context.databaseService.getDbConnection();
        try {
            try (PreparedStatement statement = connection
                    .prepareStatement("DELETE FROM sales_invoices_incomplete WHERE invoice_id = ?")) {
                statement.setLong(1, invoiceId);
                statement.executeUpdate();
                success = true;
            }
        } finally {
            context.databaseService.releaseDbConnection(connection, success);
        }
    } // markSalesInvoiceAsNotIncomplete()

    /**
     * Empties sales_invoices only. Incomplete markers and the sales_sync_info cursor are left as
     * they are.
     */
    public void deleteSalesInvoices() throws SQLException {
        boolean success = false;
        Connection connection = context.databaseService.getDbConnection();
        try {
            try (Statement statement = connection.createStatement()) {
                statement.execute("DELETE FROM sales_invoices");
                success = true;
            }
        } finally {
            context.databaseService.releaseDbConnection(connection, success);
        }
    } // deleteSalesInvoices()

    /**
     * Maps the current row without moving the cursor. issue_date, created_at and last_modified_utc
     * use three different DatabaseService parsers that match the formatDate/formatTimestamp calls
     * used when writing, and any of them can throw ParseException. Several stored columns are not
     * mapped back, including glob_uniq_id, cir_status, cir_invoice_id, version and
     * cir_settled_amount.
     */
    private SalesInvoice resultSetToSalesInvoice(ResultSet resultSet) throws SQLException, ParseException {
        SalesInvoice salesInvoice = new SalesInvoice();
        salesInvoice.invoiceId = resultSet.getLong("invoice_id");
        salesInvoice.invoiceNumber = resultSet.getString("invoice_number");
        // valueOf needs an exact enum name: unknown text throws IllegalArgumentException, and a
        // NULL column throws NullPointerException.
        salesInvoice.type = InvoiceDocument.Type.valueOf(resultSet.getString("type"));
        salesInvoice.issueDate = DatabaseService.parseDate(resultSet.getString("issue_date"));
        salesInvoice.createdAt = DatabaseService.parseDateTime(resultSet.getString("created_at"));
        salesInvoice.totalAmount = resultSet.getBigDecimal("total_amount");
        salesInvoice.currency = resultSet.getString("currency");
        salesInvoice.supplier = new Party();
        salesInvoice.supplier.name = resultSet.getString("supplier_name");
        salesInvoice.supplier.address = resultSet.getString("supplier_address");
        salesInvoice.supplier.city = resultSet.getString("supplier_city");
        salesInvoice.supplier.country = resultSet.getString("supplier_country");
        salesInvoice.supplier.email = resultSet.getString("supplier_email");
        salesInvoice.supplier.registrationId = resultSet.getString("supplier_registration_id");
        salesInvoice.supplier.taxId = resultSet.getString("supplier_tax_id");
        salesInvoice.customer = new Party();
        salesInvoice.customer.name = resultSet.getString("customer_name");
        salesInvoice.customer.address = resultSet.getString("customer_address");
        salesInvoice.customer.city = resultSet.getString("customer_city");
        salesInvoice.customer.country = resultSet.getString("customer_country");
        salesInvoice.customer.email = resultSet.getString("customer_email");
        salesInvoice.customer.registrationId = resultSet.getString("customer_registration_id");
        salesInvoice.customer.taxId = resultSet.getString("customer_tax_id");
        salesInvoice.status = SalesInvoiceStatus.valueOf(resultSet.getString("status"));
        salesInvoice.comment = resultSet.getString("comment");
        salesInvoice.cancelComment = resultSet.getString("cancel_comment");
        salesInvoice.stornoComment = resultSet.getString("storno_comment");
        salesInvoice.lastModifiedUtc = DatabaseService.parseTimestamp(resultSet.getString("last_modified_utc"));
        // Parses the JSON written from getAttachmentsIds at insert time.
        salesInvoice.attachments = Utils.fromJson(resultSet.getString("attachments"), DatabaseService.StringList.class);
        return salesInvoice;
    } // resultSetToSalesInvoice()

    /**
     * Same lookup as getSalesInvoice but against purchase_invoices. Returns null when the id is
     * absent.
     */
    public PurchaseInvoice getPurchaseInvoice(long invoiceId) throws SQLException, ParseException {
        Connection connection = context.databaseService.getDbConnection();
        try {
            try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM purchase_invoices WHERE invoice_id = ?")) {
                statement.setLong(1, invoiceId);
                try (ResultSet resultSet = statement.executeQuery()) {
                    return (resultSet.next()) ? resultSetToPurchaseInvoice(resultSet) : null;
                }
            }
        } finally {
            context.databaseService.releaseDbConnection(connection);
        }
    } // getPurchaseInvoice()

    /**
     * Same two-pass build and bind as findSalesInvoices, with one more condition: unreadOnly.
     * Every rule there holds here too, including matching append and bind order and statuses
     * written into the SQL text.
     */
    public List<PurchaseInvoice> findPurchaseInvoices(PurchaseInvoicesFilter filter) throws SQLException, ParseException {
        StringBuilder sb = new StringBuilder("TRUE");
        if (filter.fromDate != null) {
            sb.append(" AND issue_date >= ?");
        }
        if (filter.toDate != null) {
            sb.append(" AND issue_date <= ?");
        }
        if (filter.amountFrom != null) {
            sb.append(" AND total_amount >= ?");
        }
        if (filter.amountTo != null) {
            sb.append(" AND total_amount <= ?");
        }
        if (filter.supplierName != null) {
            sb.append(" AND supplier_name LIKE ?");
        }
        if (filter.supplierRegistrationId != null) {
            sb.append(" AND supplier_registration_id = ?");
        }
        if (filter.supplierTaxId != null) {
            sb.append(" AND supplier_tax_id = ?");
        }
        if (filter.customerName != null) {
            sb.append(" AND customer_name LIKE ?");
        }
        if (filter.customerRegistrationId != null) {
            sb.append(" AND customer_registration_id = ?");
        }
        if (filter.customerTaxId != null) {
            sb.append(" AND customer_tax_id = ?");
        }
        if (filter.type != null) {
            sb.append(" AND type = ?");
        }
        if ((filter.statuses != null) && !filter.statuses.isEmpty()) {
            sb.append(" AND status IN (");
            for (PurchaseInvoiceStatus status : filter.statuses) {
                sb.append('"').append(status.toString()).append('"').append(',');
            }
            sb.deleteCharAt(sb.length() - 1);
            sb.append(')');
        }
        // Only an explicit TRUE adds the condition; null and FALSE both leave read state
        // unfiltered. It has no placeholder, so it does not change the parameter numbering below.
        if ((filter.unreadOnly != null) && filter.unreadOnly) {
            sb.append(" AND read_at IS NULL");
        }
        // Same rule as in findSalesInvoices: anything other than "desc", in any letter case, sorts
        // ascending.
        String order = "desc".equalsIgnoreCase(filter.order) ? "DESC" : "ASC";

        Connection connection = context.databaseService.getDbConnection();
        try {
            int paramNo;
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT * FROM purchase_invoices WHERE " + sb + " ORDER BY issue_date " + order + ", created_at " + order + ", invoice_id " + order)) {
                // Indexes must follow the append order above. The status list and unreadOnly take
                // no index.
                paramNo = 1;
                if (filter.fromDate != null) {
                    statement.setString(paramNo++, DatabaseService.formatDate(filter.fromDate));
                }
                if (filter.toDate != null) {
                    statement.setString(paramNo++, DatabaseService.formatDate(filter.toDate));
                }
                if (filter.amountFrom != null) {
                    statement.setBigDecimal(paramNo++, filter.amountFrom);
                }
                if (filter.amountTo != null) {
                    statement.setBigDecimal(paramNo++, filter.amountTo);
                }
                if (filter.supplierName != null) {
                    statement.setString(paramNo++, '%' + filter.supplierName + '%');
                }
                if (filter.supplierRegistrationId != null) {
                    statement.setString(paramNo++, filter.supplierRegistrationId);
                }
                if (filter.supplierTaxId != null) {
                    statement.setString(paramNo++, filter.supplierTaxId);
                }
                if (filter.customerName != null) {
                    statement.setString(paramNo++, '%' + filter.customerName + '%');
                }
                if (filter.customerRegistrationId != null) {
                    statement.setString(paramNo++, filter.customerRegistrationId);
                }
                if (filter.customerTaxId != null) {
                    statement.setString(paramNo++, filter.customerTaxId);
                }
                if (filter.type != null) {
                    statement.setString(paramNo++, filter.type.toString());
                }
                // Each row goes through resultSetToPurchaseInvoice, which also reads read_at and
                // imported.
                List<PurchaseInvoice> purchaseInvoices = new LinkedList<>();
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        purchaseInvoices.add(resultSetToPurchaseInvoice(resultSet));
                    }
                }
                return purchaseInvoices;
            }
        } finally {
            context.databaseService.releaseDbConnection(connection);
        }
    } // findPurchaseInvoices()

    /**
     * True when a marker row exists in purchase_invoices_incomplete for this id.
     */
    public boolean isPurchaseInvoiceIncomplete(long invoiceId) throws SQLException {
        Connection connection = context.databaseService.getDbConnection();
        try {
            try (PreparedStatement statement = connection
                    .prepareStatement("SELECT * FROM purchase_invoices_incomplete WHERE invoice_id = ?")) {
                statement.setLong(1, invoiceId);
                try (ResultSet resultSet = statement.executeQuery()) {
                    return resultSet.next();
                }
            }
        } finally {
            context.databaseService.releaseDbConnection(connection);
        }
    } // isPurchaseInvoiceIncomplete()

    /**
     * Purchase-side twin of markSalesInvoiceAsIncomplete. It adds the marker once, then deletes
     * the purchase_invoices row on the same connection. The read and imported flags of the deleted
     * row are lost with it.
     */
    public void markPurchaseInvoiceAsIncomplete(long invoiceId) throws SQLException {
        boolean success = false;
        Connection connection = context.databaseService.getDbConnection();
        try {
            try (PreparedStatement statementSelectPurchaseInvoiceIncomplete = connection
                    .prepareStatement("SELECT * FROM purchase_invoices_incomplete WHERE invoice_id = ?")) {
                try (PreparedStatement statementDeletePurchaseInvoice = connection.prepareStatement("DELETE FROM purchase_invoices WHERE invoice_id = ?")) {
                    statementSelectPurchaseInvoiceIncomplete.setLong(1, invoiceId);
                    try (ResultSet resultSet = statementSelectPurchaseInvoiceIncomplete.executeQuery()) {
                        // Skips the insert when the id is already marked, so repeated calls keep a
                        // single marker row.
                        if (!resultSet.next()) {
                            try (PreparedStatement statementCreatePurchaseInvoiceIncomplete = connection
                                    .prepareStatement("INSERT INTO purchase_invoices_incomplete (invoice_id) VALUES (?)")) {
                                statementCreatePurchaseInvoiceIncomplete.setLong(1, invoiceId);
                                statementCreatePurchaseInvoiceIncomplete.executeUpdate();
                            }
                        }
                    }
                    statementDeletePurchaseInvoice.setLong(1, invoiceId);
                    statementDeletePurchaseInvoice.executeUpdate();
                    success = true;
                }
            }
        } finally {
            context.databaseService.releaseDbConnection(connection, success);
        }
    } // markPurchaseInvoiceAsIncomplete()

    /**
     * Drops only the marker row; the purchase invoice row is not restored.
     */
    public void markPurchaseInvoiceAsNotIncomplete(long invoiceId) throws SQLException {
        boolean success = false;
        Connection connection = context.databaseService.getDbConnection();
        try {
            try (PreparedStatement statement = connection
                    .prepareStatement("DELETE FROM purchase_invoices_incomplete WHERE invoice_id = ?")) {
                statement.setLong(1, invoiceId);
                statement.executeUpdate();
                success = true;
            }
        } finally {
            context.databaseService.releaseDbConnection(connection, success);
        }
    } // markPurchaseInvoiceAsNotIncomplete()

    /**
     * Counts rows whose read_at is NULL; this is the same test findPurchaseInvoices uses for
     * unreadOnly.
     */
    public int getPurchaseInvoiceUnreadCount() throws SQLException {
        Connection connection = context.databaseService.getDbConnection();
        try {
            try (PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) AS cnt FROM purchase_invoices WHERE read_at IS NULL")) {
                try (ResultSet resultSet = statement.executeQuery()) {
                    // COUNT(*) always yields exactly one row, so the result of next() can go
                    // unchecked; an empty table or fully read table gives 0.
                    resultSet.next();
                    return resultSet.getInt("cnt");
                }
            }
        } finally {
            context.databaseService.releaseDbConnection(connection);
        }
    } // getPurchaseInvoiceUnreadCount()

    /**
     * The "read_at IS NULL" guard keeps the first read time: calling again on an already-read
     * invoice changes nothing. An unknown id also updates nothing and still reports success.
     */
    public void markPurchaseInvoiceAsRead(long invoiceId) throws SQLException {
        boolean success = false;
        Connection connection = context.databaseService.getDbConnection();
        try {
            try (PreparedStatement statement = connection.prepareStatement("UPDATE purchase_invoices SET read_at = CURRENT_TIMESTAMP WHERE invoice_id = ? AND read_at IS NULL")) {
                statement.setLong(1, invoiceId);
                statement.executeUpdate();
                success = true;
            }
        } finally {
            context.databaseService.releaseDbConnection(connection, success);
        }
    } // markPurchaseInvoiceAsRead()

    /**
     * Sets read_at back to NULL so the invoice counts as unread again. Rows that are already
     * unread are not touched.
     */
    public void markPurchaseInvoiceAsUnread(long invoiceId) throws SQLException {
        boolean success = false;
        Connection connection = context.databaseService.getDbConnection();
        try {
            try (PreparedStatement statement = connection.prepareStatement("UPDATE purchase_invoices SET read_at = NULL WHERE invoice_id = ? AND read_at IS NOT NULL")) {
                statement.setLong(1, invoiceId);
                statement.executeUpdate();
                success = true;
            }
        } finally {
            context.databaseService.releaseDbConnection(connection, success);
        }
    } // markPurchaseInvoiceAsUnread()

    /**
     * Stamps every unread purchase invoice with the current time. Rows already read keep their
     * earlier read_at.
     */
    public void markAllPurchaseInvoicesAsRead() throws SQLException {
        boolean success = false;
        Connection connection = context.databaseService.getDbConnection();
        try {
            try (PreparedStatement statement = connection.prepareStatement("UPDATE purchase_invoices SET read_at = CURRENT_TIMESTAMP WHERE read_at IS NULL")) {
                statement.executeUpdate();
                success = true;
            }
        } finally {
            context.databaseService.releaseDbConnection(connection, success);
        }
    } // markAllPurchaseInvoicesAsRead()

    /**
     * Clears read_at on every purchase invoice, so getPurchaseInvoiceUnreadCount then equals the
     * total row count.
     */
    public void markAllPurchaseInvoicesAsUnread() throws SQLException {
        boolean success = false;
        Connection connection = context.databaseService.getDbConnection();
        try {
            try (PreparedStatement statement = connection.prepareStatement("UPDATE purchase_invoices SET read_at = NULL WHERE read_at IS NOT NULL")) {
                statement.executeUpdate();
                success = true;
            }
        } finally {
            context.databaseService.releaseDbConnection(connection, success);
        }
    } // markAllPurchaseInvoicesAsUnread()

    /**
     * Sets the imported flag; no method in this class sets it back to false. An unknown id updates
     * nothing.
     */
    public void markPurchaseInvoiceAsImported(long invoiceId) throws SQLException {
        boolean success = false;
        Connection connection = context.databaseService.getDbConnection();
        try {
            try (PreparedStatement statement = connection.prepareStatement("UPDATE purchase_invoices SET imported = TRUE WHERE invoice_id = ?")) {
                statement.setLong(1, invoiceId);
                statement.executeUpdate();
                success = true;
            }
        } finally {
            context.databaseService.releaseDbConnection(connection, success);
        }
    } // markPurchaseInvoiceAsImported()

    /**
     * Empties purchase_invoices, which also discards the read and imported state. Markers and
     * purchase_sync_info stay.
     */
    public void deletePurchaseInvoices() throws SQLException {
        boolean success = false;
        Connection connection = context.databaseService.getDbConnection();
        try {
            try (Statement statement = connection.createStatement()) {
                statement.execute("DELETE FROM purchase_invoices");
                success = true;
            }
        } finally {
            context.databaseService.releaseDbConnection(connection, success);
        }
    } // deletePurchaseInvoices()

    /**
     * Same mapping as resultSetToSalesInvoice plus two purchase-only fields. isRead is derived
     * from whether read_at holds any value, and imported comes from getBoolean, which gives false
     * for SQL NULL.
     */
    private PurchaseInvoice resultSetToPurchaseInvoice(ResultSet resultSet) throws SQLException, ParseException {
        PurchaseInvoice purchaseInvoice = new PurchaseInvoice();
        purchaseInvoice.invoiceId = resultSet.getLong("invoice_id");
        purchaseInvoice.invoiceNumber = resultSet.getString("invoice_number");
        purchaseInvoice.type = InvoiceDocument.Type.valueOf(resultSet.getString("type"));
        purchaseInvoice.issueDate = DatabaseService.parseDate(resultSet.getString("issue_date"));
        purchaseInvoice.createdAt = DatabaseService.parseDateTime(resultSet.getString("created_at"));
        purchaseInvoice.totalAmount = resultSet.getBigDecimal("total_amount");
        purchaseInvoice.currency = resultSet.getString("currency");
        purchaseInvoice.supplier = new Party();
        purchaseInvoice.supplier.name = resultSet.getString("supplier_name");
        purchaseInvoice.supplier.address = resultSet.getString("supplier_address");
        purchaseInvoice.supplier.city = resultSet.getString("supplier_city");
        purchaseInvoice.supplier.country = resultSet.getString("supplier_country");
        purchaseInvoice.supplier.email = resultSet.getString("supplier_email");
        purchaseInvoice.supplier.registrationId = resultSet.getString("supplier_registration_id");
        purchaseInvoice.supplier.taxId = resultSet.getString("supplier_tax_id");
        purchaseInvoice.customer = new Party();
        purchaseInvoice.customer.name = resultSet.getString("customer_name");
        purchaseInvoice.customer.address = resultSet.getString("customer_address");
        purchaseInvoice.customer.city = resultSet.getString("customer_city");
        purchaseInvoice.customer.country = resultSet.getString("customer_country");
        purchaseInvoice.customer.email = resultSet.getString("customer_email");
        purchaseInvoice.customer.registrationId = resultSet.getString("customer_registration_id");
        purchaseInvoice.customer.taxId = resultSet.getString("customer_tax_id");
        purchaseInvoice.status = PurchaseInvoiceStatus.valueOf(resultSet.getString("status"));
        purchaseInvoice.comment = resultSet.getString("comment");
        purchaseInvoice.cancelComment = resultSet.getString("cancel_comment");
        purchaseInvoice.stornoComment = resultSet.getString("storno_comment");
        purchaseInvoice.lastModifiedUtc = DatabaseService.parseTimestamp(resultSet.getString("last_modified_utc"));
        purchaseInvoice.attachments = Utils.fromJson(resultSet.getString("attachments"), DatabaseService.StringList.class);
        // Only NULL versus non-NULL matters here; the stored read time is not parsed.
        purchaseInvoice.isRead = resultSet.getString("read_at") != null;
        purchaseInvoice.imported = resultSet.getBoolean("imported");
        return purchaseInvoice;
    } // resultSetToPurchaseInvoice()


    /**
     * Same 33 columns and binding order as createSalesInvoice, against purchase_invoices. read_at
     * and imported are not in the column list, so this insert does not set them.
     */
    public void createPurchaseInvoice(PurchaseInvoiceResponse response, InvoiceDocument invoiceDocument) throws SQLException {
        boolean success = false;
        Connection connection = context.databaseService.getDbConnection();
        try {
            try (PreparedStatement statement = connection.prepareStatement("INSERT INTO purchase_invoices (" +
                    "   invoice_id, type, status, glob_uniq_id, comment, cir_status, cir_invoice_id, version, last_modified_utc, " +
                    "   cir_settled_amount, vat_number_factoring_company, factoring_contract_number, cancel_comment, storno_comment, " +
                    "   invoice_number, issue_date, total_amount, currency, " +
                    "   supplier_name, supplier_address, supplier_city, supplier_country, supplier_email, supplier_registration_id, supplier_tax_id, " +
                    "   customer_name, customer_address, customer_city, customer_country, customer_email, customer_registration_id, customer_tax_id, " +
                    "   attachments) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                statement.setLong(1, response.invoiceId);
                statement.setString(2, invoiceDocument.type.toString());
                statement.setString(3, response.status.toString());
                statement.setString(4, response.globUniqId);
                statement.setString(5, response.comment);
                statement.setString(6, response.cirStatus);
                statement.setString(7, response.cirInvoiceId);
                statement.setLong(8, response.version);
                statement.setString(9, DatabaseService.formatTimestamp(response.lastModifiedUtc));
                statement.setBigDecimal(10, response.cirSettledAmount);
                statement.setString(11, response.vatNumberFactoringCompany);
                statement.setString(12, response.factoringContractNumber);
                statement.setString(13, response.cancelComment);
                statement.setString(14, response.stornoComment);
                statement.setString(15, invoiceDocument.invoiceNumber);
                statement.setString(16, DatabaseService.formatDate(invoiceDocument.issueDate));
                statement.setBigDecimal(17, invoiceDocument.totalAmount);
                statement.setString(18, invoiceDocument.currency);
                statement.setString(19, invoiceDocument.supplier.name);
                statement.setString(20, invoiceDocument.supplier.address);
                statement.setString(21, invoiceDocument.supplier.city);
                statement.setString(22, invoiceDocument.supplier.country);
                statement.setString(23, invoiceDocument.supplier.email);
                statement.setString(24, invoiceDocument.supplier.registrationId);
                statement.setString(25, invoiceDocument.supplier.taxId);
                statement.setString(26, invoiceDocument.customer.name);
                statement.setString(27, invoiceDocument.customer.address);
                statement.setString(28, invoiceDocument.customer.city);
                statement.setString(29, invoiceDocument.customer.country);
                statement.setString(30, invoiceDocument.customer.email);
                statement.setString(31, invoiceDocument.customer.registrationId);
                statement.setString(32, invoiceDocument.customer.taxId);
                statement.setString(33, Utils.toJson(invoiceDocument.getAttachmentsIds()));
                statement.executeUpdate();
                success = true;
            }
        } finally {
            context.databaseService.releaseDbConnection(connection, success);
        }
    } // createPurchaseInvoice()

    /**
     * Refreshes the same service-side columns as updateSalesInvoice. read_at and imported are left
     * alone, so a status refresh does not reset the user's read state or the import flag.
     */
    public void updatePurchaseInvoice(PurchaseInvoiceResponse response) throws SQLException {
        boolean success = false;
        Connection connection = context.databaseService.getDbConnection();
        try {
            try (PreparedStatement statement = connection.prepareStatement("UPDATE purchase_invoices SET" +
                    " status=?, glob_uniq_id=?, comment=?, cir_status=?, cir_invoice_id=?, version=?, last_modified_utc=?," +
                    " cir_settled_amount=?, vat_number_factoring_company=?, factoring_contract_number=?, cancel_comment=?, storno_comment=?," +
                    " updated_at=CURRENT_TIMESTAMP WHERE invoice_id=?")) {
                statement.setString(1, response.status.toString());
                statement.setString(2, response.globUniqId);
                statement.setString(3, response.comment);
                statement.setString(4, response.cirStatus);
                statement.setString(5, response.cirInvoiceId);
                statement.setLong(6, response.version);
                statement.setString(7, DatabaseService.formatTimestamp(response.lastModifiedUtc));
                statement.setBigDecimal(8, response.cirSettledAmount);
                statement.setString(9, response.vatNumberFactoringCompany);
                statement.setString(10, response.factoringContractNumber);
                statement.setString(11, response.cancelComment);
                statement.setString(12, response.stornoComment);
                statement.setLong(13, response.invoiceId);
                // A missing row only logs a warning; success is still reported.
                if (statement.executeUpdate() <= 0) {
                    logger.warn("Purchase invoice {} does not exist, update not done", response.invoiceId);
                }
                success = true;
            }
        } finally {
            context.databaseService.releaseDbConnection(connection, success);
        }
    } // updatePurchaseInvoice()


    /**
     * Creates the single sales_sync_info row when the table is empty, and does nothing on later
     * calls. The start value is the earliest issue_date already stored, or yesterday's date as
     * yyyy-MM-dd when no sales invoice exists. It must run before getSalesLastSyncedDate or
     * setSalesLastSyncedDate, because neither creates the row.
     */
    public void initializeSyncSalesInfoIfNeeded() throws SQLException {
        if (!isFirstSalesSync()) {
            return;
        }
        boolean success = false;
        Connection connection = context.databaseService.getDbConnection();
        try {
            try (PreparedStatement statement = connection.prepareStatement(
                    "INSERT INTO sales_sync_info (last_synced_date) VALUES (?)")) {
                // Called while this method's own connection is held; getSalesInvoiceFirstDate
                // borrows a separate connection.
                String lastSyncedDate = getSalesInvoiceFirstDate();
                // On an empty table, MIN still returns one row holding NULL, so the fallback is
                // reached through this null and not through a missing row.
                if (lastSyncedDate == null) {
                    Date yesterday = Utils.addDays(new Date(), -1);
                    // Formats with the JVM's default time zone. Run on any day, it stores the
                    // calendar day before in that zone.
                    lastSyncedDate = new SimpleDateFormat("yyyy-MM-dd").format(yesterday);
                }
                statement.setString(1, lastSyncedDate);
                statement.executeUpdate();
                success = true;
            }
        } finally {
            context.databaseService.releaseDbConnection(connection, success);
        }
    } // initializeSyncSalesInfoIfNeeded()

    /**
     * True only when sales_sync_info has zero rows; a single row or more means initialization
     * already happened.
     */
    private boolean isFirstSalesSync() throws SQLException {
        Connection connection = context.databaseService.getDbConnection();
        try {
            try (Statement statement = connection.createStatement()) {
                try (ResultSet resultSet = statement.executeQuery("SELECT COUNT(*) AS cnt FROM sales_sync_info")) {
                    resultSet.next();
                    return (resultSet.getInt("cnt") == 0);
                }
            }
        } finally {
            context.databaseService.releaseDbConnection(connection);
        }
    } // isFirstSalesSync()

    /**
     * Returns last_synced_date from the first row read. The result of next() is not checked, so
     * with no row yet, getString runs with no current row and the driver throws SQLException;
     * initializeSyncSalesInfoIfNeeded avoids that.
     */
    public String getSalesLastSyncedDate() throws SQLException {
        Connection connection = context.databaseService.getDbConnection();
        try {
            try (Statement statement = connection.createStatement()) {
                try (ResultSet resultSet = statement.executeQuery("SELECT last_synced_date FROM sales_sync_info")) {
                    resultSet.next();
                    return resultSet.getString("last_synced_date");
                }
            }
        } finally {
            context.databaseService.releaseDbConnection(connection);
        }
    } // getSalesLastSyncedDate()

    /**
     * The UPDATE has no WHERE, so it sets every row. With zero rows it changes nothing and inserts
     * nothing, unlike setCompaniesLastSyncedDate.
     */
    public void setSalesLastSyncedDate(String lastSyncedDate) throws SQLException {
        boolean success = false;
        Connection connection = context.databaseService.getDbConnection();
        try {
            try (PreparedStatement statement = connection.prepareStatement(
                    "UPDATE sales_sync_info SET last_synced_date=?")) {
                statement.setString(1, lastSyncedDate);
                statement.executeUpdate();
                success = true;
            }
        } finally {
            context.databaseService.releaseDbConnection(connection, success);
        }
    } // setSalesLastSyncedDate()

    /**
     * Returns the earliest issue_date as the text stored in the column, or null when the table is
     * empty because MIN over no rows yields NULL.
     */
    public String getSalesInvoiceFirstDate() throws SQLException {
        Connection connection = context.databaseService.getDbConnection();
        try {
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT MIN(issue_date) AS issue_date FROM sales_invoices")) {
                try (ResultSet resultSet = statement.executeQuery()) {
                    return (resultSet.next()) ? resultSet.getString("issue_date") : null;
                }
            }
        } finally {
            context.databaseService.releaseDbConnection(connection);
        }
    } // getSalesInvoiceFirstDate()

    /**
     * Purchase-side twin of initializeSyncSalesInfoIfNeeded. It seeds purchase_sync_info from the
     * earliest purchase issue_date, or yesterday as yyyy-MM-dd, only when the table has no row.
     */
    public void initializeSyncPurchaseInfoIfNeeded() throws SQLException {
        if (!isFirstPurchaseSync()) {
            return;
        }
        boolean success = false;
        Connection connection = context.databaseService.getDbConnection();
        try {
            try (PreparedStatement statement = connection.prepareStatement(
                    "INSERT INTO purchase_sync_info (last_synced_date) VALUES (?)")) {
                String lastSyncedDate = getPurchaseInvoiceFirstDate();
                // Reached when purchase_invoices is empty, since MIN then yields one NULL row.
                if (lastSyncedDate == null) {
                    Date yesterday = Utils.addDays(new Date(), -1);
                    lastSyncedDate = new SimpleDateFormat("yyyy-MM-dd").format(yesterday);
                }
                statement.setString(1, lastSyncedDate);
                statement.executeUpdate();
                success = true;
            }
        } finally {
            context.databaseService.releaseDbConnection(connection, success);
        }
    } // initializeSyncPurchaseInfoIfNeeded()

    /**
     * True only when purchase_sync_info has no rows.
     */
    private boolean isFirstPurchaseSync() throws SQLException {
        Connection connection = context.databaseService.getDbConnection();
        try {
            try (Statement statement = connection.createStatement()) {
                try (ResultSet resultSet = statement.executeQuery("SELECT COUNT(*) AS cnt FROM purchase_sync_info")) {
                    resultSet.next();
                    return (resultSet.getInt("cnt") == 0);
                }
            }
        } finally {
            context.databaseService.releaseDbConnection(connection);
        }
    } // isFirstPurchaseSync()

    /**
     * Reads the purchase cursor. Like getSalesLastSyncedDate, it needs the row created by
     * initializeSyncPurchaseInfoIfNeeded, or getString fails with no current row.
     */
    public String getPurchaseLastSyncedDate() throws SQLException {
        Connection connection = context.databaseService.getDbConnection();
        try {
            try (Statement statement = connection.createStatement()) {
                try (ResultSet resultSet = statement.executeQuery("SELECT last_synced_date FROM purchase_sync_info")) {
                    resultSet.next();
                    return resultSet.getString("last_synced_date");
                }
            }
        } finally {
            context.databaseService.releaseDbConnection(connection);
        }
    } // getPurchaseLastSyncedDate()

    /**
     * Overwrites the cursor in every row. With no row present, nothing is stored.
     */
    public void setPurchaseLastSyncedDate(String lastSyncedDate) throws SQLException {
        boolean success = false;
        Connection connection = context.databaseService.getDbConnection();
        try {
            try (PreparedStatement statement = connection.prepareStatement(
                    "UPDATE purchase_sync_info SET last_synced_date=?")) {
                statement.setString(1, lastSyncedDate);
                statement.executeUpdate();
                success = true;
            }
        } finally {
            context.databaseService.releaseDbConnection(connection, success);
        }
    } // setPurchaseLastSyncedDate()

    /**
     * Earliest stored purchase issue_date as text, or null for an empty table.
     */
    public String getPurchaseInvoiceFirstDate() throws SQLException {
        Connection connection = context.databaseService.getDbConnection();
        try {
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT MIN(issue_date) AS issue_date FROM purchase_invoices")) {
                try (ResultSet resultSet = statement.executeQuery()) {
                    return (resultSet.next()) ? resultSet.getString("issue_date") : null;
                }
            }
        } finally {
            context.databaseService.releaseDbConnection(connection);
        }
    } // getPurchaseInvoiceFirstDate()

    /**
     * Downloads the compressed company list and replaces the companies table with it. The response
     * is read as a stream: bzip2 is decompressed on the fly, the JSON array is parsed one element
     * at a time, and rows are written in batches. The return value is the number of companies
     * parsed. Each batch gets its own connection and release, so the whole replacement is not one
     * unit of work: the table is emptied by the first batch, and later batches add to it.
     */
    public int loadCompanies() throws SQLException, IOException, NoSuchAlgorithmException, KeyManagementException, InterruptedException {
        // Default trust managers validate the server certificate
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered; a null SecureRandom lets the
        // provider choose its default source.
        sslContext.init(null, null, null);

        // The eFakturaUrl setting, when set, replaces the scheme and host of the download; the path stays.
        String baseUrl = context.configService.settings.eFakturaUrl;
        // Trailing slashes are stripped from the configured base before the default path, which
        // starts with "/", is appended, so a base ending in "/" does not produce "//". The result
        // must use https, or the cast on the next line throws ClassCastException.
        URL url = new URL(Utils.isNullOrEmpty(baseUrl) ? FIS_EFAKTURA_COMPANIES : baseUrl.replaceAll("/+$", "") + new URL(FIS_EFAKTURA_COMPANIES).getPath());
        HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
        conn.setSSLSocketFactory(sslContext.getSocketFactory());
        // A redirect response is not followed. The check below rejects only status codes of 400
        // and above.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestMethod("GET");
        // Both limits are 10 seconds: one for setting up the connection, one for each wait on
        // incoming data. Neither limits the total download time.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        if (conn.getResponseCode() >= 400) {
            throw new IOException("HTTP error " + conn.getResponseCode());
        }

        int companiesLoaded = 0;
        ObjectMapper objectMapper = new ObjectMapper();
        // JSON properties that have no matching SefCompany field are skipped instead of failing
        // the parse.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        logger.info("Loading companies");
        // Decompression and parsing happen while data arrives, so the full list is never held in
        // memory; only the current batch is kept in the list.
        try (BZip2CompressorInputStream bzipIn = new BZip2CompressorInputStream(conn.getInputStream())) {
            try (JsonParser jsonParser = objectMapper.getFactory().createParser(bzipIn)) {
                // The top-level value must be an array; any other start fails before any table
                // change.
                if (jsonParser.nextToken() != JsonToken.START_ARRAY) {
                    throw new IOException("Invalid json: expected content to be an array");
                }
                boolean firstBatch = true;
                List<SefCompany> companies = new LinkedList<>();
                // Each nextToken moves to the next element's START_OBJECT. readValue then consumes
                // that whole object, so the following nextToken lands on the next element or on
                // END_ARRAY.
                while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                    companies.add(objectMapper.readValue(jsonParser, SefCompany.class));
                    companiesLoaded++;
                    // A batch is flushed once it exceeds 1000 entries, so full batches hold 1001
                    // companies. For example, 2500 companies are written as 1001, 1001, then the
                    // remaining 498 after the loop.
                    if (companies.size() > 1000) {
                        loadCompaniesBatch(companies, firstBatch);
                        // Only the first flushed batch empties the table; later batches add to it.
                        firstBatch = false;
                        companies.clear();
                        // Waits 100 ms between full batches. An interrupt during the wait ends the
                        // load with InterruptedException and leaves the batches already written in
                        // the table.
                        Thread.sleep(100);
                    }
                }
                // Writes the remainder. If the array was empty, no batch runs at all, so the
                // DELETE never happens: the old rows stay and 0 is returned.
                if (!companies.isEmpty()) {
                    loadCompaniesBatch(companies, firstBatch);
                }
            } // jsonParser
        } // bzipIn

        // Counts parsed objects; it equals the inserted rows only when every batch succeeded.
        return companiesLoaded;
    } // loadCompanies()

    /**
     * Empties the table first when truncateTable is set, then inserts the companies one row at a
     * time, all on one connection. success turns true only after the last insert, so a failure
     * midway is reported as unfinished work.
     */
    private void loadCompaniesBatch(List<SefCompany> companies, boolean truncateTable) throws SQLException {
        boolean success = false;
        Connection connection = context.databaseService.getDbConnection();
        try {
            try (Statement deleteStatement = connection.createStatement()) {
                try (PreparedStatement insertStatement = connection.prepareStatement("INSERT INTO companies (vat_id, registration_id, budget_id, name) VALUES (?, ?, ?, ?)")) {
                    if (truncateTable) {
                        // Runs on the same connection as the inserts, so the delete and the first
                        // batch's rows are handed back together.
                        deleteStatement.execute("DELETE FROM companies");
                    }
                    for (SefCompany company : companies) {
                        insertStatement.setString(1, company.vatRegistrationCode);
                        insertStatement.setString(2, company.registrationCode);
                        insertStatement.setString(3, company.budgetCompanyNumber);
                        insertStatement.setString(4, company.name);
                        insertStatement.execute();
                    }
                    success = true;
                }
            }
        } finally {
            context.databaseService.releaseDbConnection(connection, success);
        }
    } // loadCompaniesBatch()

    /**
     * Searches the companies table. Rows without vat_id or registration_id are always excluded.
     * taxId, registrationId and budgetId are exact matches, and name is a substring match. Results
     * are sorted by name, then the three ids, and capped by a row limit. The same two-pass rule as
     * in the invoice searches applies: binding order must match append order.
     */
    public List<SefCompany> findCompanies(SefCompanyFilter filter) throws SQLException, ParseException {
        StringBuilder sb = new StringBuilder("vat_id IS NOT NULL AND registration_id IS NOT NULL");
        if (filter.taxId != null) {
            sb.append(" AND vat_id = ?");
        }
        if (filter.registrationId != null) {
            sb.append(" AND registration_id = ?");
        }
        if (filter.budgetId != null) {
            sb.append(" AND budget_id = ?");
        }
        if (filter.name != null) {
            sb.append(" AND name LIKE ?");
        }
        // limit is an Integer concatenated into the SQL as digits, so it takes no placeholder and
        // does not shift the binding indexes.
        Integer limit = Utils.coalesce(filter.limit, 100);

        Connection connection = context.databaseService.getDbConnection();
        try {
            int paramNo;
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT * FROM companies WHERE " + sb + " ORDER BY name, vat_id, registration_id, budget_id LIMIT " + limit)) {
                paramNo = 1;
                if (filter.taxId != null) {
                    statement.setString(paramNo++, filter.taxId);
                }
                if (filter.registrationId != null) {
                    statement.setString(paramNo++, filter.registrationId);
                }
                if (filter.budgetId != null) {
                    statement.setString(paramNo++, filter.budgetId);
                }
                if (filter.name != null) {
                    // Wrapped in % for a substring match; % or _ in the name keep their LIKE
                    // meaning.
                    statement.setString(paramNo++, '%' + filter.name + '%');
                }
                List<SefCompany> companies = new LinkedList<>();
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        SefCompany company = new SefCompany();
                        company.vatRegistrationCode = resultSet.getString("vat_id");
                        company.registrationCode = resultSet.getString("registration_id");
                        company.budgetCompanyNumber = resultSet.getString("budget_id");
                        company.name = resultSet.getString("name");
                        companies.add(company);
                    }
                }
                return companies;
            }
        } finally {
            context.databaseService.releaseDbConnection(connection);
        }
    } // findCompanies()

    /**
     * Returns the stored companies sync date parsed to a Date. It returns null when the table has
     * no row or when the column is NULL, so the first download can be detected by a null result.
     */
    public Date getCompaniesLastSyncedDate() throws SQLException {
        Connection connection = context.databaseService.getDbConnection();
        try {
            try (Statement statement = connection.createStatement()) {
                try (ResultSet resultSet = statement.executeQuery("SELECT last_synced_date FROM companies_sync_info")) {
                    // The null check comes before parseDate, so a NULL column returns null instead
                    // of reaching the parser.
                    return (resultSet.next() && (resultSet.getString("last_synced_date") != null)) ? DatabaseService.parseDate(resultSet.getString("last_synced_date")) : null;
                }
            }
        } catch (ParseException parseException) {
            // A date text that does not parse is reported as SQLException, so callers handle a
            // single checked exception type.
            throw new SQLException("Invalid date format");
        } finally {
            context.databaseService.releaseDbConnection(connection);
        }
    } // getCompaniesLastSyncedDate()

    /**
     * Works as an upsert. It updates every existing row, and when that changes nothing it inserts
     * the first row. Unlike the sales and purchase cursor setters, it needs no prior
     * initialization.
     */
    public void setCompaniesLastSyncedDate(String lastSyncedDate) throws SQLException {
        boolean success = false;
        Connection connection = context.databaseService.getDbConnection();
        try {
            try (PreparedStatement statement = connection.prepareStatement(
                    "UPDATE companies_sync_info SET last_synced_date=?")) {
                statement.setString(1, lastSyncedDate);
                // Zero updated rows means the table is empty; the insert then runs on the same
                // connection before success is set.
                if (statement.executeUpdate() == 0) {
                    try (PreparedStatement statementInsert = connection.prepareStatement("INSERT INTO companies_sync_info (last_synced_date) VALUES (?)")) {
                        statementInsert.setString(1, lastSyncedDate);
                        statementInsert.executeUpdate();
                    }
                }
                success = true;
            }
        } finally {
            context.databaseService.releaseDbConnection(connection, success);
        }
    } // setCompaniesLastSyncedDate()

}
