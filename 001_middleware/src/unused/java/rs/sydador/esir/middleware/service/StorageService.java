/*
 * Keeps point-of-sale data as files under one data folder, split into scope subfolders: each
 * invoice as deflate-compressed JSON in a per-day folder, plain-text index and per-day listing
 * lines, JSON financial summaries, and cash transaction records. persistInvoice is the main write
 * path. It stores a trimmed copy of the invoice, appends a line to the day listing and to an index
 * file bucketed by counter / 10000, and for Normal and Advance invoices records a cash transaction
 * and folds the invoice into the running and per-day summaries. Readers work the other way round:
 * they look up an index file to find an invoice's day folder, or scan day listings to apply
 * filters. start launches a thread that checks disk space and battery once a minute and sets
 * alerts; the advance-payment methods walk invoice chains through referentDocumentNumber to total
 * what was paid and what is still owed.
 */
package rs.sydador.esir.middleware.service;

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
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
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
    private static final Logger logger = LoggerFactory.getLogger(StorageService.class);
    /**
     * Scope constants are subfolder names under dataFolder, and object constants are file names
     * inside them, so getFilePath(SummaryObject, FinancialScope) resolves to
     * dataFolder/financial/summary.
     */
    public static final String DeviceScope = "device";
    public static final String InvoiceScope = "invoice";
    public static final String IndexScope = "index";
    public static final String FinancialScope = "financial";
    public static final String SummaryObject = "summary";
    public static final String TokenObject = "token";
    public static final String LicencesObject = "licences";
    public static final String BusinessObject = "business";
    /**
     * Upper bound on the invoices getAmountToBePaid will follow. Once its counter passes this
     * value, the walk stops and the result is reported as a failure, which also ends a chain whose
     * references loop back on themselves.
     */
    private static final int MAX_INVOICES_IN_CHAIN = 100;

    private final String dataFolder;
    private final Context context;
    private final AlertService alertService;
    private final FinancialService financialService;

    /**
     * Set by startWatcherThread and cleared by stop; while it is non-null, a second start only
     * logs an error and launches nothing.
     */
    private Thread watcherThread;

    public StorageService(Context context) {
        this.dataFolder = context.dataFolder;
        this.context = context;
        this.alertService = context.alertService;
        this.financialService = context.financialService;
    }

    /**
     * Returns this so construction and starting can be chained in one expression.
     */
    public StorageService start() {
        startWatcherThread();

        logger.info("Service started");

        return this;
    }

    /**
     * The interrupt wakes the watcher from its sleep, and its InterruptedException handler then
     * leaves the loop. join waits for that exit before the field is cleared, so a later start can
     * create a fresh thread.
     */
    public void stop() {
        try {
            watcherThread.interrupt();
            watcherThread.join();
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
        watcherThread = null;

        logger.info("Service stopped");
    }

    private void startWatcherThread() {
        if (watcherThread != null) {
            logger.error("Watcher thread already running");
            return;
        }

        // Each pass sets four alerts, each with a boolean saying whether it applies. Critical and
        // Warning are separate alerts of the same type: below 10 MiB usable both storage alerts
        // are on, and between 10 and 100 MiB only the warning is on. Battery uses 15 and 25
        // percent in the same way.
        watcherThread = new Thread(() -> {
            logger.debug("Watcher thread started");
            try {
                while (true) {
                    logMemoryStorageStats(dataFolder);

                    alertService.setAlert(new Alert(Alert.Type.StorageFull, Alert.Severity.Critical), isStorageFull());
                    alertService.setAlert(new Alert(Alert.Type.StorageFull, Alert.Severity.Warning), isStorageAlmostFull());

                    alertService.setAlert(new Alert(Alert.Type.BatteryEmpty, Alert.Severity.Critical), isBatteryEmpty());
                    alertService.setAlert(new Alert(Alert.Type.BatteryEmpty, Alert.Severity.Warning), isBatteryAlmostEmpty());

                    // Pause between passes: 1 * 60 * 1000 = 60000 ms, one minute.
                    Thread.sleep(1 * 60 * 1000);
                }
            } catch (InterruptedException e) {
                logger.warn("Interrupted");
            }
        });

        watcherThread.start();
    }

    /**
     * synchronized so that two persistInvoice calls cannot interleave their existence check,
     * listing and index appends, and read-modify-write of the summary files.
     */
    public synchronized void persistInvoice(InvoicePrintRequest invoicePrintRequest) throws IOException {
        final long startTs = System.currentTimeMillis();

        // The day folder comes from the invoice's own sdcDateTime, not the current clock,
        // formatted as yyyyMMdd and placed under the invoice scope.
        String date = new SimpleDateFormat("yyyyMMdd").format(invoicePrintRequest.invoiceResponse.sdcDateTime);
        String fileScope = InvoiceScope + File.separator + date;

        String fileId = invoicePrintRequest.invoiceResponse.invoiceNumber;
        // The invoice number is the file name, so a repeated request with the same number returns
        // before anything is written and no duplicate listing or index line is added.
        if (exists(fileId, fileScope)) {
            logger.warn("Invoice is already persisted");
            return;
        }

        // The JSON round trip makes a deep copy, so clearing fields below does not touch the
        // caller's object. Its full values are still read later for the listing line, cash
        // transactions and summaries. A null result is treated as a write failure.
        InvoicePrintRequest data = Utils.fromJson(Utils.toJson(invoicePrintRequest), InvoicePrintRequest.class);
        if (data == null) {
            logger.error("Error while cloning invoice");
            throw new IOException("Error while cloning invoice");
        }

        // These four response fields are blanked only in the stored copy, so an invoice loaded
        // back through retrieve or retrieveInvoice has them as null.
        data.invoiceResponse.verificationQRCode = null;
        data.invoiceResponse.journal = null;
        data.invoiceResponse.encryptedInternalData = null;
        data.invoiceResponse.signature = null;

        // Per-day listing kept in the index folder. Each line holds invoice number, invoice type,
        // transaction type, ISO-8601 timestamp with offset, and total. getInvoicesMatching splits
        // these lines on commas and reads fields 1, 2 and 4.
        final String invoiceSummaryFileName = getFilePath(date + "-" + SummaryObject, IndexScope);
        final String invoiceSummaryLine = fileId + "," +
                invoicePrintRequest.invoiceRequest.invoiceType + "," +
                invoicePrintRequest.invoiceRequest.transactionType + "," +
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(invoicePrintRequest.invoiceResponse.sdcDateTime) + "," +
                invoicePrintRequest.invoiceResponse.totalAmount +
                System.lineSeparator();

        // Index files hold 10000 counters each: counters 0 to 9999 go to index/0, 10000 to 19999
        // to index/1, and counter 23456 to index/2. Each line maps an invoice number to its day
        // folder, so retrieveInvoice can find a file without knowing the date.
        String indexId = Integer.toString(data.invoiceResponse.totalCounter / 10000);
        String indexFileName = getFilePath(indexId, IndexScope);
        String indexLine = fileId + "," + date + System.lineSeparator();

        // The appends below open files in the index folder directly, and persist only creates its
        // own scope folder, so this one must exist first.
        Utils.ensureFolder(getFolderPath(IndexScope));

        try {
            // invoice
            persist(fileId, fileScope, data);

            // update summary file
            logger.info("Updating invoices summary file {}", invoiceSummaryFileName);
            // Append mode (true) adds one line per invoice; Utils.syncToDisk is called on the
            // stream before it closes.
            try (FileOutputStream fos = new FileOutputStream(invoiceSummaryFileName, true)) {
                fos.write(invoiceSummaryLine.getBytes(StandardCharsets.UTF_8));
                Utils.syncToDisk(fos);
            }

            // update index file
            logger.info("Updating invoices index file {}", indexFileName);
            try (FileOutputStream fos = new FileOutputStream(indexFileName, true)) {
                fos.write(indexLine.getBytes(StandardCharsets.UTF_8));
                Utils.syncToDisk(fos);
            }

            // Only Normal and Advance invoices move cash and summaries; every other invoice type
            // stops after the listing and index lines.
            if (invoicePrintRequest.isInvoiceType(InvoiceType.Normal, InvoiceType.Advance)) {
                createCashTransactions(invoicePrintRequest);

                updateSummaryFiles(invoicePrintRequest);
            }

            logger.info("Persisting invoice executed in {}ms", (System.currentTimeMillis() - startTs));
        }
        catch (IOException e) {
            logger.error("Exception: {}", e.toString());
            // delete throws when the file was never written; that is swallowed so the original
            // exception is the one rethrown.
            try { delete(fileId, fileScope); } catch (Exception ignored) { }
            throw e;
        }
    }

    /**
     * Starts a fresh running summary dated now but carries totalCash over, so cash on hand
     * survives the reset; a null old total becomes zero.
     */
    public void resetSummary() throws IOException {
        logger.info("Resetting current summary");
        Summary oldSummary = retrieveSummary();
        Summary summary = Summary.initialize(new Date());
        summary.totalCash = oldSummary.totalCash != null ? oldSummary.totalCash : BigDecimal.ZERO;
        persistSummary(summary);
    }

    /**
     * Overwrites the given day's summary file with an empty summary. Unlike resetSummary, it keeps
     * no cash total, and the new summary is initialized with the current time rather than the
     * given date.
     */
    public void resetSummaryForDate(Date date) throws IOException {
        logger.info("Resetting summary for date: {}", date);
        String prefix = new SimpleDateFormat("yyyyMMdd").format(date) + "-";
        String summaryFileName = getFilePath(prefix + SummaryObject, FinancialScope);
        Summary summary = Summary.initialize(new Date());
        persistSummaryForDate(summaryFileName, summary);
    }

    /**
     * Read-modify-write of one summary file. retrieveSummaryForDate loads it, or creates it if
     * missing; financialService applies the invoice; the whole summary is then written back.
     */
    private void updateSummaryForDate(String summaryFileName, InvoicePrintRequest invoicePrintRequest) throws IOException {
        logger.info("Updating summary file {}", summaryFileName);
        Summary summary = retrieveSummaryForDate(summaryFileName, invoicePrintRequest.invoiceResponse.sdcDateTime);
        financialService.updateSummary(summary, invoicePrintRequest);
        persistSummaryForDate(summaryFileName, summary);
    }

    private void updateSummary(InvoicePrintRequest invoicePrintRequest) throws IOException {
        updateSummaryForDate(getFilePath(SummaryObject, FinancialScope), invoicePrintRequest);
    }

    /**
     * With both dates set, per-day summaries are merged, stepping one calendar day from fromDate
     * while the current date is not after toDate, and the total is then sorted. Equal dates return
     * that day's summary directly, and a missing date returns the running summary. For example,
     * days 1 to 3 at the same time of day merge three day files.
     */
    public Summary retrieveSummaryForPeriod(Date fromDate, Date toDate) throws IOException {
        if ((fromDate != null) && (toDate != null)) {
            if (fromDate.equals(toDate)) {
                return retrieveSummaryForDate(fromDate);
            }
            else {
                Summary totalSummary = Summary.initialize(fromDate);
                Date currentDate = fromDate;
                while (currentDate.compareTo(toDate) <= 0) {
                    // Reading a day that has no file also creates an empty file for that day, as a
                    // side effect of retrieveSummaryForDate.
                    financialService.updateTotalSummary(totalSummary, retrieveSummaryForDate(currentDate));

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(currentDate);
                    calendar.add(Calendar.DATE, 1);
                    currentDate = calendar.getTime();
                }

                financialService.sortSummary(totalSummary);
                return totalSummary;
            }
        }
        else {
            return retrieveSummary();
        }
    }

    /**
     * A null date gives an empty prefix, which selects the running summary financial/summary; any
     * other date selects financial/yyyyMMdd-summary.
     */
    public Summary retrieveSummaryForDate(Date date) throws IOException {
        String prefix = date != null ? new SimpleDateFormat("yyyyMMdd").format(date) + "-" : "";
        String summaryFileName = getFilePath(prefix + SummaryObject, FinancialScope);
        return retrieveSummaryForDate(summaryFileName, date);
    }

    public Summary retrieveSummary() throws IOException {
        return retrieveSummaryForDate(null);
    }

    /**
     * Returns the initialized summary when the file is missing, writing it so later reads find it,
     * or when parsing fails, without writing, so the unreadable file stays. Files that lack
     * totalByArticleAdvance get an empty list.
     */
    private Summary retrieveSummaryForDate(String summaryFileName, Date date) throws IOException {
        logger.debug("Retrieving summary file {}", summaryFileName);
        Summary summary = Summary.initialize(date);
        File summaryFile = new File(summaryFileName);
        if (summaryFile.exists()) {
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                summary = objectMapper.readValue(summaryFile, Summary.class);
                if (summary.totalByArticleAdvance == null) {
                    summary.totalByArticleAdvance = new LinkedList<>();
                }
            } catch (Exception e) {
                logger.error("Exception while deserializing summary file: {}", e.toString());
            }
        }
        else {
            logger.debug("Summary file {} does not exist, creating new file", summaryFileName);
            persistSummaryForDate(summaryFileName, summary);
        }
        return summary;
    }

    /**
     * Truncates and rewrites the whole file with the summary's JSON. Unlike persist, nothing is
     * compressed, so summary files are plain JSON.
     */
    private void persistSummaryForDate(String summaryFileName, Summary summary) throws IOException {
        Utils.ensureFolder(getFolderPath(FinancialScope));
        logger.debug("Persisting summary file {}", summaryFileName);
        try (FileOutputStream fos = new FileOutputStream(summaryFileName)) {
            fos.write(Utils.toJsonBytes(summary));
            Utils.syncToDisk(fos);
        }
    }

    private void persistSummary(Summary summary) throws IOException {
        persistSummaryForDate(getFilePath(SummaryObject, FinancialScope), summary);
    }

    /**
     * Probes index/0, index/1 and so on until one is missing, then steps back to the last that
     * exists. If index/1 and index/2 exist as well, the probe of index/3 fails and id becomes 2.
     * If index/0 is absent, id becomes -1 and null is returned.
     */
    public InvoicePrintRequest retrieveLastInvoice() throws IOException {
        int id = 0;
        while (true) {
            String indexId = Integer.toString(id);
            String indexFileName = getFilePath(indexId, IndexScope);
            File indexFile = new File(indexFileName);
            if (indexFile.exists()) {
                id++;
            }
            else {
                id--;
                break;
            }
        }
        if (id < 0) {
            return null;
        }
        String indexId = Integer.toString(id);
        String indexFileName = getFilePath(indexId, IndexScope);
        try (FileReader fr = new FileReader(indexFileName)) {
            String invoiceId = null;
            String date = null;
            try (BufferedReader br = new BufferedReader(fr)) {
                String line;
                while ((line = br.readLine()) != null) {
                    // Lines that do not split into exactly two fields are skipped. Each valid line
                    // overwrites the previous values, so the last valid line in the file wins.
                    String[] parts = line.split(",");
                    if (parts.length != 2) {
                        continue;
                    }
                    invoiceId = parts[0];
                    date = parts[1];
                }
            }
            if (date == null) {
                logger.warn("No invoice found in index file {}", indexFileName);
                return null;
            }
            String scope = InvoiceScope + File.separator + date;
            return retrieve(invoiceId, scope, InvoicePrintRequest.class);
        }
        catch (FileNotFoundException e) {
            logger.warn("Index file {} does not exist", indexFileName);
            return null;
        }
    }

    /**
     * Accepts an id of two or three dash-separated parts; other shapes return null. The counter is
     * reparsed as an int, so leading zeros drop out of fileId: "AB-CD-0057" gives uid "AB-CD",
     * counter 57, fileId "AB-CD-57" and index/0. A non-numeric counter throws
     * NumberFormatException.
     */
    public InvoicePrintRequest retrieveInvoice(String invoiceId) throws IOException {
        String[] parts = invoiceId.split("-");
        if (parts.length != 2 && parts.length != 3) {
            return null;
        }
        String uid = parts.length == 2 ? parts[0] : parts[0] + "-" + parts[1];
        int id = Integer.parseInt(parts.length == 2 ? parts[1] : parts[2]);
        String indexId = Integer.toString(id / 10000);
        String indexFileName = getFilePath(indexId, IndexScope);
        String fileId = uid + "-" + id;
        String date = null;
        File indexFile = new File(indexFileName);
        try (FileReader fr = new FileReader(indexFile)) {
            try (BufferedReader br = new BufferedReader(fr)) {
                String line;
                while ((line = br.readLine()) != null) {
                    parts = line.split(",");
                    // Exact string match on the first field; the first matching line wins.
                    if (parts.length == 2 && parts[0].equals(fileId)) {
                        date = parts[1];
                        break;
                    }
                }
            }
        }
        catch (FileNotFoundException e) {
            logger.warn("Index file {} does not exist", indexFileName);
            return null;
        }
        if (date == null) {
            logger.warn("Invoice {} not found in index file {}", id, indexFileName);
            return null;
        }
        String scope = InvoiceScope + File.separator + date;
        return retrieve(fileId, scope, InvoicePrintRequest.class);
    }

    /**
     * Expects a yyyyMMdd day string. The File is returned whether or not it exists, so callers
     * must check.
     */
    public File getInvoicesByDateSummaryFile(String date) {
        String summaryFileName = getFilePath(date + "-" + SummaryObject, IndexScope);
        return new File(summaryFileName);
    }

    public File getInvoicesByDateSummaryFile(Date date) {
        return getInvoicesByDateSummaryFile(new SimpleDateFormat("yyyyMMdd").format(date));
    }

    /**
     * Returns raw listing lines from fromDate through toDate, or an empty list unless both dates
     * are set. Amount bounds are inclusive, and any null filter field means no restriction on that
     * field. An unreadable day is logged and skipped rather than failing the whole search.
     */
    public List<String> getInvoicesMatching(TransactionsFilter transactionsFilter) {
        List<String> result = new LinkedList<>();

        if ((transactionsFilter.fromDate != null) && (transactionsFilter.toDate != null)) {
            Date currentDate = transactionsFilter.fromDate;
            while (currentDate.compareTo(transactionsFilter.toDate) <= 0) {
                File summaryFile = context.storageService.getInvoicesByDateSummaryFile(currentDate);
                if (!summaryFile.exists()) {
                    currentDate = Utils.addDays(currentDate, 1);
                    continue;
                }
                try {
                    List<String> lines = Utils.readAllLines(summaryFile.getPath());
                    for (String line : lines) {
                        String[] parts = line.split(",");
                        String invoiceType = parts[1];
                        String transactionType = parts[2];
                        BigDecimal amount = new BigDecimal(parts[4]);
                        // Amounts are compared as BigDecimal: with amountFrom 100 and amountTo
                        // 500, totals of 100 and 500 pass and 99.99 is skipped.
                        if (((transactionsFilter.amountFrom != null) && amount.compareTo(transactionsFilter.amountFrom) < 0) ||
                                ((transactionsFilter.amountTo != null) && amount.compareTo(transactionsFilter.amountTo) > 0)) {
                            continue;
                        }
                        if (transactionsFilter.invoiceTypes != null) {
                            boolean found = false;
                            for (InvoiceType it : transactionsFilter.invoiceTypes) {
                                // Matches the enum's toString against the type text stored in the
                                // listing line.
                                if (it.toString().equals(invoiceType)) {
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
                                if (tt.toString().equals(transactionType)) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                continue;
                            }
                        }
                        result.add(line);
                    }
                } catch (IOException e) {
                    logger.warn("Exception: {}", e.toString());
                }
                // The day advances here and in the missing-file branch above, so every path
                // through the loop moves forward.
                currentDate = Utils.addDays(currentDate, 1);
            }
        }

        return result;
    }

    /**
     * Both summaries receive a clone whose cash payment is reduced by the remaining amount, so
     * unpaid money is not counted as cash. For example, a cash payment of 300 with 200 remaining
     * is seen as cash 100. The flag passed is the negation of isFinal(), and the caller's invoice
     * is left unchanged.
     */
    private void updateSummaryFiles(InvoicePrintRequest invoicePrintRequest) throws IOException {
        String date = new SimpleDateFormat("yyyyMMdd").format(invoicePrintRequest.invoiceResponse.sdcDateTime);
        String summaryByDateFileName = getFilePath(date + "-" + SummaryObject, FinancialScope);

        BigDecimal remainingAmount = invoicePrintRequest.calculateRemainingAmount(!invoicePrintRequest.isFinal());
        InvoicePrintRequest tmpInvoicePrintRequest = Utils.clone(invoicePrintRequest);
        subtractRemainingAmountFromCashPayment(tmpInvoicePrintRequest, remainingAmount);

        // total summary
        updateSummary(tmpInvoicePrintRequest);
        // summary by date
        updateSummaryForDate(summaryByDateFileName, tmpInvoicePrintRequest);
    }

    /**
     * Adjusts only the first Cash payment. If there is none, a Cash payment equal to the negated
     * remaining amount is appended: with 50 remaining and a card-only invoice, a Cash entry of -50
     * is added.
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

    /**
     * Net cash movement. For a sale, it is the sum of cash payments minus the remaining amount;
     * for other transaction types, it is minus the cash payments. For example, sale cash 1000 with
     * 200 remaining gives 800, and refund cash 300 gives -300. A net of zero records nothing, and
     * final refunds are skipped entirely.
     */
    private void createCashTransactions(InvoicePrintRequest invoicePrintRequest) throws IOException {
        if (invoicePrintRequest.isFinalRefund()) {
            return;
        }
        InvoiceRequest invoiceRequest = invoicePrintRequest.invoiceRequest;
        InvoiceResponse invoiceResponse = invoicePrintRequest.invoiceResponse;
        BigDecimal remainingAmount = invoicePrintRequest.calculateRemainingAmount();
        boolean isSaleTransaction = invoiceRequest.isTransactionType(TransactionType.Sale);
        BigDecimal cashAmount = isSaleTransaction ? remainingAmount.negate() : BigDecimal.ZERO;
        for (InvoiceRequest.Payment payment : invoiceRequest.payment) {
            if (payment.parsePaymentType() == PaymentType.Cash) {
                cashAmount = cashAmount.add(isSaleTransaction ? payment.amount : payment.amount.negate());
            }
        }
        if (cashAmount.compareTo(BigDecimal.ZERO) != 0) {
            // The transaction's invoice id is built from signedBy and totalCounter, not taken from
            // invoiceNumber.
            String invoiceId = invoicePrintRequest.invoiceResponse.signedBy + "-" + invoicePrintRequest.invoiceResponse.totalCounter;
            persistCashTransaction(invoiceResponse.sdcDateTime,
                    isSaleTransaction ? CashTransaction.Type.Sale : CashTransaction.Type.Refund,
                    invoiceId, invoiceRequest.cashier, cashAmount);
        }
    }

    /**
     * Stores the record under financial/yyyyMMdd for the transaction's date, named by the current
     * time in milliseconds. The amount is then added to totalCash in the running summary, which
     * must already be non-null.
     */
    public void persistCashTransaction(Date date, CashTransaction.Type type, String invoiceId, String cashier, BigDecimal amount) throws IOException {
        CashTransaction cashTransaction = new CashTransaction(date, type, invoiceId, cashier, amount);
        String dateString = new SimpleDateFormat("yyyyMMdd").format(date);
        String fileScope = FinancialScope + File.separator + dateString;
        String fileId = Long.toString(new Date().getTime());
        persist(fileId, fileScope, cashTransaction);

        Summary summary = retrieveSummary();
        summary.totalCash = summary.totalCash.add(amount);
        persistSummary(summary);
    }

    /**
     * Starts at invoiceId and follows referentDocumentNumber backwards. Each Advance adds its
     * totals, negated for refunds, into totalPaid, totalTaxPaid and per-label paidByTax. The walk
     * stops at a Proforma Sale, a null reference, a load error, an unexpected type or 100
     * invoices. The grand total comes from the first invoice that supplies items: the newest
     * advance's originalItems, or the proforma's items.
     */
    public AdvanceAmounts getAmountToBePaid(String invoiceId) {
        AdvanceAmounts advanceAmounts = new AdvanceAmounts();
        BigDecimal totalAmount = null;
        List<AdvancePayment> totalByTax = null;
        int invoices = 0;
        boolean success = true;

        logger.info("Calculating amount to be paid for {}", invoiceId);

        // Scales are fixed at 2 for amounts and 4 for tax; the rounding mode has no effect on
        // zero.
        advanceAmounts.totalPaid = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);
        advanceAmounts.totalTaxPaid = BigDecimal.ZERO.setScale(4, RoundingMode.HALF_UP);
        advanceAmounts.paidByTax = new LinkedList<>();

        do {
            try {
                logger.info("Loading invoice {}", invoiceId);
                InvoicePrintRequest invoice = retrieveInvoice(invoiceId);
                if (invoice == null) {
                    logger.warn("Failed to load invoice");
                    success = false;
                    break;
                }

                // A Proforma Sale ends the chain. Its items give the totals only if no advance has
                // already set them.
                if (invoice.isType(InvoiceType.Proforma, TransactionType.Sale)) {
                    if (totalAmount == null) {
                        totalByTax = new LinkedList<>();
                        totalAmount = calculateTotalAmounts(invoice.invoiceRequest.items, totalByTax);
                    }
                    invoices++;
                    logger.info("Found proforma invoice");
                    break;
                }

                if (!invoice.isInvoiceType(InvoiceType.Advance)) {
                    logger.warn("Found unexpected invoice type ({}), failing", invoice.invoiceRequest.invoiceType);
                    success = false;
                    break;
                }

                if ((invoice.originalItems == null) || invoice.originalItems.isEmpty()) {
                    logger.warn("Invoice {} does not contain originalItems", invoiceId);
                    success = false;
                    break;
                }

                // Only the first advance reached, the newest in the chain, sets the grand total
                // from its originalItems; older ones only add payments.
                if (totalAmount == null) {
                    totalByTax = new LinkedList<>();
                    totalAmount = calculateTotalAmounts(invoice.originalItems, totalByTax);
                }

                boolean isRefund = invoice.isTransactionType(TransactionType.Refund);
                advanceAmounts.totalPaid = advanceAmounts.totalPaid.add(isRefund ? invoice.invoiceResponse.totalAmount.negate() : invoice.invoiceResponse.totalAmount);
                for (InvoiceResponse.TaxItem taxItem : invoice.invoiceResponse.taxItems) {
                    advanceAmounts.totalTaxPaid = advanceAmounts.totalTaxPaid.add(isRefund ? taxItem.amount.negate() : taxItem.amount);
                }
                for (InvoiceRequest.Item item : invoice.invoiceRequest.items) {
                    boolean found = false;
                    // Items are grouped by their first label only, so each item needs at least one
                    // label. For example, items A 100, A 50 and B 20 give A 150 and B 20.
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
                        // Only newly created entries are set to scale 2. Later additions keep
                        // BigDecimal's scale rule, which uses the larger scale of the two
                        // operands.
                        advancePayment.amount = advancePayment.amount.setScale(2, RoundingMode.HALF_UP);
                        advanceAmounts.paidByTax.add(advancePayment);
                    }
                }

                invoiceId = invoice.invoiceRequest.referentDocumentNumber;
                // The count goes up before the check, so the 101st invoice in the chain makes the
                // walk fail.
                if (++invoices > MAX_INVOICES_IN_CHAIN) {
                    logger.info("Too many invoices in chain, failing");
                    success = false;
                    break;
                }
            } catch (IOException e) {
                success = false;
                break;
            }
        } while (invoiceId != null);

        // A null id here means the last advance had no reference. success stays true, so a chain
        // of advances with no proforma still produces a result.
        if (invoiceId == null) {
            logger.info("No previous invoice");
        }

        // Zero only when the very first lookup failed or threw, since every other path increments
        // the count.
        if (invoices == 0) {
            logger.warn("No invoices found");
            success = false;
        }

        if ((totalAmount == null) || (totalByTax == null)) {
            logger.warn("No total amount found");
            success = false;
        }

        // Remaining is computed per label from the totals. For example, totals A 200 and B 100
        // with A 150 paid give A 50 and B 100. Labels that were paid but are absent from the
        // totals do not appear in remainingAmountByTax.
        if (success) {
            advanceAmounts.remainingAmount = totalAmount.subtract(advanceAmounts.totalPaid);
            advanceAmounts.remainingAmountByTax = new LinkedList<>();
            for (AdvancePayment total : totalByTax) {
                boolean found = false;
                for (AdvancePayment paid : advanceAmounts.paidByTax) {
                    if (!total.label.equals(paid.label)) {
                        continue;
                    }
                    AdvancePayment remaining = new AdvancePayment();
                    remaining.label = total.label;
                    remaining.amount = total.amount.subtract(paid.amount);
                    advanceAmounts.remainingAmountByTax.add(remaining);
                    found = true;
                    break;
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
        }
        else {
            logger.info("Failed to calculate amount to be paid");
            advanceAmounts.totalPaid = null;
            advanceAmounts.totalTaxPaid = null;
            advanceAmounts.paidByTax = null;
            advanceAmounts.remainingAmount = null;
            advanceAmounts.remainingAmountByTax = null;
        }

        return advanceAmounts;
    }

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
     * Invoices that are neither Proforma Sale nor Advance get every advance field cleared. Others
     * are computed from their own invoice number, which retrieveInvoice can only find once the
     * invoice has been persisted and indexed.
     */
    public void populateAdvancePaymentDataForFinalNormalSaleReceipt(InvoicePrintRequest invoicePrintRequest) {
        if (!invoicePrintRequest.isType(InvoiceType.Proforma, TransactionType.Sale) && !invoicePrintRequest.isInvoiceType(InvoiceType.Advance)) {
            invoicePrintRequest.advancePaidTotalAmount = null;
            invoicePrintRequest.advanceTaxTotalAmount = null;
            invoicePrintRequest.advancePaidByTax = null;
            invoicePrintRequest.advanceRemainingAmount = null;
            invoicePrintRequest.advanceRemainingByTax = null;
        }
        else {
            AdvanceAmounts advanceAmounts = getAmountToBePaid(invoicePrintRequest.invoiceResponse.invoiceNumber);
            invoicePrintRequest.advancePaidTotalAmount = advanceAmounts.totalPaid;
            invoicePrintRequest.advanceTaxTotalAmount = advanceAmounts.totalTaxPaid;
            invoicePrintRequest.advancePaidByTax = advanceAmounts.paidByTax;
            invoicePrintRequest.advanceRemainingAmount = advanceAmounts.remainingAmount;
            invoicePrintRequest.advanceRemainingByTax = advanceAmounts.remainingAmountByTax;
        }
    }

    /**
     * Always computes, unlike the method above. A refund starts from its referenced document, so
     * the refund itself is not added into the amounts paid.
     */
    public void populateAdvancePaymentsData(InvoicePrintRequest invoicePrintRequest) {
        String invoiceId = invoicePrintRequest.invoiceResponse.invoiceNumber;
        logger.info("Calculating advance payments data for {}", invoiceId);

        // refund receipt?
        if (invoicePrintRequest.isTransactionType(TransactionType.Refund)) {
            // start from previous invoice
            invoiceId = invoicePrintRequest.invoiceRequest.referentDocumentNumber;
            logger.info("Invoice is a refund, starting from {}", invoiceId);
        }

        AdvanceAmounts advanceAmounts = getAmountToBePaid(invoiceId);
        invoicePrintRequest.advancePaidTotalAmount = advanceAmounts.totalPaid;
        invoicePrintRequest.advanceTaxTotalAmount = advanceAmounts.totalTaxPaid;
        invoicePrintRequest.advancePaidByTax = advanceAmounts.paidByTax;
        invoicePrintRequest.advanceRemainingAmount = advanceAmounts.remainingAmount;
        invoicePrintRequest.advanceRemainingByTax = advanceAmounts.remainingAmountByTax;
    }

    /**
     * The stored value is a Base64 string of a fresh 16-byte random IV followed by the
     * AES/CBC/PKCS5Padding ciphertext of the object's JSON. persist then writes that string as
     * compressed JSON. Because the IV is new each time, the same object encrypts differently on
     * every call.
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

    /**
     * Reverses persistEncrypted: it decodes the stored string, takes the first 16 bytes as the IV
     * and the rest as ciphertext. A wrong key or altered bytes make doFinal throw, usually a
     * padding error.
     */
    public <T> T retrieveEncrypted(String name, String scope, Class<T> resultType, SecretKey secretKey) throws Exception {
        String contentEncoded = retrieve(name, scope, String.class);

        byte[] content = Utils.base64decode(contentEncoded);
        byte[] iv = new byte[16];
        byte[] encrypted = new byte[content.length - iv.length];

        System.arraycopy(content, 0, iv, 0, iv.length);
        System.arraycopy(content, iv.length, encrypted, 0, encrypted.length);

        Cipher cipherAES = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipherAES.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
        byte[] decrypted = cipherAES.doFinal(encrypted);
        String json = new String(decrypted, StandardCharsets.UTF_8);

        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.readValue(json, resultType);
    }

    /**
     * Errors are only logged, so the caller never learns whether the business record was written.
     */
    public void persistBusiness(InvoicePrintRequest invoicePrintRequest) {
        try {
            persist(BusinessObject, FinancialScope, new Business(invoicePrintRequest.invoiceResponse));
        }
        catch (Exception e) {
            logger.error("Exception: {}", e.toString());
        }
    }

    /**
     * Returns null when the record is missing or cannot be read, through the default-value
     * overload of retrieve.
     */
    public Business retrieveBusiness() {
        return retrieve(BusinessObject, FinancialScope, Business.class, null);
    }

    /**
     * Gives a fraction from 0 to 1, not a percentage: 25 GB usable out of 100 GB returns 0.25.
     */
    public double getFreeSpacePercentage() {
        File dataFolder = new File(this.dataFolder);
        return (double) dataFolder.getUsableSpace() / dataFolder.getTotalSpace();
    }

    public boolean exists(String name, String scope) {
        return new File(getFilePath(name, scope)).exists();
    }

    /**
     * Creates the scope folder and any parents if needed, then overwrites the file with
     * deflate-compressed JSON. finish pushes all compressed bytes into fos before Utils.syncToDisk
     * is called on it.
     */
    public void persist(String name, String scope, Object obj) throws IOException {
        logger.info("Persisting {}/{}", scope, name);

        File folder = new File(getFolderPath(scope));
        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                throw new IOException("Unable to create object storage folder: " + folder.getAbsolutePath());
            }
        }

        try (FileOutputStream fos = new FileOutputStream(getFilePath(name, scope))) {
            try (DeflaterOutputStream dos = new DeflaterOutputStream(fos)) {
                dos.write(Utils.toJsonBytes(obj));
                dos.finish();
                Utils.syncToDisk(fos);
            }
        }
    }

    /**
     * A missing file raises IOException rather than returning null. The file is read through
     * inflate into a new ObjectMapper for the requested type.
     */
    public <T> T retrieve(String name, String scope, Class<T> resultType) throws IOException {
        logger.info("Retrieving {}/{}", scope, name);

        File file = new File(getFilePath(name, scope));
        if (!file.exists()) {
            throw new IOException("Object " + file.getAbsolutePath() + " does not exist");
        }
        try (FileInputStream fis = new FileInputStream(file)) {
            try (InflaterInputStream iis = new InflaterInputStream(fis)) {
                ObjectMapper objectMapper = new ObjectMapper();
                return objectMapper.readValue(iis, resultType);
            }
        }
    }

    /**
     * Any exception, including a missing file or a parse error, is logged and turned into
     * defaultValue.
     */
    public <T> T retrieve(String name, String scope, Class<T> resultType, T defaultValue) {
        try {
            return retrieve(name, scope, resultType);
        }
        catch (Exception e) {
            logger.warn("Exception: {}", e.toString());
            return defaultValue;
        }
    }

    public void copy(String name, String scope, File destination) throws IOException {
        logger.info("Copying {}/{} to {}", scope, name, destination.getAbsolutePath());

        File source = new File(getFilePath(name, scope));
        Utils.copyFile(source, destination);
    }

    /**
     * matchName is a regular expression that must match the whole file name, as String.matches
     * requires. The text after the last dot is removed unless the dot is the first or last
     * character: "report.json" gives "report", and ".cfg" stays as it is. A missing folder gives
     * an empty list.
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
                String name = f.getName();
                int pos = name.lastIndexOf(".");
                if (pos > 0 && pos < (name.length() - 1)) {
                    name = name.substring(0, pos);
                }
                result.add(name);
            }
        }

        return result;
    }

    /**
     * Throws for a missing file as well as for one that cannot be deleted, so callers that only
     * want the file gone must catch it.
     */
    public void delete(String name, String scope) throws IOException {
        logger.info("Deleting {}/{}", scope, name);

        File file = new File(getFilePath(name, scope));
        if (!file.exists()) {
            throw new IOException("Object " + file.getAbsolutePath() + " does not exist");
        }
        if (!file.delete()) {
            throw new IOException("Unable to delete object " + file.getAbsolutePath());
        }
    }

    /**
     * The threshold is 10 * 1024 * 1024 = 10485760 bytes; isStorageAlmostFull uses 104857600 bytes
     * (100 MiB).
     */
    public boolean isStorageFull() {
        File folder = new File(dataFolder);
        return (folder.getUsableSpace() < (10 * 1024 * 1024));
    }

    public boolean isStorageAlmostFull() {
        File folder = new File(dataFolder);
        return (folder.getUsableSpace() < (100 * 1024 * 1024));
    }

    /**
     * A null or zero level never raises an alert. Below 15 both this check and isBatteryEmpty are
     * true, so warning and critical are set together.
     */
    public boolean isBatteryAlmostEmpty() {
        Integer batteryLevel = context.deviceService.getBatteryLevel();
        return ((batteryLevel != null) && (batteryLevel > 0) && (batteryLevel < 25));
    }

    public boolean isBatteryEmpty() {
        Integer batteryLevel = context.deviceService.getBatteryLevel();
        return ((batteryLevel != null) && (batteryLevel > 0) && (batteryLevel < 15));
    }

    /**
     * Complement of getFreeSpacePercentage, also a fraction from 0 to 1.
     */
    public double getStorageUsedPercent() {
        File folder = new File(dataFolder);
        return 1 - ((double) folder.getUsableSpace() / folder.getTotalSpace());
    }

    private String getFolderPath(String scope) {
        return dataFolder + File.separator + scope;
    }

    /**
     * The name is joined as given, so names such as "yyyyMMdd-summary" or invoice numbers become
     * plain file names in the scope folder.
     */
    private String getFilePath(String name, String scope) {
        return dataFolder + File.separator + scope + File.separator + name;
    }

    /**
     * Heap in use is totalMemory minus freeMemory, measured against maxMemory. Disk use is total
     * minus usable space. Dividing by 1024 * 1024 * 1024 = 1073741824 still fits in an int, and
     * dividing by it turns bytes into GB.
     */
    private void logMemoryStorageStats(String rootFolder) {
        double used = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        double total = Runtime.getRuntime().maxMemory();
        logger.debug("Memory: used {}MB, total {}MB, free {}%",
                String.format("%.2f", used / (1024 * 1024)),
                String.format("%.2f", total / (1024 * 1024)),
                String.format("%.2f", (1 - (used / total)) * 100));

        File folder = new File(rootFolder);
        used = folder.getTotalSpace() - folder.getUsableSpace();
        total = folder.getTotalSpace();
        logger.debug("Storage: used {}GB, total {}GB, free {}%",
                String.format("%.2f", used / (1024 * 1024 * 1024)),
                String.format("%.2f", total / (1024 * 1024 * 1024)),
                String.format("%.2f", (1 - (used / total)) * 100));

        Integer batteryLevel = context.deviceService.getBatteryLevel();
        if (batteryLevel != null) {
            logger.debug("Battery: {}%", batteryLevel);
        }
    }
}
