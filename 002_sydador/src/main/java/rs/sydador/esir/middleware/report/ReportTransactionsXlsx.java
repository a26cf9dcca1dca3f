/*
 * Builds a transactions report with one spreadsheet row per invoice item per tax label, reading
 * stored invoices day by day across the requested date range. generate first loads articles and
 * categories into uuid maps and builds a "parent / child" path for each category. It then writes
 * the header and a column title row, and walks each day's summary file, taking the first
 * comma-separated field of each line as an invoice id. For each id it retrieves the stored invoice
 * and emits its rows. Refund prices, totals and payments are negated, and payment, advance and
 * remaining amounts appear only on an invoice's first emitted row.
 */
package rs.sydador.esir.middleware.report;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.database.UiDb;
import rs.sydador.esir.middleware.model.financial.ReportRequest;
import rs.sydador.esir.middleware.model.fis.Article;
import rs.sydador.esir.middleware.model.fis.Category;
import rs.sydador.esir.middleware.model.pos.InvoicePrintRequest;
import rs.sydador.esir.middleware.model.pos.InvoiceRequest;
import rs.sydador.esir.middleware.model.pos.InvoiceResponse;
import rs.sydador.esir.middleware.model.pos.InvoiceType;
import rs.sydador.esir.middleware.model.pos.PaymentType;
import rs.sydador.esir.middleware.model.pos.TransactionType;
import rs.sydador.esir.middleware.printer.PrinterException;
import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.Utils;

public class ReportTransactionsXlsx extends ReportXlsx {
	private final static Logger logger = LoggerFactory.getLogger(ReportTransactionsXlsx.class);

    /**
     * Taken from the context in the constructor; used only for the article and category lists that
     * fill the category column.
     */
    private final UiDb uiDb;

	public ReportTransactionsXlsx(Context context, ReportRequest reportRequest) {
		super(context, reportRequest);
	
		this.uiDb = context.uiDb;
	}

	@Override
	public String getReportName() {
		return rb.getString("REPORT_TRANSACTIONS");
	}

	@Override
	public String getReportNameLatin() {
		return rbLatin.getString("REPORT_TRANSACTIONS");
	}
	
	@Override
	public String generate() throws IOException, SQLException, PrinterException {
	    List<Article> articles = uiDb.getArticles();
	    List<Category> categories = uiDb.getCategories();
	    Map<String, Article> articlesByUuid = new HashMap<>();
	    Map<String, Category> categoriesByUuid = new HashMap<>();
	    Map<String, String> categoriesPath = new HashMap<>();
	    for (Article article : articles) articlesByUuid.put(article.uuid, article);
	    for (Category category : categories) categoriesByUuid.put(category.uuid, category);
	    // Walks up the parent chain, prepending each ancestor: a category "Juices" whose parent is
	    // "Drinks" (which has no parent) gets "Drinks / Juices". A parentUuid missing from the map
	    // ends the walk.
	    for (Category category : categories) {
	    	String path = category.categoryName;
	    	for (Category currentCategory = categoriesByUuid.get(category.parentUuid);
	    			currentCategory != null;
	    			currentCategory = categoriesByUuid.get(currentCategory.parentUuid)) {
	    		path = currentCategory.categoryName + " / " + path;
	    	}
	    	categoriesPath.put(category.uuid, path);
	    }
	    
		// Only the period title is passed, so the header takes its fromDate branch; fromDate and
		// toDate must be set, since the day loop below compares them.
		printHeader(null, null, rb.getString("REPORT_TRANSACTIONS"), fromDate, toDate, cashier);

		// Column order here must match the value order in the addRow call inside the item loop;
		// indexes 7, 8, 9 and 12 are price, quantity, total and rate.
		Row row = addRow(
			rb.getString("INVOICE_TYPE"),
			rb.getString("TRANSACTION_TYPE"),
			rb.getString("PFR_BROJ_RACUNA"),
			rb.getString("PFR_VREME"),
			rb.getString("SIFRA"),
			rb.getString("BARKOD"),
			rb.getString("NAZIV"),
			rb.getString("CENA"),
			rb.getString("KOLICINA"),
			rb.getString("UKUPNO"),
			rb.getString("OZNAKA"),
			rb.getString("IME"),
			rb.getString("STOPA"),
			rb.getString("REFERENTNI_DOKUMENT"),
			rb.getString("REFERENTNI_DATUM"),
			rb.getString("KUPAC"),
			rb.getString("MESTO_TROSKA_KUPCA"),
        	rb.getString("PAYMENT_TYPE_CASH"),
        	rb.getString("PAYMENT_TYPE_CARD"),
        	rb.getString("PAYMENT_TYPE_CHECK"),
        	rb.getString("PAYMENT_TYPE_VOUCHER"),
        	rb.getString("PAYMENT_TYPE_WIRE_TRANSFER"),
        	rb.getString("PAYMENT_TYPE_MOBILE_MONEY"),
        	rb.getString("PAYMENT_TYPE_OTHER"),
			rb.getString("PLACENO_AVANSOM"),
			rb.getString("POVRACAJ"),
			rb.getString("KASIR"),
			rb.getString("KATEGORIJA")
		);
		
		// Right-aligns the titles of the numeric columns so they sit over their numbers.
		row.getCell(7).setCellStyle(cellStyleRight);
		row.getCell(8).setCellStyle(cellStyleRight);
		row.getCell(9).setCellStyle(cellStyleRight);
		row.getCell(12).setCellStyle(cellStyleRight);

		// One formatter serves both the fiscal time and the referent document time.
		DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy. HH:mm:ss");
		// Runs from fromDate through toDate inclusive, one day per step; days without a summary
		// file add nothing.
		for (Date date = fromDate; date.compareTo(toDate) <= 0; date = Utils.addDays(date, 1)) {
		    File summaryFile = context.storageService.getInvoicesByDateSummaryFile(date);
		    if (!summaryFile.exists()) continue;
		    
		    List<String> lines = Utils.readAllLines(summaryFile.getPath());
		    for (String line: lines) {
		        // Only the first field is used, as the invoice id for retrieval and for the
		        // warnings.
		        String[] parts = line.split(",");
		        String invoiceId = parts[0];
		        try {
		            InvoicePrintRequest invoicePrintRequest = context.storageService.retrieveInvoice(invoiceId);
		            // A summary line whose invoice cannot be retrieved is skipped without a
		            // warning.
		            if (invoicePrintRequest == null) continue;
		            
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
        		    // This local is the invoice's own cashier for the per-row column; it hides the
        		    // report-level cashier that was passed to the header.
        		    String cashier = Utils.coalesce(invoiceRequest.cashier, "");

        		    // Multiplier of -1 for refunds and 1 otherwise: a refunded unit price of
        		    // 120.00 is written as -120.0. Quantity is left unsigned.
        		    BigDecimal sign = invoiceRequest.isTransactionType(TransactionType.Refund) ? BigDecimal.ONE.negate() : BigDecimal.ONE;
		            
	        		Map<String, InvoiceResponse.TaxItem> taxItems = new HashMap<>();

	        		// A null or empty invoiceTypes list keeps every invoice; otherwise an invoice
	        		// whose parsed type is not in the list is skipped.
	        		if (reportRequest.invoiceTypes != null && reportRequest.invoiceTypes.size() > 0) {
                        boolean found = false;
                        for (InvoiceType invoiceTypeFromRequest : reportRequest.invoiceTypes) {
                            if (invoiceTypeFromRequest == invoiceRequest.parseInvoiceType()) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) continue;
	        		}
	        		
	        		// Tax items are keyed by label so each item label below can find its rate; a
	        		// repeated label keeps the last item.
	        		for (InvoiceResponse.TaxItem taxItem : invoiceResponse.taxItems) taxItems.put(taxItem.label, taxItem);

	            	// Sums payments per type: two Cash payments of 100 and 50 give Cash 150. Types
	            	// with no payment stay null, and addRow leaves those cells blank.
	            	Map<PaymentType, BigDecimal> paymentAmounts = new HashMap<>();
        			for (InvoiceRequest.Payment payment : invoiceRequest.payment) {
        				PaymentType paymentType = payment.parsePaymentType();
        			    BigDecimal paymentAmount = paymentAmounts.getOrDefault(paymentType, BigDecimal.ZERO).add(payment.amount);
        			    paymentAmounts.put(paymentType, paymentAmount);
        			}
        			BigDecimal paymentCash = paymentAmounts.get(PaymentType.Cash);
        			BigDecimal paymentCard = paymentAmounts.get(PaymentType.Card);
        			BigDecimal paymentCheck = paymentAmounts.get(PaymentType.Check);
        			BigDecimal paymentVoucher = paymentAmounts.get(PaymentType.Voucher);
        			BigDecimal paymentWireTransfer = paymentAmounts.get(PaymentType.WireTransfer);
        			BigDecimal paymentMobileMoney = paymentAmounts.get(PaymentType.MobileMoney);
        			BigDecimal paymentOther = paymentAmounts.get(PaymentType.Other);

                    // These two amounts are not multiplied by sign. The remaining amount is left
                    // out for Advance invoices.
                    BigDecimal advancePaid = invoicePrintRequest.hasAdvancePaid() ? invoicePrintRequest.advancePaid : null;
                    BigDecimal remainingAmount = !invoiceRequest.isInvoiceType(InvoiceType.Advance) ? invoicePrintRequest.calculateRemainingAmount() : null;

		            for (InvoiceRequest.Item item : invoiceRequest.items) {
		                String plu = Utils.coalesce(item.plu, "");
		                String gtin = Utils.coalesce(item.gtin, "");
		                String articleName = item.name;
		                // BigDecimal values become Double because addRow writes only String,
		                // Integer, Float, Double and Date values.
		                Double unitPrice = item.unitPrice.multiply(sign).doubleValue();
		                Double quantity = item.quantity.doubleValue();
		                Double totalAmount = item.totalAmount.multiply(sign).doubleValue();

	                    // An item with no matching article, or an article with no matching
	                    // category, gets a blank category cell.
	                    Article article = articlesByUuid.get(item.articleUuid);
	                    Category category = article != null ? categoriesByUuid.get(article.categoryUuid) : null;
	                    String categoryPath = category != null ? categoriesPath.get(category.uuid) : null;
	                    
		                // One row per tax label, so an item with two labels yields two rows
		                // repeating its price, quantity and total. Labels without tax info are
		                // logged and skipped.
		                for (String label : item.labels) {
		                    InvoiceResponse.TaxItem taxItem = taxItems.get(label);
		                    if (taxItem == null) {
		                    	logger.warn("Unable to find tax info for invoice {}, article {}, tax {}", invoiceId, articleName, label);
		                    	continue;
		                    }

		                    // The rate is stored as a percent: 20 becomes 0.2, which
		                    // cellStylePercent shows as 20%.
		                    Double rate = taxItem.rate.doubleValue() / 100d;
		                    String taxName = taxItem.categoryName;

		                    row = addRow(
		                            invoiceType,
		                            transactionType,
		                            invoiceNumber,
			                        dateTime,
		                            plu,
		                            gtin,
		                            articleName,
		                            unitPrice,
		                            quantity,
		                            totalAmount,
		                            label,
		                            taxName,
		                            rate,
		                            referentDocumentNumber,
		                            referentDocumentDT,
		                            buyerId,
		                            buyerCostCenterId,
		                            paymentCash != null ? paymentCash.multiply(sign).doubleValue() : null,
		                            paymentCard != null ? paymentCard.multiply(sign).doubleValue() : null,
		                            paymentCheck != null ? paymentCheck.multiply(sign).doubleValue() : null,
		                            paymentVoucher != null ? paymentVoucher.multiply(sign).doubleValue() : null,
		                            paymentWireTransfer != null ? paymentWireTransfer.multiply(sign).doubleValue() : null,
		                            paymentMobileMoney != null ? paymentMobileMoney.multiply(sign).doubleValue() : null,
		                            paymentOther != null ? paymentOther.multiply(sign).doubleValue() : null,
		                            advancePaid != null ? advancePaid.doubleValue() : null,
		                            remainingAmount != null ? remainingAmount.doubleValue() : null,
		                            cashier,
		                            categoryPath
		                    );
				    		
		                    // Overrides the normal style that addRow set: 7 and 9 are price and
		                    // total, 8 is quantity, 12 is rate, 17–23 are the seven payment types,
		                    // 24 is the advance and 25 is the remaining amount.
		                    row.getCell(7).setCellStyle(cellStyleAmount);
				    		row.getCell(8).setCellStyle(cellStyleQty);
				    		row.getCell(9).setCellStyle(cellStyleAmount);
				    		row.getCell(12).setCellStyle(cellStylePercent);
				    		row.getCell(17).setCellStyle(cellStyleAmount);
				    		row.getCell(18).setCellStyle(cellStyleAmount);
				    		row.getCell(19).setCellStyle(cellStyleAmount);
				    		row.getCell(20).setCellStyle(cellStyleAmount);
				    		row.getCell(21).setCellStyle(cellStyleAmount);
				    		row.getCell(22).setCellStyle(cellStyleAmount);
				    		row.getCell(23).setCellStyle(cellStyleAmount);
				    		row.getCell(24).setCellStyle(cellStyleAmount);
				    		row.getCell(25).setCellStyle(cellStyleAmount);
		                    
		                    // payment, advance and remaining amounts are shown only on the first row of an invoice
		                    remainingAmount = null;
		                    advancePaid = null;
		                    paymentOther = null;
		                    paymentMobileMoney = null;
		                    paymentWireTransfer = null;
		                    paymentVoucher = null;
		                    paymentCheck = null;
		                    paymentCard = null;
		                    paymentCash = null;
		                }
		            }
		        }
		        catch(IOException e) {
		        	// A read failure drops only this invoice; the loop goes on with the next
		        	// summary line.
		        	logger.warn("Unable to read invoice {}: {}", invoiceId, e.toString());
		        }
		    }
		}
		
		// The base footer writes nothing; it is called here so an override would take effect.
		printFooter();

		return getResult();
	}
}
