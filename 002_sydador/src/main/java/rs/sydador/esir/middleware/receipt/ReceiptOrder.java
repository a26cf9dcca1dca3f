/*
 * Prints an order slip for a list of articles. It has a title chosen by the caller's
 * resource-bundle key, the position, cashier and print time, then one two-column row per article
 * with name and quantity. The constructor reads the locale and bundle from ConfigService once and
 * builds the quantity format. print() then drives the printer from begin() to end() in one pass.
 */
package rs.sydador.esir.middleware.receipt;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import rs.sydador.esir.middleware.model.inventory.Article;
import rs.sydador.esir.middleware.model.pos.OrderRequest;
import rs.sydador.esir.middleware.printer.Printer;
import rs.sydador.esir.middleware.printer.PrinterException;
import rs.sydador.esir.middleware.service.ConfigService;
import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.Utils;

public class ReceiptOrder {
    private final ConfigService configService;
    private final Printer printer;

    /**
     * Quantities always show three decimals with grouping, using the configured locale's
     * separators: 2.5 becomes 2.500, and 1234 becomes 1,234.000 where the locale groups with
     * commas.
     */
    private final DecimalFormat decimalFormatQty;

    private final ResourceBundle rb;
    private final Locale locale;

    private final DateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy. HH:mm:ss");

    public ReceiptOrder(Context context, Printer printer) {
        this.configService = context.configService;
        this.printer = printer;

        this.locale = configService.getLocale();
        this.rb = configService.getResourceBundle();

        this.decimalFormatQty = (DecimalFormat)DecimalFormat.getInstance(locale);
        this.decimalFormatQty.applyPattern("#,##0.000");
    }

    public void print(OrderRequest orderRequest, String ordersTitleKey, List<Article> articles) throws PrinterException {
        // The skip flag is set before begin() is called, so it is already in place when this print
        // job starts.
        printer.setSkipHeaderAndFooter(true);
        printer.begin();
        printer.textCenterLine("", "=");
        printer.setFontSizeLargeBold();

        printer.textCenterLine(rb.getString(ordersTitleKey));
        printer.setFontSizeLarge();
        printer.textLine("");

        printer.keyValueLine(rb.getString("POSITION") + ":", orderRequest.position);
        printer.keyValueLine(rb.getString("KASIR") + ":", orderRequest.cashier);
        // The printed time is the moment of printing, from the JVM clock in the default time zone,
        // not a time carried in the request.
        printer.keyValueLine(rb.getString("ORDER_TIME") + ":", dateTimeFormat.format(new Date()));
        printer.textLine("");

        printer.columns(new Printer.Column[] {
                new Printer.Column(rb.getString("NAZIV"), 65, Printer.Align.Left),
                new Printer.Column(rb.getString("KOLICINA"), 35, Printer.Align.Right)
        });
        printer.textCenterLine("", "-");

        for (Article article : articles) {
            // GTIN goes before the name and the PLU in brackets goes in front of both: plu 12,
            // gtin G1, name Tea gives [12] G1 Tea. A null gtin is dropped, but an empty gtin still
            // leaves a leading space, while an empty PLU is skipped like a null one.
            String name = ((article.gtin != null) ? (article.gtin + " ") : "") + article.name;
            if (!Utils.isNullOrEmpty(article.plu)) {
                name = "[" + article.plu + "] " + name;
            }

            printer.columns(new Printer.Column[] {
                    new Printer.Column(name, 65, Printer.Align.Left),
                    new Printer.Column((article.quantity != null) ? decimalFormatQty.format(article.quantity) : "",
                            35, Printer.Align.Right)
            });
            printer.textLine("");
        }

        printer.textCenterLine("", "=");
        printer.textLine("");
        printer.textLine("");
        printer.textLine("");
        printer.end();
    }
}
