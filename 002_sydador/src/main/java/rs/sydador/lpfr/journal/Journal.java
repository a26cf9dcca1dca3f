/*
 * Turns an invoice request and its response into a fixed-width plain-text journal, built as
 * CRLF-terminated lines. getInstance picks a layout subclass from the invoice and transaction
 * type, then fills the state it shares: context, resource bundle, locale and number formats.
 * Subclasses then call the protected builders here to centre titles, draw rules, align key/value
 * rows and print the item, payment and tax tables. Every builder reads its width from
 * context.configService.settings.journalWidth. A subclass created with new instead of through
 * getInstance therefore has a null context.
 */
package rs.sydador.lpfr.journal;

import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import rs.sydador.lpfr.model.esdc.InvoiceRequest;
import rs.sydador.lpfr.model.esdc.InvoiceResponse;
import rs.sydador.lpfr.model.esdc.InvoiceType;
import rs.sydador.lpfr.model.esdc.TransactionType;
import rs.sydador.lpfr.system.Context;
import rs.sydador.lpfr.system.Utils;

public abstract class Journal {

    /**
     * Maps each of the ten supported pairs of invoice type and transaction type to its subclass.
     * Any other pair throws a RuntimeException naming both types. A null type throws a
     * NullPointerException instead, when that message is built.
     */
    public static Journal getInstance(Context context, InvoiceType invoiceType, TransactionType transactionType) {
        Journal j;

        if (invoiceType == InvoiceType.Normal && transactionType == TransactionType.Sale) {
            j = new JournalNormalSale();
        } else if (invoiceType == InvoiceType.Normal && transactionType == TransactionType.Refund) {
            j = new JournalNormalRefund();
        } else if (invoiceType == InvoiceType.Advance && transactionType == TransactionType.Sale) {
            j = new JournalAdvanceSale();
        } else if (invoiceType == InvoiceType.Advance && transactionType == TransactionType.Refund) {
            j = new JournalAdvanceRefund();
        } else if (invoiceType == InvoiceType.Copy && transactionType == TransactionType.Sale) {
            j = new JournalCopySale();
        } else if (invoiceType == InvoiceType.Copy && transactionType == TransactionType.Refund) {
            j = new JournalCopyRefund();
        } else if (invoiceType == InvoiceType.Proforma && transactionType == TransactionType.Sale) {
            j = new JournalProformaSale();
        } else if (invoiceType == InvoiceType.Proforma && transactionType == TransactionType.Refund) {
            j = new JournalProformaRefund();
        } else if (invoiceType == InvoiceType.Training && transactionType == TransactionType.Sale) {
            j = new JournalTrainingSale();
        } else if (invoiceType == InvoiceType.Training && transactionType == TransactionType.Refund) {
            j = new JournalTrainingRefund();
        } else {
            throw new RuntimeException(String.format("Unable to find journal class for %s %s", invoiceType.toString(), transactionType.toString()));
        }

        // State is assigned after construction, so a subclass sees context, rb and the formats
        // only once this factory has filled them.
        j.context = context;
        j.rb = j.context.configService.getResourceBundle();
        j.locale = j.context.configService.getLocale();
        // The cast is needed because getInstance is declared to return a NumberFormat, and
        // applyPattern lives on DecimalFormat. The locale chooses the separators: 1234.5 prints as
        // 1,234.50 in an English locale but as 1.234,50 where dots group digits.
        j.decimalFormat = (DecimalFormat) DecimalFormat.getInstance(j.locale);
        j.decimalFormatQty = (DecimalFormat) DecimalFormat.getInstance(j.locale);
        j.decimalFormatPercent = (DecimalFormat) DecimalFormat.getInstance(j.locale);
        // Money gets two fixed decimals and quantities three (2 prints 2.000). Percentages get up
        // to two decimals with no grouping, so 20 prints 20 and 10.5 prints 10.5.
        j.decimalFormat.applyPattern("#,##0.00");
        j.decimalFormatQty.applyPattern("#,##0.000");
        j.decimalFormatPercent.applyPattern("0.##");
        return j;
    }

    /**
     * Every generated line ends in CR LF, the last one included.
     */
    protected static final String EOL = "\r\n";

    public abstract String generateJournal(InvoiceRequest invoiceRequest, InvoiceResponse invoiceResponse);

    /**
     * SimpleDateFormat takes the JVM default time zone and locale, not the locale field below.
     */
    protected final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy. HH:mm:ss");
    protected Context context;
    protected DecimalFormat decimalFormat;
    protected DecimalFormat decimalFormatQty;
    protected DecimalFormat decimalFormatPercent;
    protected ResourceBundle rb;
    protected Locale locale;

    /**
     * Frames non-empty text with one space on each side, then adds centerChar on the left and
     * right in turn until the width is reached. Any odd surplus therefore lands on the left: width
     * 10 and "ABC" give "=== ABC ==". Empty text becomes a full rule of centerChar. Text already
     * at or past the width comes back framed but not cut.
     */
    private String textCenterOneLine(String text, String centerChar) {
        if (!text.isEmpty()) text = " " + text + " ";

        while (text.length() < context.configService.settings.journalWidth) {
            text = centerChar + text;

            if (text.length() < context.configService.settings.journalWidth) {
                text = text + centerChar;
            }
        }

        return text + EOL;
    }

    /**
     * Cuts text into pieces of at most journalWidth − 2 characters, leaving room for the two
     * framing spaces, and centres each piece on its own line. At width 40, a 90-character run
     * gives pieces of 38, 38 and 14. Empty text still yields one rule line.
     */
    private String textCenterOneLineWrap(String text, String centerChar) {
        if (text.isEmpty()) return textCenterOneLine(text, centerChar);

        StringBuilder sb = new StringBuilder();

        while (text.length() > 0) {
            int count = Math.min(text.length(), context.configService.settings.journalWidth - 2);
            sb.append(textCenterOneLine(text.substring(0, count).trim(), centerChar));
            text = text.substring(count).trim();
        }

        return sb.toString();
    }

    /**
     * Word-wraps on single spaces. A new line starts once the pending line, trailing space
     * included, plus the next word would reach the width. A word too long for any line is cut by
     * textCenterOneLineWrap. One line is always written, so textCenterLine("", "=") draws a
     * full-width rule.
     */
    protected String textCenterLine(String text, String centerChar) {
        StringBuilder result = new StringBuilder();
        StringBuilder line = new StringBuilder();
        String[] words = text.split(" ");

        for (String word : words) {
            if (line.length() + word.length() >= context.configService.settings.journalWidth && line.length() > 0) {
                result.append(textCenterOneLineWrap(line.toString().trim(), centerChar));
                line = new StringBuilder();
            }

            line.append(word);
            line.append(' ');
        }

        result.append(textCenterOneLineWrap(line.toString().trim(), centerChar));

        return result.toString();
    }

    protected String textCenterLine(String text) {
        return textCenterLine(text, " ");
    }

    /**
     * Puts key on the left and value right-aligned in the remaining journalWidth − key.length()
     * columns. The format's precision cuts value to that width, and the rest continues on
     * following lines with an empty key. At width 40 with a 10-character key, a 45-character value
     * puts 30 characters on the first line and 15 on the next. A null or empty value returns "",
     * so optional rows vanish. key must be shorter than the width so the format stays valid.
     */
    protected String keyValueLine(String key, String value) {
        if (value == null || value.isEmpty()) return "";
        int fieldWidth = context.configService.settings.journalWidth - key.length();
        String format = "%s%" + fieldWidth + "." + fieldWidth + "s";

        if (value.length() > fieldWidth) {
            return String.format(format, key, value) + EOL + keyValueLine("", value.substring(fieldWidth));
        }

        return String.format(format, key, value) + EOL;
    }

    /**
     * Centres the response's tin, business name, location, address and district, then adds the
     * request's buyer, reference, date, cashier and number rows. Dates are formatted only when
     * present, and the other rows drop out through keyValueLine when empty.
     */
    protected String header(InvoiceRequest invoiceRequest, InvoiceResponse invoiceResponse) {
        return textCenterLine(invoiceResponse.tin) +
                textCenterLine(invoiceResponse.businessName) +
                textCenterLine(invoiceResponse.locationName) +
                textCenterLine(invoiceResponse.address) +
                textCenterLine(invoiceResponse.district) +
                keyValueLine(rb.getString("KUPAC") + ": ", invoiceRequest.buyerId) +
                keyValueLine(rb.getString("MESTO_TROSKA_KUPCA") + ": ", invoiceRequest.buyerCostCenterId) +
                keyValueLine(rb.getString("REFERENTNI_DOKUMENT") + ": ", invoiceRequest.referentDocumentNumber) +
                (invoiceRequest.referentDocumentDT != null ? keyValueLine(rb.getString("REFERENTNI_DATUM") + ": ", dateFormat.format(invoiceRequest.referentDocumentDT)) : "") +
                (invoiceRequest.dateAndTimeOfIssue != null ? keyValueLine(rb.getString("ESIR_VREME") + ": ", dateFormat.format(invoiceRequest.dateAndTimeOfIssue)) : "") +
                keyValueLine(rb.getString("KASIR") + ": ", invoiceRequest.cashier) +
                keyValueLine(rb.getString("ESIR_BROJ") + ": ", invoiceRequest.invoiceNumber);
    }

    /**
     * The name column is journalWidth − 33 wide. With the 6-column price it spans journalWidth −
     * 27, the width of the price field in itemLine, so each heading sits over its number.
     */
    protected String itemsHeader(final String name, final String unitPrice, final String quantity, final String totalAmount) {
        String format = "%-" + (context.configService.settings.journalWidth - 6 - 12 - 15) + "s%6s%12s%15s" + EOL;
        return String.format(format, name, unitPrice, quantity, totalAmount);
    }

    /**
     * Prints the name, prefixed by the GTIN when there is one and followed by the labels in
     * brackets. The name is cut every journalWidth characters, padded to that width, and the
     * numbers follow on one line below. A 50-character name at width 40 takes name lines of 40 and
     * 10 characters. With negativeTotalAmount only the total is negated.
     */
    protected String itemLine(InvoiceRequest.Item item, boolean negativeTotalAmount) {
        String format = "%s%" + (context.configService.settings.journalWidth - 12 - 15) + "s%12s%15s" + EOL;

        String name = Utils.isNullOrEmpty(item.gtin) ? item.name : item.gtin + " " + item.name;
        name += " (" + Utils.joinStrings(",", item.labels) + ")";

        StringBuilder sb = new StringBuilder();
        String remainder = name;

        while (remainder.length() > 0) {
            int count = Math.min(remainder.length(), context.configService.settings.journalWidth);
            sb.append(String.format("%-" + context.configService.settings.journalWidth + "s", remainder.substring(0, count).trim()));
            sb.append(EOL);
            remainder = remainder.substring(count).trim();
        }

        return String.format(
                format,
                sb,
                decimalFormat.format(item.unitPrice),
                decimalFormatQty.format(item.quantity),
                decimalFormat.format(negativeTotalAmount ? item.totalAmount.negate() : item.totalAmount));
    }

    /**
     * Prints the header row, then one itemLine per item in request order.
     */
    protected String itemsLines(InvoiceRequest invoiceRequest, String name, String unitPrice, String quantity, String totalAmount, boolean negativeTotalAmount) {
        String result = itemsHeader(name, unitPrice, quantity, totalAmount);

        for (InvoiceRequest.Item item : invoiceRequest.items) {
            result += itemLine(item, negativeTotalAmount);
        }

        return result;
    }

    protected String itemsLines(InvoiceRequest invoiceRequest, String name, String unitPrice, String quantity, String totalAmount) {
        return itemsLines(invoiceRequest, name, unitPrice, quantity, totalAmount, false);
    }

    /**
     * Writes one row per payment, labelled with the payment type's name from the passed bundle. A
     * zero amount still prints as 0.00, because keyValueLine skips only empty text.
     */
    protected String paymentsLines(InvoiceRequest invoiceRequest, InvoiceResponse ir, ResourceBundle rb) {
        String payments = "";
        for (InvoiceRequest.Payment payment : invoiceRequest.payment) {
            payments += keyValueLine(payment.parsePaymentType().getDisplayName(rb) + ": ",
                    decimalFormat.format(payment.amount)
            );
        }

        return payments;
    }

    /**
     * The label column is journalWidth − 30 wide and cut to that width, followed by columns of 7,
     * 9 and 14. taxLine uses the same format.
     */
    protected String taxHeader(final String label, final String name, final String rate, final String amount) {
        final int labelWidth = context.configService.settings.journalWidth - 7 - 9 - 14;
        String format = "%-" + labelWidth + "." + labelWidth + "s%7s%9s%14s" + EOL;

        return String.format(format, label, name, rate, amount);
    }

    /**
     * The amount is rounded half-up to two decimals first, because DecimalFormat on its own rounds
     * half-even: 1.005 prints 1.01 here, not 1.00. The rate prints with a percent sign, so 20
     * becomes 20%.
     */
    protected String taxLine(InvoiceResponse.TaxItem ti) {
        final int labelWidth = context.configService.settings.journalWidth - 7 - 9 - 14;
        String format = "%-" + labelWidth + "." + labelWidth + "s%7s%9s%14s" + EOL;

        return String.format(
                format,
                ti.label,
                ti.categoryName,
                decimalFormatPercent.format(ti.rate) + "%",
                decimalFormat.format(ti.amount.setScale(2, RoundingMode.HALF_UP)));
    }

    /**
     * Prints the header, then one taxLine per tax item, in response order.
     */
    protected String taxLines(InvoiceResponse invoiceResponse, String label, String name, String rate, String amount) {
        StringBuilder result = new StringBuilder(taxHeader(label, name, rate, amount));

        for (InvoiceResponse.TaxItem ti : invoiceResponse.taxItems) {
            result.append(taxLine(ti));
        }

        return result.toString();
    }
}
