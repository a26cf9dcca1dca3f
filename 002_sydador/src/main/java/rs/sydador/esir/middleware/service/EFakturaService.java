/*
 * Mirrors sales and purchase e-invoices, plus the unit-of-measure and VAT-exemption-reason code
 * lists, from a remote e-invoicing REST API into local file storage and the SEF database. It also
 * offers create, cancel, storno, delete, accept, reject, e-mail and article-import operations on
 * those invoices. A background thread started by start() runs syncAll, then waits 15 minutes after
 * a fully successful pass and one minute otherwise; stop() interrupts that thread and joins it.
 * Every remote request goes through callRaw, which adds the API key header and turns HTTP error
 * statuses into EFakturaException; call adds JSON parsing and pads each request to at least 500
 * ms. Invoice files are named by the invoice id zero-padded to 18 digits, and the presence of the
 * XML file, not the database row, is what marks an invoice as already synced. The unread
 * purchase-invoice count is cached, and registered callbacks are told on separate threads whenever
 * it changes.
 */
package rs.sydador.esir.middleware.service;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.ws.rs.NotFoundException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

import rs.sydador.esir.middleware.database.SefDb;
import rs.sydador.esir.middleware.database.UiDb;
import rs.sydador.esir.middleware.model.efaktura.EFakturaException;
import rs.sydador.esir.middleware.model.efaktura.InvoiceDocument;
import rs.sydador.esir.middleware.model.efaktura.PurchaseInvoice;
import rs.sydador.esir.middleware.model.efaktura.PurchaseInvoicesFilter;
import rs.sydador.esir.middleware.model.efaktura.SalesInvoice;
import rs.sydador.esir.middleware.model.efaktura.SalesInvoicesFilter;
import rs.sydador.esir.middleware.model.efaktura.SefCompanyFilter;
import rs.sydador.esir.middleware.model.efaktura.sef.AcceptRejectPurchaseInvoiceRequest;
import rs.sydador.esir.middleware.model.efaktura.sef.AcceptRejectPurchaseInvoiceResponse;
import rs.sydador.esir.middleware.model.efaktura.sef.CancelSalesInvoiceRequest;
import rs.sydador.esir.middleware.model.efaktura.sef.CreateSalesInvoiceRequest;
import rs.sydador.esir.middleware.model.efaktura.sef.CreateSalesInvoiceResponse;
import rs.sydador.esir.middleware.model.efaktura.sef.ErrorResponse;
import rs.sydador.esir.middleware.model.efaktura.sef.IsCompanyRegisteredRequest;
import rs.sydador.esir.middleware.model.efaktura.sef.IsCompanyRegisteredResponse;
import rs.sydador.esir.middleware.model.efaktura.sef.PurchaseInvoiceChange;
import rs.sydador.esir.middleware.model.efaktura.sef.PurchaseInvoiceChangesListResponse;
import rs.sydador.esir.middleware.model.efaktura.sef.PurchaseInvoiceIdsResponse;
import rs.sydador.esir.middleware.model.efaktura.sef.PurchaseInvoiceResponse;
import rs.sydador.esir.middleware.model.efaktura.sef.SalesInvoiceChange;
import rs.sydador.esir.middleware.model.efaktura.sef.SalesInvoiceChangesListResponse;
import rs.sydador.esir.middleware.model.efaktura.sef.SalesInvoiceIdsResponse;
import rs.sydador.esir.middleware.model.efaktura.sef.SalesInvoiceResponse;
import rs.sydador.esir.middleware.model.efaktura.sef.SalesInvoiceStatus;
import rs.sydador.esir.middleware.model.efaktura.sef.SefCompany;
import rs.sydador.esir.middleware.model.efaktura.sef.StornoSalesInvoiceRequest;
import rs.sydador.esir.middleware.model.efaktura.sef.UnitMeasure;
import rs.sydador.esir.middleware.model.efaktura.sef.UnitMeasuresListResponse;
import rs.sydador.esir.middleware.model.efaktura.sef.VatExemptionReason;
import rs.sydador.esir.middleware.model.efaktura.sef.VatExemptionReasonsListResponse;
import rs.sydador.esir.middleware.model.fis.Article;
import rs.sydador.esir.middleware.model.fis.EmailRequest;
import rs.sydador.esir.middleware.model.pos.Business;
import rs.sydador.esir.middleware.model.pos.SefImportEntry;
import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.Utils;

public class EFakturaService {

    private static final Logger logger = LoggerFactory.getLogger(EFakturaService.class);
    /**
     * The test host is used when the eFakturaTest setting is true, the production host on the next
     * line otherwise, and both are bypassed when eFakturaUrl is set; getHostname makes that choice
     * on every request.
     */
    private static final String HOSTNAME_TEST = "https://demoefaktura.mfin.gov.rs";
    private static final String HOSTNAME_PRODUCTION = "https://efaktura.mfin.gov.rs";
    /**
     * Pause after a pass in which isEnabled was true and every syncAll step succeeded: 15 * 60 *
     * 1000 = 900000 ms.
     */
    private static final int DELAY_SYNC_INTERVAL = 15 * 60 * 1000;          // milliseconds
    /**
     * Pause of 60000 ms after a failed pass, and also after every pass while the service is
     * disabled, so a newly entered API key is picked up within about a minute.
     */
    private static final int DELAY_SYNC_ERROR_INTERVAL = 60 * 1000;
    /**
     * Wait of 1000 ms before the one-off refresh threads and resyncAllInBackground begin their
     * work.
     */
    private static final int DELAY_BACKGROUND_TASK = 1000;
    /**
     * Wait of 5000 ms before the first recurring pass and before syncNewInvoicesInBackground looks
     * for new invoices.
     */
    private static final int DELAY_INIT = 5000;
    /**
     * Minimum duration of each call(): a request plus parsing that took 120 ms is followed by a
     * 380 ms sleep, one that took 700 ms returns at once.
     */
    private static final int DELAY_AFTER_EACH_CALL = 500;
    /**
     * Each path is appended to getHostname(); tokens between # signs in the templates below are
     * filled with String.replaceAll before the request is sent, e.g. #invoiceId# becomes the
     * decimal invoice id.
     */
    private static final String EFAKTURA_API_GET_UNIT_MEASURES = "/api/publicApi/get-unit-measures";
    private static final String EFAKTURA_API_GET_VAT_EXEMPTION_REASONS = "/api/publicApi/sales-invoice/getValueAddedTaxExemptionReasonList";
    private static final String EFAKTURA_API_CHECK_IF_COMPANY_IS_REGISTERED_ON_EFAKTURA = "/api/publicApi/Company/CheckIfCompanyRegisteredOnEfaktura";
    private static final String EFAKTURA_API_GET_SALES_INVOICES_IDS = "/api/publicApi/sales-invoice/ids";
    private static final String EFAKTURA_API_GET_SALES_INVOICES_CHANGES = "/api/publicApi/sales-invoice/changes?date=#date#";
    private static final String EFAKTURA_API_GET_SALES_INVOICE = "/api/publicApi/sales-invoice?invoiceId=#invoiceId#";
    private static final String EFAKTURA_API_GET_SALES_INVOICE_XML = "/api/publicApi/sales-invoice/xml?invoiceId=#invoiceId#";
    /**
     * createSalesInvoice fills requestId with the current time in milliseconds and sendToCir with
     * Auto, Yes or No.
     */
    private static final String EFAKTURA_API_CREATE_SALES_INVOICE = "/api/publicApi/sales-invoice/ubl?requestId=#REQUEST_ID#&sendToCir=#SEND_TO_CIR#";
    private static final String EFAKTURA_API_CANCEL_SALES_INVOICE = "/api/publicApi/sales-invoice/cancel";
    private static final String EFAKTURA_API_STORNO_SALES_INVOICE = "/api/publicApi/sales-invoice/storno";
    private static final String EFAKTURA_API_DELETE_SALES_INVOICE = "/api/publicApi/sales-invoice";
    private static final String EFAKTURA_API_GET_PURCHASE_INVOICES_IDS = "/api/publicApi/purchase-invoice/ids";
    private static final String EFAKTURA_API_GET_PURCHASE_INVOICES_CHANGES = "/api/publicApi/purchase-invoice/changes?date=#date#";
    private static final String EFAKTURA_API_GET_PURCHASE_INVOICE = "/api/publicApi/purchase-invoice?invoiceId=#invoiceId#";
    private static final String EFAKTURA_API_GET_PURCHASE_INVOICE_XML = "/api/publicApi/purchase-invoice/xml?invoiceId=#invoiceId#";
    private static final String EFAKTURA_API_ACCEPT_REJECT_PURCHASE_INVOICE = "/api/publicApi/purchase-invoice/acceptRejectPurchaseInvoice";
    /**
     * callRaw compares the content type with this constant by string equality to decide between
     * Jackson JSON serialization and sending request.toString() as the body.
     */
    private static final String CONTENT_TYPE_JSON = "application/json; charset=UTF-8";
    private static final String CONTENT_TYPE_XML = "application/xml; charset=UTF-8";


    private final ConfigService configService;
    private final StorageService storageService;
    private final FisService fisService;
    private final DatabaseService databaseService;
    private final SefDb sefDb;
    private final UiDb uiDb;
    /**
     * The only thread running periodic syncs; startRecurringTasksThread refuses to replace it
     * while it is alive, and stop() interrupts and joins it.
     */
    private Thread recurringTasksThread;
    /**
     * Unit-measure list consulted by findUnitMeasure during purchase import; loaded from storage
     * at start, replaced after each successful syncUnitMeasures, and may be null, which
     * findUnitMeasure checks for.
     */
    private UnitMeasuresListResponse unitMeasuresListResponse = null;
    /**
     * Loaded from storage at start and replaced by each successful syncVatExemptionReasons;
     * getVatExemptionReasons reads the stored copy rather than this field.
     */
    private VatExemptionReasonsListResponse vatExemptionReasonsList = null;
    /**
     * Last unread purchase-invoice count read from the database; it starts at 0 and only
     * refreshPurchaseInvoiceUnreadCount changes it, firing callbacks whenever the new value
     * differs.
     */
    private int purchaseInvoicesUnreadCount = 0;
    /**
     * Listeners notified by runCallbacks in registration order; the same callback can be added
     * twice, and unregisterCallback then removes only its first occurrence.
     */
    private final List<Callback> callbackHandlers = new LinkedList<>();


    /**
     * Only copies collaborators from the Context; no thread runs and no catalogue is loaded until
     * start() is called.
     */
    public EFakturaService(Context context) {
        this.configService = context.configService;
        this.storageService = context.storageService;
        this.fisService = context.fisService;
        this.databaseService = context.databaseService;
        this.sefDb = context.sefDb;
        this.uiDb = context.uiDb;
    }


    /**
     * A second call while the sync thread is still alive logs an error and leaves the running
     * thread in place.
     */
    public void start() throws SQLException, IOException {
        startRecurringTasksThread();
        logger.info("Service started");
    }


    /**
     * The interrupt wakes the sync thread from its sleep and ends its loop; join then waits until
     * the thread has left the loop, which can take until the pass under way returns, and an
     * interrupt of the caller during the join only logs a warning.
     */
    public void stop() {
        try {
            if (recurringTasksThread != null) {
                recurringTasksThread.interrupt();
                recurringTasksThread.join();
            }
        } catch (InterruptedException e) {
            logger.warn("Interrupted");
        }
        logger.info("Service stopped");
    }


    public void registerCallback(Callback callback) {
        callbackHandlers.add(callback);
    }


    public void unregisterCallback(Callback callback) {
        callbackHandlers.remove(callback);
    }

    /**
     * Each callback gets its own new thread, so the thread that changed the count does not wait
     * for listeners and listeners may run at the same time as each other.
     */
    private void runCallbacks() {
        for (Callback callback : callbackHandlers) {
            new Thread(callback::purchaseInvoicesUnreadCountChanged).start();
        }
    }
    

    /**
     * Probes the configured API key by fetching the unit-measure list: a rejected key comes back
     * with an error status that callRaw turns into EFakturaException, and any exception here
     * yields false.
     */
    public boolean checkApiKey() {
        try {
            fetchUnitMeasuresList();
            return true;
        } catch (Exception e) {
            logger.warn("Exception", e);
            return false;
        }
    }


    /**
     * Checked at the top of every recurring pass, so switching the feature on or entering a key
     * takes effect on the next pass without restarting the thread.
     */
    public boolean isEnabled() {
        return (fisService.hasFeatureEFaktura() && !Utils.isNullOrEmpty(configService.settings.eFakturaApiKey));
    }


    /**
     * Reads the copy persisted by syncUnitMeasures from storage rather than the in-memory field.
     */
    public UnitMeasuresListResponse getUnitMeasures() throws IOException {
        return storageService.retrieve("unit-measures", "efaktura/catalogues", UnitMeasuresListResponse.class);
    }


    /**
     * A null category returns the whole stored list; otherwise only reasons whose category equals
     * the argument exactly, case included, are copied into a new list, so an unknown category
     * yields an empty list.
     */
    public VatExemptionReasonsListResponse getVatExemptionReasons(String category) throws IOException {
        VatExemptionReasonsListResponse reasons = storageService.retrieve("vat-exemption-reasons", "efaktura/catalogues", VatExemptionReasonsListResponse.class);
        if (category == null) {
            return reasons;
        } else {
            VatExemptionReasonsListResponse result = new VatExemptionReasonsListResponse();
            for (VatExemptionReason reason : reasons) {
                if (category.equals(reason.category)) {
                    result.add(reason);
                }
            }
            return result;
        }
    }


    /**
     * The request is serialized to UBL XML and posted as raw text rather than JSON. Only after the
     * server accepts it does syncNewInvoicesInBackground look for new invoices 5 seconds later, so
     * the created invoice reaches local storage without waiting for the next 15-minute pass; an
     * exception from call skips that step.
     */
    public CreateSalesInvoiceResponse createSalesInvoice(CreateSalesInvoiceRequest request) throws EFakturaException, ParserConfigurationException, IOException, TransformerException {
        String ublXml = request.toUblXml();
        // Maps the optional flag to the query value: null gives Auto, true gives Yes, false gives
        // No.
        String sendToCir = (request.sendToCir == null) ? "Auto" : (request.sendToCir) ? "Yes" : "No";
        // The request id is the current time in milliseconds, so two invoices posted within the
        // same millisecond carry the same id.
        String url = EFAKTURA_API_CREATE_SALES_INVOICE
                .replaceAll("#REQUEST_ID#", Long.toString(System.currentTimeMillis()))
                .replaceAll("#SEND_TO_CIR#", sendToCir);
        CreateSalesInvoiceResponse response = call(url, "POST", ublXml, CreateSalesInvoiceResponse.class, CONTENT_TYPE_XML);
        syncNewInvoicesInBackground();
        return response;
    }


    public void cancelSalesInvoice(long invoiceId, String comment) throws EFakturaException {
        CancelSalesInvoiceRequest request = new CancelSalesInvoiceRequest();
        request.invoiceId = invoiceId;
        request.cancelComments = comment;
        call(EFAKTURA_API_CANCEL_SALES_INVOICE, "POST", request, Object.class, CONTENT_TYPE_JSON);
        // After the server accepts the cancellation, the invoice and its XML are fetched again one
        // second later on another thread so the local record shows the new status; errors in that
        // refresh are discarded.
        refreshSalesInvoiceInBackground(request.invoiceId);
    }


    public void stornoSalesInvoice(long invoiceId, String stornoNumber, String stornoComment) throws EFakturaException {
        StornoSalesInvoiceRequest request = new StornoSalesInvoiceRequest();
        request.invoiceId = invoiceId;
        request.stornoNumber = stornoNumber;
        request.stornoComment = stornoComment;
        // Same follow-up as cancelSalesInvoice: a background refresh one second later picks up the
        // storno status.
        call(EFAKTURA_API_STORNO_SALES_INVOICE, "POST", request, Object.class, CONTENT_TYPE_JSON);
        refreshSalesInvoiceInBackground(request.invoiceId);
    }


    public void deleteSalesInvoice(long invoiceId) throws EFakturaException {
        // The DELETE body is a JSON array holding the single id, e.g. [42]; the record is then
        // refreshed in the background like after a cancel.
        call(EFAKTURA_API_DELETE_SALES_INVOICE, "DELETE", new long[] {invoiceId}, Object.class, CONTENT_TYPE_JSON);
        refreshSalesInvoiceInBackground(invoiceId);
    }


    /**
     * Builds a Cyrillic HTML e-mail listing the invoice number and the supplier and customer
     * details from the SEF database record, attaches the stored PDFs and hands the request to
     * fisService. PDFs that cannot be read are skipped, so the message can go out with fewer
     * attachments than the record lists, or with none.
     */
    public void emailSalesInvoice(long invoiceId, String email) throws Exception {
        SalesInvoice salesInvoice = getSalesInvoice(invoiceId);
        Business business = storageService.retrieveBusiness();
        EmailRequest emailRequest = new EmailRequest();
        emailRequest.subject = "ИЗЛАЗНА Е-ФАКТУРА " + salesInvoice.invoiceNumber;
        emailRequest.body =
            "Поштовани,<br/>" +
            "у прилогу се налази излазна е-Фактура број <strong>" + salesInvoice.invoiceNumber + "</strong>:<br/><br/>" +
            "<strong>Пошиљалац:</strong><br/>" +
            salesInvoice.supplier.name + "<br/>" +
            salesInvoice.supplier.address + "<br/>" +
            salesInvoice.supplier.city + "<br/>" +
            salesInvoice.supplier.country + "<br/>" +
            "ПИБ " + salesInvoice.supplier.taxId + "<br/>" +
            "МБ " + salesInvoice.supplier.registrationId + "<br/>" +
            "<br/>" +
            "<strong>Прималац:</strong><br/>" +
            salesInvoice.customer.name + "<br/>" +
            salesInvoice.customer.address + "<br/>" +
            salesInvoice.customer.city + "<br/>" +
            salesInvoice.customer.country + "<br/>" +
            "ПИБ " + salesInvoice.customer.taxId + "<br/>" +
            "МБ " + salesInvoice.customer.registrationId +
            "<br/><br/><br/>" +
            "<i>Овај емаил је аутоматски направљен и није могуће одговорити на њега.</i>"
        ;
        emailRequest.recipient = email;
        emailRequest.senderName = business.businessName;
        emailRequest.attachments = new LinkedList<>();
        // Characters not allowed in file names on common file systems (\ / : * ? " < > |) become
        // underscores, e.g. invoice number A/12 becomes A_12 in the attachment name.
        String filenameInvoiceNumber = salesInvoice.invoiceNumber.replaceAll("[\\\\/:*?\"<>|]", "_");
        String filename = "ИЗЛАЗНА Е-ФАКТУРА " + filenameInvoiceNumber + ".pdf";
        byte[] pdf = getSalesInvoicePdf(invoiceId);
        if (pdf != null) {
            emailRequest.attachments.add(new EmailRequest.Attachment(Utils.base64encode(pdf), filename));
        }
        // Attachment i of the database record is read from the file with suffix -i.pdf, the same
        // zero-based index persistSalesInvoice used when writing it; the name stored in the record
        // plus .pdf becomes the attachment's file name.
        for (int i = 0; i < salesInvoice.attachments.size(); i++) {
            pdf = getSalesInvoiceAttachmentPdf(invoiceId, i);
            if (pdf != null) {
                emailRequest.attachments.add(new EmailRequest.Attachment(Utils.base64encode(pdf), salesInvoice.attachments.get(i) + ".pdf"));
            }
        }
        fisService.email(emailRequest);
    }


    public SalesInvoice getSalesInvoice(long invoiceId) throws SQLException, ParseException {
        return sefDb.getSalesInvoice(invoiceId);
    }


    /**
     * The stored XML is named by the id padded to 18 digits, e.g. 42 becomes 000000000000000042;
     * null is passed as the value to give back when nothing is stored, so callers must handle a
     * null result.
     */
    public String getSalesInvoiceXml(long invoiceId) {
        String invoiceFilename = String.format("%018d", invoiceId);
        //noinspection ConstantConditions
        return storageService.retrieve(invoiceFilename, "efaktura/sales-invoices", String.class, null);
    }


    /**
     * The main PDF sits next to the XML as the padded id plus .pdf; any IOException while reading
     * returns null instead of propagating.
     */
    public byte[] getSalesInvoicePdf(long invoiceId) {
        String invoiceFilename = String.format("%018d.pdf", invoiceId);
        try {
            return storageService.retrieveBytes(invoiceFilename, "efaktura/sales-invoices");
        } catch (IOException e) {
            return null;
        }
    }


    /**
     * Attachment files carry the zero-based index, e.g. invoice 42, index 0 is
     * 000000000000000042-0.pdf; any IOException returns null.
     */
    public byte[] getSalesInvoiceAttachmentPdf(long invoiceId, int index) {
        String invoiceFilename = String.format("%018d-%d.pdf", invoiceId, index);
        try {
            return storageService.retrieveBytes(invoiceFilename, "efaktura/sales-invoices");
        } catch (IOException e) {
            return null;
        }
    }


    public SalesInvoice getLastSalesInvoice() throws SQLException, ParseException {
        return sefDb.getLastSalesInvoice();
    }


    public List<SalesInvoice> findSalesInvoices(SalesInvoicesFilter filter) throws SQLException, ParseException {
        return sefDb.findSalesInvoices(filter);
    }


    public void refreshSalesInvoice(long invoiceId) throws EFakturaException, SQLException, IOException, ParserConfigurationException, ParseException, SAXException {
        // Updates the database record from the server and also re-downloads and rewrites the XML
        // and PDF files.
        syncSalesInvoice(invoiceId, true, true);
    }


    public void refreshSalesInvoiceStatus(long invoiceId) throws EFakturaException, SQLException, IOException, ParserConfigurationException, ParseException, SAXException {
        // Updates only the database record from the server; the stored XML and PDF files stay as
        // they are.
        syncSalesInvoice(invoiceId, true, false);
    }


    /**
     * The refresh runs one second later on its own thread and every exception is discarded, so the
     * caller is never told whether it worked.
     */
    public void refreshSalesInvoiceInBackground(long invoiceId) {
        new Thread(() -> {
            try {
                //noinspection BusyWait
                Thread.sleep(DELAY_BACKGROUND_TASK);
                refreshSalesInvoice(invoiceId);
            } catch (Exception ignored) {
            }
        }).start();
    }


    public PurchaseInvoice getPurchaseInvoice(long invoiceId) throws SQLException, ParseException {
        return sefDb.getPurchaseInvoice(invoiceId);
    }


    /**
     * Adds the lines of a stored purchase invoice to the article table: existing articles matched
     * by external id get their quantity raised, unknown ones are created with zero price. Returns
     * one SefImportEntry per invoice line describing the outcome; with dryRun the statements still
     * run but the connection is handed back with false and the invoice is neither marked imported
     * nor pushed to fisService.
     */
    public List<SefImportEntry> importPurchaseInvoice(long invoiceId, boolean dryRun) throws IOException, ParserConfigurationException, ParseException, SAXException, SQLException {
        logger.info("Importing articles from invoice {}, dry run {}", invoiceId, dryRun);

        PurchaseInvoice purchaseInvoice = sefDb.getPurchaseInvoice(invoiceId);
        // Both checks run before any connection is opened; callers see a JAX-RS NotFoundException
        // (HTTP 404) or an SQLException.
        if (purchaseInvoice == null) {
            logger.warn("Invoice {} not found", invoiceId);
            throw new NotFoundException();
        }
        if (purchaseInvoice.imported) {
            logger.warn("Invoice {} already imported", invoiceId);
            throw new SQLException("Invoice already imported");
        }

        String invoiceFilename = String.format("%018d", invoiceId);
        //noinspection ConstantConditions
        String invoiceXml = storageService.retrieve(invoiceFilename, "efaktura/purchase-invoices", String.class, null);
        if (invoiceXml == null) {
            logger.warn("Invoice {} not found", invoiceId);
            throw new NotFoundException();
        }
        InvoiceDocument invoiceDocument = InvoiceDocument.fromXml(invoiceXml);
        // Only documents parsed as InvoiceDocument.Type.Invoice can be imported; any other type is
        // reported as not found like a missing file.
        if (invoiceDocument.type != InvoiceDocument.Type.Invoice) {
            logger.warn("Invoice {} has wrong type {}", invoiceId, invoiceDocument.type);
            throw new NotFoundException();
        }

        ResourceBundle rb = configService.getApplicationResourceBundle();
        List<SefImportEntry> result = new LinkedList<>();
        List<Article> articles = new LinkedList<>();
        // The connection is handed back in the finally block with the success flag, which is true
        // only when a non-dry run finishes the whole loop; a dry run or an exception in any
        // statement passes false.
        Connection connection = databaseService.getUiDbConnection();
        boolean success = false;
        try (
                PreparedStatement statementFindArticle = connection.prepareStatement("SELECT * FROM articles WHERE external_id = ?");
                PreparedStatement statementUpdateArticle = connection.prepareStatement("UPDATE articles SET quantity = ? WHERE uuid = ?");
                PreparedStatement statementCreateArticle = connection.prepareStatement("INSERT INTO articles (uuid, name, uom, articleId, price, priceLocked, quantity, taxGroups, gtin, tax_category, tax_reason, category_uuid, external_id, status) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        ) {
            // Every item produces exactly one entry; an item failing a check becomes an Error
            // entry and the loop moves on, so one bad line neither stops the others nor stops the
            // invoice from being marked imported.
            for (InvoiceDocument.Item item : invoiceDocument.items) {
                SefImportEntry sefImportEntry = new SefImportEntry();
                sefImportEntry.articleName = item.articleName;
                sefImportEntry.invoiceQuantity = item.quantity;

                // missing article id
                if (item.articleCode == null) {
                    logger.info("Missing article code");
                    sefImportEntry.status = SefImportEntry.Status.Error;
                    sefImportEntry.error = rb.getString("SEF_IMPORT_NO_ARTICLE_ID");
                    result.add(sefImportEntry);
                    continue;
                }

                // check uom
                UnitMeasure unitMeasure = findUnitMeasure(item.unitCode);
                if (unitMeasure == null) {
                    logger.info("Article {} contains invalid unit code '{}'", item.articleCode, item.unitCode);
                    sefImportEntry.status = SefImportEntry.Status.Error;
                    sefImportEntry.error = String.format(rb.getString("SEF_IMPORT_INVALID_UOM"), item.unitCode);
                    result.add(sefImportEntry);
                    continue;
                }
                // The entry reports the unit by its Serbian Cyrillic name, the same name stored on
                // newly created articles.
                sefImportEntry.uom = unitMeasure.nameSrbCyr;

                // find article by external id
                ResultSet resultSet;
                Article article;
                // Articles are matched by external_id, which holds the article code from an
                // earlier import; if several rows match, only the first returned is used.
                statementFindArticle.setString(1, item.articleCode);
                try (ResultSet ignored = resultSet = statementFindArticle.executeQuery()) {
                    article = resultSet.next() ? uiDb.resultSetToArticle(resultSet) : null;
                }

                // existing article
                if (article != null) {
                    // check uom
                    if (!article.uom.equalsIgnoreCase(unitMeasure.nameSrbCyr) &&
                            !article.uom.equalsIgnoreCase(unitMeasure.nameSrbLtn) &&
                            !article.uom.equalsIgnoreCase(unitMeasure.nameEng)
                    ) {
                        // existing article UOM does not match the UOM
                        logger.info("Article {}, {}, invalid article unit code {} <> {}", item.articleCode, item.articleName, article.uom, Utils.toJson(unitMeasure));
                        // An existing article is accepted when its stored unit equals, ignoring
                        // case, any of the three names of the invoice line's unit measure;
                        // otherwise its quantity is left untouched.
                        sefImportEntry.status = SefImportEntry.Status.Error;
                        sefImportEntry.error = String.format(rb.getString("SEF_IMPORT_INVALID_UOM"), article.uom, item.unitCode);
                        result.add(sefImportEntry);
                        continue;
                    }

                    // update quantity on existing article
                    BigDecimal oldQuantity = (article.qty != null) ? article.qty : BigDecimal.ZERO;
                    BigDecimal newQuantity = oldQuantity.add(item.quantity);
                    logger.info("Updated article {}, {}, quantity {}+{}={}", item.articleCode, item.articleName, oldQuantity, item.quantity, newQuantity);
                    sefImportEntry.status = SefImportEntry.Status.Updated;
                    sefImportEntry.oldQuantity = oldQuantity;
                    sefImportEntry.newQuantity = oldQuantity.add(item.quantity);
                    result.add(sefImportEntry);
                    statementUpdateArticle.setBigDecimal(1, newQuantity);
                    statementUpdateArticle.setString(2, article.uuid);
                    statementUpdateArticle.executeUpdate();

                    // The article as read before the update is collected for
                    // fisService.updateArticles once the import completes.
                    articles.add(article);
                }

                // create new article
                else {
                    logger.info("Created article {}, {}, quantity {}", item.articleCode, item.articleName, item.quantity);
                    sefImportEntry.status = SefImportEntry.Status.Created;
                    sefImportEntry.oldQuantity = null;
                    sefImportEntry.newQuantity = item.quantity;
                    result.add(sefImportEntry);

                    // The new article number is the current highest plus one, or 1 when
                    // getMaxArticleId returns null, e.g. highest 57 gives 58.
                    Integer articleId = uiDb.getMaxArticleId();
                    article = new Article();
                    article.name = item.articleName;
                    article.uom = unitMeasure.nameSrbCyr;
                    article.articleId = (articleId != null) ? articleId + 1 : 1;
                    // New articles start with zero price, an unlocked price and an empty JSON
                    // array of tax groups; gtin, tax category, tax reason and category stay at the
                    // Article defaults and are written as such.
                    article.price = BigDecimal.ZERO;
                    article.priceLocked = false;
                    article.qty = item.quantity;
                    article.taxGroups = "[]";
                    article.externalId = item.articleCode;

                    // A fresh random UUID is the row key used by later UPDATE statements; it is
                    // written only to the database, not onto the Article object.
                    String uuid = UUID.randomUUID().toString();
                    statementCreateArticle.setString(1, uuid);
                    statementCreateArticle.setString(2, article.name);
                    statementCreateArticle.setString(3, article.uom);
                    statementCreateArticle.setInt(4, article.articleId);
                    statementCreateArticle.setBigDecimal(5, article.price);
                    statementCreateArticle.setBoolean(6, article.priceLocked);
                    statementCreateArticle.setBigDecimal(7, article.qty);
                    statementCreateArticle.setString(8, article.taxGroups);
                    statementCreateArticle.setString(9, article.gtin);
                    statementCreateArticle.setString(10, article.taxCategory);
                    statementCreateArticle.setString(11, article.taxReason);
                    statementCreateArticle.setString(12, article.categoryUuid);
                    statementCreateArticle.setString(13, article.externalId);
                    // New rows are inserted with status 1.
                    statementCreateArticle.setInt(14, 1); // status
                    statementCreateArticle.execute();

                    articles.add(article);
                }
            }

            // Set only after every item was processed, so an exception thrown midway leaves it
            // false for the finally block.
            success = !dryRun;
        } finally {
            databaseService.releaseUiDbConnection(connection, success);
        }

        // persist if everything is ok
        if (success && !dryRun) {
            // Runs after the connection is released; articles holds every created or updated
            // article of this invoice.
            sefDb.markPurchaseInvoiceAsImported(invoiceId);
            fisService.updateArticles(articles);
        }

        return result;
    }


    public String getPurchaseInvoiceXml(long invoiceId) {
        // Same 18-digit naming as the sales side, under the purchase-invoices folder; callers
        // treat a null result as a missing file.
        String invoiceFilename = String.format("%018d", invoiceId);
        //noinspection ConstantConditions
        return storageService.retrieve(invoiceFilename, "efaktura/purchase-invoices", String.class, null);
    }


    public byte[] getPurchaseInvoicePdf(long invoiceId) {
        // Any IOException while reading the main purchase PDF returns null.
        String invoiceFilename = String.format("%018d.pdf", invoiceId);
        try {
            return storageService.retrieveBytes(invoiceFilename, "efaktura/purchase-invoices");
        } catch (IOException e) {
            return null;
        }
    }


    public byte[] getPurchaseInvoiceAttachmentPdf(long invoiceId, int index) {
        // Zero-based attachment index in the file name, as written by persistPurchaseInvoice; any
        // IOException returns null.
        String invoiceFilename = String.format("%018d-%d.pdf", invoiceId, index);
        try {
            return storageService.retrieveBytes(invoiceFilename, "efaktura/purchase-invoices");
        } catch (IOException e) {
            return null;
        }
    }


    public List<PurchaseInvoice> findPurchaseInvoices(PurchaseInvoicesFilter filter) throws SQLException, ParseException {
        return sefDb.findPurchaseInvoices(filter);
    }


    public void acceptPurchaseInvoice(long invoiceId, String comment) throws EFakturaException {
        // The server can answer with a normal status but success false; that becomes an
        // EFakturaException carrying the server message, and the local refresh only runs on
        // success.
        AcceptRejectPurchaseInvoiceResponse response = acceptRejectPurchaseInvoice(invoiceId, true, comment);
        if (!response.success) {
            throw new EFakturaException(response.message);
        }
        refreshPurchaseInvoiceInBackground(invoiceId);
    }


    public void rejectPurchaseInvoice(long invoiceId, String comment) throws EFakturaException {
        // Same handling as acceptPurchaseInvoice with accepted set to false.
        AcceptRejectPurchaseInvoiceResponse response = acceptRejectPurchaseInvoice(invoiceId, false, comment);
        if (!response.success) {
            throw new EFakturaException(response.message);
        }
        refreshPurchaseInvoiceInBackground(invoiceId);
    }


    /**
     * Builds the same Cyrillic HTML e-mail as emailSalesInvoice from the purchase-invoice record,
     * with a different subject and attachment file prefix, and attaches the PDFs stored under the
     * purchase-invoices folder, skipping any that cannot be read.
     */
    public void emailPurchaseInvoice(long invoiceId, String email) throws Exception {
        PurchaseInvoice purchaseInvoice = getPurchaseInvoice(invoiceId);
        Business business = storageService.retrieveBusiness();
        EmailRequest emailRequest = new EmailRequest();
        emailRequest.subject = "УЛАЗНА Е-ФАКТУРА " + purchaseInvoice.invoiceNumber;
        emailRequest.body =
            "Поштовани,<br/>" +
            "у прилогу се налази улазна е-Фактура број <strong>" + purchaseInvoice.invoiceNumber + "</strong>:<br/><br/>" +
            "<strong>Пошиљалац:</strong><br/>" +
            purchaseInvoice.supplier.name + "<br/>" +
            purchaseInvoice.supplier.address + "<br/>" +
            purchaseInvoice.supplier.city + "<br/>" +
            purchaseInvoice.supplier.country + "<br/>" +
            "ПИБ " + purchaseInvoice.supplier.taxId + "<br/>" +
            "МБ " + purchaseInvoice.supplier.registrationId + "<br/>" +
            "<br/>" +
            "<strong>Прималац:</strong><br/>" +
            purchaseInvoice.customer.name + "<br/>" +
            purchaseInvoice.customer.address + "<br/>" +
            purchaseInvoice.customer.city + "<br/>" +
            purchaseInvoice.customer.country + "<br/>" +
            "ПИБ " + purchaseInvoice.customer.taxId + "<br/>" +
            "МБ " + purchaseInvoice.customer.registrationId +
            "<br/><br/><br/>" +
            "<i>Овај емаил је аутоматски направљен и није могуће одговорити на њега.</i>"
        ;
        emailRequest.recipient = email;
        emailRequest.senderName = business.businessName;
        emailRequest.attachments = new LinkedList<>();
        String filenameInvoiceNumber = purchaseInvoice.invoiceNumber.replaceAll("[\\\\/:*?\"<>|]", "_");
        String filename = "УЛАЗНА ФАКТУРА " + filenameInvoiceNumber + ".pdf";
        byte[] pdf = getPurchaseInvoicePdf(invoiceId);
        if (pdf != null) {
            emailRequest.attachments.add(new EmailRequest.Attachment(Utils.base64encode(pdf), filename));
        }
        for (int i = 0; i < purchaseInvoice.attachments.size(); i++) {
            pdf = getPurchaseInvoiceAttachmentPdf(invoiceId, i);
            if (pdf != null) {
                emailRequest.attachments.add(new EmailRequest.Attachment(Utils.base64encode(pdf), purchaseInvoice.attachments.get(i) + ".pdf"));
            }
        }
        fisService.email(emailRequest);
    }


    public void markPurchaseInvoiceAsRead(long invoiceId) throws SQLException {
        // Each read-state change is followed by a recount, which fires the callbacks only when the
        // count actually changed.
        sefDb.markPurchaseInvoiceAsRead(invoiceId);
        refreshPurchaseInvoiceUnreadCount();
    }


    public void markPurchaseInvoiceAsUnread(long invoiceId) throws SQLException {
        sefDb.markPurchaseInvoiceAsUnread(invoiceId);
        refreshPurchaseInvoiceUnreadCount();
    }


    public void markAllPurchaseInvoicesAsRead() throws SQLException {
        sefDb.markAllPurchaseInvoicesAsRead();
        refreshPurchaseInvoiceUnreadCount();
    }


    public void markAllPurchaseInvoicesAsUnread() throws SQLException {
        sefDb.markAllPurchaseInvoicesAsUnread();
        refreshPurchaseInvoiceUnreadCount();
    }


    public void refreshPurchaseInvoice(long invoiceId) throws EFakturaException, SQLException, IOException, ParserConfigurationException, ParseException, SAXException {
        // Updates the record and rewrites the stored XML and PDF files from the server.
        syncPurchaseInvoice(invoiceId, true, true);
    }


    public void refreshPurchaseInvoiceStatus(long invoiceId) throws EFakturaException, SQLException, IOException, ParserConfigurationException, ParseException, SAXException {
        // Updates only the database record; stored files are left as they are.
        syncPurchaseInvoice(invoiceId, true, false);
    }


    /**
     * Runs one second later on its own thread; every exception is discarded.
     */
    public void refreshPurchaseInvoiceInBackground(long invoiceId) {
        new Thread(() -> {
            try {
                //noinspection BusyWait
                Thread.sleep(DELAY_BACKGROUND_TASK);
                refreshPurchaseInvoice(invoiceId);
            } catch (Exception ignored) {
            }
        }).start();
    }


    public List<SefCompany> searchCompanies(SefCompanyFilter filter) throws SQLException, ParseException {
        return sefDb.findCompanies(filter);
    }


    /**
     * Reads the unread count and loads both catalogues from storage before the thread starts, so
     * imports and lookups work before the first sync finishes; the initial count read fires
     * callbacks when the database holds any unread invoices, since the field starts at 0.
     */
    private void startRecurringTasksThread() {
        if (recurringTasksThread != null && recurringTasksThread.isAlive()) {
            logger.error("Recurring tasks thread already running");
            return;
        }

        // initialize count
        refreshPurchaseInvoiceUnreadCount();

        // preload unit measures
        unitMeasuresListResponse = storageService.retrieve("unit-measures", "efaktura/catalogues", UnitMeasuresListResponse.class, null);

        // preload VAT exemption reasons
        vatExemptionReasonsList = storageService.retrieve("vat-exemption-reasons", "efaktura/catalogues", VatExemptionReasonsListResponse.class, null);

        // start thread
        recurringTasksThread = new Thread(() -> {
            logger.debug("Recurring tasks thread started");
            try {
                // The first pass starts 5 seconds after start().
                Thread.sleep(DELAY_INIT);
                //noinspection InfiniteLoopStatement
                while (true) {
                    // When the service is disabled, syncAll is skipped and success is false, so
                    // the loop polls every minute; the company sync depends only on the extra
                    // feature and runs even while the e-invoice side is disabled.
                    boolean success = isEnabled() && syncAll();
                    if (fisService.hasFeatureExtra()) {
                        syncCompanies(false);
                    }
                    Thread.sleep((success) ? DELAY_SYNC_INTERVAL : DELAY_SYNC_ERROR_INTERVAL);
                }
            } catch (InterruptedException e) {
                // Either sleep throwing ends the loop; call() restores the interrupt flag when its
                // own sleep is interrupted, so an interrupt arriving during a pass ends the thread
                // at the next sleep here.
                logger.error("Exception", e);
            }
        });
        recurringTasksThread.start();
    }


    /**
     * Looks only for new sales and purchase invoices, 5 seconds later on its own thread; changed
     * invoices and catalogues wait for the regular pass.
     */
    public void syncNewInvoicesInBackground() {
        new Thread(() -> {
            try {
                //noinspection BusyWait
                Thread.sleep(DELAY_INIT);
                syncNewInvoices();
            } catch (InterruptedException ignored) {
            }
        }).start();
    }


    /**
     * Wipes all local e-invoice data and downloads it again; the final step marks every purchase
     * invoice read so the re-downloaded invoices do not all show as unread. Interruption ends it
     * silently and database errors are logged.
     */
    public void resyncAllInBackground() {
        new Thread(() -> {
            try {
                //noinspection BusyWait
                Thread.sleep(DELAY_BACKGROUND_TASK);
                deleteAll();
                syncAll();
                markAllPurchaseInvoicesAsRead();
            } catch (InterruptedException ignored) {
            } catch (SQLException e) {
                logger.error("Exception", e);
            }
        }).start();
    }


    /**
     * All six steps always run, none is skipped after an earlier failure, and the result is true
     * only when each succeeded. Being synchronized on this instance, it never overlaps
     * syncNewInvoices or deleteAll.
     */
    public synchronized boolean syncAll() {
        boolean success = true;
        if (!syncUnitMeasures())               success = false;
        if (!syncVatExemptionReasons())        success = false;
        if (!syncNewSalesInvoices())           success = false;
        if (!syncUpdatedSalesInvoices())       success = false;
        if (!syncNewPurchaseInvoices())        success = false;
        if (!syncUpdatedPurchaseInvoices())    success = false;
        return success;
    }


    /**
     * Return values of both steps are ignored; failures only show in the log.
     */
    public synchronized void syncNewInvoices() {
        syncNewSalesInvoices();
        syncNewPurchaseInvoices();
    }


    /**
     * The catalogue deletes swallow their own errors, while an exception in deleteSalesInvoices
     * skips deletePurchaseInvoices and is only logged.
     */
    public synchronized void deleteAll() {
        try {
            deleteUnitMeasures();
            deleteVatExemptionReasons();
            deleteSalesInvoices();
            deletePurchaseInvoices();
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }


    public int getPurchaseInvoicesUnreadCount() {
        return purchaseInvoicesUnreadCount;
    }


    /**
     * Without forceSync the company list is reloaded when no sync date is stored or when
     * Utils.daysBetween reports 30 days or more since it; after loadCompanies returns, the date
     * taken at the start of the call is stored in yyyy-MM-dd form. Every exception is logged and
     * swallowed.
     */
    public void syncCompanies(boolean forceSync) {
        try {
            String todayDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

            if (!forceSync) {
                // sync companies at most once every 30 days
                Date lastSyncDate = sefDb.getCompaniesLastSyncedDate();
                if ((lastSyncDate != null) && (Utils.daysBetween(new Date(), lastSyncDate) < 30L)) {
                    return;
                }
            }

            long ts = System.currentTimeMillis();
            logger.info("Syncing companies");

            int companies = sefDb.loadCompanies();

            sefDb.setCompaniesLastSyncedDate(todayDate);

            logger.debug("Finished syncing {} companies in {}ms", companies, System.currentTimeMillis() - ts);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }


    //
    //
    // UNIT MEASURES
    //
    //


    private boolean syncUnitMeasures() {
        // The in-memory list is replaced before it is persisted, so if persisting fails the new
        // list is still used by imports while false is returned and the stored copy keeps the old
        // data.
        logger.info("Syncing unit measures");
        try {
            unitMeasuresListResponse = fetchUnitMeasuresList();
            storageService.persist("unit-measures", "efaktura/catalogues", unitMeasuresListResponse);
            logger.info("Finished syncing unit measures");
            return true;
        } catch (Exception e) {
            logger.error("Exception in syncUnitMeasures: {}", e.toString());
            return false;
        }
    }


    private void deleteUnitMeasures() {
        logger.info("Deleting unit measures");
        try {
            storageService.delete("unit-measures", "efaktura/catalogues");
        } catch (Exception ignored) {
        }
    }


    /**
     * Linear, case-insensitive search on the unit code; a null or unknown code, or a list not yet
     * loaded, returns null.
     */
    private UnitMeasure findUnitMeasure(String unitCode) {
        if (unitMeasuresListResponse != null) {
            for (UnitMeasure unitMeasure : unitMeasuresListResponse) {
                if (unitMeasure.code.equalsIgnoreCase(unitCode)) {
                    return unitMeasure;
                }
            }
        }
        return null;
    }


    //
    //
    // VAT EXEMPTION REASONS
    //
    //


    private boolean syncVatExemptionReasons() {
        // Same pattern as syncUnitMeasures: the field is replaced first, then the list is
        // persisted, and any exception returns false.
        logger.info("Syncing vat exemption reasons");
        try {
            vatExemptionReasonsList = fetchVatExemptionReasonsList();
            storageService.persist("vat-exemption-reasons", "efaktura/catalogues", vatExemptionReasonsList);
            logger.info("Finished syncing vat exemption reasons");
            return true;
        } catch (Exception e) {
            logger.error("Exception in syncVatExemptionReasons: {}", e.toString());
            return false;
        }
    }


    private void deleteVatExemptionReasons() {
        logger.info("Deleting vat exemption reasons");
        try {
            storageService.delete("vat-exemption-reasons", "efaktura/catalogues");
        } catch (Exception ignored) {
        }
    }


    //
    //
    // SALES INVOICES
    //
    //


    private boolean syncNewSalesInvoices() {
        // Downloads every sales invoice whose XML file is not stored yet, in ascending id order. A
        // failure on one invoice is logged and the rest continue, but the pass reports false so
        // the next one comes after a minute.
        logger.info("Syncing new sales invoices");
        try {
            sefDb.initializeSyncSalesInfoIfNeeded();
            SalesInvoiceIdsResponse response = fetchSalesInvoiceIdsList();
            List<Long> newInvoiceIds = new LinkedList<>();
            // Invoices marked incomplete have their files removed and Draft or Sending invoices
            // are never written, so all of them are checked again on every pass until their XML is
            // stored.
            for (Long invoiceId : response.salesInvoiceIds) {
                if (!isSalesInvoiceSynced(invoiceId)) {
                    newInvoiceIds.add(invoiceId);
                }
            }
            logger.info("Found {} new sales invoices to sync", newInvoiceIds.size());
            // Ascending order downloads lower invoice ids first.
            Collections.sort(newInvoiceIds);
            boolean hasErrors = false;
            for (Long invoiceId : newInvoiceIds) {
                try {
                    syncNewSalesInvoice(invoiceId);
                } catch (Exception e) {
                    logger.error("Exception in syncNewSalesInvoices: {}", e.toString());
                    hasErrors = true;
                }
            }
            logger.info("Finished syncing new sales invoices");
            return !hasErrors;
        } catch (Exception e) {
            logger.error("Exception in syncNewSalesInvoices: {}", e.toString());
            return false;
        }
    }


    private boolean syncUpdatedSalesInvoices() {
        // Walks every day after the stored last-synced date up to and including yesterday,
        // collects the ids reported as changed on those days and refreshes their database records
        // without touching the stored files.
        logger.info("Syncing updated sales invoices");
        try {
            Date yesterday = Utils.addDays(new Date(), -1);
            String yesterdayDate = new SimpleDateFormat("yyyy-MM-dd").format(yesterday);
            String lastSyncDate = sefDb.getSalesLastSyncedDate();
            Date lastSync = new SimpleDateFormat("yyyy-MM-dd").parse(lastSyncDate);
            // could update if exists in new ids?
            // could update if invoice status not in final state?

            // list all modified invoices, keeping last sync date up to date
            List<Long> changedInvoiceIds = new LinkedList<>();
            // The dates are compared as yyyy-MM-dd strings, whose text order matches date order.
            // If the stored date is three days before yesterday, the loop runs three times,
            // fetching changes for the next day, the day after, and yesterday; if it already
            // equals yesterday, nothing is fetched. Today's changes are read on the next day's
            // pass.
            while (lastSyncDate.compareTo(yesterdayDate) < 0) {
                lastSync = Utils.addDays(lastSync, 1);
                lastSyncDate = new SimpleDateFormat("yyyy-MM-dd").format(lastSync);
                logger.info("Syncing updated sales invoices on date {}", lastSyncDate);
                SalesInvoiceChangesListResponse changes = fetchSalesChanges(lastSync);
                for (SalesInvoiceChange change : changes) {
                    changedInvoiceIds.add(change.salesInvoiceId);
                }
            }

            // sync all modified invoices
            changedInvoiceIds = changedInvoiceIds.stream().distinct().collect(Collectors.toList());
            Collections.sort(changedInvoiceIds);
            for (Long invoiceId : changedInvoiceIds) {
                syncUpdatedSalesInvoice(invoiceId);
            }
            // Reached only when every refresh succeeded; any exception skips this, so the next
            // pass walks the same days again.
            sefDb.setSalesLastSyncedDate(yesterdayDate);

            logger.info("Finished syncing updated sales invoices");
            return true;
        } catch (Exception e) {
            logger.error("Exception in syncUpdatedSalesInvoices: {}", e.toString());
            return false;
        }
    }


    private void syncNewSalesInvoice(long invoiceId) throws EFakturaException, SQLException, IOException, ParserConfigurationException, ParseException, SAXException {
        syncSalesInvoice(invoiceId, false, true);
    }


    private void syncUpdatedSalesInvoice(long invoiceId) throws EFakturaException, SQLException, IOException, ParserConfigurationException, ParseException, SAXException {
        syncSalesInvoice(invoiceId, true, false);
    }


    /**
     * update chooses between refreshing an existing record and creating a new one; fetchXml
     * applies only to the update path, since the create path always fetches the XML. The database
     * record is written before the files, and the XML file written last is what
     * isSalesInvoiceSynced looks for.
     */
    private void syncSalesInvoice(long invoiceId, boolean update, boolean fetchXml) throws EFakturaException, SQLException, IOException, ParserConfigurationException, ParseException, SAXException {
        logger.info("Syncing {} sales invoice {}", update ? "updated" : "new", invoiceId);
        SalesInvoiceResponse response = fetchSalesInvoice(invoiceId);
        String invoiceFilename = String.format("%018d", invoiceId);
        logger.info("Sales invoice {}, status {}", invoiceId, response.status);

        // existing sales invoice record is updated
        if (update) {
            // The record is updated from the server response even when the XML fetch that follows
            // fails.
            sefDb.updateSalesInvoice(response);

            // additionally fetch sales invoice xml
            if (fetchXml) {
                String invoiceXml = fetchSalesInvoiceXml(invoiceId);

                // persist complete record
                if (invoiceXml != null) {
                    InvoiceDocument invoiceDocument = InvoiceDocument.fromXml(invoiceXml);
                    persistSalesInvoice(invoiceFilename, invoiceXml, invoiceDocument);
                    logger.info("Sales invoice {}: number {}, supplier {}, amount {}",
                            invoiceId,
                            invoiceDocument.invoiceNumber,
                            (invoiceDocument.supplier != null) ? invoiceDocument.supplier.name : "<null>",
                            invoiceDocument.totalAmount
                    );
                }

                // keep complete record as incomplete until Xml is fetched
                else {
                    logger.info("Sales invoice {}: incomplete", invoiceId);
                    // Removing the files makes the next new-invoice pass treat the invoice as
                    // unsynced and try again.
                    markSalesInvoiceAsIncomplete(invoiceId);
                }
            }
        }

        // new sales invoice record is created
        else {
            // do not fetch draft and sending invoices
            if (response.status == SalesInvoiceStatus.Draft ||
                response.status == SalesInvoiceStatus.Sending
            ) {
                // Nothing is stored, so the invoice is looked at again on every new-invoice pass
                // until its status moves on.
                logger.info("Ignoring sales invoice {} because it is in {} status", invoiceId, response.status);
            } else {
                String invoiceXml = fetchSalesInvoiceXml(invoiceId);
                try {
                    // persist complete record
                    if (invoiceXml != null) {
                        InvoiceDocument invoiceDocument = InvoiceDocument.fromXml(invoiceXml);
                        // The record is created before the files are written; an exception in
                        // persisting leaves the XML file absent, so the invoice still counts as
                        // unsynced.
                        sefDb.createSalesInvoice(response, invoiceDocument);
                        persistSalesInvoice(invoiceFilename, invoiceXml, invoiceDocument);
                        logger.info("Sales invoice {}: number {}, supplier {}, amount {}",
                                invoiceId,
                                invoiceDocument.invoiceNumber,
                                (invoiceDocument.supplier != null) ? invoiceDocument.supplier.name : "<null>",
                                invoiceDocument.totalAmount
                        );
                    }

                    // keep complete record as incomplete until Xml is fetched
                    else {
                        logger.info("Sales invoice {}: incomplete", invoiceId);
                        markSalesInvoiceAsIncomplete(invoiceId);
                    }
                } catch (Exception e) {
                    // The XML is logged to help with parse failures, then the exception is
                    // rethrown so syncNewSalesInvoices counts it as an error.
                    logger.error("Exception", e);
                    logger.error("Document: {}", invoiceXml);
                    throw e;
                }
            }
        }
    }


    /**
     * Writes the XML under the padded id, the main PDF as id.pdf when the document carries one,
     * and each attachment as id-i.pdf with a zero-based index, decoding the Base64 data from the
     * document.
     */
    private void persistSalesInvoice(String invoiceFilename, String invoiceXml, InvoiceDocument invoiceDocument) throws IOException {
        storageService.persist(invoiceFilename, "efaktura/sales-invoices", invoiceXml);
        if (invoiceDocument.invoicePdfBase64 != null) {
            storageService.persistBytes(invoiceFilename + ".pdf", "efaktura/sales-invoices", Utils.base64decode(invoiceDocument.invoicePdfBase64));
        }
        for (int i = 0; i < invoiceDocument.attachments.size(); i++) {
            String attachmentPdfBase64 = invoiceDocument.attachments.get(i).data;
            if (attachmentPdfBase64 != null) {
                storageService.persistBytes(invoiceFilename + "-" + i + ".pdf", "efaktura/sales-invoices", Utils.base64decode(attachmentPdfBase64));
            } else {
                // The log numbers attachments from 1 while file names number them from 0: if the
                // second of three attachments has no data, files -0.pdf and -2.pdf are written and
                // the log says attachment 2.
                logger.warn("Missing attachment {} data", i + 1);
            }
        }
    }


    /**
     * Only the XML file's existence in storage is checked; the database is not consulted.
     */
    private boolean isSalesInvoiceSynced(long invoiceId) throws SQLException {
        String invoiceFilename = String.format("%018d", invoiceId);
        return storageService.exists(invoiceFilename, "efaktura/sales-invoices");
    }


    /**
     * The database flag is set first, then the stored files are removed, so the invoice counts as
     * unsynced on the next pass.
     */
    private void markSalesInvoiceAsIncomplete(long invoiceId) throws SQLException, IOException {
        sefDb.markSalesInvoiceAsIncomplete(invoiceId);
        removeSalesInvoiceFiles(invoiceId);
    }


    private void markSalesInvoiceAsNotIncomplete(long invoiceId) throws SQLException, IOException {
        sefDb.markSalesInvoiceAsNotIncomplete(invoiceId);
    }


    private void removeSalesInvoiceFiles(long invoiceId) throws IOException {
        String invoiceFilename = String.format("%018d", invoiceId);
        // All ids are padded to the same 18 digits, so one invoice's base name is never the start
        // of another's and the listing under this pattern stays within one invoice's files; a file
        // that fails to delete is skipped.
        List<String> files = storageService.list(invoiceFilename + ".*", "efaktura/sales-invoices");
        for (String file : files) {
            try {
                storageService.delete(file, "efaktura/sales-invoices");
            } catch (IOException ignored) {
            }
        }
    }


    private void deleteSalesInvoices() throws SQLException, IOException {
        logger.info("Deleting sales invoices");
        // Database rows go first, then every file in the folder; individual delete failures are
        // ignored.
        sefDb.deleteSalesInvoices();
        List<String> invoices = storageService.list(".*", "efaktura/sales-invoices");
        for (String invoice : invoices) {
            try {
                storageService.delete(invoice, "efaktura/sales-invoices");
            } catch (IOException ignored) {
            }
        }
    }


    //
    //
    // PURCHASE INVOICES
    //
    //


    private void refreshPurchaseInvoiceUnreadCount() {
        // Callbacks run only when the count read from the database differs from the cached one; a
        // failed read is logged and leaves the cached value unchanged.
        try {
            int count = sefDb.getPurchaseInvoiceUnreadCount();
            if (count != purchaseInvoicesUnreadCount) {
                purchaseInvoicesUnreadCount = count;
                runCallbacks();
            }
        } catch (SQLException e) {
            logger.error("Exception", e);
        }
    }


    /**
     * Same flow as syncNewSalesInvoices, without skipping Draft or Sending invoices, and followed
     * by a recount so listeners learn about newly arrived unread invoices even when some downloads
     * failed.
     */
    private boolean syncNewPurchaseInvoices() {
        logger.info("Syncing new purchase invoices");
        try {
            sefDb.initializeSyncPurchaseInfoIfNeeded();
            PurchaseInvoiceIdsResponse response = fetchPurchaseInvoiceIdsList();
            List<Long> newInvoiceIds = new LinkedList<>();
            for (Long invoiceId : response.purchaseInvoiceIds) {
                if (!isPurchaseInvoiceSynced(invoiceId)) {
                    newInvoiceIds.add(invoiceId);
                }
            }
            logger.info("Found {} new purchase invoices to sync", newInvoiceIds.size());
            Collections.sort(newInvoiceIds);
            boolean hasErrors = false;
            for (Long invoiceId : newInvoiceIds) {
                try {
                    syncNewPurchaseInvoice(invoiceId);
                } catch (Exception e) {
                    logger.error("Exception in syncNewPurchaseInvoices: {}", e.toString());
                    hasErrors = true;
                }
            }

            // update unread count
            refreshPurchaseInvoiceUnreadCount();

            logger.info("Finished syncing new purchase invoices");
            return !hasErrors;
        } catch (Exception e) {
            logger.error("Exception in syncNewPurchaseInvoices: {}", e.toString());
            return false;
        }
    }


    private boolean syncUpdatedPurchaseInvoices() {
        // Same day walk as syncUpdatedSalesInvoices, using the purchase last-synced date and
        // purchase change lists; the date only advances when every refresh succeeded.
        logger.info("Syncing updated purchase invoices");
        try {
            Date yesterday = Utils.addDays(new Date(), -1);
            String yesterdayDate = new SimpleDateFormat("yyyy-MM-dd").format(yesterday);
            String lastSyncDate = sefDb.getPurchaseLastSyncedDate();
            Date lastSync = new SimpleDateFormat("yyyy-MM-dd").parse(lastSyncDate);
            // could update if exists in new ids?
            // could update if invoice status not in final state?

            // list all modified invoices, keeping last sync date up to date
            List<Long> changedInvoiceIds = new LinkedList<>();
            while (lastSyncDate.compareTo(yesterdayDate) < 0) {
                lastSync = Utils.addDays(lastSync, 1);
                lastSyncDate = new SimpleDateFormat("yyyy-MM-dd").format(lastSync);
                logger.info("Syncing updated purchase invoices on date {}", lastSyncDate);
                PurchaseInvoiceChangesListResponse changes = fetchPurchaseChanges(lastSync);
                for (PurchaseInvoiceChange change : changes) {
                    changedInvoiceIds.add(change.purchaseInvoiceId);
                }
            }

            // sync all modified invoices
            changedInvoiceIds = changedInvoiceIds.stream().distinct().collect(Collectors.toList());
            Collections.sort(changedInvoiceIds);
            for (Long invoiceId : changedInvoiceIds) {
                syncUpdatedPurchaseInvoice(invoiceId);
            }
            sefDb.setPurchaseLastSyncedDate(yesterdayDate);

            logger.info("Finished syncing updated purchase invoices");
            return true;
        } catch (Exception e) {
            logger.error("Exception in syncUpdatedPurchaseInvoices: {}", e.toString());
            return false;
        }
    }


    private void syncNewPurchaseInvoice(long invoiceId) throws EFakturaException, SQLException, IOException, ParserConfigurationException, ParseException, SAXException {
        syncPurchaseInvoice(invoiceId, false, true);
    }


    private void syncUpdatedPurchaseInvoice(long invoiceId) throws EFakturaException, SQLException, IOException, ParserConfigurationException, ParseException, SAXException {
        syncPurchaseInvoice(invoiceId, true, false);
    }


    /**
     * Mirrors syncSalesInvoice for purchase invoices, except that new invoices are stored whatever
     * their status and the log shows the customer instead of the supplier.
     */
    private void syncPurchaseInvoice(long invoiceId, boolean update, boolean fetchXml) throws EFakturaException, SQLException, IOException, ParserConfigurationException, ParseException, SAXException {
        logger.info("Syncing {} purchase invoice {}", update ? "updated" : "new", invoiceId);
        PurchaseInvoiceResponse response = fetchPurchaseInvoice(invoiceId);
        String invoiceFilename = String.format("%018d", invoiceId);
        logger.info("Purchase invoice {}, status {}", invoiceId, response.status);

        // existing purchase invoice record is updated
        if (update) {
            // The record is updated from the server response before any XML fetch, so a later
            // failure still leaves the new status stored.
            sefDb.updatePurchaseInvoice(response);

            // additionally fetch purchase invoice xml
            if (fetchXml) {
                String invoiceXml = fetchPurchaseInvoiceXml(invoiceId);

                // persist complete record
                if (invoiceXml != null) {
                    InvoiceDocument invoiceDocument = InvoiceDocument.fromXml(invoiceXml);
                    persistPurchaseInvoice(invoiceFilename, invoiceXml, invoiceDocument);
                    logger.info("Purchase invoice {}: number {}, supplier {}, amount {}",
                            invoiceId,
                            invoiceDocument.invoiceNumber,
                            (invoiceDocument.supplier != null) ? invoiceDocument.supplier.name : "<null>",
                            invoiceDocument.totalAmount
                    );
                }

                // keep complete record as incomplete until Xml is fetched
                else {
                    logger.info("Purchase invoice {}: incomplete", invoiceId);
                    // Removing the files makes the next new-invoice pass try this invoice again.
                    markPurchaseInvoiceAsIncomplete(invoiceId);
                }
            }
        }

        // new purchase invoice record is created
        else {
            String invoiceXml = fetchPurchaseInvoiceXml(invoiceId);
            try {
                // persist complete record
                if (invoiceXml != null) {
                    InvoiceDocument invoiceDocument = InvoiceDocument.fromXml(invoiceXml);
                    // The record is created before the files; a persisting error leaves the XML
                    // file absent and the invoice still unsynced.
                    sefDb.createPurchaseInvoice(response, invoiceDocument);
                    persistPurchaseInvoice(invoiceFilename, invoiceXml, invoiceDocument);
                    logger.info("Purchase invoice {}: number {}, customer {}, amount {}",
                            invoiceId,
                            invoiceDocument.invoiceNumber,
                            (invoiceDocument.customer != null) ? invoiceDocument.customer.name : "<null>",
                            invoiceDocument.totalAmount
                    );
                }

                // keep complete record as incomplete until Xml is fetched
                else {
                    logger.info("Purchase invoice {}: incomplete", invoiceId);
                    markPurchaseInvoiceAsIncomplete(invoiceId);
                }
            } catch (Exception e) {
                // Logs the raw XML for parse failures and rethrows so the caller counts the error.
                logger.error("Exception", e);
                logger.error("Document: {}", invoiceXml);
                throw e;
            }
        }
    }


    /**
     * Same layout as persistSalesInvoice under the purchase-invoices folder: XML, optional id.pdf
     * and zero-based id-i.pdf attachments.
     */
    private void persistPurchaseInvoice(String invoiceFilename, String invoiceXml, InvoiceDocument invoiceDocument) throws IOException {
        storageService.persist(invoiceFilename, "efaktura/purchase-invoices", invoiceXml);
        if (invoiceDocument.invoicePdfBase64 != null) {
            storageService.persistBytes(invoiceFilename + ".pdf", "efaktura/purchase-invoices", Utils.base64decode(invoiceDocument.invoicePdfBase64));
        }
        for (int i = 0; i < invoiceDocument.attachments.size(); i++) {
            String attachmentPdfBase64 = invoiceDocument.attachments.get(i).data;
            if (attachmentPdfBase64 != null) {
                storageService.persistBytes(invoiceFilename + "-" + i + ".pdf", "efaktura/purchase-invoices", Utils.base64decode(attachmentPdfBase64));
            } else {
                // The log counts attachments from 1, the file names from 0.
                logger.warn("Missing attachment {} data", i + 1);
            }
        }
    }


    private boolean isPurchaseInvoiceSynced(long invoiceId) throws SQLException {
        String invoiceFilename = String.format("%018d", invoiceId);
        // Only the stored XML file decides whether the purchase invoice is already synced.
        return storageService.exists(invoiceFilename, "efaktura/purchase-invoices");
    }


    private void markPurchaseInvoiceAsIncomplete(long invoiceId) throws SQLException, IOException {
        // Flag first, then file removal, so the next new-invoice pass fetches it again.
        sefDb.markPurchaseInvoiceAsIncomplete(invoiceId);
        removePurchaseInvoiceFiles(invoiceId);
    }


    private void markPurchaseInvoiceAsNotIncomplete(long invoiceId) throws SQLException, IOException {
        sefDb.markPurchaseInvoiceAsNotIncomplete(invoiceId);
    }


    private void removePurchaseInvoiceFiles(long invoiceId) throws IOException {
        String invoiceFilename = String.format("%018d", invoiceId);
        // The 18-digit padding keeps this listing within one invoice's files; delete failures are
        // skipped.
        List<String> files = storageService.list(invoiceFilename + ".*", "efaktura/purchase-invoices");
        for (String file : files) {
            try {
                storageService.delete(file, "efaktura/purchase-invoices");
            } catch (IOException ignored) {
            }
        }
    }


    private void deletePurchaseInvoices() throws SQLException, IOException {
        logger.info("Deleting purchase invoices");
        // Rows first, then every file in the purchase folder; failed file deletes are ignored.
        sefDb.deletePurchaseInvoices();
        List<String> invoices = storageService.list(".*", "efaktura/purchase-invoices");
        for (String invoice : invoices) {
            try {
                storageService.delete(invoice, "efaktura/purchase-invoices");
            } catch (IOException ignored) {
            }
        }
    }


    //
    //
    // API
    //
    //


    private SalesInvoiceIdsResponse fetchSalesInvoiceIdsList() throws EFakturaException {
        // POSTed with a null request, which Jackson writes as the JSON literal null.
        return call(
                EFAKTURA_API_GET_SALES_INVOICES_IDS,
                "POST",
                null,
                SalesInvoiceIdsResponse.class,
                CONTENT_TYPE_JSON
        );
    }


    private SalesInvoiceResponse fetchSalesInvoice(long invoiceId) throws EFakturaException {
        // The id is placed into the query string of the template.
        return call(
                EFAKTURA_API_GET_SALES_INVOICE.replaceAll("#invoiceId#", Long.toString(invoiceId)),
                "GET",
                null,
                SalesInvoiceResponse.class,
                CONTENT_TYPE_JSON
        );
    }


    /**
     * Uses callRaw so the XML comes back as text without JSON parsing or the 500 ms padding. An
     * error whose parsed code is UBLFileNotFound returns null, which the sync code treats as an
     * incomplete invoice; other errors propagate.
     */
    private String fetchSalesInvoiceXml(long invoiceId) throws EFakturaException {
        try {
            return callRaw(
                    EFAKTURA_API_GET_SALES_INVOICE_XML.replaceAll("#invoiceId#", Long.toString(invoiceId)),
                    "GET",
                    null,
                    CONTENT_TYPE_JSON
            );
        } catch (EFakturaException e) {
            if ("UBLFileNotFound".equals(e.getMessage())) {
                return null;
            }
            throw e;
        }
    }


    private SalesInvoiceChangesListResponse fetchSalesChanges(Date date) throws EFakturaException {
        // The date is sent as yyyy-MM-dd in the query string.
        String dateString = new SimpleDateFormat("yyyy-MM-dd").format(date);
        return call(
                EFAKTURA_API_GET_SALES_INVOICES_CHANGES.replaceAll("#date#", dateString),
                "POST",
                null,
                SalesInvoiceChangesListResponse.class,
                CONTENT_TYPE_JSON
        );
    }


    private PurchaseInvoiceIdsResponse fetchPurchaseInvoiceIdsList() throws EFakturaException {
        // Like the sales id list, POSTed with a JSON null body.
        return call(
                EFAKTURA_API_GET_PURCHASE_INVOICES_IDS,
                "POST",
                null,
                PurchaseInvoiceIdsResponse.class,
                CONTENT_TYPE_JSON
        );
    }


    private PurchaseInvoiceResponse fetchPurchaseInvoice(long invoiceId) throws EFakturaException {
        return call(
                EFAKTURA_API_GET_PURCHASE_INVOICE.replaceAll("#invoiceId#", Long.toString(invoiceId)),
                "GET",
                null,
                PurchaseInvoiceResponse.class,
                CONTENT_TYPE_JSON
        );
    }


    /**
     * Returns null for the UBLFileNotFound error code and rethrows every other EFakturaException.
     */
    private String fetchPurchaseInvoiceXml(long invoiceId) throws EFakturaException {
        try {
            return callRaw(
                    EFAKTURA_API_GET_PURCHASE_INVOICE_XML.replaceAll("#invoiceId#", Long.toString(invoiceId)),
                    "GET",
                    null,
                    CONTENT_TYPE_JSON
            );
        } catch (EFakturaException e) {
            if ("UBLFileNotFound".equals(e.getMessage())) {
                return null;
            }
            throw e;
        }
    }


    private PurchaseInvoiceChangesListResponse fetchPurchaseChanges(Date date) throws EFakturaException {
        // The day to list is formatted as yyyy-MM-dd.
        String dateString = new SimpleDateFormat("yyyy-MM-dd").format(date);
        return call(
                EFAKTURA_API_GET_PURCHASE_INVOICES_CHANGES.replaceAll("#date#", dateString),
                "POST",
                null,
                PurchaseInvoiceChangesListResponse.class,
                CONTENT_TYPE_JSON
        );
    }


    /**
     * One endpoint serves both outcomes; accepted selects acceptance or rejection and the comment
     * goes along with it.
     */
    private AcceptRejectPurchaseInvoiceResponse acceptRejectPurchaseInvoice(long invoiceId, boolean accepted, String comment) throws EFakturaException {
        AcceptRejectPurchaseInvoiceRequest request = new AcceptRejectPurchaseInvoiceRequest();
        request.invoiceId = invoiceId;
        request.accepted = accepted;
        request.comment = comment;
        return call(
                EFAKTURA_API_ACCEPT_REJECT_PURCHASE_INVOICE,
                "POST",
                request,
                AcceptRejectPurchaseInvoiceResponse.class,
                CONTENT_TYPE_JSON
        );
    }


    private VatExemptionReasonsListResponse fetchVatExemptionReasonsList() throws EFakturaException {
        return call(
                EFAKTURA_API_GET_VAT_EXEMPTION_REASONS,
                "GET",
                null,
                VatExemptionReasonsListResponse.class,
                CONTENT_TYPE_JSON
        );
    }


    private UnitMeasuresListResponse fetchUnitMeasuresList() throws EFakturaException {
        return call(
                EFAKTURA_API_GET_UNIT_MEASURES,
                "GET",
                null,
                UnitMeasuresListResponse.class,
                CONTENT_TYPE_JSON
        );
    }


    /**
     * A body of JSON null deserializes to null, which counts as not registered.
     */
    public boolean isCompanyRegistered(String vatNumber) throws EFakturaException {
        IsCompanyRegisteredRequest request = new IsCompanyRegisteredRequest();
        request.vatNumber = vatNumber;
        IsCompanyRegisteredResponse response = call(
                EFAKTURA_API_CHECK_IF_COMPANY_IS_REGISTERED_ON_EFAKTURA,
                "POST",
                request,
                IsCompanyRegisteredResponse.class,
                CONTENT_TYPE_JSON
        );
        return response != null && response.isRegistered;
    }


    /**
     * Sends the request through callRaw, parses the body into responseType and then sleeps so that
     * the whole call takes at least DELAY_AFTER_EACH_CALL ms, spacing consecutive API calls. A
     * parse failure, or an interrupt during the sleep, becomes an EFakturaException with the raw
     * body logged.
     */
    private <T> T call(String endpointUrl, String method, Object request, Class<T> responseType, String contentType) throws EFakturaException {
        long ts = System.currentTimeMillis();
        String response = callRaw(endpointUrl, method, request, contentType);
        try {
            // Unknown JSON properties are ignored, so extra fields in a server answer do not fail
            // deserialization.
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            T result = objectMapper.readValue(response, responseType);
            long wait = DELAY_AFTER_EACH_CALL - (System.currentTimeMillis() - ts);
            if (wait > 0) {
                //noinspection BusyWait
                Thread.sleep(wait);
            }
            return result;
        } catch (Exception e) {
            // The interrupt flag is set again so the recurring thread sees it at its next sleep
            // and stops.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            logger.error("Error while deserializing response: {}", response);
            logger.error("Exception", e);
            throw new EFakturaException("Invalid response format: " + e);
        }
    }


    /**
     * Performs one HTTPS request and returns the body as UTF-8 text. Status codes of 400 and above
     * become EFakturaException whose message is the server's error code when the body parses as
     * ErrorResponse; IO failures, including timeouts, become EFakturaException with a
     * communication-error message.
     */
    private String callRaw(String endpointUrl, String method, Object request, String contentType) throws EFakturaException {
        try {
            URL url = new URL(getHostname() + endpointUrl);
            HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
            // Redirects are not followed, so a 3xx answer is read and returned as an ordinary
            // body.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod(method);
            // Connecting may take up to 10 seconds and each read up to 60 seconds before an
            // IOException ends the call.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(60000);
            conn.setRequestProperty("ApiKey", configService.getEFakturaApiKey());

            // request body
            if (method.equals("POST") || method.equals("PUT") || method.equals("DELETE")) {
                byte[] body;
                if (contentType.equals(CONTENT_TYPE_JSON)) {
                    ObjectWriter ow = new ObjectMapper().writer();
                    String jsonRequest = ow.writeValueAsString(request);
                    body = jsonRequest.getBytes(StandardCharsets.UTF_8);
                } else {
                    // Non-JSON content is sent as request.toString(), which for createSalesInvoice
                    // is the UBL XML string.
                    body = request.toString().getBytes(StandardCharsets.UTF_8);
                }
                // Content-Length is the UTF-8 byte count, not the character count, since Cyrillic
                // text takes two bytes per letter.
                conn.setRequestProperty("Content-Length", Integer.toString(body.length));
                conn.setRequestProperty("Content-Type", contentType);
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                os.write(body);
                os.flush();
            }

            // Statuses below 400 are read from the normal stream, others from the error stream;
            // either way the whole body is collected before the status is acted on.
            try (BufferedInputStream bis = new BufferedInputStream((conn.getResponseCode() < HttpsURLConnection.HTTP_BAD_REQUEST) ? conn.getInputStream() : conn.getErrorStream())) {
                try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] buf = new byte[4096];
                    int len;
                    while ((len = bis.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    String response = new String(out.toByteArray(), StandardCharsets.UTF_8);
                    if (conn.getResponseCode() >= HttpsURLConnection.HTTP_BAD_REQUEST) {
                        String details = null;
                        try {
                            logger.warn("Error response: {}", response);
                            ObjectMapper objectMapper = new ObjectMapper();
                            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                            ErrorResponse errorResponse = objectMapper.readValue(response, ErrorResponse.class);
                            // The error code replaces the body as the exception message, which
                            // fetch*Xml compares with UBLFileNotFound. Details are the server
                            // message, plus the field name in parentheses when present, e.g.
                            // message Invalid value with fieldName invoiceId gives Invalid value
                            // (invoiceId). If the body is not an ErrorResponse, the raw body is
                            // the message and details stay null.
                            response = errorResponse.errorCode;
                            details = errorResponse.message;
                            if (!Utils.isNullOrEmpty(errorResponse.fieldName)) {
                                details += " (" + errorResponse.fieldName + ")";
                            }
                        } catch (Exception ignored) {
                        }
                        throw new EFakturaException(response, details);
                    }
                    return response;
                }
            }
            
        } catch (IOException e) {
            // Wraps every IOException, including connection failures and timeouts, so callers only
            // handle EFakturaException.
            throw new EFakturaException("Communication error: " + e);
        }
    }


    private String getHostname() {
        // The eFakturaUrl setting, when set, replaces both hosts (e.g. a stand-in on this machine).
        if (!Utils.isNullOrEmpty(configService.settings.eFakturaUrl)) {
            // Trailing slashes are removed so the endpoint paths, which begin with a slash, are
            // not joined with a double slash; a value ending in two slashes loses both.
            return configService.settings.eFakturaUrl.replaceAll("/+$", "");
        }
        // Read on every request, so changing the test setting affects the next call without
        // restarting anything.
        return configService.settings.eFakturaTest ? HOSTNAME_TEST : HOSTNAME_PRODUCTION;
    }


    /**
     * Implemented by listeners registered through registerCallback; the method is called on a
     * fresh thread each time the cached unread purchase-invoice count changes.
     */
    public interface Callback {
        void purchaseInvoicesUnreadCountChanged();
    }
}
