/*
 * Prints a rendered receipt image through the Java print service, either as a paged Java2D job for
 * system printers or as raw ESC/POS or CPCL bytes for thermal printers. end() runs the inherited
 * end() first, reads the image with getImage(), picks a PrintService by printerName and then
 * branches on printerType. On the system path, systemPrintReceipt converts the configured paper
 * size from centimetres to points and derives the page size in image pixels from getDpi(). It then
 * splits the image into pages at empty rows and hands the job a Printable that draws each slice
 * with a page number.
 */
package rs.sydador.esir.middleware.printer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.model.pos.StatusCode;
import rs.sydador.esir.middleware.model.system.Settings;
import rs.sydador.esir.middleware.service.ConfigService;
import rs.sydador.esir.middleware.system.Context;

/**
 * POS printer driver using Java printing service.
 */
public class PrinterJava extends PrinterImage {
    private static final Logger logger = LoggerFactory.getLogger(PrinterJava.class);

    /** Default DPI for thermal printer */
    private static final int DEFAULT_DPI_THERMAL = 203;

    /** Default DPI for system printer */
    private static final int DEFAULT_DPI_SYSTEM = 300;

    /** Default paper width in cm */
    private static final double DEFAULT_PAPER_WIDTH_CM = 21.0;

    /** Default paper height in cm */
    private static final double DEFAULT_PAPER_HEIGHT_CM = 29.7;

    /** Default paper margin in cm */
    private static final double DEFAULT_PAPER_MARGIN_CM = 1.0;

    private final ConfigService configService;

    static {
        // Runs once, when the class is initialised, rather than on each construction.
        PrinterFactory.register(PrinterJava.class, 1);
    }

    public PrinterJava(Context context) {
        super(context);
        this.configService = context.configService;
    }

    @Override
    public List<String> getAvailablePrinters() {
        List<String> result = new LinkedList<>();
        PrintService[] printServices = PrinterJob.lookupPrintServices();
        for (PrintService ps : printServices) {
            result.add(ps.getName());
        }
        return result;
    }

    @Override
    public List<String> getAvailablePrinterTypes() {
        return Arrays.asList(
                Settings.PrinterType.EscPos.toString(),
                Settings.PrinterType.Cpcl.toString(),
                Settings.PrinterType.System.toString()
        );
    }


    @Override
    public int getDpi() {
        return configService.settings.printerDpi != null
                ? configService.settings.printerDpi :
                (printerType == Settings.PrinterType.System ? DEFAULT_DPI_SYSTEM : DEFAULT_DPI_THERMAL);
    }

    @Override
    public void begin() throws PrinterException {
        super.begin();
    }

    @Override
    public void end() throws PrinterException {
        // The inherited end() runs before the image is read and sent; in render-only mode nothing
        // goes to a printer.
        super.end();
        if (renderOnly) {
            return;
        }
        PrintService[] printServices = PrinterJob.lookupPrintServices();

        // With no print services at all, the job is dropped with a warning and no exception, so
        // the caller sees no error.
        if (printServices.length == 0) {
            logger.warn("No printers found");
            return;
        }

        PrintService printService = null;
        // Every service is compared and the loop does not stop at a match, so with duplicate names
        // the last one wins; an unset or unmatched name falls back to the first service found.
        if (printerName != null) {
            for (PrintService ps : printServices) {
                logger.info("Print service name: " + ps.getName());
                if (ps.getName().equals(printerName)) {
                    printService = ps;
                }
            }
        }
        if (printService == null) {
            printService = printServices[0];
        }
        logger.info("Using printer: {} (type {})", printService.getName(), printerType);

        try {
            // System printers get the image through a Java2D PrinterJob; thermal types get command
            // bytes built in memory and sent with an AUTOSENSE flavor, which leaves the data
            // format for the print service to detect.
            if (printerType == Settings.PrinterType.System) {
                systemPrintReceipt(printService, getImage());
            } else {
                try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                    DocPrintJob printJob = printService.createPrintJob();
                    PrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet();
                    attrs.add(new JobName("Example ESIR", Locale.getDefault()));

                    // Any type other than System and EscPos, Cpcl included, is encoded with the
                    // CPCL routine.
                    if (printerType == Settings.PrinterType.EscPos) {
                        escPosPrintReceipt(os, getImage());
                    } else {
                        cpclPrintReceipt(os, getImage());
                    }

                    Doc doc = new SimpleDoc(os.toByteArray(), DocFlavor.BYTE_ARRAY.AUTOSENSE, null);
                    printJob.print(doc, attrs);
                }
            }
        }
        catch (Exception e) {
            // Any failure during encoding or printing is reported as ERROR_PRINTING_OTHER,
            // carrying the exception text.
            logger.error("Exception: {}", e.toString());
            throw new PrinterException(StatusCode.ERROR_PRINTING_OTHER, e.toString());
        }
    }


    /**
     * Slice of the receipt image for one printed page: y is the first source row and height the
     * number of rows, both in image pixels.
     */
    private static class PageInfo {
        int y;
        int height;

        public PageInfo(int y, int height) {
            this.y = y;
            this.height = height;
        }
    }

    /**
     * Conversions use 72 points per inch and 2.54 cm per inch. Example with defaults on a System
     * printer: scale = 72/300 = 0.24, and 21 cm gives 595.28 pt while a 1 cm margin gives 28.35
     * pt. If validatePage keeps the size, pageWidth = ceil((595.28 - 56.69) / 0.24) = 2245 px,
     * pageHeight = ceil((841.89 - 56.69) / 0.24) = 3272 px and pageMargin = 119 px.
     */
    private void systemPrintReceipt(PrintService printService, BufferedImage image) throws java.awt.print.PrinterException {
        PrinterJob printJob = PrinterJob.getPrinterJob();
        printJob.setPrintService(printService);

        double scale = 72.0 / getDpi();
        double paperWidthCm = configService.settings.paperWidth != null ? configService.settings.paperWidth : DEFAULT_PAPER_WIDTH_CM;
        double paperWidth = (paperWidthCm / 2.54) * 72.0;
        double paperHeightCm = configService.settings.paperHeight != null ? configService.settings.paperHeight : DEFAULT_PAPER_HEIGHT_CM;
        double paperHeight = (paperHeightCm / 2.54) * 72.0;
        double paperMarginCm = configService.settings.paperMargin != null ? configService.settings.paperMargin : DEFAULT_PAPER_MARGIN_CM;
        double paperMargin = (paperMarginCm / 2.54) * 72.0;

        Paper paper = new Paper();
        paper.setSize(paperWidth, paperHeight);
        // The imageable area covers the whole sheet because the margin is applied later, in image
        // pixels, when the slice is drawn.
        paper.setImageableArea(0, 0, paperWidth, paperHeight);
        PageFormat format = new PageFormat();
        format.setPaper(paper);
        // validatePage may adjust the requested paper to what the selected printer supports, so
        // the page size below is read from the returned format.
        format = printJob.validatePage(format);

        // Dividing points by scale turns them back into image pixels, so one image pixel maps to
        // one dot at getDpi().
        int pageWidth = (int)Math.ceil((format.getWidth() - 2 * paperMargin) / scale);
        int pageHeight = (int)Math.ceil((format.getHeight() - 2 * paperMargin) / scale);
        int pageMargin = (int)Math.ceil(paperMargin / scale);

        PrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet();
        attrs.add(new JobName("Example ESIR", Locale.getDefault()));

        List<PageInfo> pageImages = new LinkedList<>();
        // The page list is built before printing because the Printable needs the total page count
        // for its labels. Each pass takes at most pageHeight rows, and only the final slice can be
        // shorter.
        for (int y = 0; y < image.getHeight();) {
            int height = Math.min(image.getHeight() - y, pageHeight);

            // split to pages at whitespace lines
            if (y + height < image.getHeight()) {
                // When more rows follow, the cut moves up to the nearest row that isEmptyLine
                // accepts, scanning down from the full height. Example: with 5000 rows and
                // pageHeight 3272, if the highest empty row at or below 3272 is 3200, the pages
                // are rows 0-3199 and 3200-4999. If no empty row is found (h reaches 0), the full
                // 3272 rows are kept.
                int h;
                for (h = height; h > 0 && !isEmptyLine(y + h); h--) ;
                if (h > 0) {
                    height = h;
                }
            }

            pageImages.add(new PageInfo(y, height));
            y += height;
        }

        // Returns NO_SUCH_PAGE once the index passes the last slice, which ends the job.
        printJob.setPrintable((graphics, pageFormat, pageIndex) -> {
            Graphics2D graphics2D = (Graphics2D)graphics;
            if (pageIndex >= pageImages.size()) {
                return Printable.NO_SUCH_PAGE;
            }
            PageInfo pageInfo = pageImages.get(pageIndex);
            // Coordinates are in image pixels because the graphics is scaled by 72/dpi before
            // drawing. The slice is centred between the margins at its natural size; for example,
            // a 576 px wide image on a 2245 px page starts at 119 + 834 = 953.
            int dx1 = pageMargin + (pageWidth - image.getWidth()) / 2;
            int dy1 = pageMargin;
            int dx2 = dx1 + image.getWidth();
            int dy2 = dy1 + pageInfo.height;
            int sx1 = 0;
            int sy1 = pageInfo.y;
            int sx2 = image.getWidth();
            int sy2 = pageInfo.y + pageInfo.height;
            graphics2D.scale(scale, scale);
            graphics.drawImage(image, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null);

            // draw page numbers
            graphics.setFont(getFontNormal());
            String pageText = String.format("%d/%d", pageIndex + 1, pageImages.size());
            int pageTextWidth = (int)Math.ceil(graphics.getFont().getStringBounds(pageText, graphics2D.getFontRenderContext()).getWidth());
            // Draws the label as index/count, e.g. 2/3, right-aligned to the right margin with its
            // baseline on the bottom edge of the printable area.
            graphics.drawString(pageText, pageMargin + pageWidth - pageTextWidth, pageMargin + pageHeight);

            return Printable.PAGE_EXISTS;
        }, format);
        printJob.print(attrs);
    }
}
