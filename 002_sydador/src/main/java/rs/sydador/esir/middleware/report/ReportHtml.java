package rs.sydador.esir.middleware.report;

import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xhtmlrenderer.pdf.ITextFontResolver;
import org.xhtmlrenderer.pdf.ITextRenderer;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;
import rs.sydador.esir.middleware.model.financial.ReportRequest;
import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.Utils;

/**
 * Base for reports rendered from FreeMarker templates on the classpath (under /templates) into
 * HTML, and the HTML-to-PDF conversion shared with the A4 invoice receipt.
 *
 * <p>The HTML given to htmlToPdf must be well-formed XHTML. Text should use the font family
 * {@link #FONT_FAMILY}, which is mapped to a Unicode TrueType font found on the system, so that
 * Cyrillic and Latin letters with diacritics come out in the PDF.
 */
public abstract class ReportHtml extends Report {

    private static final Logger logger = LoggerFactory.getLogger(ReportHtml.class);

    /**
     * CSS font family under which the Unicode font is registered for PDF rendering.
     */
    public static final String FONT_FAMILY = "Unicode Sans";

    private static final String TEMPLATES_PATH = "/templates";

    private static final String RESOURCE_PAGE_NUMBER = "STRANA_A4";

    /**
     * Regular and bold font files tried in order; the first pair whose regular file exists is
     * used (DejaVu and Liberation on Linux, Arial on Windows and macOS).
     */
    private static final String[][] FONT_CANDIDATES = {
            {"/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf", "/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf"},
            {"/usr/share/fonts/dejavu/DejaVuSans.ttf", "/usr/share/fonts/dejavu/DejaVuSans-Bold.ttf"},
            {"/usr/share/fonts/TTF/DejaVuSans.ttf", "/usr/share/fonts/TTF/DejaVuSans-Bold.ttf"},
            {"/usr/share/fonts/truetype/liberation/LiberationSans-Regular.ttf", "/usr/share/fonts/truetype/liberation/LiberationSans-Bold.ttf"},
            {"C:/Windows/Fonts/arial.ttf", "C:/Windows/Fonts/arialbd.ttf"},
            {"/System/Library/Fonts/Supplemental/Arial.ttf", "/System/Library/Fonts/Supplemental/Arial Bold.ttf"},
            {"/Library/Fonts/Arial.ttf", "/Library/Fonts/Arial Bold.ttf"},
    };

    /**
     * A memorandum image whose height, scaled to the page width, stays under this share of the
     * page is treated as a letterhead band: the page content then starts below it. A taller image
     * is a full-page background and the content keeps its own margins.
     */
    private static final float MEMORANDUM_BAND_MAX_PAGE_SHARE = 0.4f;

    private static final float PAGE_NUMBER_FONT_SIZE = 8f;

    /**
     * Built once per class load and shared by all reports, so templates are loaded and cached once
     * for every report.
     */
    private static final Configuration templateConfiguration = createTemplateConfiguration();

    /**
     * Null means the file system has not been probed yet. An empty array means it was probed and
     * no font was found, so a font installed later is not seen until restart.
     */
    private static String[] fontFiles;

    public ReportHtml(Context context, ReportRequest reportRequest) {
        super(context, reportRequest);
    }

    /**
     * Values every report template can use: the report bundle as "rb" (rb("KEY") or rb.KEY), the
     * report name, period, cashier, POS name, report time, the stored business data and the
     * number formats.
     */
    protected Map<String, Object> buildTemplateData() {
        Map<String, Object> data = new HashMap<>();

        data.put("rb", rb);
        data.put("reportName", getReportName());
        data.put("reportNameLatin", getReportNameLatin());
        data.put("periodLabel", getPeriodLabel());
        data.put("periodValue", getPeriodValue());
        data.put("fromDate", fromDate);
        data.put("toDate", toDate);
        data.put("cashier", cashier);
        data.put("posName", configService.settings.posName);
        data.put("reportTime", dateTimeFormat.format(new Date()));
        data.put("business", storageService.retrieveBusiness());
        data.put("dateFormat", dateFormat);
        data.put("dateTimeFormat", dateTimeFormat);
        data.put("decimalFormat", decimalFormat);
        data.put("decimalFormatQty", decimalFormatQty);
        data.put("decimalFormatPercent", decimalFormatPercent);
        data.put("fontFamily", FONT_FAMILY);

        return data;
    }

    /**
     * Renders the named template with the given data and returns the HTML.
     */
    protected String getResult(String ftl, Map<String, Object> data) throws IOException {
        // Passing the report locale lets FreeMarker look for locale-specific variants of the
        // template name before the plain name.
        Template template = templateConfiguration.getTemplate(ftl, locale);

        try (StringWriter writer = new StringWriter()) {
            template.process(data, writer);
            return writer.toString();
        } catch (TemplateException e) {
            logger.error("Error processing template {}", ftl, e);
            throw new IOException("Error processing template " + ftl + ": " + e.getMessage(), e);
        }
    }

    public static String htmlToPdfBase64(String html, ResourceBundle rb) throws IOException {
        return htmlToPdfBase64(html, null, rb);
    }

    public static String htmlToPdfBase64(String html, String memorandumImageBase64, ResourceBundle rb) throws IOException {
        return Utils.base64encode(htmlToPdf(html, memorandumImageBase64, rb));
    }

    /**
     * Lays the XHTML out into PDF pages, then puts the memorandum image (if any) under the content
     * of every page, at the top and scaled to the page width, and the localised page number
     * ("Page n of m") in the bottom margin.
     */
    public static byte[] htmlToPdf(String html, String memorandumImageBase64, ResourceBundle rb) throws IOException {
        Image memorandum = null;
        if (memorandumImageBase64 != null && !memorandumImageBase64.isEmpty()) {
            try {
                // A memorandum that cannot be decoded is dropped, and the PDF is still produced
                // without it.
                memorandum = Image.getInstance(Utils.base64decode(memorandumImageBase64));
            } catch (Exception e) {
                logger.warn("Invalid memorandum image, ignored: {}", e.toString());
            }
        }

        // A first render is needed to learn the page size set by the document's CSS. Page 1 stands
        // for all pages.
        byte[] pdf = render(html);

        if (memorandum != null) {
            PdfReader reader = new PdfReader(pdf);
            Rectangle pageSize = reader.getPageSize(1);
            reader.close();

            // This is the image height once scaled to the page width. For example, on A4 (595 x
            // 842 pt) an image of 2000 x 400 px gives 595 * 400 / 2000 = 119 pt. That is under 0.4
            // * 842 = 336.8 pt, so it is a band.
            float bandHeight = pageSize.getWidth() * memorandum.getHeight() / memorandum.getWidth();
            if (bandHeight < MEMORANDUM_BAND_MAX_PAGE_SHARE * pageSize.getHeight()) {
                // Only a band costs a second render, here with the top margin pushed below it.
                pdf = render(addPageTopMargin(html, bandHeight));
            }
        }

        return decoratePages(pdf, memorandum, rb);
    }

    private static byte[] render(String html) throws IOException {
        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            ITextRenderer renderer = new ITextRenderer();
            String[] fonts = getFontFiles();
            if (fonts != null) {
                ITextFontResolver fontResolver = renderer.getFontResolver();
                for (String font : fonts) {
                    // Identity-H with embedding lets any Unicode glyph reach the PDF. Regular and
                    // bold share one family name, so CSS font-weight selects between them.
                    fontResolver.addFont(font, FONT_FAMILY, BaseFont.IDENTITY_H, BaseFont.EMBEDDED, null);
                }
            }
            renderer.setDocumentFromString(html);
            renderer.layout();
            renderer.createPDF(os);
            return os.toByteArray();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            logger.error("Error converting HTML to PDF", e);
            throw new IOException("Error converting HTML to PDF: " + e.getMessage(), e);
        }
    }

    private static byte[] decoratePages(byte[] pdf, Image memorandum, ResourceBundle rb) throws IOException {
        String pageNumberFormat = null;
        if (rb != null) {
            try {
                pageNumberFormat = rb.getString(RESOURCE_PAGE_NUMBER);
            } catch (MissingResourceException e) {
                logger.warn("Missing resource {}", RESOURCE_PAGE_NUMBER);
            }
        }

        // With nothing to stamp, the rendered bytes are returned untouched.
        if (memorandum == null && pageNumberFormat == null) {
            return pdf;
        }

        PdfReader reader = new PdfReader(pdf);
        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            PdfStamper stamper = new PdfStamper(reader, os);
            // The font is loaded only when page numbers will be drawn.
            BaseFont font = pageNumberFormat != null ? getPageNumberFont() : null;
            int pages = reader.getNumberOfPages();

            for (int page = 1; page <= pages; ++page) {
                Rectangle pageSize = reader.getPageSize(page);

                if (memorandum != null) {
                    // A fresh image per page, scaled for that page's own size.
                    Image image = Image.getInstance(memorandum);
                    // scaleToFit keeps the aspect ratio. An image taller than the page is fitted
                    // to the height and centred horizontally.
                    image.scaleToFit(pageSize.getWidth(), pageSize.getHeight());
                    image.setAbsolutePosition(
                            pageSize.getLeft() + (pageSize.getWidth() - image.getScaledWidth()) / 2,
                            pageSize.getTop() - image.getScaledHeight());
                    // Drawn under the content so the report text stays on top of the memorandum.
                    stamper.getUnderContent(page).addImage(image);
                }

                if (font != null) {
                    // The resource is a Java format string that receives the page number, then the
                    // page count. For example, "%d / %d" gives "2 / 5" on page 2 of 5.
                    String text = String.format(pageNumberFormat, page, pages);
                    PdfContentByte over = stamper.getOverContent(page);
                    over.beginText();
                    over.setFontAndSize(font, PAGE_NUMBER_FONT_SIZE);
                    // About 10 mm from the right edge and 5 mm from the bottom, at 72 pt per inch.
                    over.showTextAligned(PdfContentByte.ALIGN_RIGHT, text,
                            pageSize.getRight() - 28f, pageSize.getBottom() + 14f, 0);
                    over.endText();
                }
            }

            // Closing the stamper writes the PDF, so it must come before reading the bytes.
            stamper.close();
            return os.toByteArray();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            logger.error("Error decorating PDF pages", e);
            throw new IOException("Error decorating PDF pages: " + e.getMessage(), e);
        } finally {
            reader.close();
        }
    }

    /**
     * Moves the start of the page content below a memorandum band by adding an @page rule at the
     * end of the document head; it overrides an earlier top margin.
     */
    private static String addPageTopMargin(String html, float bandHeight) {
        // Locale.ROOT keeps a decimal point: a locale with a decimal comma would write "129,0pt",
        // which is not valid CSS. A 119 pt band gives margin-top 129.0pt, leaving a 10 pt gap.
        String style = String.format(Locale.ROOT, "<style type=\"text/css\">@page { margin-top: %.1fpt; }</style>", bandHeight + 10f);
        // Only the first "</head>" is used. The rule is inserted last in the head so that it wins
        // over earlier @page margins.
        int headEnd = html.indexOf("</head>");
        if (headEnd < 0) {
            logger.warn("No document head, content may overlap the memorandum");
            return html;
        }
        return html.substring(0, headEnd) + style + html.substring(headEnd);
    }

    private static BaseFont getPageNumberFont() throws IOException {
        try {
            String[] fonts = getFontFiles();
            if (fonts != null) {
                // fonts[0] is always the regular face.
                return BaseFont.createFont(fonts[0], BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
            }
            // Latin-only fallback when no Unicode font is installed
            return BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
        } catch (com.lowagie.text.DocumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * Regular (and bold, when present) Unicode font files, looked up once; null when none exists.
     */
    private static synchronized String[] getFontFiles() {
        if (fontFiles == null) {
            for (String[] candidate : FONT_CANDIDATES) {
                if (new File(candidate[0]).isFile()) {
                    // Bold is registered only when its file exists. Otherwise only the regular
                    // face is used.
                    fontFiles = new File(candidate[1]).isFile() ? candidate : new String[]{candidate[0]};
                    logger.info("Using font {} for PDF rendering", candidate[0]);
                    break;
                }
            }
            if (fontFiles == null) {
                logger.warn("No Unicode font found for PDF rendering, non-Latin text will be missing");
                // The empty array records that the lookup failed, so the file system is not probed
                // on every render.
                fontFiles = new String[0];
            }
        }
        return fontFiles.length > 0 ? fontFiles : null;
    }

    private static Configuration createTemplateConfiguration() {
        Configuration configuration = new Configuration(Configuration.VERSION_2_3_33);
        configuration.setClassForTemplateLoading(ReportHtml.class, TEMPLATES_PATH);
        configuration.setDefaultEncoding("UTF-8");
        configuration.setOutputEncoding("UTF-8");
        // Errors are rethrown instead of being written into the HTML output, so a broken template
        // never yields a partial report.
        configuration.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
        // getResult already logs the failure once.
        configuration.setLogTemplateExceptions(false);
        configuration.setWrapUncheckedExceptions(true);
        return configuration;
    }

}
