/*
 * Prints a card payment slip from the EFT POS terminal response held in the EftPosResult given at
 * construction. print() takes every field from that one response: merchant and terminal IDs, an
 * optional card block, the charge with date and time, reference and approval numbers, cryptogram
 * and response, then the amount in RSD. Optional fields the terminal left null are either skipped
 * as a group or replaced by an asterisk mask, so each line keeps its shape.
 */
package rs.sydador.esir.middleware.receipt;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import rs.sydador.esir.middleware.eftpos.protocol.EftPosProtocol;
import rs.sydador.esir.middleware.model.pos.EftPosResult;
import rs.sydador.esir.middleware.printer.Printer;
import rs.sydador.esir.middleware.printer.PrinterException;
import rs.sydador.esir.middleware.service.ConfigService;
import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.Utils;

public class ReceiptPayment {
    private final Context context;
    private final ConfigService configService;
    private final EftPosResult eftPosResult;
    private final Printer printer;

    private final DecimalFormat decimalFormat;
    private final DecimalFormat decimalFormatQty;
    private final DecimalFormat decimalFormatPercent;

    private final ResourceBundle rb;
    private final Locale locale;

    private final DateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy. HH:mm:ss");
    private final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy.");
    private final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    public ReceiptPayment(Context context, EftPosResult eftPosResult, Printer printer) {
        this.context = context;
        this.configService = context.configService;
        this.eftPosResult = eftPosResult;
        this.printer = printer;

        this.locale = configService.getLocale();
        // Labels come from the Latin bundle here, whereas ReceiptOrder uses getResourceBundle.
        this.rb = configService.getLatinResourceBundle();

        this.decimalFormat = (DecimalFormat)DecimalFormat.getInstance(locale);
        this.decimalFormatQty = (DecimalFormat)DecimalFormat.getInstance(locale);
        this.decimalFormatPercent = (DecimalFormat)DecimalFormat.getInstance(locale);
        // With this pattern 1234.5 prints as 1,234.50 where the locale groups with commas and uses
        // a point; the locale's own separators take the place of those characters.
        this.decimalFormat.applyPattern("#,##0.00");
        this.decimalFormatQty.applyPattern("#,##0.000");
        this.decimalFormatPercent.applyPattern("0.##");
    }

    public void print() throws PrinterException {
        EftPosProtocol.Response data = eftPosResult.eftPosResponse;

        printer.setSkipHeaderAndFooter(true);

        printer.begin();
        printer.textCenterLine(rb.getString("CARD_PAYMENT_DETAILS"), "=");
        printer.textLine("");

        printer.keyValueLine(rb.getString("MERCHANT_ID") + ":", data.merchantId);
        printer.keyValueLine(rb.getString("TERMINAL_ID") + ":", data.terminalId);
        printer.textLine("");

        // The card block is skipped only when all four card fields are null. If any one is
        // present, the missing ones print as masks, so a known card number with no AID still shows
        // AID: *****.
        if (data.cardName != null || data.cardNumber != null
                || data.applicationId != null || data.applicationName != null) {
            printer.setFontSizeLargeBold();
            if (data.cardName != null) {
                // Only the card name is conditional inside the block; the large bold size is set
                // even when no name follows and is reset to normal right after.
                printer.textLine(data.cardName.toUpperCase());
            }

            printer.setFontSizeNormal();
            printer.keyValueLine(rb.getString("AID") + ": " +
                            Utils.coalesce(data.applicationId, "*****"),
                    rb.getString("APPLICATION_ID") + ": " +
                            Utils.coalesce(data.applicationName, "*****"));

            // The entry type's short name is added in parentheses only when cardEntryType is set,
            // and the expiry date sits at the right of the same line.
            printer.keyValueLine(Utils.coalesce(data.cardNumber, "****************") +
                            ((data.cardEntryType != null)
                                    ? (" (" + data.cardEntryType.getShortName() + ")")
                                    : ""),
                    Utils.coalesce(data.cardExpiryDate, "**/**"));
            printer.textLine("");
        }

        printer.setFontSizeLargeBold();
        printer.textLine(rb.getString("CHARGE"));
        printer.setFontSizeNormal();

        printer.textLine(rb.getString("INVOICE_ID") + ": " + data.invoiceNumber);
        // Date and time are both taken from transactionDateTime through two formatters on one
        // line, in the JVM default time zone.
        printer.keyValueLine(rb.getString("DATE") + ": " + dateFormat.format(data.transactionDateTime),
                rb.getString("TIME") + ": " + timeFormat.format(data.transactionDateTime));

        if (data.rrn != null || data.approvalNumber != null) {
            printer.keyValueLine(rb.getString("RRN") + ": " +
                            Utils.coalesce(data.rrn, "*****"),
                    rb.getString("APPROVAL_NUMBER") + ": " +
                            Utils.coalesce(data.approvalNumber, "*****"));
        }
        if (data.cryptogramData != null) {
            // Strip an existing "ARQC: " prefix so it is not printed twice
            String arqc = data.cryptogramData.startsWith("ARQC: ") ? data.cryptogramData.substring(6) :
                    data.cryptogramData;
            printer.textLine("ARQC: " + arqc);
        }


        // An empty responseText is turned into null first, so it prints as ***** like a missing
        // one, while a missing responseCode prints as nothing.
        if (data.responseCode != null || data.responseText != null) {
            printer.keyValueLine(rb.getString("RESPONSE") + ": " +
                            Utils.coalesce(data.responseCode, ""),
                    Utils.coalesce(Utils.nullIfEmpty(data.responseText), "*****"));
        }
        printer.textLine("");


        // The currency label is the fixed text RSD, not taken from the locale or the response.
        String amountWithCurrency = decimalFormat.format(data.amount) + " RSD";
        printer.setFontSizeLargeBold();
        printer.keyValueLine(rb.getString("IZNOS").toUpperCase(), amountWithCurrency.trim());
        printer.setFontSizeNormal();
        printer.textLine("");
        printer.textCenterLine("", "=");
        printer.end();
    }
}
