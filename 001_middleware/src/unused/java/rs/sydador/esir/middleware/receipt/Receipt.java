/*
 * Selects and drives the printout for one fiscal invoice and holds the shared pieces each receipt
 * layout is built from. The static print method picks a subclass from the invoice type and
 * transaction type, and fills in a QR code image if the response lacks one. It then calls
 * setInvoicePrintRequest, begin, the subclass print and end on the printer, in that order. Each
 * instance reads its request, response and language from the print request and loads localized
 * labels and number formats for that language. It offers protected helpers that write the header,
 * items, payments, tax table, discount and advance details as lines and percentage-width columns.
 */
package rs.sydador.esir.middleware.receipt;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.model.pos.InvoicePrintRequest;
import rs.sydador.esir.middleware.model.pos.InvoiceRequest;
import rs.sydador.esir.middleware.model.pos.InvoiceResponse;
import rs.sydador.esir.middleware.model.pos.InvoiceType;
import rs.sydador.esir.middleware.model.pos.TransactionType;
import rs.sydador.esir.middleware.printer.Printer;
import rs.sydador.esir.middleware.printer.PrinterException;
import rs.sydador.esir.middleware.service.ConfigService;
import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.Utils;

/**
 * Invoice printout base class.
 */
public abstract class Receipt {
    private static final Logger logger = LoggerFactory.getLogger(Receipt.class);

    protected final Context context;
    protected final ConfigService configService;
    protected final InvoicePrintRequest invoicePrintRequest;
    /**
     * References to the request and response held by invoicePrintRequest, so changes made through
     * either are seen by both.
     */
    protected final InvoiceRequest invoiceRequest;
    protected final InvoiceResponse invoiceResponse;
    protected final String language;
    /**
     * Number formats are built per instance from the request locale, so grouping and decimal
     * separators follow that language; their patterns are set in the constructor.
     */
    protected final DecimalFormat decimalFormat;
    protected final DecimalFormat decimalFormatQty;
    protected final DecimalFormat decimalFormatPercent;
    /**
     * Localized label bundle; every printed caption is read from it by key.
     */
    protected final ResourceBundle rb;
    protected final Locale locale;

    public Receipt(Context context, InvoicePrintRequest invoicePrintRequest) {
        this.context = context;
        this.configService = context.configService;
        this.invoicePrintRequest = invoicePrintRequest;
        this.invoiceRequest = invoicePrintRequest.invoiceRequest;
        this.invoiceResponse = invoicePrintRequest.invoiceResponse;
        this.language = invoicePrintRequest.language;

        try {
            // Failures from Locale.forLanguageTag or ResourceBundle.getBundle, including a null
            // language or a missing base bundle, surface as IllegalArgumentException. A locale
            // with no bundle of its own falls back through the normal ResourceBundle lookup
            // instead of failing.
            this.locale = Locale.forLanguageTag(language);
            this.rb = ResourceBundle.getBundle(
                    "rs.sydador.esir.middleware.localization.Resources",
                    locale
            );
        } catch (Exception e) {
            logger.error("Unsupported language " + language);
            throw new IllegalArgumentException("Unsupported language");
        }
        // Three separate instances are needed because applyPattern changes the instance it is
        // called on. Examples in an English locale: an amount of 1234.5 gives 1,234.50, a quantity
        // of 2 gives 2.000, and a percent of 20 gives 20 while 10.5 gives 10.5.
        this.decimalFormat = (DecimalFormat) DecimalFormat.getInstance(locale);
        this.decimalFormatQty = (DecimalFormat) DecimalFormat.getInstance(locale);
        this.decimalFormatPercent = (DecimalFormat) DecimalFormat.getInstance(locale);
        this.decimalFormat.applyPattern("#,##0.00");
        this.decimalFormatQty.applyPattern("#,##0.000");
        this.decimalFormatPercent.applyPattern("0.##");
    }

    /**
     * Prints the invoice.
     *
     * @param printer Printer.
     * @throws PrinterException PrinterException.
     */
    abstract public void print(Printer printer) throws PrinterException;

    /**
     * Factory method for instantiating invoice printout logic.
     *
     * @param invoicePrintRequest Invoice print request.
     * @param printer Printer to output to.
     * @throws PrinterException  PrinterException.
     */
    static public void print(Context context, Printer printer, InvoicePrintRequest invoicePrintRequest) throws PrinterException {
        long startTs = System.currentTimeMillis();
        InvoiceRequest invoiceRequest = invoicePrintRequest.invoiceRequest;
        InvoiceResponse invoiceResponse = invoicePrintRequest.invoiceResponse;

        InvoiceType invoiceType = invoiceRequest.parseInvoiceType();
        TransactionType transactionType = invoiceRequest.parseTransactionType();

        Receipt receipt;
        // Dispatch covers five invoice types, each with Sale and Refund; any other combination
        // throws before anything reaches the printer.
        if (invoiceType == InvoiceType.Normal && transactionType == TransactionType.Sale) {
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
        }
        else {
            throw new RuntimeException(String.format("Unable to find journal class for %s %s", invoiceType.toString(), transactionType.toString()));
        }

        // A missing QR image is generated from verificationUrl as a square of qrCodeSize (388 when
        // unset) and written back into the response, so layouts calling printer.qrCode find it
        // there.
        if (invoiceResponse.verificationQRCode == null) {
            int qrCodeSize = context.configService.settings.qrCodeSize != null ?
                    context.configService.settings.qrCodeSize : 388;
            invoiceResponse.verificationQRCode = printer.generateQrCodeGifBase64(invoiceResponse.verificationUrl, qrCodeSize, qrCodeSize);
        }

        // Order matters: the printer gets the request before begin, every line is written between
        // begin and end, and end sends the output. If receipt.print throws, end is not reached and
        // the exception propagates.
        printer.setInvoicePrintRequest(invoicePrintRequest);
        printer.begin();
        receipt.print(printer);
        printer.end();

        // The time logged covers subclass selection, QR generation, layout and the end call.
        logger.info("Printing executed in {}ms", System.currentTimeMillis() - startTs);
    }

    /** Date time format */
    protected static final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy. HH:mm:ss");

    /**
     * Writes the seller block from the response centred, then buyer and document fields from the
     * request as label/value lines. The two dates are formatted only when present and are
     * otherwise passed as null, as are any unset request fields.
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
        printer.keyValueLine(rb.getString("KASIR") + ": ",invoiceRequest.cashier);
        printer.keyValueLine(rb.getString("ESIR_BROJ") + ": ", invoiceRequest.invoiceNumber);
    }

    /**
     * Prints the discount line.
     *
     * @param printer Printer.
     * @throws PrinterException Printer exception.
     */
    protected void printDiscount(Printer printer) throws PrinterException {
        // Both the percentage and the amount must be set; otherwise neither the discount text nor
        // its separator is printed.
        if (invoicePrintRequest.discount == null || invoicePrintRequest.discountAmount == null) {
            return;
        }
        // The template comes from settings when configured, otherwise from the bundle. The literal
        // tokens [POPUST] and [IZNOS POPUSTA] are replaced, with brackets escaped because
        // replaceAll takes a regex. Example in an English locale: a discount of 10 and an amount
        // of 150 give 10 and 150.00.
        String discountText = configService.settings.receiptDiscountText != null ?
                configService.settings.receiptDiscountText :
                rb.getString("DEFAULT_DISCOUNT_TEXT");
        discountText = discountText.replaceAll("\\[POPUST]", decimalFormatPercent.format(invoicePrintRequest.discount))
                .replaceAll("\\[IZNOS POPUSTA]", decimalFormat.format(invoicePrintRequest.discountAmount));
        printer.textCenterLine(discountText, " ");
        printer.textCenterLine("", "-");
    }

    /**
     * Header widths sum to 100, like the item row. Name and unit price together span 32, matching
     * the item row's price column, so the right edges of price, quantity and total line up.
     */
    protected void printItemsHeader(Printer printer, String name, String unitPrice, String quantity, String totalAmount) throws PrinterException {
        printer.columns(
                new Printer.Column(name, 17.0f, Printer.Align.Left),
                new Printer.Column(unitPrice, 15.0f, Printer.Align.Right),
                new Printer.Column(quantity, 31.0f, Printer.Align.Right),
                new Printer.Column(totalAmount, 37.0f, Printer.Align.Right)
        );
    }

    protected void printItemLine(Printer printer, InvoiceRequest.Item item, boolean negativeTotalAmount) throws PrinterException {
        // The name line has a GTIN prefix only when one is set, plus the labels joined by commas;
        // e.g. gtin 123, name Milk and labels A and B print 123 Milk (A,B). The numbers go on a
        // second row.
        String name = Utils.isNullOrEmpty(item.gtin) ? item.name : item.gtin + " " + item.name;
        printer.textLine(name + " (" + Utils.joinStrings(",", item.labels) + ")");
        // Only the total is negated for refunds, e.g. 250 prints as -250.00; unit price and
        // quantity keep their sign.
        printer.columns(
                new Printer.Column(decimalFormat.format(item.unitPrice), 32.0f, Printer.Align.Right),
                new Printer.Column(decimalFormatQty.format(item.quantity), 31.0f, Printer.Align.Right),
                new Printer.Column(decimalFormat.format(negativeTotalAmount ? item.totalAmount.negate() : item.totalAmount), 37.0f, Printer.Align.Right)
        );
    }

    /**
     * Appends items lines to output.
     *
     * @param printer Printer.
     * @param invoiceRequest Invoice request.
     * @param name Name column title.
     * @param unitPrice Unit price column title.
     * @param quantity Quantity column title.
     * @param totalAmount Total amount column title.
     * @param negativeTotalAmount If true reverses total amount signs.
     */
    protected void printItemsLines(Printer printer, InvoiceRequest invoiceRequest, String name, String unitPrice, String quantity, String totalAmount, boolean negativeTotalAmount) throws PrinterException {
        // Prints the header once, then one item line per request item, in request order.
        printItemsHeader(printer, name, unitPrice, quantity, totalAmount);
        for (InvoiceRequest.Item item : invoiceRequest.items) {
            printItemLine(printer, item, negativeTotalAmount);
        }
    }

    protected void printItemsLines(Printer printer, InvoiceRequest invoiceRequest, String name, String unitPrice, String quantity, String totalAmount) throws PrinterException {
        // Same as the full overload, with totals printed with their own sign.
        printItemsLines(printer, invoiceRequest, name, unitPrice, quantity, totalAmount, false);
    }

    protected void printPaymentsLines(Printer printer, InvoiceRequest invoiceRequest, ResourceBundle rb) throws PrinterException {
        // Labels come from the rb parameter, which shadows the field. remainingAmount is computed
        // up front and printed last on the POVRACAJ line, which is left out for advance invoices.
        // When an advance was paid, its amount and tax come before the payments, and the
        // PREOSTALO_ZA_PLACANJE line after them always shows zero.
        BigDecimal remainingAmount = invoicePrintRequest.calculateRemainingAmount();

        if (invoicePrintRequest.hasAdvancePaid()) {
            printer.keyValueLine(rb.getString("PLACENO_AVANSOM"), decimalFormat.format(invoicePrintRequest.advancePaid));
            printer.keyValueLine(rb.getString("PDV_NA_AVANS"), decimalFormat.format(invoicePrintRequest.advanceTax));
        }
        for (InvoiceRequest.Payment payment : invoiceRequest.payment) {
            // Each payment line shows its payment type's localized name and amount, in request
            // order.
            printer.keyValueLine(payment.parsePaymentType().getDisplayName(rb) + ": ", decimalFormat.format(payment.amount));
        }
        if (invoicePrintRequest.hasAdvancePaid()) {
            printer.keyValueLine(rb.getString("PREOSTALO_ZA_PLACANJE"), decimalFormat.format(BigDecimal.ZERO));
        }
        if (!invoicePrintRequest.isInvoiceType(InvoiceType.Advance)) {
            printer.keyValueLine(rb.getString("POVRACAJ") + ": ", decimalFormat.format(remainingAmount));
        }
    }

    /**
     * Columns match printTaxLine one to one, at widths 21/19/23/37 that sum to 100, with the
     * amount in the same 37 width as item totals.
     */
    private void printTaxHeader(Printer printer, String label, String name, String rate, String amount) throws PrinterException {
        printer.columns(
                new Printer.Column(label, 21.0f, Printer.Align.Left),
                new Printer.Column(name, 19.0f, Printer.Align.Right),
                new Printer.Column(rate, 23.0f, Printer.Align.Right),
                new Printer.Column(amount, 37.0f, Printer.Align.Right)
        );
    }

    /**
     * The tax amount is rounded half-up to two places before formatting, so 12.345 prints as
     * 12.35, where DecimalFormat's default half-even rounding would give 12.34. A rate of 20
     * prints as 20%.
     */
    private void printTaxLine(Printer printer, InvoiceResponse.TaxItem taxItem) throws PrinterException {
        printer.columns(
                new Printer.Column(taxItem.label, 21.0f, Printer.Align.Left),
                new Printer.Column(taxItem.categoryName, 19.0f, Printer.Align.Right),
                new Printer.Column(decimalFormatPercent.format(taxItem.rate) + "%", 23.0f, Printer.Align.Right),
                new Printer.Column(decimalFormat.format(taxItem.amount.setScale(2, RoundingMode.HALF_UP)), 37.0f, Printer.Align.Right)
        );
    }

    protected void printTaxLines(Printer printer, InvoiceResponse invoiceResponse, String label, String name, String rate, String amount) throws PrinterException {
        printTaxHeader(printer, label, name, rate, amount);
        for (InvoiceResponse.TaxItem taxItem : invoiceResponse.taxItems) {
            printTaxLine(printer, taxItem);
        }
    }

    /**
     * Each original item prints as * name with its total, in a 63/37 split; the closing separator
     * is printed even when there are no original items.
     */
    protected void printOriginalItems(Printer printer) throws PrinterException {
        if (invoicePrintRequest.originalItems != null) {
            for (InvoiceRequest.Item item : invoicePrintRequest.originalItems) {
                printer.columns(
                        new Printer.Column("* " + item.name, 63.0f, Printer.Align.Left),
                        new Printer.Column(decimalFormat.format(item.totalAmount), 37.0f, Printer.Align.Right)
                );
            }
        }
        printer.textCenterLine("", "-");
    }

    /**
     * Appends last advance invoice data to output.
     *
     * @param printer Printer.
     */
    protected void printAdvanceLastInvoiceInfo(Printer printer) throws PrinterException {
        // Skipped entirely when no previous advance invoice number is set; the date line is added
        // only when its timestamp is set.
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
