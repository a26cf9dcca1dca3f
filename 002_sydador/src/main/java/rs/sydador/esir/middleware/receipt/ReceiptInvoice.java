package rs.sydador.esir.middleware.receipt;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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
import rs.sydador.esir.middleware.report.ReportHtml;
import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.Utils;

/**
 * The "Invoice" layout: an A4-style receipt for wide printers. It carries the same content as the
 * slip receipts (fiscal banner, seller and buyer data, items, totals, payments, taxes, fiscal data,
 * QR code, original items, last advance, discount, note) laid out as a page.
 *
 * <p>print() draws it on the printer's canvas at the full printable width (used for PNG output and
 * raw printing) and hands the same receipt as XHTML to the printer, which turns it into PDF pages
 * (with the memorandum image) when it prints through the system print service. renderHtml() gives
 * the XHTML alone (PDF and HTML receipt images).
 */
public class ReceiptInvoice extends Receipt {
    private static final Logger logger = LoggerFactory.getLogger(ReceiptInvoice.class);

    /**
     * A4 portrait with 1 cm margins, used for any paper field the printer settings leave null,
     * each field on its own.
     */
    private static final double DEFAULT_PAPER_WIDTH_CM = 21.0;
    private static final double DEFAULT_PAPER_HEIGHT_CM = 29.7;
    private static final double DEFAULT_PAPER_MARGIN_CM = 1.0;

    /**
     * A header or footer line that starts with this after trimming is drawn as a barcode instead
     * of text; the match is case-sensitive.
     */
    private static final String PLACEHOLDER_BARCODE_PREFIX = "BARCODE:";
    /**
     * Must be the whole last field of the spec, e.g. "CODE-128,300,60,PFR-BROJ"; with a space
     * before it, the text is encoded as written.
     */
    private static final String FIELD_PFR_NUMBER = "PFR-BROJ";

    private static final String SIGNATURE_LINE = "______________________";

    private final InvoiceType invoiceType;
    private final TransactionType transactionType;

    public ReceiptInvoice(Context context, InvoicePrintRequest invoicePrintRequest) {
        super(context, invoicePrintRequest);

        // Parsed once here; the banners, the title, the payment rows, the signature and the item
        // signs all switch on these two values.
        this.invoiceType = invoiceRequest.parseInvoiceType();
        this.transactionType = invoiceRequest.parseTransactionType();
    }

    @Override
    public void print(Printer printer) throws PrinterException {
        final String banner = getBanner();

        printer.setFontSizeNormalBold();
        printer.textCenterLine(banner, "=");
        printer.setFontSizeNormal();

        printHeader(printer);

        printer.textCenterLine(getTitle(), "-");

        // One line per item: the page is wide enough for all columns
        printer.setFontSizeNormalBold();
        // Widths 46 + 18 + 14 + 22 = 100; the item rows below use the same widths so the columns
        // line up.
        printer.columns(new Column(rb.getString("NAZIV"), 46, Align.Left), new Column(rb.getString("CENA"), 18, Align.Right),
                new Column(rb.getString("KOLICINA"), 14, Align.Right), new Column(rb.getString("UKUPNO"), 22, Align.Right));
        printer.setFontSizeNormal();
        for (InvoiceRequest.Item item : invoiceRequest.items) {
            printer.columns(new Column(getItemName(item) + getItemLabels(item), 46, Align.Left),
                    new Column(decimalFormat.format(item.unitPrice), 18, Align.Right),
                    new Column(decimalFormatQty.format(item.quantity), 14, Align.Right),
                    new Column(decimalFormat.format(getItemTotal(item)), 22, Align.Right));
        }

        printer.textCenterLine("", "-");
        printer.setFontSizeNormalBold();
        // On a proforma this is labelled as the amount due, otherwise as the total.
        printer.keyValueLine(getTotalAmountLabel() + ": ", decimalFormat.format(invoiceResponse.totalAmount));
        printer.setFontSizeNormal();
        if (hasPayments()) {
            printPaymentsLines(printer, invoiceRequest, rb);
        }
        printer.textCenterLine("", "=");

        // Non-fiscal receipts repeat the banner large in the middle. It is drawn with normal
        // letter spacing, then condensed spacing is set again for the rest of the receipt.
        if (!isFiscal()) {
            printer.setFontSizeLarge();
            printer.setLetterSpacingNormal();
            printer.textCenterLine(banner, " ");
            printer.setFontSizeNormal();
            printer.setLetterSpacingCondensed();
            printer.textCenterLine("", "=");
        }

        printTaxLines(printer, invoiceResponse, rb.getString("OZNAKA"), rb.getString("IME"), rb.getString("STOPA"), rb.getString("POREZ"));
        printer.textCenterLine("", "-");
        printer.keyValueLine(rb.getString("UKUPAN_IZNOS_POREZA") + ": ", decimalFormat.format(invoiceResponse.getTotalTaxAmountForDisplay()));
        printer.textCenterLine("", "=");

        printer.keyValueLine(rb.getString("PFR_VREME") + ": ", invoiceResponse.sdcDateTime != null ? dateFormat.format(invoiceResponse.sdcDateTime) : null);
        printer.keyValueLine(rb.getString("PFR_BROJ_RACUNA") + ": ", invoiceResponse.invoiceNumber);
        printer.keyValueLine(rb.getString("BROJAC_RACUNA") + ": ", invoiceResponse.invoiceCounter);
        printer.textCenterLine("", "=");

        printer.qrCode(invoiceResponse.verificationQRCode, invoiceResponse.verificationUrl);

        if (hasBuyerSignature()) {
            printer.textLine("");
            printer.textCenterLine(rb.getString("POTPIS_KUPCA") + ": " + SIGNATURE_LINE);
        }

        printer.textCenterLine(getEndBanner(), "=");

        // Only a non-empty list is printed; the other extras decide for themselves whether they
        // have anything to print.
        if (invoicePrintRequest.originalItems != null && !invoicePrintRequest.originalItems.isEmpty()) {
            printOriginalItems(printer);
        }
        printAdvanceLastInvoiceInfo(printer);
        printDiscount(printer);
        printNote(printer);

        // The XHTML version is handed over as well and reuses the response's QR image; renderHtml
        // generates a QR code only when that image is empty.
        printer.renderHtml(renderHtml(printer, printer.getSkipHeaderAndFooter(), invoiceResponse.verificationQRCode));
    }

    /**
     * The receipt as a complete XHTML page, sized by the printer's paper settings (A4 with 1 cm
     * margins by default). Header and footer (image and text lines from the request, else from the
     * settings) are left out when skipHeaderFooter is set. qrGifBase64 is the verification QR code
     * image; without it one is generated from the verification URL.
     */
    public String renderHtml(Printer printer, boolean skipHeaderFooter, String qrGifBase64) throws PrinterException {
        // 250 x 250 px, made only when no QR image is given but a verification URL exists; with
        // neither, the QR cell stays empty.
        if (Utils.isNullOrEmpty(qrGifBase64) && !Utils.isNullOrEmpty(invoiceResponse.verificationUrl)) {
            qrGifBase64 = printer.generateQrCodeGifBase64(invoiceResponse.verificationUrl, 250, 250);
        }

        final StringBuilder html = new StringBuilder();

        html.append("<!DOCTYPE html>\n");
        // lang is the receipt locale as a BCP 47 tag.
        html.append("<html xmlns=\"http://www.w3.org/1999/xhtml\" lang=\"").append(escape(locale.toLanguageTag())).append("\">\n");
        html.append("<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>\n");
        // Without a fiscal invoice number, the page title falls back to the banner text.
        html.append("<title>").append(escape(Utils.isNullOrEmpty(invoiceResponse.invoiceNumber) ? getBanner() : invoiceResponse.invoiceNumber)).append("</title>\n");
        html.append("<style type=\"text/css\">\n").append(getStyle(printer.getPrinterSettings())).append("</style>\n");
        html.append("</head>\n<body>\n");

        // Request values win over the settings, the image and the lines each on their own. A
        // non-null but empty list from the request still wins and hides the configured lines.
        if (!skipHeaderFooter) {
            appendImageAndLines(html, "header",
                    invoicePrintRequest.receiptHeaderImage != null ? invoicePrintRequest.receiptHeaderImage : configService.settings.receiptHeaderImage,
                    invoicePrintRequest.receiptHeaderTextLines != null ? invoicePrintRequest.receiptHeaderTextLines : configService.settings.receiptHeaderTextLines,
                    true);
        }

        html.append("<div class=\"banner\">").append(escape(getBanner())).append("</div>\n");

        appendParties(html);

        html.append("<div class=\"title\">").append(escape(getTitle())).append("</div>\n");

        appendItems(html);
        appendTotals(html);

        // The same large middle banner that print() draws for non-fiscal receipts.
        if (!isFiscal()) {
            html.append("<div class=\"banner large\">").append(escape(getBanner())).append("</div>\n");
        }

        appendTaxes(html);
        appendFiscalData(html, qrGifBase64);

        if (hasBuyerSignature()) {
            html.append("<div class=\"signature\">").append(escape(rb.getString("POTPIS_KUPCA"))).append(": ").append(SIGNATURE_LINE).append("</div>\n");
        }

        html.append("<div class=\"banner\">").append(escape(getEndBanner())).append("</div>\n");

        // The same extras, in the same order, as in print(): original items, last advance,
        // discount, note.
        appendOriginalItems(html);
        appendAdvanceLastInvoiceInfo(html);
        appendDiscount(html);
        appendNote(html);

        if (!skipHeaderFooter) {
            appendImageAndLines(html, "footer",
                    invoicePrintRequest.receiptFooterImage != null ? invoicePrintRequest.receiptFooterImage : configService.settings.receiptFooterImage,
                    invoicePrintRequest.receiptFooterTextLines != null ? invoicePrintRequest.receiptFooterTextLines : configService.settings.receiptFooterTextLines,
                    false);
        }

        html.append("</body>\n</html>\n");

        return html.toString();
    }

    private String getStyle(PrinterSettings printerSettings) {
        final double paperWidth = printerSettings != null && printerSettings.paperWidth != null ? printerSettings.paperWidth.doubleValue() : DEFAULT_PAPER_WIDTH_CM;
        final double paperHeight = printerSettings != null && printerSettings.paperHeight != null ? printerSettings.paperHeight.doubleValue() : DEFAULT_PAPER_HEIGHT_CM;
        final double paperMargin = printerSettings != null && printerSettings.paperMargin != null ? printerSettings.paperMargin.doubleValue() : DEFAULT_PAPER_MARGIN_CM;

        // Locale.ROOT keeps a decimal point: a locale with a decimal comma would give "21,00cm",
        // which CSS does not accept. The defaults give "@page { size: 21.00cm 29.70cm; margin:
        // 1.00cm; }". In table.items, -fs-table-paginate asks the renderer to repeat the header
        // row on each page the table runs over, and page-break-inside keeps every item row whole.
        return String.format(Locale.ROOT, "@page { size: %.2fcm %.2fcm; margin: %.2fcm; }\n", paperWidth, paperHeight, paperMargin)
                // Blocks only take top margins: a bottom margin of the last block can spill onto an
                // otherwise empty page
                + "body { font-family: '" + ReportHtml.FONT_FAMILY + "', 'DejaVu Sans', Arial, sans-serif; font-size: 9pt; color: #000; margin: 0; }\n"
                + "table { width: 100%; border-collapse: collapse; }\n"
                + "td, th { padding: 2pt 4pt; vertical-align: top; }\n"
                + "th { font-weight: bold; border-bottom: 1px solid #000; }\n"
                + ".left { text-align: left; }\n"
                + ".right { text-align: right; }\n"
                + ".center { text-align: center; }\n"
                + ".bold { font-weight: bold; }\n"
                + ".header, .footer { text-align: center; margin-top: 4pt; }\n"
                + ".header img, .footer img { max-width: 100%; }\n"
                + ".banner { text-align: center; font-weight: bold; font-size: 12pt; border-top: 2px solid #000; border-bottom: 2px solid #000; padding: 3pt 0; margin-top: 6pt; }\n"
                + ".banner.large { font-size: 16pt; }\n"
                + ".title { text-align: center; font-weight: bold; font-size: 11pt; margin-top: 8pt; }\n"
                + ".section { margin-top: 6pt; page-break-inside: avoid; }\n"
                + ".section-title { font-weight: bold; margin-bottom: 2pt; }\n"
                + "table.parties td { width: 50%; padding: 0 4pt 0 0; }\n"
                + "table.kv td { padding: 1pt 4pt 1pt 0; }\n"
                + "table.kv td.key { white-space: nowrap; width: 40%; }\n"
                + "table.items { -fs-table-paginate: paginate; margin-top: 4pt; }\n"
                + "table.items tr { page-break-inside: avoid; }\n"
                + "table.items td { border-bottom: 1px solid #ccc; }\n"
                + "table.totals { width: 50%; margin-left: 50%; margin-top: 6pt; }\n"
                + "table.totals tr.total td { font-weight: bold; font-size: 11pt; border-top: 1px solid #000; }\n"
                + "table.taxes { width: 70%; margin-top: 6pt; }\n"
                + "table.taxes tr.total td { font-weight: bold; border-top: 1px solid #000; }\n"
                + "table.fiscal td.qr { width: 5cm; text-align: right; }\n"
                + "img.qr { width: 4cm; height: 4cm; }\n"
                + ".signature { margin-top: 24pt; text-align: right; }\n"
                + ".note { white-space: pre-wrap; }\n";
    }

    /**
     * Seller data from the fiscal response goes on the left, buyer and document data from the
     * request on the right; rows with empty values are left out, so either side may be empty.
     */
    private void appendParties(StringBuilder html) {
        html.append("<table class=\"parties\"><tr>\n<td>\n<table class=\"kv\">\n");
        appendKeyValueRow(html, rb.getString("PIB"), invoiceResponse.tin);
        appendKeyValueRow(html, rb.getString("PREDUZECE"), invoiceResponse.businessName);
        appendKeyValueRow(html, rb.getString("MESTO_PRODAJE"), invoiceResponse.locationName);
        appendKeyValueRow(html, rb.getString("ADRESA"), invoiceResponse.address);
        appendKeyValueRow(html, rb.getString("OPSTINA"), invoiceResponse.district);
        html.append("</table>\n</td>\n<td>\n<table class=\"kv\">\n");
        appendKeyValueRow(html, rb.getString("KUPAC"), invoiceRequest.buyerId);
        appendKeyValueRow(html, rb.getString("MESTO_TROSKA_KUPCA"), invoiceRequest.buyerCostCenterId);
        appendKeyValueRow(html, rb.getString("REFERENTNI_DOKUMENT"), invoiceRequest.referentDocumentNumber);
        appendKeyValueRow(html, rb.getString("REFERENTNI_DATUM"), invoiceRequest.referentDocumentDT != null ? dateFormat.format(invoiceRequest.referentDocumentDT) : null);
        appendKeyValueRow(html, rb.getString("ESIR_VREME"), invoiceRequest.dateAndTimeOfIssue != null ? dateFormat.format(invoiceRequest.dateAndTimeOfIssue) : null);
        appendKeyValueRow(html, rb.getString("KASIR"), invoiceRequest.cashier);
        appendKeyValueRow(html, rb.getString("ESIR_BROJ"), invoiceRequest.invoiceNumber);
        html.append("</table>\n</td>\n</tr></table>\n");
    }

    private void appendItems(StringBuilder html) {
        html.append("<table class=\"items\">\n<thead><tr>");
        html.append("<th class=\"right\">#</th>");
        html.append("<th class=\"left\">").append(escape(rb.getString("NAZIV"))).append("</th>");
        html.append("<th class=\"center\">").append(escape(rb.getString("OZNAKA"))).append("</th>");
        html.append("<th class=\"right\">").append(escape(rb.getString("CENA"))).append("</th>");
        html.append("<th class=\"right\">").append(escape(rb.getString("KOLICINA"))).append("</th>");
        html.append("<th class=\"right\">").append(escape(rb.getString("UKUPNO"))).append("</th>");
        html.append("</tr></thead>\n<tbody>\n");

        int number = 0;
        for (InvoiceRequest.Item item : invoiceRequest.items) {
            html.append("<tr>");
            html.append("<td class=\"right\">").append(++number).append("</td>");
            html.append("<td class=\"left\">").append(escape(getItemName(item))).append("</td>");
            // Here the labels get their own column, joined by commas, instead of the parentheses
            // after the name used on the canvas.
            html.append("<td class=\"center\">").append(escape(item.labels != null ? Utils.joinStrings(",", item.labels) : "")).append("</td>");
            html.append("<td class=\"right\">").append(escape(decimalFormat.format(item.unitPrice))).append("</td>");
            html.append("<td class=\"right\">").append(escape(decimalFormatQty.format(item.quantity))).append("</td>");
            html.append("<td class=\"right\">").append(escape(decimalFormat.format(getItemTotal(item)))).append("</td>");
            html.append("</tr>\n");
        }

        html.append("</tbody>\n</table>\n");
    }

    /**
     * Total amount, then the same payment rows as the slip receipts: advance paid and its tax,
     * payments (the cash part of a partly fiscalized payment includes the funds received on top),
     * the remaining amount after an advance, and the change.
     */
    private void appendTotals(StringBuilder html) {
        html.append("<table class=\"totals\">\n");
        html.append("<tr class=\"total\"><td class=\"left\">").append(escape(getTotalAmountLabel())).append("</td><td class=\"right\">")
                .append(escape(decimalFormat.format(invoiceResponse.totalAmount))).append("</td></tr>\n");

        if (hasPayments()) {
            if (invoicePrintRequest.hasAdvancePaid()) {
                appendTotalsRow(html, rb.getString("PLACENO_AVANSOM"), decimalFormat.format(invoicePrintRequest.advancePaid));
                appendTotalsRow(html, rb.getString("PDV_NA_AVANS"), decimalFormat.format(invoicePrintRequest.advanceTax));
            }

            if (invoicePrintRequest.fiscalizedPayment != null) {
                // Funds received beyond the fiscalized payments are shown on the cash row. With
                // 1000 received in total and 800 of it in fiscalized payments, a cash payment of
                // 500 shows as 700. Without a cash payment, the difference appears in no row.
                final BigDecimal addToCashAmount = invoicePrintRequest.calculateTotalReceivedFunds().subtract(invoicePrintRequest.calculateFiscalizedPaymentTotalReceivedFunds());

                for (InvoiceRequest.Payment payment : invoicePrintRequest.fiscalizedPayment) {
                    final PaymentType paymentType = payment.parsePaymentType();
                    final BigDecimal amount = (paymentType == PaymentType.Cash) ? payment.amount.add(addToCashAmount) : payment.amount;
                    appendTotalsRow(html, paymentType.getDisplayName(rb), decimalFormat.format(amount));
                }
            } else if (invoiceRequest.payment != null) {
                for (InvoiceRequest.Payment payment : invoiceRequest.payment) {
                    appendTotalsRow(html, payment.parsePaymentType().getDisplayName(rb), decimalFormat.format(payment.amount));
                }
            }

            if (invoicePrintRequest.hasAdvancePaid()) {
                // Printed as a fixed zero whenever an advance was paid; nothing is computed.
                appendTotalsRow(html, rb.getString("PREOSTALO_ZA_PLACANJE"), decimalFormat.format(BigDecimal.ZERO));
            }

            // Advance invoices show no change row.
            if (!invoicePrintRequest.isInvoiceType(InvoiceType.Advance)) {
                appendTotalsRow(html, rb.getString("POVRACAJ"), decimalFormat.format(invoicePrintRequest.calculateRemainingAmount()));
            }
        }

        html.append("</table>\n");
    }

    private void appendTaxes(StringBuilder html) {
        html.append("<table class=\"taxes\">\n<thead><tr>");
        html.append("<th class=\"left\">").append(escape(rb.getString("OZNAKA"))).append("</th>");
        html.append("<th class=\"left\">").append(escape(rb.getString("IME"))).append("</th>");
        html.append("<th class=\"right\">").append(escape(rb.getString("STOPA"))).append("</th>");
        html.append("<th class=\"right\">").append(escape(rb.getString("POREZ"))).append("</th>");
        html.append("</tr></thead>\n<tbody>\n");

        if (invoiceResponse.taxItems != null) {
            for (InvoiceResponse.TaxItem taxItem : invoiceResponse.taxItems) {
                html.append("<tr>");
                html.append("<td class=\"left\">").append(escape(taxItem.label)).append("</td>");
                html.append("<td class=\"left\">").append(escape(taxItem.categoryName)).append("</td>");
                html.append("<td class=\"right\">").append(escape(decimalFormatPercent.format(taxItem.rate))).append("%</td>");
                // Rounded half-up to two decimals before formatting, so 12.345 shows as 12.35. The
                // total row comes from getTotalTaxAmountForDisplay, not from these rounded rows.
                html.append("<td class=\"right\">").append(escape(decimalFormat.format(taxItem.amount.setScale(2, RoundingMode.HALF_UP)))).append("</td>");
                html.append("</tr>\n");
            }
        }

        // The label spans the label, name and rate columns.
        html.append("<tr class=\"total\"><td class=\"left\" colspan=\"3\">").append(escape(rb.getString("UKUPAN_IZNOS_POREZA"))).append("</td><td class=\"right\">")
                .append(escape(decimalFormat.format(invoiceResponse.getTotalTaxAmountForDisplay()))).append("</td></tr>\n");
        html.append("</tbody>\n</table>\n");
    }

    private void appendFiscalData(StringBuilder html, String qrGifBase64) {
        html.append("<table class=\"fiscal section\"><tr>\n<td>\n<table class=\"kv\">\n");
        appendKeyValueRow(html, rb.getString("PFR_VREME"), invoiceResponse.sdcDateTime != null ? dateFormat.format(invoiceResponse.sdcDateTime) : null);
        appendKeyValueRow(html, rb.getString("PFR_BROJ_RACUNA"), invoiceResponse.invoiceNumber);
        appendKeyValueRow(html, rb.getString("BROJAC_RACUNA"), invoiceResponse.invoiceCounter);
        // The QR cell is written even without an image, so the 5 cm cell from the style stays in
        // place.
        html.append("</table>\n</td>\n<td class=\"qr\">");
        if (!Utils.isNullOrEmpty(qrGifBase64)) {
            html.append("<img class=\"qr\" alt=\"QR\" src=\"").append(dataUri(qrGifBase64)).append("\"/>");
        }
        html.append("</td>\n</tr></table>\n");
    }

    private void appendOriginalItems(StringBuilder html) {
        if (invoicePrintRequest.originalItems == null || invoicePrintRequest.originalItems.isEmpty()) {
            return;
        }

        html.append("<div class=\"section\">\n<table class=\"kv\">\n");
        for (InvoiceRequest.Item item : invoicePrintRequest.originalItems) {
            // Listed by plain name, without the GTIN prefix or the labels of the item table.
            html.append("<tr><td class=\"left\">* ").append(escape(item.name)).append("</td><td class=\"right\">")
                    .append(escape(decimalFormat.format(item.totalAmount))).append("</td></tr>\n");
        }
        html.append("</table>\n</div>\n");
    }

    private void appendAdvanceLastInvoiceInfo(StringBuilder html) {
        if (invoicePrintRequest.advanceLastInvoiceNumber == null) {
            return;
        }

        html.append("<div class=\"section\">\n<div class=\"section-title\">").append(escape(rb.getString("POSLEDNJI_AVANSNI_RACUN"))).append(":</div>\n");
        html.append("<div>").append(escape(invoicePrintRequest.advanceLastInvoiceNumber)).append("</div>\n");
        if (invoicePrintRequest.advanceLastInvoiceDateTime != null) {
            html.append("<div>").append(escape(dateFormat.format(invoicePrintRequest.advanceLastInvoiceDateTime))).append("</div>\n");
        }
        html.append("</div>\n");
    }

    /**
     * Same rules as the slip receipts: when every discounted item has the same percentage (or only
     * the whole receipt is discounted) one line with the configured discount text, otherwise a
     * list of the discounted items and the total discount.
     */
    private void appendDiscount(StringBuilder html) {
        boolean hasAnyDiscount = false;
        boolean hasGlobalDiscount = true;
        BigDecimal globalDiscount = null;
        BigDecimal totalDiscount = BigDecimal.ZERO;

        // Discounts come from originalItems when the request has them, otherwise from the invoice
        // items.
        final List<InvoiceRequest.Item> items = invoicePrintRequest.originalItems != null ? invoicePrintRequest.originalItems : invoiceRequest.items;

        // hasGlobalDiscount survives only if every item, from the first one on, is discounted with
        // one equal percentage; an undiscounted item before the first discounted one also ends it.
        // BigDecimal.equals compares scale too, so 10 and 10.0 count as different and produce the
        // item list.
        for (InvoiceRequest.Item item : items) {
            hasAnyDiscount |= isDiscounted(item);

            if (item.discountAmount != null) {
                totalDiscount = totalDiscount.add(item.discountAmount);
            }

            if (hasAnyDiscount && (globalDiscount == null || globalDiscount.equals(item.discount))) {
                globalDiscount = item.discount;
            } else {
                hasGlobalDiscount = false;
                globalDiscount = null;
            }
        }

        // The request-level discount is used only when no item carries one. With no items at all,
        // hasGlobalDiscount is still true and this is the only way to a single line.
        if (!hasAnyDiscount && invoicePrintRequest.discount != null && invoicePrintRequest.discountAmount != null && invoicePrintRequest.discountAmount.compareTo(BigDecimal.ZERO) != 0) {
            globalDiscount = invoicePrintRequest.discount;
            totalDiscount = invoicePrintRequest.discountAmount;
            hasGlobalDiscount = true;
        }

        if (hasGlobalDiscount && globalDiscount != null) {
            String discountText = configService.settings.receiptDiscountText != null ? configService.settings.receiptDiscountText : rb.getString("DEFAULT_GLOBAL_DISCOUNT_TEXT");
            // [POPUST] is replaced by the formatted percentage and [IZNOS POPUSTA] by the total
            // discount amount; the whole text is escaped after the replacement.
            discountText = discountText.replace("[POPUST]", decimalFormatPercent.format(globalDiscount))
                    .replace("[IZNOS POPUSTA]", decimalFormat.format(totalDiscount));
            html.append("<div class=\"section center\">").append(escape(discountText)).append("</div>\n");
        } else if (hasAnyDiscount) {
            html.append("<div class=\"section\">\n<div class=\"section-title\">").append(escape(rb.getString("DEFAULT_ITEM_DISCOUNT_TEXT"))).append("</div>\n");
            html.append("<table class=\"kv\">\n<tr>");
            html.append("<th class=\"left\">").append(escape(rb.getString("NAZIV"))).append("</th>");
            html.append("<th class=\"right\">").append(escape(rb.getString("DISCOUNT"))).append("</th>");
            html.append("<th class=\"right\">").append(escape(rb.getString("IZNOS"))).append("</th>");
            html.append("</tr>\n");
            for (InvoiceRequest.Item item : items) {
                if (!isDiscounted(item)) {
                    continue;
                }
                html.append("<tr><td class=\"left\">").append(escape(item.name)).append("</td>");
                html.append("<td class=\"right\">").append(escape(decimalFormatPercent.format(item.discount))).append("%</td>");
                html.append("<td class=\"right\">").append(escape(decimalFormat.format(item.discountAmount))).append("</td></tr>\n");
            }
            html.append("<tr><td class=\"left bold\" colspan=\"2\">").append(escape(rb.getString("TOTAL_DISCOUNT"))).append("</td>");
            html.append("<td class=\"right bold\">").append(escape(decimalFormat.format(totalDiscount))).append("</td></tr>\n");
            html.append("</table>\n</div>\n");
        }
    }

    private void appendNote(StringBuilder html) {
        // An empty note still writes an empty section.
        if (invoicePrintRequest.note == null) {
            return;
        }

        html.append("<div class=\"section note\">");
        // String.split drops trailing empty lines, and a "\r\n" break leaves its '\r' in the text,
        // which escape keeps.
        final String[] lines = invoicePrintRequest.note.split("\n");
        for (int i = 0; i < lines.length; ++i) {
            if (i > 0) {
                html.append("<br/>");
            }
            html.append(escape(lines[i]));
        }
        html.append("</div>\n");
    }

    /**
     * Header or footer: the image and the text lines, centred; the image comes first in the
     * header and last in the footer. A "BARCODE:format,width,height,value" line becomes a barcode
     * image (only with the extra feature, as on the slip receipts).
     */
    private void appendImageAndLines(StringBuilder html, String cssClass, String imageBase64, List<String> textLines, boolean imageFirst) {
        // When there is nothing to show, no div is written, so no empty header or footer block
        // appears.
        if (Utils.isNullOrEmpty(imageBase64) && (textLines == null || textLines.isEmpty())) {
            return;
        }

        html.append("<div class=\"").append(cssClass).append("\">\n");

        if (imageFirst) {
            appendImage(html, imageBase64);
        }

        if (textLines != null) {
            for (String line : textLines) {
                // Null lines are skipped. An empty line prints a non-breaking space so it keeps
                // its height; a line of spaces prints as it is.
                if (line == null) {
                    continue;
                }
                if (line.trim().startsWith(PLACEHOLDER_BARCODE_PREFIX)) {
                    String barcode = renderBarcode(line.trim().substring(PLACEHOLDER_BARCODE_PREFIX.length()).trim());
                    // A barcode that cannot be made drops the line; renderBarcode logs the cause.
                    if (barcode != null) {
                        html.append("<div>");
                        appendImage(html, barcode);
                        html.append("</div>\n");
                    }
                } else {
                    html.append("<div>").append(line.isEmpty() ? "&#160;" : escape(line)).append("</div>\n");
                }
            }
        }

        if (!imageFirst) {
            appendImage(html, imageBase64);
        }

        html.append("</div>\n");
    }

    private void appendImage(StringBuilder html, String imageBase64) {
        if (Utils.isNullOrEmpty(imageBase64)) {
            return;
        }
        html.append("<img alt=\"\" src=\"").append(dataUri(imageBase64)).append("\"/>\n");
    }

    /**
     * PNG of the barcode described by "format,width,height,value" (a zxing format name, "-" for
     * "_"); the value PFR-BROJ stands for the fiscal invoice number. Null when the extra feature is
     * off or the description is invalid.
     */
    private String renderBarcode(String spec) {
        // Without the extra feature, barcode lines vanish silently, with nothing logged.
        if (!context.fisService.hasFeatureExtra()) {
            return null;
        }

        try {
            final String[] parts = spec.split(",");
            // The spec is split on every comma, so a value that contains a comma gives more than
            // four parts and no barcode.
            if (parts.length != 4) {
                return null;
            }

            // "qr-code" becomes QR_CODE, for example; an unknown name throws and is caught below.
            final BarcodeFormat format = BarcodeFormat.valueOf(parts[0].trim().toUpperCase(Locale.ROOT).replace("-", "_"));
            // Width and height of the generated image, in pixels.
            final int width = Integer.parseInt(parts[1].trim());
            final int height = Integer.parseInt(parts[2].trim());
            final String value = parts[3].equals(FIELD_PFR_NUMBER) ? invoiceResponse.invoiceNumber : parts[3];

            final Map<EncodeHintType, Object> hints = new HashMap<>();
            // No quiet zone, so the bars fill the whole requested width and height.
            hints.put(EncodeHintType.MARGIN, 0);
            final BitMatrix matrix = new MultiFormatWriter().encode(value, format, width, height, hints);

            try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                MatrixToImageWriter.writeToStream(matrix, "png", os);
                return Utils.base64encode(os.toByteArray());
            }
        } catch (Exception e) {
            // Any failure (format, size or encoding) is logged with the spec, and the line is
            // dropped.
            logger.error("Invalid barcode {}", spec, e);
            return null;
        }
    }

    private void appendKeyValueRow(StringBuilder html, String key, String value) {
        // Like keyValueLine on the slip receipts, empty values leave the row out
        if (Utils.isNullOrEmpty(value)) {
            return;
        }
        html.append("<tr><td class=\"key\">").append(escape(key)).append(":</td><td>").append(escape(value)).append("</td></tr>\n");
    }

    /**
     * Unlike appendKeyValueRow, this writes the row even when the value is empty.
     */
    private void appendTotalsRow(StringBuilder html, String key, String value) {
        html.append("<tr><td class=\"left\">").append(escape(key)).append("</td><td class=\"right\">").append(escape(value)).append("</td></tr>\n");
    }

    /**
     * Only Normal and Advance are fiscal; every other type gets the non-fiscal banners at the top,
     * middle and end.
     */
    private boolean isFiscal() {
        return invoiceType == InvoiceType.Normal || invoiceType == InvoiceType.Advance;
    }

    private String getBanner() {
        return rb.getString(isFiscal() ? "FISKALNI_RACUN" : "NIJE_FISKALNI_RACUN");
    }

    private String getEndBanner() {
        return rb.getString(isFiscal() ? "KRAJ_FISKALNOG_RACUNA" : "NIJE_FISKALNI_RACUN");
    }

    private String getTitle() {
        // Upper-cased with the receipt locale rather than the default one, so letters follow that
        // language's case rules.
        return invoiceType.getDisplayName(rb).toUpperCase(locale) + " " + transactionType.getDisplayName(rb).toUpperCase(locale);
    }

    /**
     * A proforma shows the amount due and no payments.
     */
    private boolean hasPayments() {
        return invoiceType != InvoiceType.Proforma;
    }

    private String getTotalAmountLabel() {
        return rb.getString(hasPayments() ? "UKUPAN_IZNOS" : "ZA_UPLATU");
    }

    private boolean hasBuyerSignature() {
        // Only a copy of a refund gets a line for the buyer's signature.
        return invoiceType == InvoiceType.Copy && transactionType == TransactionType.Refund;
    }

    private String getItemName(InvoiceRequest.Item item) {
        // The GTIN, when given, is put before the name.
        return Utils.isNullOrEmpty(item.gtin) ? item.name : (item.gtin + " " + item.name);
    }

    private String getItemLabels(InvoiceRequest.Item item) {
        return item.labels != null && !item.labels.isEmpty() ? " (" + Utils.joinStrings(",", item.labels) + ")" : "";
    }

    /**
     * Refund receipts show item totals negated, as the slip receipts do.
     */
    private BigDecimal getItemTotal(InvoiceRequest.Item item) {
        // totalAmount must be set. It is negated, so 250.00 shows as -250.00.
        return transactionType == TransactionType.Refund ? item.totalAmount.negate() : item.totalAmount;
    }

    private static boolean isDiscounted(InvoiceRequest.Item item) {
        // A discount with a zero or missing amount does not count.
        return item.discount != null && item.discountAmount != null && item.discountAmount.compareTo(BigDecimal.ZERO) != 0;
    }

    /**
     * data: URI for a base64 image; the type is told from the first bytes (PNG, GIF, JPEG, BMP).
     */
    private static String dataUri(String imageBase64) {
        final String type;
        // The prefixes are the Base64 of each format's leading bytes (GIF8, FF D8 FF, BM);
        // anything else, PNG included, is declared as PNG.
        if (imageBase64.startsWith("R0lGOD")) {
            type = "image/gif";
        } else if (imageBase64.startsWith("/9j/")) {
            type = "image/jpeg";
        } else if (imageBase64.startsWith("Qk")) {
            type = "image/bmp";
        } else {
            type = "image/png";
        }
        // Whitespace is stripped, so Base64 broken over lines still forms one data URI.
        return "data:" + type + ";base64," + imageBase64.replaceAll("\\s", "");
    }

    private static String escape(String text) {
        // Null becomes empty text, so callers need not check for it.
        if (text == null) {
            return "";
        }

        final StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); ++i) {
            final char c = text.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                // Both kinds of quote are escaped, so the result also fits inside attribute
                // values.
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    // Control characters other than tab and line breaks are not allowed in XML
                    if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
                        sb.append(c);
                    }
                    break;
            }
        }
        return sb.toString();
    }
}
