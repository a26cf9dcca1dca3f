/*
 * Stores the middleware's data as files under the data folder, one object per path
 * dataFolder/scope/name, with most objects written as deflate-compressed JSON. Invoices are saved
 * in one folder per day. Two plain-text lists track them: a per-day list with the invoice id,
 * types, time and amount, and index files that map an invoice id to its day folder. Retrieval
 * reads those lists back to find an invoice's file. Normal and advance invoices also update a
 * running summary, a per-day summary and cash transaction records, each read, changed and
 * rewritten as a whole file, while chains of invoices linked by referent document number are
 * walked to compute advance payments still owed. A watcher thread, started by start() and ended by
 * stop(), clears old temporary files every minute and sets storage and battery alerts.
 */
package rs.sydador.esir.middleware.service;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.model.financial.CashTransaction;
import rs.sydador.esir.middleware.model.financial.Summary;
import rs.sydador.esir.middleware.model.pos.AdvanceAmounts;
import rs.sydador.esir.middleware.model.pos.AdvancePayment;
import rs.sydador.esir.middleware.model.pos.Business;
import rs.sydador.esir.middleware.model.pos.InvoicePrintRequest;
import rs.sydador.esir.middleware.model.pos.InvoiceRequest;
import rs.sydador.esir.middleware.model.pos.InvoiceResponse;
import rs.sydador.esir.middleware.model.pos.InvoiceType;
import rs.sydador.esir.middleware.model.pos.PaymentType;
import rs.sydador.esir.middleware.model.pos.TransactionType;
import rs.sydador.esir.middleware.model.pos.TransactionsFilter;
import rs.sydador.esir.middleware.model.system.Alert;
import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.Utils;

public class StorageService {
    /**
     * One mapper is shared by all instances and threads; it is configured once in the static block
     * and only used for reading afterwards.
     */
    private static final Logger logger = LoggerFactory.getLogger(StorageService.class);
    private static final ObjectMapper objectMapper = new ObjectMapper();

    static {
        // Unknown JSON properties are ignored, so files that carry extra fields still load instead
        // of failing.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Scope names are folder names under the data folder; a scope containing '/', such as
     * efaktura/catalogues, becomes a nested folder.
     */
    public static final String DeviceScope = "device";

    public static final String InvoiceScope = "invoice";
    public static final String IndexScope = "index";
    public static final String FinancialScope = "financial";
    public static final String EftPosScope = "eftpos";
    public static final String EFakturaCataloguesScope = "efaktura/catalogues";
    public static final String EFakturaPurchaseInvoiceScope = "efaktura/purchase-invoices";
    public static final String EFakturaSalesInvoiceScope = "efaktura/sales-invoices";

    /**
     * Object names are file names inside a scope; SummaryObject is also the suffix of the per-day
     * files named yyyyMMdd-summary.
     */
    public static final String SummaryObject = "summary";
    public static final String TokenObject = "token";
    public static final String LicencesObject = "licences";
    public static final String BusinessObject = "business";
    public static final String EftPosLastTransactionId = "last-transaction-id";
    public static final String EFakturaUnitMeasuresObject = "unit-measures";
    public static final String EFakturaVatExemptionReasonsObject = "vat-exemption-reasons";
    public static final String TaxRatesObject = "tax-rates";

    /**
     * Serves two roles. Index files hold invoices in blocks of this many counter values, so
     * counter 23456 goes to index file "2". Chain walks also stop once they pass this many
     * invoices.
     */
    private static final int MAX_INVOICES_IN_CHAIN = 10000;

    /**
     * Taken from the context once at construction; the config, device and storage services are
     * instead read from the context at each use.
     */
    private final String dataFolder;
    private final Context context;
    private final AlertService alertService;
    private final FinancialService financialService;

    /**
     * Null whenever no watcher runs; start and stop rely on that.
     */
    private Thread watcherThread;

    /**
     * Only stores references; no file or thread work happens until start().
     */
    public StorageService(Context context) {
        dataFolder = context.dataFolder;
        this.context = context;
        alertService = context.alertService;
        financialService = context.financialService;
    }

    /**
     * Returns this so construction and start can be chained.
     */
    public StorageService start() {
        startWatcherThread();
        logger.info("Service started");
        return this;
    }

    public void stop() {
        try {
            // Interrupting wakes the thread from its sleep, and join waits for it to end, so no
            // alert is set after stop returns. If the calling thread is itself interrupted while
            // joining, the wait is abandoned.
            if (watcherThread != null) {
                watcherThread.interrupt();
                watcherThread.join();
            }
        } catch (InterruptedException ignored) {
        }

        // Cleared in every case so that a later start creates a new thread.
        watcherThread = null;

        logger.info("Service stopped");
    }

    private void startWatcherThread() {
        // A second start would leave two threads setting the same alerts, so it is refused.
        if(watcherThread != null) {
            logger.error("Watcher thread already running");
            return;
        }

        watcherThread = new Thread(() -> {
            logger.debug("Watcher thread started");
            try {
                // Each pass clears old temporary files, logs stats, then sets the four alerts. The
                // critical and warning checks are independent, so below 10 MiB usable both storage
                // alerts are on, and at battery level 10 both battery alerts are on.
                while (true) {
                    clearTempFolder();
                    logMemoryStorageStats();
                    alertService.setAlert(new Alert(Alert.Type.StorageFull, Alert.Severity.Critical), this.isStorageFull());
                    alertService.setAlert(new Alert(Alert.Type.StorageFull, Alert.Severity.Warning), this.isStorageAlmostFull());
                    alertService.setAlert(new Alert(Alert.Type.BatteryEmpty, Alert.Severity.Critical), this.isBatteryEmpty());
                    alertService.setAlert(new Alert(Alert.Type.BatteryEmpty, Alert.Severity.Warning), this.isBatteryAlmostEmpty());
                    // An interrupt that arrives during the other steps sets the thread's flag, so
                    // this sleep throws at once and the loop ends.
                    Thread.sleep(60000);
                }
            } catch (InterruptedException e) {
                logger.warn("Interrupted");
            }
        });
        watcherThread.start();
    }

    /**
     * Must compute the same path as persistInvoice: dataFolder/invoice/yyyyMMdd/invoiceNumber,
     * with the day taken from the SDC time in the JVM's default time zone.
     */
    public String getPersistedInvoiceFilename(InvoicePrintRequest invoicePrintRequest) {
        String date = new SimpleDateFormat("yyyyMMdd").format(invoicePrintRequest.invoiceResponse.sdcDateTime);
        String fileScope = StorageService.InvoiceScope + File.separator + date;
        String fileId = invoicePrintRequest.invoiceResponse.invoiceNumber;
        return getFilePath(fileId, fileScope);
    }

    /**
     * Synchronized on this instance, so two invoices never interleave their appends to the list,
     * index and summary files. The other public writers in this class are not synchronized.
     */
    public synchronized void persistInvoice(InvoicePrintRequest invoicePrintRequest) throws IOException {
        long startTs = System.currentTimeMillis();

        String date = new SimpleDateFormat("yyyyMMdd").format(invoicePrintRequest.invoiceResponse.sdcDateTime);
        String fileScope = StorageService.InvoiceScope + File.separator + date;
        String fileId = invoicePrintRequest.invoiceResponse.invoiceNumber;

        // A second call for the same invoice number and day returns without error and leaves all
        // lists and totals unchanged.
        if (exists(fileId, fileScope)) {
            logger.warn("Invoice is already persisted");
            return;
        }

        // A clone is stored so the original request keeps the fields cleared below
        InvoicePrintRequest data = Utils.fromJson(Utils.toJson(invoicePrintRequest), InvoicePrintRequest.class);

        // A null from the JSON round trip is treated as a failed clone; nothing has been written
        // to disk at this point.
        if(data == null) {
            logger.error("Error while cloning invoice");
            throw new IOException("Error while cloning invoice");
        }

        // These response fields are left out of the saved file, so an invoice read back from
        // storage has them null.
        data.invoiceResponse.verificationQRCode = null;
        data.invoiceResponse.journal = null;
        data.invoiceResponse.encryptedInternalData = null;
        data.invoiceResponse.signature = null;

        // The per-day list lives in the index folder as yyyyMMdd-summary. Each line has five
        // comma-separated fields: id, invoice type, transaction type, SDC time with offset, and
        // total amount. Readers skip any line that does not split into exactly five parts.
        final String invoiceSummaryFileName = getFilePath(date + "-" + StorageService.SummaryObject, StorageService.IndexScope);
        String invoiceSummaryLine = fileId + "," + invoicePrintRequest.invoiceRequest.invoiceType + "," + invoicePrintRequest.invoiceRequest.transactionType + ","
                + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(invoicePrintRequest.invoiceResponse.sdcDateTime) + ","
                + invoicePrintRequest.invoiceResponse.totalAmount + System.lineSeparator();

        // The index block comes from totalCounter here, while retrieveInvoice derives it from the
        // number after the last dash of the invoice id; both must agree for a lookup to find the
        // line. Counter 7 goes to index file "0", counter 10000 to "1".
        String indexId = Integer.toString(data.invoiceResponse.totalCounter / MAX_INVOICES_IN_CHAIN);
        String indexFileName = getFilePath(indexId, StorageService.IndexScope);
        String indexLine = fileId + "," + date + System.lineSeparator();

        // Appending with FileOutputStream does not create folders, so the index folder must exist
        // first; persist creates its own folder.
        Utils.ensureFolder(getFolderPath(StorageService.IndexScope));

        // Steps run in order: invoice file, day summary line, index line, then cash and totals.
        // Only the invoice file is rolled back, and only on a failure before the index line is
        // written, so lines already appended stay in place.
        boolean indexed = false;
        try {
            persist(fileId, fileScope, data);

            logger.info("Updating invoices summary file {}", invoiceSummaryFileName);
            // Opened in append mode, so earlier lines stay; each write is synced to disk before
            // the next step starts.
            try (final FileOutputStream fos = new FileOutputStream(invoiceSummaryFileName, true)) {
                fos.write(invoiceSummaryLine.getBytes(StandardCharsets.UTF_8));
                Utils.syncToDisk(fos);
            }

            logger.info("Updating invoices index file {}", indexFileName);
            try (final FileOutputStream fos = new FileOutputStream(indexFileName, true)) {
                fos.write(indexLine.getBytes(StandardCharsets.UTF_8));
                Utils.syncToDisk(fos);
            }
            indexed = true;

            // Only Normal and Advance invoices touch cash and totals; other types are only saved
            // and listed.
            if (invoicePrintRequest.isInvoiceType(InvoiceType.Normal, InvoiceType.Advance)) {
                // Runs before the summary update because both read and rewrite the running summary
                // file. The cash transaction adds to its totalCash first, then updateSummaryFiles
                // reads that result and applies the invoice.
                createCashTransactions(invoicePrintRequest);
                updateSummaryFiles(invoicePrintRequest);
            }

            logger.info("Persisting invoice executed in {}ms", System.currentTimeMillis() - startTs);
        } catch (IOException e) {
            logger.error("Exception", e);
            // Before the index line is written, the invoice file is deleted so a retry is not
            // skipped by the exists() check above. A failure during the delete is ignored so that
            // the original exception is the one rethrown.
            if (!indexed) { try { delete(fileId, fileScope); } catch (Exception ignored) {} }
            throw e;
        }
    }

    /**
     * Builds a fresh running summary starting now, or at midnight when startOfDay is set, and
     * overwrites the running summary file. With resetCash false the cash total is carried over
     * from the current summary, or zero if that total is null. Reading the current summary may
     * itself trigger the daily auto reset first.
     */
    public Summary resetSummary(boolean resetCash, boolean startOfDay) throws IOException {
        logger.info("Resetting current summary (reset cash: {}, start of day: {})", resetCash, startOfDay);

        Summary summary = Summary.initialize(startOfDay ? Utils.startOfDay(new Date()) : new Date());
        if (!resetCash) {
            Summary oldSummary = retrieveSummary();
            summary.totalCash = oldSummary.totalCash != null ? oldSummary.totalCash : BigDecimal.ZERO;
        }
        persistSummary(summary);
        return summary;
    }

    public void resetSummaryForDate(Date date) throws IOException {
        logger.info("Resetting summary for date: {}", date);

        // Overwrites that day's financial file; the fresh summary's start is the current time, not
        // the given date.
        String prefix = new SimpleDateFormat("yyyyMMdd").format(date) + "-";
        String summaryFileName = getFilePath(prefix + SummaryObject, FinancialScope);
        Summary summary = Summary.initialize(new Date());
        persistSummaryForDate(summaryFileName, summary);
    }

    /**
     * Reads the whole file, updates it through the financial service, then rewrites it; concurrent
     * callers are serialized only when they come through persistInvoice.
     */
    private void updateSummaryForDate(String summaryFileName, InvoicePrintRequest invoicePrintRequest) throws IOException {
        logger.info("Updating summary file {}", summaryFileName);

        Summary summary = retrieveSummaryForDate(summaryFileName, invoicePrintRequest.invoiceResponse.sdcDateTime);
        financialService.updateSummary(summary, invoicePrintRequest);
        persistSummaryForDate(summaryFileName, summary);
    }

    private void updateSummary(InvoicePrintRequest invoicePrintRequest) throws IOException {
        // The running summary file has no date prefix: financial/summary.
        updateSummaryForDate(getFilePath(StorageService.SummaryObject, StorageService.FinancialScope), invoicePrintRequest);
    }

    public Summary retrieveSummaryForPeriod(Date fromDate, Date toDate) throws IOException {
        // Without both bounds the running summary is returned; equal bounds return one day's file.
        if (fromDate == null || toDate == null) {
            return retrieveSummary();
        }

        if (fromDate.equals(toDate)) {
            return retrieveSummaryForDate(fromDate);
        }

        // Days are visited from fromDate while the date stays at or before toDate, with the time
        // of day included. From day 1 at 10:00 to day 3 at 09:00 visits days 1 and 2 only. If
        // fromDate is after toDate, the empty initialized summary is returned.
        Summary totalSummary = Summary.initialize(fromDate);
        Calendar calendar = null;
        // calendar starts as null, but the update clause only runs after the loop body has set it.
        for (Date currentDate = fromDate; currentDate.compareTo(toDate) <= 0; currentDate = calendar.getTime()) {
            // A day with no file gets an empty file created on disk as a side effect of reading
            // it.
            financialService.updateTotalSummary(totalSummary, retrieveSummaryForDate(currentDate));

            calendar = Calendar.getInstance();
            calendar.setTime(currentDate);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        financialService.sortSummary(totalSummary);
        return totalSummary;
    }

    public Summary retrieveSummaryForDate(Date date) throws IOException {
        // A null date selects the running summary file; a date selects financial/yyyyMMdd-summary.
        String prefix = date != null ? new SimpleDateFormat("yyyyMMdd").format(date) + "-" : "";
        String summaryFileName = getFilePath(prefix + SummaryObject, FinancialScope);
        Summary summary = retrieveSummaryForDate(summaryFileName, date);

        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        // Only the running summary auto resets. With the setting on and its startOfPeriod on a
        // different calendar day than today, it is replaced by a fresh summary starting at
        // midnight, with cash not carried over.
        if (date == null && context.configService.settings.autoResetTotalsAndCash &&
                !df.format(summary.startOfPeriod).equals(df.format(new Date()))) {
            summary = resetSummary(true, true);
        }

        return summary;
    }

    public Summary retrieveSummary() throws IOException {
        return retrieveSummaryForDate(null);
    }

    /**
     * Returns an empty summary when the file cannot be parsed; the bad file is first copied to
     * the same name with ".bad" added, since the next update writes the summary over it. A
     * missing file is created empty right away.
     */
    private Summary retrieveSummaryForDate(String summaryFileName, Date date) throws IOException {
        logger.debug("Retrieving summary file {}", summaryFileName);
        // This default, dated with the given date (which may be null), is what is returned when
        // the file cannot be parsed.
        Summary summary = Summary.initialize(date);
        File summaryFile = new File(summaryFileName);
        if (summaryFile.exists()) {
            try {
                summary = objectMapper.readValue(summaryFile, Summary.class);
                // Files written before this list existed load it as null; an empty list lets
                // callers add to it.
                if (summary.totalByArticleAdvance == null) {
                    summary.totalByArticleAdvance = new LinkedList<>();
                }
            } catch (Exception e) {
                logger.error("Exception while deserializing summary file: {}", e.toString());
                // Only the latest bad copy is kept, because REPLACE_EXISTING overwrites any
                // earlier one.
                Files.copy(summaryFile.toPath(), Paths.get(summaryFileName + ".bad"), StandardCopyOption.REPLACE_EXISTING);
            }
        } else {
            logger.debug("Summary file {} does not exist, creating new file", summaryFileName);
            // So reading a day that has no file writes one.
            persistSummaryForDate(summaryFileName, summary);
        }
        return summary;
    }

    private void persistSummaryForDate(String summaryFileName, Summary summary) throws IOException {
        // Summary files are plain JSON, not deflated like persist output, so they are read with
        // the mapper directly and not through retrieve.
        Utils.ensureFolder(getFolderPath(FinancialScope));

        logger.debug("Persisting summary file {}", summaryFileName);
        // Opened without append, so the whole file is replaced.
        try (final FileOutputStream fos = new FileOutputStream(summaryFileName)) {
            fos.write(Utils.toJsonBytes(summary));
            Utils.syncToDisk(fos);
        }
    }

    private void persistSummary(Summary summary) throws IOException {
        persistSummaryForDate(getFilePath(StorageService.SummaryObject, StorageService.FinancialScope), summary);
    }

    public InvoicePrintRequest retrieveLastInvoice() throws IOException {
        int id = 0;
        // The day list names start with yyyyMMdd, so sorting them as strings puts the latest day
        // last; listFiles itself gives no order.
        List<String> files = list(".*-" + SummaryObject, IndexScope);
        if (files.isEmpty()) {
            return null;
        }
        files.sort(Comparator.naturalOrder());

        String fileName = getFilePath(files.get(files.size() - 1), IndexScope);
        try (final BufferedReader br = new BufferedReader(new FileReader(fileName))) {
            String invoiceId = null;
            String line;
            // The whole file is read, and the first field of the last five-field line wins, which
            // is the invoice appended last that day.
            while ((line = br.readLine()) != null) {
                String[] parts = line.split(",");
                if (parts.length != 5) {
                    continue;
                }
                invoiceId = parts[0];
            }
            if (invoiceId == null) {
                logger.warn("No invoice found in summary file {}", fileName);
                return null;
            }
            return retrieveInvoice(invoiceId);
        } catch (FileNotFoundException e) {
            logger.warn("Summary file {} does not exist", fileName);
        }
        return null;
    }

    public InvoicePrintRequest retrieveInvoice(String invoiceId) throws IOException {
        // Accepts uid-number or uid-part-number: "A-7" gives uid "A" and number 7, and "A-B-7"
        // gives uid "A-B" and number 7. Any other dash count returns null, and a non-numeric last
        // part throws NumberFormatException.
        String[] parts = invoiceId.split("-");
        if (parts.length != 2 && parts.length != 3) {
            return null;
        }
        String uid = parts.length == 2 ? parts[0] : parts[0] + "-" + parts[1];
        int id = Integer.parseInt(parts.length == 2 ? parts[1] : parts[2]);
        String indexId = Integer.toString(id / MAX_INVOICES_IN_CHAIN);
        String indexFileName = getFilePath(indexId, StorageService.IndexScope);
        // Rebuilt from the parsed number, so "A-007" is looked up as "A-7".
        String fileId = uid + "-" + id;
        String date = null;
        File indexFile = new File(indexFileName);
        try (final FileReader fr = new FileReader(indexFile);
             final BufferedReader br = new BufferedReader(fr)) {
            String line;
            // The first index line whose id matches wins; its second field names the day folder.
            while ((line = br.readLine()) != null) {
                parts = line.split(",");
                if (parts.length != 2) {
                    continue;
                }
                if (parts[0].equals(fileId)) {
                    date = parts[1];
                    break;
                }
            }
        } catch (FileNotFoundException e) {
            logger.warn("Index file {} does not exist", indexFileName);
            return null;
        }
        if (date == null) {
            logger.warn("Invoice {} not found in index file {}", id, indexFileName);
            return null;
        }
        String scope = StorageService.InvoiceScope + File.separator + date;
        // Throws IOException if the index names a day whose invoice file is gone.
        return retrieve(fileId, scope, InvoicePrintRequest.class);
    }

    /**
     * Scans index files "0", "1", ... in order and stops at the first missing number, so a gap
     * hides later files. Returns paths only, without reading the invoices, and returns null
     * instead of a partial list on a read error.
     */
    public List<String> retrieveAllInvoicesFilenames() {
        List<String> invoices = new LinkedList<>();
        int id = 0;
        while (true) {
            String indexId = Integer.toString(id++);
            String indexFileName = getFilePath(indexId, StorageService.IndexScope);
            File indexFile = new File(indexFileName);
            if (!indexFile.exists()) {
                return invoices;
            }
            try (final FileReader fr = new FileReader(indexFileName);
                 final BufferedReader br = new BufferedReader(fr)) {
                String line;
                while ((line = br.readLine()) != null) {
                    String[] parts = line.split(",");
                    if (parts.length != 2) {
                        continue;
                    }

                    String scope = StorageService.InvoiceScope + File.separator + parts[1];
                    invoices.add(getFilePath(parts[0], scope));
                }
            } catch (IOException e) {
                logger.warn("Index file {} does not exist", indexFileName);
                return null;
            }
        }
    }

    /**
     * Follows referent document numbers backwards and puts each earlier invoice at the front, so
     * the list ends with the requested invoice and starts with the oldest one found. A missing
     * invoice, a read error, a repeated id or an overlong chain stops the walk and returns what
     * was collected so far.
     */
    public List<InvoicePrintRequest> retrieveInvoicesChain(String invoiceId) {
        Set<String> seenInvoices = new HashSet<>();
        LinkedList<InvoicePrintRequest> chain = new LinkedList<>();
        while (invoiceId != null) {
            if (seenInvoices.contains(invoiceId)) {
                logger.warn("Invoice {} already processed, loop detected, failing...", invoiceId);
                break;
            }
            seenInvoices.add(invoiceId);
            InvoicePrintRequest invoicePrintRequest = null;
            try {
                invoicePrintRequest = retrieveInvoice(invoiceId);
            } catch (IOException e) {
                logger.warn("Exception while retrieving invoice {}: {}", invoiceId, e.toString());
            }
            if (invoicePrintRequest == null) {
                break;
            }
            chain.add(0, invoicePrintRequest);
            // The check comes after adding, so an overlong chain returns MAX_INVOICES_IN_CHAIN + 1
            // invoices.
            if (chain.size() > MAX_INVOICES_IN_CHAIN) {
                logger.info("Too many invoices in chain, failing");
                break;
            }
            invoiceId = invoicePrintRequest.invoiceRequest.referentDocumentNumber;
        }

        return chain;
    }

    /**
     * Path of the per-day invoice list in the index folder; this string form expects a yyyyMMdd
     * value.
     */
    public File getInvoicesByDateSummaryFile(String date) {
        String summaryFileName = getFilePath(date + "-" + SummaryObject, IndexScope);
        return new File(summaryFileName);
    }

    public File getInvoicesByDateSummaryFile(Date date) {
        return getInvoicesByDateSummaryFile(new SimpleDateFormat("yyyyMMdd").format(date));
    }

    /**
     * Returns the raw five-field list lines that pass every filter set on the request; if either
     * date bound is null, it returns an empty list.
     */
    public List<String> getInvoicesMatching(TransactionsFilter transactionsFilter) {
        List<String> result = new LinkedList<>();
        if (transactionsFilter.fromDate == null || transactionsFilter.toDate == null) {
            return result;
        }

        // Days are stepped one at a time and compared with the time included, as in
        // retrieveSummaryForPeriod; days without a list file are skipped.
        for (Date currentDate = transactionsFilter.fromDate;
             currentDate.compareTo(transactionsFilter.toDate) <= 0;
             currentDate = Utils.addDays(currentDate, 1)) {

            File summaryFile = getInvoicesByDateSummaryFile(currentDate);
            if (!summaryFile.exists()) {
                continue;
            }

            try {
                List<String> lines = Utils.readAllLines(summaryFile.getPath());
                for (String line : lines) {
                    String[] parts = line.split(",");
                    // Only full 5-field lines are read; a truncated line is skipped.
                    if (parts.length != 5) {
                        continue;
                    }
                    String invoiceId = parts[0];
                    String invoiceType = parts[1];
                    String transactionType = parts[2];

                    // Amount bounds are inclusive: amountFrom 10 keeps 10.00 and drops 9.99.
                    BigDecimal amount = new BigDecimal(parts[4]);
                    if ((transactionsFilter.amountFrom != null && amount.compareTo(transactionsFilter.amountFrom) < 0) ||
                            (transactionsFilter.amountTo != null && amount.compareTo(transactionsFilter.amountTo) > 0)) {
                        continue;
                    }

                    if (transactionsFilter.invoiceTypes != null) {
                        boolean found = false;
                        for (InvoiceType it : transactionsFilter.invoiceTypes) {
                            // Type names are compared case-insensitively with the enum's toString
                            // form, as written into the line.
                            if (it.toString().equalsIgnoreCase(invoiceType)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            continue;
                        }
                    }

                    if (transactionsFilter.transactionTypes != null) {
                        boolean found = false;
                        for (TransactionType tt : transactionsFilter.transactionTypes) {
                            if (tt.toString().equalsIgnoreCase(transactionType)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            continue;
                        }
                    }

                    // The referent, buyer, cost center and payment filters need fields that are
                    // not in the list line, so only these filters cause the full invoice to be
                    // loaded; the cheaper line filters above run first.
                    if (transactionsFilter.referentDocumentNumber != null ||
                            transactionsFilter.buyerId != null ||
                            transactionsFilter.buyerCostCenterId != null ||
                            (transactionsFilter.paymentTypes != null && !transactionsFilter.paymentTypes.isEmpty())) {
                        try {
                            InvoicePrintRequest invoicePrintRequest = context.storageService.retrieveInvoice(invoiceId);
                            if (invoicePrintRequest == null) {
                                throw new IOException("null result");
                            }
                            InvoiceRequest invoiceRequest = invoicePrintRequest.invoiceRequest;

                            if ((transactionsFilter.referentDocumentNumber != null &&
                                    !transactionsFilter.referentDocumentNumber.equals(invoiceRequest.referentDocumentNumber)) ||
                                    (transactionsFilter.buyerId != null &&
                                            !transactionsFilter.buyerId.equals(invoiceRequest.buyerId)) ||
                                    (transactionsFilter.buyerCostCenterId != null &&
                                            !transactionsFilter.buyerCostCenterId.equals(invoiceRequest.buyerCostCenterId))) {
                                // This continue moves to the next line; being inside the try block
                                // does not change that.
                                continue;
                            }

                            // A line matches when any of its payments has any of the requested
                            // payment types.
                            if (transactionsFilter.paymentTypes != null) {
                                boolean found = false;
                                for (PaymentType filterPaymentType : transactionsFilter.paymentTypes) {
                                    for (InvoiceRequest.Payment payment : invoiceRequest.payment) {
                                        if (payment.parsePaymentType() == filterPaymentType) {
                                            found = true;
                                            break;
                                        }
                                    }
                                }
                                if (!found) {
                                    continue;
                                }
                            }
                        } catch (IOException e) {
                            logger.warn("Unable to load invoice {}: {}", invoiceId, e.toString());
                        }
                    }

                    result.add(line);
                }
            } catch (IOException e) {
                // A read error on one day's file is logged, and the remaining days are still
                // scanned.
                logger.warn("Exception", e);
            }
        }
        return result;
    }

    private void updateSummaryFiles(InvoicePrintRequest invoicePrintRequest) throws IOException {
        String date = new SimpleDateFormat("yyyyMMdd").format(invoicePrintRequest.invoiceResponse.sdcDateTime);

        String summaryByDateFileName = getFilePath(date + "-" + SummaryObject, FinancialScope);

        // The summaries receive a clone whose cash payment is reduced by the still unpaid amount,
        // so they record only what was taken in; the caller's request is not changed. Example:
        // cash of 100 with 30 remaining records cash of 70.
        BigDecimal remainingAmount = invoicePrintRequest.calculateRemainingAmount(!invoicePrintRequest.isFinal());
        InvoicePrintRequest tmpInvoicePrintRequest = Utils.clone(invoicePrintRequest);
        subtractRemainingAmountFromCashPayment(tmpInvoicePrintRequest, remainingAmount);
        // The same adjusted clone updates the running summary first and then the day's file.
        updateSummary(tmpInvoicePrintRequest);
        updateSummaryForDate(summaryByDateFileName, tmpInvoicePrintRequest);
    }

    /**
     * Only the first Cash payment is reduced. With no Cash payment, one is added with the negated
     * amount, so 30 remaining becomes a Cash payment of -30.
     */
    private void subtractRemainingAmountFromCashPayment(InvoicePrintRequest invoicePrintRequest, BigDecimal remainingAmount) {
        for (InvoiceRequest.Payment payment : invoicePrintRequest.invoiceRequest.payment) {
            if (payment.parsePaymentType() == PaymentType.Cash) {
                payment.amount = payment.amount.subtract(remainingAmount);
                return;
            }
        }

        InvoiceRequest.Payment payment = new InvoiceRequest.Payment();
        payment.paymentType = PaymentType.Cash.toString();
        payment.amount = remainingAmount.negate();
        invoicePrintRequest.invoiceRequest.payment.add(payment);
    }

    private void createCashTransactions(InvoicePrintRequest invoicePrintRequest) throws IOException {
        // Final refunds never create a cash record.
        if (invoicePrintRequest.isFinalRefund()) {
            return;
        }

        InvoiceRequest invoiceRequest = invoicePrintRequest.invoiceRequest;
        InvoiceResponse invoiceResponse = invoicePrintRequest.invoiceResponse;
        BigDecimal remainingAmount = invoicePrintRequest.calculateRemainingAmount();
        boolean isSaleTransaction = invoiceRequest.isTransactionType(TransactionType.Sale);

        // For a sale, the cash movement is the cash paid minus the remaining amount: cash of 100
        // with 30 remaining gives 70. For any other transaction type, it is minus the cash paid,
        // so a cash refund of 50 gives -50. A zero result records nothing.
        BigDecimal cashAmount = isSaleTransaction ? remainingAmount.negate() : BigDecimal.ZERO;
        for (InvoiceRequest.Payment payment : invoiceRequest.payment) {
            if (payment.parsePaymentType() == PaymentType.Cash) {
                cashAmount = cashAmount.add(isSaleTransaction ? payment.amount : payment.amount.negate());
            }
        }
        if (cashAmount.compareTo(BigDecimal.ZERO) != 0) {
            // The record's invoice id is built as signedBy-totalCounter.
            String invoiceId = invoicePrintRequest.invoiceResponse.signedBy + "-" + invoicePrintRequest.invoiceResponse.totalCounter;
            persistCashTransaction(invoiceResponse.sdcDateTime, isSaleTransaction ? CashTransaction.Type.Sale : CashTransaction.Type.Refund,
                    invoiceId, invoiceRequest.cashier, cashAmount);
        }
    }

    /**
     * Saves one cash record in financial/yyyyMMdd and adds its amount to the running summary's
     * cash total. The record file is named by the current time in milliseconds, so names are
     * distinct only across different milliseconds.
     */
    public void persistCashTransaction(Date date, CashTransaction.Type type, String invoiceId, String cashier, BigDecimal amount) throws IOException {
        CashTransaction cashTransaction = new CashTransaction(date, type, invoiceId, cashier, amount);
        String dateString = new SimpleDateFormat("yyyyMMdd").format(date);
        String fileScope = FinancialScope + File.separator + dateString;
        String fileId = Long.toString(new Date().getTime());
        persist(fileId, fileScope, cashTransaction);

        // retrieveSummary may first auto reset the running summary, in which case the amount is
        // added to the fresh one.
        Summary summary = retrieveSummary();
        summary.totalCash = summary.totalCash.add(amount);
        persistSummary(summary);
    }

    /**
     * Walks from the given invoice back along referent document numbers. Each advance invoice adds
     * its total, its tax amounts and its per-label item totals to the paid sums, with refunds
     * subtracted. The walk ends at a proforma sale or a null reference, and fails on a missing
     * invoice, a repeated id, any other invoice type, or more than MAX_INVOICES_IN_CHAIN invoices.
     * On failure all amounts are null, but the object itself is always returned.
     */
    public AdvanceAmounts getAmountToBePaid(String invoiceId) {
        Set<String> seenInvoices = new HashSet<>();
        AdvanceAmounts advanceAmounts = new AdvanceAmounts();
        BigDecimal totalAmount = null;
        List<AdvancePayment> totalByTax = null;
        int invoices = 0;
        boolean success = true;

        logger.info("Calculating amount to be paid for {}", invoiceId);

        advanceAmounts.totalPaid = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);
        advanceAmounts.totalTaxPaid = BigDecimal.ZERO.setScale(4, RoundingMode.HALF_UP);
        advanceAmounts.paidByTax = new LinkedList<>();

        // The label is on the try block, so break chainWalk leaves the walk, skips the "No
        // previous invoice" log and goes straight to the checks below.
        chainWalk:
        try {
            do {
                if (seenInvoices.contains(invoiceId)) {
                    logger.warn("Invoice {} already processed, loop detected, failing...", invoiceId);
                    success = false;
                    break chainWalk;
                }
                seenInvoices.add(invoiceId);

                logger.info("Loading invoice {}", invoiceId);
                InvoicePrintRequest invoice = retrieveInvoice(invoiceId);
                if (invoice == null) {
                    logger.warn("Failed to load invoice");
                    success = false;
                    break chainWalk;
                }

                // A proforma sale ends the walk and counts as an invoice; its items supply the
                // total only when no advance was seen before it.
                if (invoice.isType(InvoiceType.Proforma, TransactionType.Sale)) {
                    if (totalAmount == null) {
                        totalByTax = new LinkedList<>();
                        totalAmount = calculateTotalAmounts(invoice.invoiceRequest.items, totalByTax);
                    }
                    invoices++;
                    logger.info("Found proforma invoice");
                    break chainWalk;

                } else if (!invoice.isInvoiceType(InvoiceType.Advance)) {
                    logger.warn("Found unexpected invoice type ({}), failing", invoice.invoiceRequest.invoiceType);
                    success = false;
                    break chainWalk;
                }

                if (invoice.originalItems == null || invoice.originalItems.isEmpty()) {
                    logger.warn("Invoice {} does not contain originalItems", invoiceId);
                    success = false;
                    break chainWalk;
                }

                // Because the walk runs newest first, the total comes from the newest advance's
                // originalItems. Example: a proforma of 1000, then advances of 300 and 200.
                // Starting at the 200 advance, whose originalItems sum to 1000, gives total 1000,
                // paid 500 and remaining 500.
                if (totalAmount == null) {
                    totalByTax = new LinkedList<>();
                    totalAmount = calculateTotalAmounts(invoice.originalItems, totalByTax);
                }

                boolean isRefund = invoice.isTransactionType(TransactionType.Refund);

                // totalPaid starts at scale 2 and totalTaxPaid at scale 4; BigDecimal addition
                // keeps the larger scale of its operands.
                advanceAmounts.totalPaid = advanceAmounts.totalPaid.add(isRefund ? invoice.invoiceResponse.totalAmount.negate()
                        : invoice.invoiceResponse.totalAmount);
                for (InvoiceResponse.TaxItem taxItem : invoice.invoiceResponse.taxItems) {
                    advanceAmounts.totalTaxPaid = advanceAmounts.totalTaxPaid.add(isRefund ? taxItem.amount.negate() : taxItem.amount);
                }

                for (InvoiceRequest.Item item : invoice.invoiceRequest.items) {
                    boolean found = false;
                    // Each item is grouped by its first label only.
                    String label = item.labels.get(0);

                    for (AdvancePayment advancePayment : advanceAmounts.paidByTax) {
                        if (advancePayment.label.equals(label)) {
                            advancePayment.amount = advancePayment.amount.add(isRefund ? item.totalAmount.negate() : item.totalAmount);
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        AdvancePayment advancePayment = new AdvancePayment();
                        advancePayment.label = label;
                        advancePayment.amount = isRefund ? item.totalAmount.negate() : item.totalAmount;
                        advancePayment.amount = advancePayment.amount.setScale(2, RoundingMode.HALF_UP);
                        advanceAmounts.paidByTax.add(advancePayment);
                    }
                }
                invoiceId = invoice.invoiceRequest.referentDocumentNumber;
                invoices++;

                if (invoices > MAX_INVOICES_IN_CHAIN) {
                    logger.info("Too many invoices in chain, failing");
                    success = false;
                    break chainWalk;
                }

            } while (invoiceId != null);

            logger.info("No previous invoice");

        } catch (IOException e) {
            success = false;
        }

        // A walk can end with success still true and no proforma, when the reference chain simply
        // runs out; these checks still require at least one invoice and a total.
        if (invoices == 0) {
            logger.warn("No invoices found");
            success = false;
        }
        if (totalAmount == null || totalByTax == null) {
            logger.warn("No total amount found");
            success = false;
        }

        if (success) {
            // Remaining per label is that label's total minus its paid amount; labels that were
            // paid but are absent from the totals are left out of the remaining list.
            advanceAmounts.remainingAmount = totalAmount.subtract(advanceAmounts.totalPaid);
            advanceAmounts.remainingAmountByTax = new LinkedList<>();
            for (AdvancePayment total : totalByTax) {
                boolean found = false;
                for (AdvancePayment paid : advanceAmounts.paidByTax) {
                    if (total.label.equals(paid.label)) {
                        AdvancePayment remaining = new AdvancePayment();
                        remaining.label = total.label;
                        remaining.amount = total.amount.subtract(paid.amount);
                        advanceAmounts.remainingAmountByTax.add(remaining);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    AdvancePayment remaining = new AdvancePayment();
                    remaining.label = total.label;
                    remaining.amount = total.amount;
                    advanceAmounts.remainingAmountByTax.add(remaining);
                }
            }
        }

        if (success) {
            logger.info("Successfully calculated advance payments data: {}", Utils.toJson(advanceAmounts));
        } else {
            logger.info("Failed to calculate amount to be paid");
            // Every amount is nulled together, so callers can test any one field to tell failure
            // apart.
            advanceAmounts.totalPaid = null;
            advanceAmounts.totalTaxPaid = null;
            advanceAmounts.paidByTax = null;
            advanceAmounts.remainingAmount = null;
            advanceAmounts.remainingAmountByTax = null;
        }

        return advanceAmounts;
    }

    /**
     * Sums the item totals and adds each item to totalByTax under its first label; totalByTax is
     * filled in place, so callers pass a new list.
     */
    private BigDecimal calculateTotalAmounts(List<InvoiceRequest.Item> items, List<AdvancePayment> totalByTax) {
        BigDecimal totalAmount = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);
        for (InvoiceRequest.Item item : items) {
            totalAmount = totalAmount.add(item.totalAmount);

            boolean found = false;
            String label = item.labels.get(0);
            for (AdvancePayment advancePayment : totalByTax) {
                if (advancePayment.label.equals(label)) {
                    advancePayment.amount = advancePayment.amount.add(item.totalAmount);
                    found = true;
                    break;
                }
            }
            if (!found) {
                AdvancePayment advancePayment = new AdvancePayment();
                advancePayment.label = label;
                advancePayment.amount = item.totalAmount;
                advancePayment.amount = advancePayment.amount.setScale(2, RoundingMode.HALF_UP);
                totalByTax.add(advancePayment);
            }
        }
        return totalAmount;
    }

    /**
     * The walk starts by loading this invoice's own number from storage, so the invoice must
     * already be persisted or the amounts come back null. Invoices that are neither proforma sales
     * nor advances get all fields set to null.
     */
    public void populateAdvancePaymentDataForFinalNormalSaleReceipt(InvoicePrintRequest invoicePrintRequest) {
        AdvanceAmounts advanceAmounts = null;
        if (invoicePrintRequest.isType(InvoiceType.Proforma, TransactionType.Sale) || invoicePrintRequest.isInvoiceType(InvoiceType.Advance)) {
            advanceAmounts = getAmountToBePaid(invoicePrintRequest.invoiceResponse.invoiceNumber);
        }

        invoicePrintRequest.advancePaidTotalAmount = advanceAmounts != null ? advanceAmounts.totalPaid : null;
        invoicePrintRequest.advanceTaxTotalAmount = advanceAmounts != null ? advanceAmounts.totalTaxPaid : null;
        invoicePrintRequest.advancePaidByTax = advanceAmounts != null ? advanceAmounts.paidByTax : null;
        invoicePrintRequest.advanceRemainingAmount = advanceAmounts != null ? advanceAmounts.remainingAmount : null;
        invoicePrintRequest.advanceRemainingByTax = advanceAmounts != null ? advanceAmounts.remainingAmountByTax : null;
    }

    public void populateAdvancePaymentsData(InvoicePrintRequest invoicePrintRequest) {
        String invoiceId = invoicePrintRequest.invoiceResponse.invoiceNumber;
        logger.info("Calculating advance payments data for {}", invoiceId);
        // A refund starts from the document it refers to, so the refund's own amounts are not part
        // of the walk.
        if (invoicePrintRequest.isTransactionType(TransactionType.Refund)) {
            invoiceId = invoicePrintRequest.invoiceRequest.referentDocumentNumber;
            logger.info("Invoice is a refund, starting from {}", invoiceId);
        }

        // getAmountToBePaid never returns null, so the null checks below always take the first
        // branch; on failure the fields still end up null.
        AdvanceAmounts advanceAmounts = getAmountToBePaid(invoiceId);

        invoicePrintRequest.advancePaidTotalAmount = advanceAmounts != null ? advanceAmounts.totalPaid : null;
        invoicePrintRequest.advanceTaxTotalAmount = advanceAmounts != null ? advanceAmounts.totalTaxPaid : null;
        invoicePrintRequest.advancePaidByTax = advanceAmounts != null ? advanceAmounts.paidByTax : null;
        invoicePrintRequest.advanceRemainingAmount = advanceAmounts != null ? advanceAmounts.remainingAmount : null;
        invoicePrintRequest.advanceRemainingByTax = advanceAmounts != null ? advanceAmounts.remainingAmountByTax : null;
    }

    /**
     * Encrypts the JSON with AES-CBC using a fresh random 16-byte IV each time, then stores the IV
     * followed by the ciphertext as Base64. That string is saved through persist like any other
     * object. retrieveEncrypted expects exactly this layout and the same key.
     */
    public void persistEncrypted(String name, String scope, Object obj, SecretKey secretKey) throws Exception {
        byte[] iv = new byte[16];
        SecureRandom prng = new SecureRandom();
        prng.nextBytes(iv);
        Cipher cipherAES = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipherAES.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));

        String json = Utils.toJson(obj);
        byte[] encrypted = cipherAES.doFinal(json.getBytes(StandardCharsets.UTF_8));
        byte[] content = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, content, 0, iv.length);
        System.arraycopy(encrypted, 0, content, iv.length, encrypted.length);

        String encryptedEncoded = Utils.base64encode(content);
        persist(name, scope, encryptedEncoded);
    }

    public <T> T retrieveEncrypted(String name, String scope, Class<T> resultType, SecretKey secretKey) throws Exception {
        String contentEncoded = retrieve(name, scope, String.class);
        byte[] content = Utils.base64decode(contentEncoded);

        byte[] iv = new byte[16];
        // The first 16 bytes are the IV and the rest is ciphertext, matching the layout written by
        // persistEncrypted.
        byte[] encrypted = new byte[content.length - iv.length];
        System.arraycopy(content, 0, iv, 0, iv.length);
        System.arraycopy(content, iv.length, encrypted, 0, encrypted.length);

        Cipher cipherAES = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipherAES.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
        byte[] decrypted = cipherAES.doFinal(encrypted);
        String json = new String(decrypted, StandardCharsets.UTF_8);
        return objectMapper.readValue(json, resultType);
    }

    /**
     * Errors are logged and not thrown, so callers get no signal that the save failed.
     */
    public void persistBusiness(InvoicePrintRequest invoicePrintRequest) {
        try {
            persist(BusinessObject, FinancialScope, new Business(invoicePrintRequest.invoiceResponse));
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    public Business retrieveBusiness() {
        // Returns null when the file is missing or unreadable.
        return retrieve(BusinessObject, FinancialScope, Business.class, null);
    }

    /**
     * Returns a fraction from 0 to 1, not a percentage: 25 GB usable of 100 GB gives 0.25. If the
     * folder does not exist, both sizes are 0 and the result is NaN.
     */
    public double getFreeSpacePercentage() {
        File dataFolder = new File(this.dataFolder);
        return (double) dataFolder.getUsableSpace() / dataFolder.getTotalSpace();
    }

    public boolean exists(String name, String scope) {
        return new File(getFilePath(name, scope)).exists();
    }

    /**
     * Writes obj as JSON through a deflater, replacing any existing file; retrieve reverses this.
     */
    public void persist(String name, String scope, Object obj) throws IOException {
        logger.info("Persisting {}/{}", scope, name);

        File folder = new File(getFolderPath(scope));
        // mkdirs also creates missing parent folders, such as those of the nested efaktura scopes
        // or a new day folder.
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IOException("Unable to create object storage folder: " + folder.getAbsolutePath());
        }
        try (final FileOutputStream fos = new FileOutputStream(getFilePath(name, scope))) {
            try (DeflaterOutputStream dos = new DeflaterOutputStream(fos)) {
                dos.write(Utils.toJsonBytes(obj));
                // Finishing the deflater pushes all compressed bytes into fos before the sync, so
                // the sync covers them.
                dos.finish();
                Utils.syncToDisk(fos);
            }
        }
    }

    /**
     * Writes the bytes as given, without compression, so they must be read back with
     * retrieveBytes, not retrieve.
     */
    public void persistBytes(String name, String scope, byte[] data) throws IOException {
        logger.info("Persisting {}/{}", scope, name);

        File folder = new File(getFolderPath(scope));
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IOException("Unable to create object storage folder: " + folder.getAbsolutePath());
        }
        try (final FileOutputStream fos = new FileOutputStream(getFilePath(name, scope))) {
            fos.write(data);
            fos.flush();
            Utils.syncToDisk(fos);
        }
    }

    /**
     * Inflates and parses a file written by persist; a missing file raises an IOException instead
     * of returning null.
     */
    public <T> T retrieve(String name, String scope, Class<T> resultType) throws IOException {
        logger.info("Retrieving {}/{}", scope, name);

        File file = new File(getFilePath(name, scope));
        if (!file.exists()) {
            throw new IOException("Object " + file.getAbsolutePath() + " does not exist");
        }
        try (final FileInputStream fis = new FileInputStream(file)) {
            try (InflaterInputStream iis = new InflaterInputStream(fis)) {
                return objectMapper.readValue(iis, resultType);
            }
        }
    }

    /**
     * Takes a full path, such as one from getPersistedInvoiceFilename or
     * retrieveAllInvoicesFilenames, and reads it the same way.
     */
    public <T> T retrieve(String filename, Class<T> resultType) throws IOException {
        logger.info("Retrieving {}", filename);

        File file = new File(filename);
        if (!file.exists()) {
            throw new IOException("File " + file.getAbsolutePath() + " does not exist");
        }
        try (final FileInputStream fis = new FileInputStream(file)) {
            try (InflaterInputStream iis = new InflaterInputStream(fis)) {
                return objectMapper.readValue(iis, resultType);
            }
        }
    }

    /**
     * Any failure, parse errors included, returns defaultValue.
     */
    public <T> T retrieve(String name, String scope, Class<T> resultType, T defaultValue) {
        try {
            return retrieve(name, scope, resultType);
        } catch(Exception e) {
            return defaultValue;
        }
    }

    public byte[] retrieveBytes(String name, String scope) throws IOException {
        logger.info("Retrieving {}/{}", scope, name);

        File file = new File(getFilePath(name, scope));
        if (!file.exists()) {
            throw new IOException("Object " + file.getAbsolutePath() + " does not exist");
        }

        return Utils.readAllBytes(file.getAbsolutePath());
    }

    /**
     * Copies the stored file byte for byte, so the copy keeps its stored form and is still
     * deflated when it was written by persist.
     */
    public void copy(String name, String scope, File destination) throws IOException {
        logger.info("Copying {}/{} to {}", scope, name, destination.getAbsolutePath());
        File source = new File(getFilePath(name, scope));
        Utils.copyFile(source, destination);
    }

    /**
     * matchName is a regular expression that must match the whole file name. A missing folder
     * gives an empty list, and the order is whatever listFiles returns.
     */
    public List<String> list(String matchName, String scope) {
        logger.info("List {}/{}", scope, matchName);

        List<String> result = new LinkedList<>();
        File folder = new File(getFolderPath(scope));
        File[] files = folder.listFiles();
        if (files == null) {
            return result;
        }
        for (File f : files) {
            if (f.getName().matches(matchName)) {
                result.add(f.getName());
            }
        }
        return result;
    }

    public void delete(String name, String scope) throws IOException {
        logger.info("Deleting {}/{}", scope, name);

        File file = new File(getFilePath(name, scope));
        if (!file.exists()) {
            throw new IOException("Object " + file.getAbsolutePath() + " does not exist");
        }
        // File.delete returns false instead of throwing, so a failed delete is turned into an
        // exception here.
        if (!file.delete()) {
            throw new IOException("Unable to delete object " + file.getAbsolutePath());
        }
    }

    public boolean isStorageFull() {
        File folder = new File(dataFolder);
        // Critical below 10 MiB usable and warning below 100 MiB, both measured on the data
        // folder's file system.
        return folder.getUsableSpace() < 10L * 1024 * 1024;
    }

    public boolean isStorageAlmostFull() {
        File folder = new File(dataFolder);
        return folder.getUsableSpace() < 100L * 1024 * 1024;
    }

    public boolean isBatteryAlmostEmpty() {
        Integer batteryLevel = context.deviceService.getBatteryLevel();
        // A null or zero level raises no alert; level 20 gives only this warning, and level 10
        // also gives the critical alert.
        return batteryLevel != null && batteryLevel > 0 && batteryLevel < 25;
    }

    public boolean isBatteryEmpty() {
        Integer batteryLevel = context.deviceService.getBatteryLevel();
        return batteryLevel != null && batteryLevel > 0 && batteryLevel < 15;
    }

    /**
     * Also a fraction: 0.75 means three quarters of the space is used.
     */
    public double getStorageUsedPercent() {
        File folder = new File(dataFolder);
        return 1 - (double) folder.getUsableSpace() / folder.getTotalSpace();
    }

    private String getFolderPath(String scope) {
        return dataFolder + File.separator + scope;
    }

    /**
     * A plain string join, with no checks on name or scope.
     */
    private String getFilePath(String name, String scope) {
        return dataFolder + File.separator + scope + File.separator + name;
    }

    private void clearTempFolder() {
        clearTempFolder(new File(context.tempFolder));
    }

    /**
     * Deletes files last modified two or more hours ago and recurses into subfolders, deleting a
     * subfolder only when it reports all its contents removed. Returns false when the folder
     * cannot be listed. The top temp folder itself is never deleted, because the caller ignores
     * the result.
     */
    private boolean clearTempFolder(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return false;
        }
        Date limit = Utils.addHours(new Date(), -2);
        boolean allFilesDeleted = true;
        for (File file : files) {
            if (file.isDirectory()) {
                boolean isEmpty = clearTempFolder(file);
                if (isEmpty) {
                    logger.debug("Deleting temporary folder {}", file.getAbsolutePath());
                    if (!file.delete()) {
                        logger.warn("Unable to delete temporary folder {}", file.getAbsolutePath());
                    }
                } else {
                    allFilesDeleted = false;
                }
            } else {
                Date lastModified = new Date(file.lastModified());
                if (lastModified.compareTo(limit) <= 0) {
                    logger.debug("Deleting temporary file {}", file.getAbsolutePath());
                    if (!file.delete()) {
                        logger.warn("Unable to delete temporary file {}", file.getAbsolutePath());
                    }
                } else {
                    allFilesDeleted = false;
                }
            }
        }
        return allFilesDeleted;
    }

    private void logMemoryStorageStats() {
        double used, total;

        // Heap in use is total heap minus free heap, measured against the maximum heap and shown
        // in MiB.
        used = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        total = Runtime.getRuntime().maxMemory();
        logger.debug("Memory: used {}MB, total {}MB, free {}%",
                String.format("%.2f", used / (1024 * 1024)),
                String.format("%.2f", total / (1024 * 1024)),
                String.format("%.2f", 100 * (1 - (used / total))));

        File folder = new File(dataFolder);
        // Storage uses the same usable-space figures as the alerts and is shown in GiB.
        used = folder.getTotalSpace() - folder.getUsableSpace();
        total = folder.getTotalSpace();
        logger.debug("Storage: used {}GB, total {}GB, free {}%",
                String.format("%.2f", used / (1024 * 1024 * 1024)),
                String.format("%.2f", total / (1024 * 1024 * 1024)),
                String.format("%.2f", 100 * (1 - (used / total))));

        // The battery line is logged only when the device service reports a level.
        Integer batteryLevel = context.deviceService.getBatteryLevel();
        if (batteryLevel != null) {
            logger.debug("Battery: {}%", batteryLevel);
        }
    }
}
