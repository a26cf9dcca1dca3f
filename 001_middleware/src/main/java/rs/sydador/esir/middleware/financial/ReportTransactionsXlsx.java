/*
 * Exports one spreadsheet row for each invoice item and tax label, for every day from fromDate
 * through toDate. For each day it reads that day's summary file from storage and takes the first
 * comma-separated field of each line as an invoice id. It loads the invoice and, if the invoice
 * passes the optional invoice type filter, joins each item's labels to the response's tax items by
 * label. Refund amounts are negated. Invoices that are missing or fail to load with an IOException
 * are skipped, so one bad invoice does not stop the report.
 */
package rs.sydador.esir.middleware.financial;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.model.financial.ReportRequest;
import rs.sydador.esir.middleware.model.pos.InvoicePrintRequest;
import rs.sydador.esir.middleware.model.pos.InvoiceRequest;
import rs.sydador.esir.middleware.model.pos.InvoiceResponse;
import rs.sydador.esir.middleware.model.pos.InvoiceType;
import rs.sydador.esir.middleware.model.pos.TransactionType;
import rs.sydador.esir.middleware.printer.PrinterException;
import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.Utils;

public class ReportTransactionsXlsx extends ReportXlsx {

    private static final Logger logger = LoggerFactory.getLogger(ReportTransactionsXlsx.class);

    public ReportTransactionsXlsx(Context context, ReportRequest reportRequest) {
        super(context, reportRequest);
    }

    @Override
    public String getReportName() {
        return rb.getString("REPORT_TRANSACTIONS");
    }

    @Override
    public String generate() throws IOException, PrinterException {
        printHeader(null, null, rb.getString("REPORT_TRANSACTIONS"), fromDate, toDate, cashier);

        // Seventeen headers, in the same order as the values of each data row. Indices 7, 8, 9 and
        // 12 hold unit price, quantity, total and rate, which get right alignment here and numeric
        // styles on data rows.
        Row row = addRow(rb.getString("INVOICE_TYPE"), rb.getString("TRANSACTION_TYPE"),
                rb.getString("PFR_BROJ_RACUNA"), rb.getString("PFR_VREME"),
                rb.getString("SIFRA"), rb.getString("BARKOD"), rb.getString("NAZIV"),
                rb.getString("CENA"), rb.getString("KOLICINA"),
                rb.getString("UKUPNO"), rb.getString("OZNAKA"), rb.getString("IME"), rb.getString("STOPA"),
                rb.getString("REFERENTNI_DOKUMENT"), rb.getString("REFERENTNI_DATUM"),
                rb.getString("KUPAC"), rb.getString("MESTO_TROSKA_KUPCA"));
        row.getCell(7).setCellStyle(cellStyleRight);
        row.getCell(8).setCellStyle(cellStyleRight);
        row.getCell(9).setCellStyle(cellStyleRight);
        row.getCell(12).setCellStyle(cellStyleRight);

        // One pattern serves both the fiscal time and the referent document time. It is created
        // per call, so no format instance is shared between reports.
        DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy. HH:mm:ss");
        // Both dates must be set, and the range includes toDate. For example, the 1st to the 3rd
        // visits three days, because the loop runs while currentDate is not after toDate.
        for (Date currentDate = fromDate; currentDate.compareTo(toDate) <= 0; currentDate = Utils.addDays(currentDate, 1)) {
            File summaryFile = context.storageService.getInvoicesByDateSummaryFile(currentDate);
            // A day with no summary file adds no rows.
            if (!summaryFile.exists()) {
                continue;
            }
            List<String> lines = Utils.readAllLines(summaryFile.getPath());
            for (String line : lines) {
                // Only the first field is used as the invoice id; any other fields on the line are
                // ignored.
                String[] parts = line.split(",");
                String invoiceId = parts[0];
                try {
                    InvoicePrintRequest invoicePrintRequest = context.storageService.retrieveInvoice(invoiceId);
                    // An id with no stored invoice is skipped without a warning.
                    if (invoicePrintRequest == null) {
                        continue;
                    }
                    InvoiceRequest invoiceRequest = invoicePrintRequest.invoiceRequest;
                    InvoiceResponse invoiceResponse = invoicePrintRequest.invoiceResponse;
                    String invoiceType = invoiceRequest.parseInvoiceType().getDisplayName(rb);
                    String transactionType = invoiceRequest.parseTransactionType().getDisplayName(rb);
                    String invoiceNumber = invoiceResponse.invoiceNumber;
                    String dateTime = dateFormat.format(invoiceResponse.sdcDateTime);
                    String referentDocumentNumber = Utils.coalesce(invoiceRequest.referentDocumentNumber, "");
                    String referentDocumentDT = invoiceRequest.referentDocumentDT != null ? dateFormat.format(invoiceRequest.referentDocumentDT) : "";
                    String buyerId = Utils.coalesce(invoiceRequest.buyerId, "");
                    String buyerCostCenterId = Utils.coalesce(invoiceRequest.buyerCostCenterId, "");

                    final boolean isRefund = invoiceRequest.isTransactionType(TransactionType.Refund);
                    // The map is keyed by tax label. If the response lists one label twice, the
                    // later tax item wins.
                    Map<String, InvoiceResponse.TaxItem> taxItems = new HashMap<>();
                    // A null or empty filter lets every invoice type through. Otherwise the parsed
                    // type must equal one of the listed types.
                    if (reportRequest.invoiceTypes != null && reportRequest.invoiceTypes.size() > 0) {
                        boolean found = false;
                        for (InvoiceType type : reportRequest.invoiceTypes) {
                            if (type == invoiceRequest.parseInvoiceType()) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            continue;
                        }
                    }

                    for (InvoiceResponse.TaxItem taxItem : invoiceResponse.taxItems) {
                        taxItems.put(taxItem.label, taxItem);
                    }
                    for (InvoiceRequest.Item item : invoiceRequest.items) {
                        String plu = Utils.coalesce(item.plu, "");
                        String gtin = Utils.coalesce(item.gtin, "");
                        String articleName = item.name;
                        // A refund negates unit price and total but leaves quantity positive. For
                        // example, a refunded 150.00 item shows -150.0 as its total.
                        Double unitPrice = isRefund ? item.unitPrice.negate().doubleValue() : item.unitPrice.doubleValue();
                        Double quantity = item.quantity.doubleValue();
                        Double totalAmount = isRefund ? item.totalAmount.negate().doubleValue() : item.totalAmount.doubleValue();
                        // One row is written per label. An item with two labels produces two rows,
                        // each repeating the full price and total alongside a different rate.
                        for (String label : item.labels) {
                            InvoiceResponse.TaxItem taxItem = taxItems.get(label);
                            // A label with no matching tax item is logged, and no row is written
                            // for that label.
                            if (taxItem == null) {
                                logger.warn("Unable to find tax info for invoice {}, article {}, tax {}", invoiceId, articleName, label);
                                continue;
                            }
                            // The rate is converted to a fraction for the percent style, so 20
                            // becomes 0.2.
                            Double rate = taxItem.rate.doubleValue() / 100.0;
                            String taxName = taxItem.categoryName;

                            row = addRow(invoiceType, transactionType, invoiceNumber, dateTime, plu, gtin, articleName, unitPrice, quantity,
                                    totalAmount, label, taxName, rate, referentDocumentNumber, referentDocumentDT, buyerId, buyerCostCenterId);
                            row.getCell(7).setCellStyle(cellStyleAmount);
                            row.getCell(8).setCellStyle(cellStyleQty);
                            row.getCell(9).setCellStyle(cellStyleAmount);
                            row.getCell(12).setCellStyle(cellStylePercent);
                        }
                    }
                } catch (IOException e) {
                    logger.warn("Unable to read invoice {}: {}", invoiceId, e.toString());
                }
            }
        }
        // The footer is written after all days have been processed, so it appears below the last
        // data row.
        printFooter();
        return getResult();
    }
}
