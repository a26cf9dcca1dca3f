/*
 * Turns a fiscalized invoice (request plus response) into printer commands for a receipt. The
 * static print chooses a concrete subclass from the layout, invoice type and transaction type. It
 * fills in a missing verification QR code, then drives the printer in the order
 * setInvoicePrintRequest, begin, the subclass's print, and end. End runs either at once or on a
 * background thread after a configured delay. The protected helpers render shared sections
 * (header, items, payments, taxes, discounts, notes) that subclasses combine in their own order,
 * and printReceiptImage sends a ready-made image instead.
 */
package rs.sydador.esir.middleware.receipt;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.model.pos.InvoicePrintRequest;
import rs.sydador.esir.middleware.model.pos.InvoiceRequest;
import rs.sydador.esir.middleware.model.pos.InvoiceResponse;
import rs.sydador.esir.middleware.model.pos.InvoiceType;
import rs.sydador.esir.middleware.model.pos.PaymentType;
import rs.sydador.esir.middleware.model.pos.TransactionType;
import rs.sydador.esir.middleware.model.system.PrinterSettings;
import rs.sydador.esir.middleware.printer.Printer;
import rs.sydador.esir.middleware.printer.Printer.Align;
import rs.sydador.esir.middleware.printer.Printer.Column;
import rs.sydador.esir.middleware.printer.PrinterException;
import rs.sydador.esir.middleware.printer.PrinterFactory;
import rs.sydador.esir.middleware.service.ConfigService;
import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.Utils;

/**
 * Subclasses implement print(Printer) by calling the helpers below. Each instance holds one
 * request/response pair and its own locale-bound formatters, built in the constructor.
 */
public abstract class Receipt {
    private static final Logger logger = LoggerFactory.getLogger(Receipt.class);

    /**
     * Slip selects a type-specific receipt class; Invoice selects ReceiptInvoice only when the
     * printer and service checks in print pass, otherwise the slip classes are used.
     */
    public enum Layout {
        Slip,
        Invoice,
    }

    protected final Context context;
    protected final ConfigService configService;
    protected final InvoicePrintRequest invoicePrintRequest;
    protected final InvoiceRequest invoiceRequest;
    protected final InvoiceResponse invoiceResponse;
    protected final DecimalFormat decimalFormat;
    protected final DecimalFormat decimalFormatQty;
    protected final DecimalFormat decimalFormatPercent;
    protected final ResourceBundle rb;
    protected final Locale locale;

    /**
     * Used only by printReceiptImage to decide whether the wide invoice width is applied to an
     * image.
     */
    private static final int LAYOUT_INVOICE_MIN_WIDTH = 2000;

    public Receipt(Context context, InvoicePrintRequest invoicePrintRequest) {
        this.context = context;
        this.configService = context.configService;
        this.invoicePrintRequest = invoicePrintRequest;
        this.invoiceRequest = invoicePrintRequest.invoiceRequest;
        this.invoiceResponse = invoicePrintRequest.invoiceResponse;
        this.locale = configService.getLocale();

        this.rb = configService.getResourceBundle();

        this.decimalFormat = (DecimalFormat) DecimalFormat.getInstance(locale);
        this.decimalFormatQty = (DecimalFormat) DecimalFormat.getInstance(locale);
        this.decimalFormatPercent = (DecimalFormat) DecimalFormat.getInstance(locale);
        // Amounts get grouping and exactly two decimals, quantities three, and percentages up to
        // two with trailing zeros dropped (20 prints as "20", 12.5 as "12.5"); the separator
        // characters come from the configured locale.
        this.decimalFormat.applyPattern("#,##0.00");
        this.decimalFormatQty.applyPattern("#,##0.000");
        this.decimalFormatPercent.applyPattern("0.##");
    }

    public abstract void print(Printer printer) throws PrinterException;

    public static void print(Context context, Printer printer, InvoicePrintRequest invoicePrintRequest, Layout forceLayout) throws PrinterException {
        long startTs = System.currentTimeMillis();

        // A non-null forceLayout overrides the layout stored in the printer settings.
        final Layout layout = forceLayout != null ? forceLayout : printer.getPrinterSettings().receiptLayout;
        final InvoiceRequest invoiceRequest = invoicePrintRequest.invoiceRequest;
        final InvoiceResponse invoiceResponse = invoicePrintRequest.invoiceResponse;
        final InvoiceType invoiceType = invoiceRequest.parseInvoiceType();
        final TransactionType transactionType = invoiceRequest.parseTransactionType();
        // Stays true for every slip receipt and is switched off only for the invoice layout; it is
        // passed to printer.end.
        boolean openCashDrawer = true;

        logger.debug("Printing to {}, layout {} (force layout {})", printer.getPrinterName(), layout, forceLayout);

        final Receipt receipt;

        // All three conditions must hold; a configured Invoice layout on a printer without HTML
        // support or without the extra feature falls through to the slip classes below.
        if (layout == Layout.Invoice && printer.isHtmlSupported() && context.fisService.hasFeatureExtra()) {
            // Layout invoice
            printer.setReceiptWidth(printer.getMaxWidth());
            // The width and memorandum image are set on the printer before begin so they are in
            // place when rendering starts.
            printer.setMemorandumImageBase64(context.configService.settings.invoiceMemorandumImageBase64);
            receipt = new ReceiptInvoice(context, invoicePrintRequest);
            openCashDrawer = false;
        }

        // Layout slip
        else if (invoiceType == InvoiceType.Normal && transactionType == TransactionType.Sale) {
            receipt = new ReceiptNormalSale(context, invoicePrintRequest);
        } else if (invoiceType == InvoiceType.Normal && transactionType == TransactionType.Refund) {
            receipt = new ReceiptNormalRefund(context, invoicePrintRequest);
        } else if (invoiceType == InvoiceType.Advance && transactionType == TransactionType.Sale) {
            receipt = new ReceiptAdvanceSale(context, invoicePrintRequest);
        } else if (invoiceType == InvoiceType.Advance && transactionType == TransactionType.Refund) {
            receipt = new ReceiptAdvanceRefund(context, invoicePrintRequest);
        } else if (invoiceType == InvoiceType.Copy && transactionType == TransactionType.Sale) {
            receipt = new ReceiptCopySale(context, invoicePrintRequest);
        } else if (invoiceType == InvoiceType.Copy && transactionType == TransactionType.Refund) {
            receipt = new ReceiptCopyRefund(context, invoicePrintRequest);
        } else if (invoiceType == InvoiceType.Proforma && transactionType == TransactionType.Sale) {
            receipt = new ReceiptProformaSale(context, invoicePrintRequest);
        } else if (invoiceType == InvoiceType.Proforma && transactionType == TransactionType.Refund) {
            receipt = new ReceiptProformaRefund(context, invoicePrintRequest);
        } else if (invoiceType == InvoiceType.Training && transactionType == TransactionType.Sale) {
            receipt = new ReceiptTrainingSale(context, invoicePrintRequest);
        } else if (invoiceType == InvoiceType.Training && transactionType == TransactionType.Refund) {
            receipt = new ReceiptTrainingRefund(context, invoicePrintRequest);
        } else {
            // Any invoice/transaction combination not listed ends here, before begin is called, so
            // nothing is sent to the printer.
            throw new RuntimeException(String.format("Unable to find receipt class for %s %s", invoiceType.toString(), transactionType.toString()));
        }

        // The QR image is generated only when the response has none, and it is stored back into
        // the response object, so later use of the same response reuses it; 388 is used for both
        // width and height when no size is configured.
        if (invoiceResponse.verificationQRCode == null) {
            // Generate verification QR code
            int qrCodeSize = (printer.getPrinterSettings().qrCodeSize != null) ? printer.getPrinterSettings().qrCodeSize : 388;
            invoiceResponse.verificationQRCode = printer.generateQrCodeGifBase64(invoiceResponse.verificationUrl, qrCodeSize, qrCodeSize);
        }

        // The printer gets the request before begin, and begin must come before receipt.print
        // writes content; end finishes the job.
        printer.setInvoicePrintRequest(invoicePrintRequest);
        printer.begin();

        receipt.print(printer);

        final PrinterSettings printerSettings = printer.getPrinterSettings();

        // Render-only printers and printers with no delay finish synchronously. Otherwise end runs
        // on a new thread after sleeping receiptPrintDelay ms, so this method returns before the
        // receipt is printed, and any failure there is only logged, never thrown to the caller.
        if (!printer.isRenderOnly() && printerSettings.receiptPrintDelay != null) {
            // Lambdas can only capture effectively final locals, and openCashDrawer is reassigned
            // above, so a final copy is taken.
            final boolean openCashDrawerFinal = openCashDrawer;
            new Thread(() -> {
                logger.debug("Background print, starting in {}ms", printerSettings.receiptPrintDelay);
                try {
                    Thread.sleep(printerSettings.receiptPrintDelay);
                    logger.debug("Background printing started");
                    printer.end(openCashDrawerFinal);
                    // startTs was taken at method entry, so the logged time includes the sleep
                    // delay.
                    logger.info("Background printing executed in {}ms", System.currentTimeMillis() - startTs);
                } catch (Exception e) {
                    logger.error("Error while printing in background", e);
                }
            }).start();
        } else {
            printer.end(openCashDrawer);
            logger.info("Printing executed in {}ms", System.currentTimeMillis() - startTs);
        }
    }

    /**
     * The printer comes from the factory rather than the caller. The full width is applied only if
     * the invoice layout is configured, HTML is supported, the maximum width reaches
     * LAYOUT_INVOICE_MIN_WIDTH and the extra feature is present. Header and footer are skipped so
     * the output is just the single image between begin and end.
     */
    public static void printReceiptImage(Context context, String receiptImageBase64, boolean openCashDrawer) throws PrinterException {
        Printer printer = PrinterFactory.getInstanceForReceipts(context, null);
        // Layout invoice
        // If HTML is supported and if layout is configured and
        // receipt max width is sufficiently high
        if (printer.getPrinterSettings().receiptLayout == Layout.Invoice
                && printer.isHtmlSupported()
                && printer.getMaxWidth() >= LAYOUT_INVOICE_MIN_WIDTH
                && context.fisService.hasFeatureExtra())
            printer.setReceiptWidth(printer.getMaxWidth());

        printer.setSkipHeaderAndFooter(true);
        printer.begin();
        printer.imageBase64(receiptImageBase64);
        printer.end(openCashDrawer);
    }

    /**
     * Day.month.year. followed by 24-hour time; held per instance, not as a shared static.
     */
    protected final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy. HH:mm:ss");

    /**
     * Five centered lines from the fiscal response come first, then buyer, reference and cashier
     * data from the request; null dates are passed through as null instead of being formatted.
     */
    protected void printHeader(Printer printer) throws PrinterException {
        printer.textCenterLine(invoiceResponse.tin);
        printer.textCenterLine(invoiceResponse.businessName);
        printer.textCenterLine(invoiceResponse.locationName);
        printer.textCenterLine(invoiceResponse.address);
        printer.textCenterLine(invoiceResponse.district);
        printer.keyValueLine(rb.getString("KUPAC") + ": ", invoiceRequest.buyerId);
        printer.keyValueLine(rb.getString("MESTO_TROSKA_KUPCA") + ": ", invoiceRequest.buyerCostCenterId);
        printer.keyValueLine(rb.getString("REFERENTNI_DOKUMENT") + ": ", invoiceRequest.referentDocumentNumber);
        printer.keyValueLine(rb.getString("REFERENTNI_DATUM") + ": ", invoiceRequest.referentDocumentDT != null ? dateFormat.format(invoiceRequest.referentDocumentDT) : null);
        printer.keyValueLine(rb.getString("ESIR_VREME") + ": ", invoiceRequest.dateAndTimeOfIssue != null ? dateFormat.format(invoiceRequest.dateAndTimeOfIssue) : null);
        printer.keyValueLine(rb.getString("KASIR") + ": ", invoiceRequest.cashier);
        printer.keyValueLine(rb.getString("ESIR_BROJ") + ": ", invoiceRequest.invoiceNumber);
    }

    /**
     * A null note prints nothing, not even the separator.
     */
    protected void printNote(Printer printer) throws PrinterException {
        if (invoicePrintRequest.note == null) {
            return;
        }
        // Lines are split on "\n" only and printed one per line, followed by a dashed separator.
        final String[] lines = invoicePrintRequest.note.split("\n");
        for (String line : lines) {
            printer.textLine(line);
        }
        printer.textCenterLine("", "-");
    }

    /**
     * Prints discount details.
     * Discount is stored for each item. When all discounted items share the very
     * same discount, it is treated as a global (whole receipt) discount.
     */
    protected void printDiscount(Printer printer) throws PrinterException {
        // hasGlobalDiscount starts true and the loop clears it whenever an item fails to match;
        // globalDiscount carries the shared percentage while all items agree.
        boolean hasAnyDiscount = false;
        boolean hasGlobalDiscount = true;
        BigDecimal globalDiscount = null;
        BigDecimal totalDiscount = BigDecimal.ZERO;

        // Original items, when present, are preferred over the request items, so discounts are
        // read from the items as entered before any transformation.
        final List<InvoiceRequest.Item> items = invoicePrintRequest.originalItems != null ? invoicePrintRequest.originalItems : invoicePrintRequest.invoiceRequest.items;

        // Determine if there is discount and if it is global (same as whole receipt discount)
        for (InvoiceRequest.Item item : items) {
            // Once set, hasAnyDiscount stays true for the rest of the loop because of |=.
            hasAnyDiscount |= item.discount != null && item.discountAmount != null && item.discountAmount.compareTo(BigDecimal.ZERO) != 0;

            // Every non-null discount amount is summed, even for items whose percentage is null.
            if (item.discountAmount != null)
                totalDiscount = totalDiscount.add(item.discountAmount);

            // An item before the first discounted one hits the else branch, so a list starting
            // with an undiscounted item is never global. Matching uses BigDecimal.equals, which
            // compares scale: 10 and 10.0 differ. Example: items at 10% (amount 5) and 10% (amount
            // 3) give global 10 and total 8; 10% then 5% clears the flag. A later item may set
            // globalDiscount again, but the flag stays false.
            if (hasAnyDiscount && (globalDiscount == null || globalDiscount.equals(item.discount)))
                globalDiscount = item.discount;
            else {
                hasGlobalDiscount = false;
                globalDiscount = null;
            }
        }

        // A request-level discount is used only when no item carries one, and it replaces both the
        // percentage and the total.
        if (!hasAnyDiscount && invoicePrintRequest.discount != null && invoicePrintRequest.discountAmount != null && invoicePrintRequest.discountAmount.compareTo(BigDecimal.ZERO) != 0) {
            globalDiscount = invoicePrintRequest.discount;
            totalDiscount = invoicePrintRequest.discountAmount;
            hasGlobalDiscount = true;
        }

        if (hasGlobalDiscount) {
            String discountText = configService.settings.receiptDiscountText != null ? configService.settings.receiptDiscountText : rb.getString("DEFAULT_GLOBAL_DISCOUNT_TEXT");

            // The placeholders [POPUST] and [IZNOS POPUSTA] are replaced with the formatted
            // percentage and total. The opening bracket is escaped for the regex, while a lone
            // closing bracket is already literal.
            discountText = discountText.replaceAll("\\[POPUST]", decimalFormatPercent.format(globalDiscount))
                    .replaceAll("\\[IZNOS POPUSTA]", decimalFormat.format(totalDiscount));
            printer.textCenterLine(discountText, " ");
            printer.textCenterLine("", "-");
        } else if (hasAnyDiscount) {
            printer.textLine(rb.getString("DEFAULT_ITEM_DISCOUNT_TEXT"));
            // Column widths in every row printed by these helpers add up to 100 (here 55+20+25).
            printer.columns(new Column(rb.getString("NAZIV"), 55, Align.Left), new Column(rb.getString("DISCOUNT"), 20, Align.Right), new Column(rb.getString("IZNOS"), 25, Align.Right));

            for (InvoiceRequest.Item item : items) {
                if (item.discount == null || item.discountAmount == null || item.discountAmount.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                printer.columns(new Column(item.name, 55, Align.Left), new Column(decimalFormatPercent.format(item.discount) + "%", 20, Align.Right), new Column(decimalFormat.format(item.discountAmount), 25, Align.Right));
            }

            printer.columns(new Column(rb.getString("TOTAL_DISCOUNT"), 60, Align.Left), new Column(decimalFormat.format(totalDiscount), 40, Align.Right));
            printer.textCenterLine("", "-");
        }
    }

    /**
     * The item rows below merge the first two header widths (17+15=32) into the price column,
     * because the name is printed on its own line above; this keeps quantity and total under their
     * headers.
     */
    protected void printItemsHeader(Printer printer, String name, String unitPrice, String quantity, String totalAmount) throws PrinterException {
        printer.columns(new Column(name, 17, Align.Left), new Column(unitPrice, 15, Align.Right), new Column(quantity, 31, Align.Right), new Column(totalAmount, 37, Align.Right));
    }

    protected void printItemLine(Printer printer, InvoiceRequest.Item item, boolean negativeTotalAmount) throws PrinterException {
        // gtin name (labels)
        //      unitPrice quantity totalAmount

        final String name = Utils.isNullOrEmpty(item.gtin) ? item.name : (item.gtin + " " + item.name);
        printer.textLine(name + " (" + Utils.joinStrings(",", item.labels) + ")");
        // negativeTotalAmount negates only the line total; unit price and quantity print as
        // stored.
        printer.columns(new Column(decimalFormat.format(item.unitPrice), 32, Align.Right), new Column(decimalFormatQty.format(item.quantity), 31, Align.Right), new Column(decimalFormat.format(negativeTotalAmount ? item.totalAmount.negate() : item.totalAmount), 37, Align.Right));
    }

    protected void printItemsLines(Printer printer, InvoiceRequest invoiceRequest, String name, String unitPrice, String quantity, String totalAmount, boolean negativeTotalAmount) throws PrinterException {
        printItemsHeader(printer, name, unitPrice, quantity, totalAmount);

        for (InvoiceRequest.Item item : invoiceRequest.items) {
            printItemLine(printer, item, negativeTotalAmount);
        }
    }

    /**
     * Defaults to positive totals.
     */
    protected void printItemsLines(Printer printer, InvoiceRequest invoiceRequest, String name, String unitPrice, String quantity, String totalAmount) throws PrinterException {
        printItemsLines(printer, invoiceRequest, name, unitPrice, quantity, totalAmount, false);
    }

    /**
     * The rb parameter shadows the field. remainingAmount is computed once, before any lines are
     * printed.
     */
    protected void printPaymentsLines(Printer printer, InvoiceRequest invoiceRequest, ResourceBundle rb) throws PrinterException {
        final BigDecimal remainingAmount = invoicePrintRequest.calculateRemainingAmount();

        if (invoicePrintRequest.hasAdvancePaid()) {
            printer.keyValueLine(rb.getString("PLACENO_AVANSOM"), decimalFormat.format(invoicePrintRequest.advancePaid));
            printer.keyValueLine(rb.getString("PDV_NA_AVANS"), decimalFormat.format(invoicePrintRequest.advanceTax));
        }

        if (invoicePrintRequest.fiscalizedPayment != null) {
            // Payment that has fiscalized part of the payment

            final BigDecimal addToCashAmount = invoicePrintRequest.calculateTotalReceivedFunds().subtract(invoicePrintRequest.calculateFiscalizedPaymentTotalReceivedFunds());

            for (InvoiceRequest.Payment payment : invoicePrintRequest.fiscalizedPayment) {
                final PaymentType paymentType = payment.parsePaymentType();
                // The difference is added to every Cash entry; other payment types print their own
                // amount unchanged.
                final BigDecimal amount = (paymentType == PaymentType.Cash) ? payment.amount.add(addToCashAmount) : payment.amount;
                printer.keyValueLine(paymentType.getDisplayName(rb) + ": ", decimalFormat.format(amount));
            }
        } else {
            // Regular payment (default)

            for (InvoiceRequest.Payment payment : invoiceRequest.payment) {
                printer.keyValueLine(payment.parsePaymentType().getDisplayName(rb) + ": ", decimalFormat.format(payment.amount));
            }
        }

        // If there is payment advance paid to be subtracted display it remaining amount
        if (invoicePrintRequest.hasAdvancePaid()) {
            // When an advance was paid, the remaining amount is printed as a fixed zero, not a
            // computed value.
            printer.keyValueLine(rb.getString("PREOSTALO_ZA_PLACANJE"), decimalFormat.format(BigDecimal.ZERO));
        }

        // Also display payment backs
        if (!invoicePrintRequest.isInvoiceType(InvoiceType.Advance))
            printer.keyValueLine(rb.getString("POVRACAJ") + ": ", decimalFormat.format(remainingAmount));
    }

    /**
     * Same widths as printTaxLine so headers sit over values.
     */
    private void printTaxHeader(Printer printer, String label, String name, String rate, String amount) throws PrinterException {
        printer.columns(new Column(label, 21, Align.Left), new Column(name, 19, Align.Right), new Column(rate, 23, Align.Right), new Column(amount, 37, Align.Right));
    }

    private void printTaxLine(Printer printer, InvoiceResponse.TaxItem taxItem) throws PrinterException {
        printer.columns(new Column(taxItem.label, 21, Align.Left),
                new Column(taxItem.categoryName, 19, Align.Right),
                new Column(decimalFormatPercent.format(taxItem.rate) + "%", 23, Align.Right),
                new Column(decimalFormat.format(taxItem.amount.setScale(2, RoundingMode.HALF_UP)), 37, Align.Right));
    }

    /**
     * Prints one row per tax item in the response, in list order, under the header.
     */
    protected void printTaxLines(Printer printer, InvoiceResponse invoiceResponse, String label, String name, String rate, String amount) throws PrinterException {
        printTaxHeader(printer, label, name, rate, amount);

        for (InvoiceResponse.TaxItem taxItem : invoiceResponse.taxItems) {
            printTaxLine(printer, taxItem);
        }
    }

    protected void printOriginalItems(Printer printer) throws PrinterException {
        if (invoicePrintRequest.originalItems != null) {
            for (InvoiceRequest.Item item : invoicePrintRequest.originalItems) {
                // Each original item gets a "* " prefix and its total; the separator after the
                // loop is printed even when there are no original items.
                printer.columns(new Column("* " + item.name, 63, Align.Left), new Column(decimalFormat.format(item.totalAmount), 37, Align.Right));
            }
        }

        printer.textCenterLine("", "-");
    }

    protected void printAdvanceLastInvoiceInfo(Printer printer) throws PrinterException {
        // Without a last advance invoice number the whole block, separator included, is skipped;
        // the date line is optional within it.
        if (invoicePrintRequest.advanceLastInvoiceNumber == null) {
            return;
        }

        printer.textLine(rb.getString("POSLEDNJI_AVANSNI_RACUN") + ": ");
        printer.textLine(invoicePrintRequest.advanceLastInvoiceNumber);
        if (invoicePrintRequest.advanceLastInvoiceDateTime != null) {
            printer.textLine(dateFormat.format(invoicePrintRequest.advanceLastInvoiceDateTime));
        }
        printer.textCenterLine("", "-");
    }
}
