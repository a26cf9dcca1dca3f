/*
 * Sends finished receipts to printers installed in the operating system through the Java print
 * services. end picks a print service by name, then routes by printer type. System printers get
 * either the HTML converted to PDF and printed with PDFBox, or the receipt image cut into pages
 * and drawn through a Printable. Other types get ESC/POS or CPCL bytes built by the PrinterImage
 * and sent as one raw job. Paper width, height and margin come from the printer settings in
 * centimetres and are converted to 1/72-inch points. begin, close and getEvents do nothing.
 */
package rs.sydador.esir.middleware.printer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.model.pos.StatusCode;
import rs.sydador.esir.middleware.model.system.Settings;
import rs.sydador.esir.middleware.report.ReportHtml;
import rs.sydador.esir.middleware.service.ConfigService;
import rs.sydador.esir.middleware.system.Context;

public class PrinterJava {
    private static final Logger logger = LoggerFactory.getLogger(PrinterJava.class);

    /**
     * Fallbacks used when the printer settings leave paper width, height or margin null.
     */
    private static final double DEFAULT_PAPER_WIDTH_CM = 21.0;
    private static final double DEFAULT_PAPER_HEIGHT_CM = 29.7;
    private static final double DEFAULT_PAPER_MARGIN_CM = 1.0;

    /**
     * Used only for its resource bundle when HTML is converted to PDF.
     */
    private final ConfigService configService;

    public PrinterJava(final Context context) {
        this.configService = context.configService;
    }

    public List<String> getAvailablePrinters() {
        final List<String> result = new LinkedList<>();
        final PrintService[] printServices = PrinterJob.lookupPrintServices();
        for(final PrintService ps : printServices) {
            result.add(ps.getName());
        }
        return result;
    }

    public List<String> getAvailablePrinterTypes() {
        return Arrays.asList(Settings.PrinterType.EscPos.toString(),
                Settings.PrinterType.Cpcl.toString(),
                Settings.PrinterType.System.toString());
    }

    /**
     * Returns the usable width in image pixels: paper width minus both margins in points, divided
     * by the points-per-pixel scale. Example: 8 cm paper, 0.5 cm margin, 203 dpi gives 226.77 -
     * 28.35 = 198.43 pt, and 198.43 * 203 / 72 = 559.4, rounded up to 560.
     */
    public int getMaxWidth(final PrinterImage printer) {
        // Points per image pixel; 72 is the number of points in an inch.
        final double scale = 72.0 / printer.getDpi();
        final double paperWidthCm = (printer.getPrinterSettings().paperWidth != null) ? printer.getPrinterSettings().paperWidth.floatValue() : DEFAULT_PAPER_WIDTH_CM;
        final double paperWidth = ((paperWidthCm / 2.54) * 72);
        final double paperMarginCm = (printer.getPrinterSettings().paperMargin != null) ? printer.getPrinterSettings().paperMargin.floatValue() : DEFAULT_PAPER_MARGIN_CM;
        final double paperMargin = ((paperMarginCm / 2.54) * 72);

        return (int)Math.ceil((paperWidth - 2.0*paperMargin) / scale);
    }

    public void begin() throws PrinterException {
    }

    /**
     * Does nothing when only rendering was requested. Any exception raised while printing is
     * logged and rethrown as a PrinterException with ERROR_PRINTING_OTHER.
     */
    public void end(final PrinterImage printer, final boolean openCashDrawer, final String memorandumImageBase64) throws PrinterException {
        if(printer.renderOnly) {
            return;
        }
        final PrintService printService = this.getPrintService(printer);
        try {
            // When a System printer has HTML, the HTML is printed and the image is ignored.
            if(printer.printerType == Settings.PrinterType.System) {
                if(printer.getHtml() != null) {
                    this.systemPrintReceiptHtml(printer, memorandumImageBase64, printService);
                } else {
                    this.systemPrintReceiptImage(printer, printService);
                }
            } else {
                this.rawPrintReceiptImage(printer, printService, openCashDrawer);
            }
        } catch(final Exception e) {
            logger.error("Exception", e);
            throw new PrinterException(StatusCode.ERROR_PRINTING_OTHER, e.toString());
        }
    }

    /**
     * Only ESC/POS printers get a drawer pulse; other types, or having no print service at all,
     * return without error.
     */
    public void openCashDrawer(final PrinterImage printer) throws PrinterException {
        if(printer.printerType == Settings.PrinterType.EscPos) {
            try(final ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                final PrintService printService = this.getPrintService(printer);
                if(printService == null) return;

                printer.escPosOpenDrawer(os);

                final DocPrintJob printJob = printService.createPrintJob();
                final PrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet();
                attrs.add(new JobName("Sydador ESIR", Locale.getDefault()));
                // AUTOSENSE lets the print service work out the data format itself.
                final Doc doc = new SimpleDoc(os.toByteArray(), DocFlavor.BYTE_ARRAY.AUTOSENSE, null);
                printJob.print(doc, attrs);

            } catch(final IOException | PrintException e) {
                throw new PrinterException(StatusCode.ERROR_PRINTING_OTHER, e.toString());
            }
        }
    }

    public void close() {
    }

    /**
     * Matches the configured name exactly. If several services share that name, the last one wins.
     * A null or unknown name falls back to the first service, and null is returned only when none
     * exist.
     */
    private PrintService getPrintService(final PrinterImage printer) {
        final PrintService[] printServices = PrinterJob.lookupPrintServices();
        if(printServices.length == 0) {
            logger.warn("No printers found");
            return null;
        }

        // try to find printer that has the same name as ours
        PrintService printService = null;
        if(printer.printerName != null) {
            for(final PrintService ps : printServices) {
                logger.info("Print service name: " + ps.getName());
                if(ps.getName().equals(printer.printerName)) {
                    printService = ps;
                }
            }
        }

        // we didn't find the printer we want, so use the first one
        if(printService == null) {
            printService = printServices[0];
        }

        logger.info("Using printer: {} (type {})", printService.getName(), printer.printerType);
        return printService;
    }

    /**
     * One horizontal slice of the receipt image: its first row and its height, both in image
     * pixels.
     */
    private static class PageInfo {
        int y;
        int height;

        public PageInfo(final int y, final int height) {
            this.y = y;
            this.height = height;
        }
    }

    /**
     * Writes the receipt in the printer's command language, appends any extra rawBytes after it,
     * and sends everything as a single job.
     */
    private void rawPrintReceiptImage(final PrinterImage printer,
                                      final PrintService printService,
                                      final boolean openCashDrawer) throws IOException, PrintException {
        try(final ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            if(printer.printerType == Settings.PrinterType.EscPos) {
                printer.escPosPrintReceipt(os, printer.getImage(), openCashDrawer);
            } else {
                printer.cpclPrintReceipt(os, printer.getImage());
            }

            if(printer.rawBytes != null) {
                os.write(printer.rawBytes);
            }

            final DocPrintJob printJob = printService.createPrintJob();
            final PrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet();
            attrs.add(new JobName("Sydador ESIR", Locale.getDefault()));
            final Doc doc = new SimpleDoc(os.toByteArray(), DocFlavor.BYTE_ARRAY.AUTOSENSE, null);
            printJob.print(doc, attrs);
        }
    }

    /**
     * The PDF is built from the HTML, the memorandum image and the resource bundle. PDFPageable
     * takes each page's format from the PDF itself, and try-with-resources closes the document
     * once print returns.
     */
    private void systemPrintReceiptHtml(final PrinterImage printer,
                                        final String memorandumImageBase64,
                                        final PrintService printService) throws IOException, java.awt.print.PrinterException {
        try(final PDDocument pdf = PDDocument.load(
                ReportHtml.htmlToPdf(printer.getHtml(), memorandumImageBase64, configService.getResourceBundle()))) {
            final PrinterJob printJob = PrinterJob.getPrinterJob();
            printJob.setPrintService(printService);
            printJob.setPageable(new PDFPageable(pdf));
            printJob.setJobName("Sydador ESIR");
            printJob.print();
        }
    }

    /**
     * Builds a page format from the settings and cuts the receipt image into page-high slices. It
     * then prints each slice scaled to points, with a page counter at the bottom.
     */
    private void systemPrintReceiptImage(final PrinterImage printer,
                                         final PrintService printService) throws java.awt.print.PrinterException {
        final PrinterJob printJob = PrinterJob.getPrinterJob();
        printJob.setPrintService(printService);

        final BufferedImage image = printer.getImage();

        final double scale = (72.0 / printer.getDpi());

        final double paperWidthCm = (printer.getPrinterSettings().paperWidth != null) ? printer.getPrinterSettings().paperWidth.floatValue() : DEFAULT_PAPER_WIDTH_CM;
        final double paperWidth = ((paperWidthCm / 2.54) * 72);
        final double paperHeightCm = (printer.getPrinterSettings().paperHeight != null) ? printer.getPrinterSettings().paperHeight.floatValue() : DEFAULT_PAPER_HEIGHT_CM;
        final double paperHeight = ((paperHeightCm / 2.54) * 72);
        final double paperMarginCm = (printer.getPrinterSettings().paperMargin != null) ? printer.getPrinterSettings().paperMargin.floatValue() : DEFAULT_PAPER_MARGIN_CM;
        final double paperMargin = ((paperMarginCm / 2.54) * 72);

        final Paper paper = new Paper();
        paper.setSize(paperWidth, paperHeight);
        // The imageable area covers the whole sheet; margins are applied later as drawing offsets.
        paper.setImageableArea(0, 0, paperWidth, paperHeight);

        PageFormat format = new PageFormat();
        format.setPaper(paper);
        // The driver may adjust the paper, so every size below is taken from the validated format,
        // not from the settings.
        format = printJob.validatePage(format);

        // Page size in image pixels minus margins. Example: 29.7 cm height with 1 cm margins at
        // 203 dpi is 27.7 / 2.54 * 203 = 2213.8, rounded up to 2214, and the margin becomes 80.
        final int pageWidth = (int)Math.ceil((format.getWidth() - 2.0*paperMargin) / scale);
        final int pageHeight = (int)Math.ceil((format.getHeight() - 2.0*paperMargin) / scale);
        final int pageMargin = (int)Math.ceil(paperMargin / scale);

        final PrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet();
        attrs.add(new JobName("Sydador ESIR", Locale.getDefault()));

        // split the image into pages, leaving room for the page counter
        final List<PageInfo> pageImages = new LinkedList<>();
        for(int y = 0; y < image.getHeight(); ) {
            // Each slice is at most pageHeight - 20 rows, keeping 20 rows free for the counter;
            // with 2214 that is 2194.
            int height = Math.min(image.getHeight() - y, pageHeight - 20);

            // look for a clean cut in the image
            if(y + height < image.getHeight()) {
                int h = height;
                while(h > 0 && !(printer.isEmptyLine(y+h) || printer.isFullLine(y+h))) {
                    h--;
                }
                if(h > 0) {
                    height = h;
                }
            }

            pageImages.add(new PageInfo(y, height));
            y += height;
        }

        final PageFormat pageFormatToUse = format;
        // The print job asks for pages by index. Returning NO_SUCH_PAGE past the last slice ends
        // the job.
        printJob.setPrintable((graphics, pageFormat, pageIndex) -> {
            final Graphics2D graphics2D = (Graphics2D)graphics;

            if(pageIndex >= pageImages.size()) {
                return Printable.NO_SUCH_PAGE;
            }

            final PageInfo pageInfo = pageImages.get(pageIndex);

            // scale the graphics (we draw to the screen resolution image)
            final int dx1 = pageMargin + (pageWidth - image.getWidth())/2;
            final int dy1 = pageMargin;
            final int dx2 = dx1 + image.getWidth();
            final int dy2 = dy1 + pageInfo.height;
            final int sx1 = 0;
            final int sy1 = pageInfo.y;
            final int sx2 = image.getWidth();
            final int sy2 = pageInfo.y + pageInfo.height;

            // After scaling, one drawing unit equals one image pixel, so the pixel coordinates
            // above land on the right points.
            graphics2D.scale(scale, scale);
            graphics.drawImage(image, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null);

            // print page number
            graphics.setFont(printer.getFontLarge());
            // "n/total" is right-aligned to the usable width, with its baseline on the bottom
            // margin line inside the 20 rows kept free by the split.
            final String pageText = String.format("%d/%d", pageIndex+1, pageImages.size());
            final int pageTextWidth = (int)Math.ceil(graphics.getFont().getStringBounds(pageText, graphics2D.getFontRenderContext()).getWidth());
            graphics.drawString(pageText,
                    pageMargin + pageWidth - pageTextWidth,
                    pageMargin + pageHeight);

            return Printable.PAGE_EXISTS;
        }, pageFormatToUse);

        printJob.print(attrs);
    }


    /**
     * Returns an empty set, so no status events are reported for these printers.
     */
    public Set<Printer.Event> getEvents(final Printer printer) throws PrinterException {
        return new HashSet<>();
    }
}
