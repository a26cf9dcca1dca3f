/*
 * Runs card-payment transactions on a payment terminal, one at a time, and reports each step as an
 * EftPosResult. Before each request, initialize() builds or rebuilds the device and protocol
 * objects from the current settings. A successful request stores activeTransaction, and result()
 * or cancel() later ends it. Callers poll result() or the timed result(long) until a response
 * arrives, the transaction expires or the wait times out. When a response is read and internal
 * printing is enabled, the response is printed in one of three receipt formats. Transaction ids
 * are persisted through the storage service so they keep counting up across restarts.
 */
package rs.sydador.esir.middleware.service;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.eftpos.EftPos;
import rs.sydador.esir.middleware.eftpos.EftPosException;
import rs.sydador.esir.middleware.eftpos.EftPosFactory;
import rs.sydador.esir.middleware.eftpos.protocol.EftPosProtocol;
import rs.sydador.esir.middleware.eftpos.protocol.EftPosProtocol.Response;
import rs.sydador.esir.middleware.eftpos.protocol.EftPosProtocol.Slip;
import rs.sydador.esir.middleware.eftpos.protocol.EftPosProtocol.TransactionType;
import rs.sydador.esir.middleware.eftpos.protocol.EftPosProtocolFactory;
import rs.sydador.esir.middleware.model.pos.EftPosResult;
import rs.sydador.esir.middleware.model.pos.StatusCode;
import rs.sydador.esir.middleware.printer.Printer;
import rs.sydador.esir.middleware.printer.PrinterException;
import rs.sydador.esir.middleware.printer.PrinterFactory;
import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.Utils;

public class EftPosService {
    private static final Logger logger = LoggerFactory.getLogger(EftPosService.class);
    /**
     * A transaction older than this (180000 ms, i.e. three minutes) counts as expired and no
     * longer blocks new requests.
     */
    public static final int TRANSACTION_TIMEOUT_MS = 180000;

    private final Context context;
    private final ConfigService configService;
    private final StorageService storageService;
    private EftPos eftPos;
    private EftPosProtocol eftPosProtocol;
    private String eftPosDeviceName;
    private String eftPosProtocolName;
    /**
     * Last id handed out, cached from storage. It is null after start() until the first request
     * reads it back from storage.
     */
    private Integer transactionId;
    /**
     * The single transaction sent to the terminal and still waiting for its response. It is null
     * when idle. Any call that resets the device also clears it.
     */
    private Transaction activeTransaction;

    /**
     * Records which request is outstanding and when it began, so expiry can be measured from
     * startedTs.
     */
    static class Transaction {
        int transactionId;
        TransactionType transactionType;
        long startedTs;

        Transaction(int transactionId, TransactionType transactionType) {
            this.transactionId = transactionId;
            this.transactionType = transactionType;
            this.startedTs = System.currentTimeMillis();
        }
    }

    public EftPosService(Context context) {
        this.context = context;
        this.configService = context.configService;
        this.storageService = context.storageService;

    }

    /**
     * Clears the cached id and any pending transaction, so the next request reloads the last id
     * from storage.
     */
    public EftPosService start() {
        transactionId = null;
        activeTransaction = null;

        logger.info("Service started");
        return this;
    }

    public void stop() {
        logger.info("Service stopped");
    }

    /**
     * Has side effects: it may close, create or replace the device and protocol to match the
     * current settings.
     */
    public boolean isConfigured() {
        return initialize();
    }

    public EftPosResult ping() {
        return request(TransactionType.Ping, null, null);
    }

    public EftPosResult charge(BigDecimal amount) {
        return request(TransactionType.Charge, amount, null);
    }

    public EftPosResult reversal(String invoiceNumber, BigDecimal amount) {
        return request(TransactionType.Reversal, amount, invoiceNumber);
    }

    public EftPosResult refund(String invoiceNumber, BigDecimal amount) {
        return request(TransactionType.Refund, amount, invoiceNumber);
    }

    /**
     * Shared path for all four operations. The checks run in this order: device presence first,
     * then the busy check, then sending. A request never replaces a transaction that is still
     * pending and unexpired.
     */
    private EftPosResult request(TransactionType transactionType, BigDecimal amount, String invoiceNumber) {
        EftPosResult result = new EftPosResult();

        if (!initialize()) {
            result.statusCode = StatusCode.ERROR_EFTPOS_NOT_PRESENT;
            result.statusMessage = "Device is not present";
            result.transactionType = transactionType;
        } else if (hasActiveTransaction()) {
            result.statusCode = StatusCode.ERROR_EFTPOS_TRANSACTION_IN_PROGRESS;
            result.statusMessage = "Transaction in progress";
            result.transactionType = transactionType;
        } else {
            // The id is taken and persisted before sending, so a failed send still uses up an id.
            int transactionId = getNextTransactionId();

            try {
                switch (transactionType) {
                case Charge ->
                    eftPosProtocol.charge(eftPos, transactionId, amount, configService.settings.eftPosPrint);
                case Reversal ->
                    eftPosProtocol.reversal(eftPos, transactionId, invoiceNumber, amount, configService.settings.eftPosPrint);
                case Refund ->
                    eftPosProtocol.refund(eftPos, transactionId, invoiceNumber, amount, configService.settings.eftPosPrint);
                case Ping ->
                    eftPosProtocol.ping(eftPos, transactionId);
                }

                // Set only after the protocol call returns without an exception. A failed send
                // leaves the service idle.
                activeTransaction = new Transaction(transactionId, transactionType);
                result.statusCode = StatusCode.OK;
                result.statusMessage = "OK";
                result.transactionType = transactionType;
                result.transactionId = transactionId;
            } catch (EftPosException e) {
                logger.warn("Exception", e);
                result.statusCode = StatusCode.ERROR_EFTPOS_COMMUNICATION_ERROR;
                result.statusMessage = "Communication error";
                result.transactionType = transactionType;
                result.transactionId = transactionId;
                // Resets the device and protocol, so the next request re-runs initialize() and
                // opens a new connection.
                close();
            }
        }

        return result;
    }

    /**
     * Blocking wrapper around result(). It polls every 200 ms until something other than "response
     * pending" comes back. A timeout of 0 still polls once, because the check is >=.
     */
    public EftPosResult result(long timeout) {
        long ts = System.currentTimeMillis();

        while (ts + timeout >= System.currentTimeMillis()) {
            EftPosResult result = result();

            if (result.statusCode != StatusCode.ERROR_EFTPOS_RESPONSE_PENDING) {
                return result;
            }

            // An interrupt stops the polling. Control then falls through and reports a response
            // timeout.
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                logger.warn("Exception", e);
                break;
            }
        }

        // Reached on timeout or interrupt. The pending transaction is ended here, so later polls
        // report that no transaction is in progress.
        EftPosResult result = new EftPosResult();

        result.statusCode = StatusCode.ERROR_EFTPOS_RESPONSE_TIMEOUT;
        result.statusMessage = "Response timeout";
        result.transactionType = activeTransaction.transactionType;
        result.transactionId = activeTransaction.transactionId;

        finishActiveTransaction();

        return result;
    }

    /**
     * Whichever branch runs, the pending transaction is ended. The branches differ only in the
     * status returned.
     */
    public EftPosResult cancel() {
        EftPosResult result = new EftPosResult();

        if (isExpiredTransaction()) {
            result.statusCode = StatusCode.ERROR_EFTPOS_TRANSACTION_EXPIRED;
            result.statusMessage = "Transaction expired";

            finishActiveTransaction();
        } else if (!hasActiveTransaction()) {
            result.statusCode = StatusCode.ERROR_EFTPOS_NO_TRANSACTION_IN_PROGRESS;
            result.statusMessage = "No transaction in progress";

            finishActiveTransaction();
        } else {
            result.statusCode = StatusCode.OK;
            result.statusMessage = "OK";

            finishActiveTransaction();
        }

        return result;
    }

    /**
     * Non-blocking poll. The expiry check comes first, because an expired transaction would
     * otherwise fail hasActiveTransaction() and be reported as "no transaction in progress".
     */
    public EftPosResult result() {
        EftPosResult result = new EftPosResult();

        if (isExpiredTransaction()) {
            result.statusCode = StatusCode.ERROR_EFTPOS_TRANSACTION_EXPIRED;
            result.statusMessage = "Transaction expired";
            result.transactionType = activeTransaction.transactionType;
            result.transactionId = activeTransaction.transactionId;

            finishActiveTransaction();
        } else if (!hasActiveTransaction()) {
            result.statusCode = StatusCode.ERROR_EFTPOS_NO_TRANSACTION_IN_PROGRESS;
            result.statusMessage = "No transaction in progress";

            finishActiveTransaction();
        } else if (!eftPosProtocol.isResponseReady(eftPos)) {
            result.statusCode = StatusCode.ERROR_EFTPOS_RESPONSE_PENDING;
            result.statusMessage = "Response pending";
            result.transactionType = activeTransaction.transactionType;
            result.transactionId = activeTransaction.transactionId;
        } else {
            try {
                result.statusCode = StatusCode.OK;
                result.statusMessage = "OK";
                result.transactionType = activeTransaction.transactionType;
                result.transactionId = activeTransaction.transactionId;

                // The stored id and type are passed so the protocol can read the response
                // belonging to the request that was sent.
                result.eftPosResponse = eftPosProtocol.getResponse(eftPos, activeTransaction.transactionId, activeTransaction.transactionType);

                // Printing errors are caught inside print(), so the status stays OK even if
                // printing fails.
                if (configService.settings.eftPosInternalPrint) {
                    print(result);
                }
            } catch (EftPosException e) {
                logger.warn("Exception", e);
                result.statusCode = StatusCode.ERROR_EFTPOS_COMMUNICATION_ERROR;
                result.statusMessage = "Communication error";
                result.transactionType = activeTransaction.transactionType;
                result.transactionId = activeTransaction.transactionId;
            }

            // Runs after both success and communication error, so a response is consumed at most
            // once.
            finishActiveTransaction();
        }

        return result;
    }

    /**
     * The comparison is strictly greater. At exactly 180000 ms elapsed the transaction is still
     * live.
     */
    private boolean isExpiredTransaction() {
        return activeTransaction != null && System.currentTimeMillis() - activeTransaction.startedTs > TRANSACTION_TIMEOUT_MS;
    }

    private boolean hasActiveTransaction() {
        return activeTransaction != null && !isExpiredTransaction();
    }

    /**
     * With keep-alive off, the connection is closed after every transaction. The next request
     * reopens it through initialize().
     */
    private void finishActiveTransaction() {
        activeTransaction = null;

        if (!configService.settings.eftPosKeepAlive) {
            close();
        }
    }

    /**
     * When nothing is stored, the default 1 is loaded and then pre-incremented, so the first id is
     * 2. Each call persists the new value before returning it.
     */
    private int getNextTransactionId() {
        try {
            if (transactionId == null) {
                transactionId = storageService.retrieve("last-transaction-id", "eftpos", Integer.class, 1);
            }

            // An IOException from retrieve or persist is only logged.
            storageService.persist("last-transaction-id", "eftpos", ++transactionId);
        } catch (IOException e) {
            logger.error("Exception", e);
        }

        return transactionId;
    }

    /**
     * Does nothing when no device exists. If the restart fails, the device is dropped so the next
     * initialize() creates a new one.
     */
    public void restart() {
        logger.debug("Restarting EftPos device");

        if (eftPos != null) {
            try {
                eftPos.restart();
            } catch (EftPosException e) {
                logger.debug("Exception", e);
                close();
            }
        }
    }

    /**
     * Also clears the stored device and protocol names. This makes the next initialize() see a
     * change and rebuild both objects.
     */
    private void close() {
        if (eftPos != null) {
            eftPos.close();
        }
        eftPos = null;
        eftPosProtocol = null;
        eftPosDeviceName = null;
        eftPosProtocolName = null;
        activeTransaction = null;
    }

    /**
     * Compares the configured device and protocol names with the ones last used, and rebuilds the
     * objects only when a name has changed.
     */
    private boolean initialize() {
        // When the device setting is removed, the open device is closed. The method then returns
        // false.
        if ((configService.settings.eftPosDeviceName == null) && (eftPos != null)) {
            close();
        }

        // A device change calls close(), which also nulls eftPosProtocolName. The block below
        // therefore re-creates the protocol as well.
        if (configService.settings.eftPosDeviceName != null && !configService.settings.eftPosDeviceName.equals(eftPosDeviceName)) {
            close();
            logger.info("Initializing EftPos device {}", configService.settings.eftPosDeviceName);
            eftPos = EftPosFactory.getInstance(context);
            eftPosDeviceName = configService.settings.eftPosDeviceName;
            activeTransaction = null;
        }

        // Any change of protocol discards the pending transaction, because its response would be
        // read with a different protocol.
        if (configService.settings.eftPosProtocol != null && !configService.settings.eftPosProtocol.equals(eftPosProtocolName)) {
            logger.info("Initializing EftPos protocol {}", configService.settings.eftPosProtocol);
            eftPosProtocol = EftPosProtocolFactory.getInstance(context);
            eftPosProtocolName = configService.settings.eftPosProtocol;
            activeTransaction = null;
        }

        // Both objects are required. A configured device with no protocol setting still reports
        // the terminal as not present.
        return eftPos != null && eftPosProtocol != null;
    }

    /**
     * Prints the terminal's own ready-made lines between two "=" rules. The caller opens and
     * closes the printer.
     */
    private void printTextLines(Printer printer, EftPosResult eftPosResult) throws PrinterException {
        ResourceBundle rb = configService.getResourceBundle();

        printer.textLine("");
        printer.textCenterLine(rb.getString("CARD_PAYMENT_DETAILS"),"=");

        for (String line : eftPosResult.eftPosResponse.printLines) {
            printer.textLine(line);
        }

        printer.textCenterLine("", "=");
    }

    /**
     * Renders the terminal's structured slips element by element, placing text at positions scaled
     * to the actual receipt width.
     */
    private void printSlip(Printer printer, EftPosResult eftPosResult) throws PrinterException {
        // Tracks the current font size. A blank line is inserted whenever printing switches
        // between large and normal text. Elements without a size keep the previous font.
        boolean isFontSizeNormal = true;

        for (Slip slip : eftPosResult.eftPosResponse.slips) {
            for (Slip.Printable e : slip.printables) {
                // A non-null newline marker stands for a line break. Its content is not used.
                if (e.newline != null) {
                    printer.textLine("");
                }

                if (e.metrics != null && e.metrics.size != null) {
                    if ((e.metrics.size == Slip.Printable.Size.large) || (e.metrics.size == Slip.Printable.Size.xlarge)) {
                        if (isFontSizeNormal) {
                            printer.textLine("");
                        }

                        if (e.metrics.bold) {
                            printer.setFontSizeLargeBold();
                        } else {
                            printer.setFontSizeLarge();
                        }

                        isFontSizeNormal = false;
                    } else {
                        if (e.metrics.bold) {
                            printer.setFontSizeNormalBold();
                        } else {
                            printer.setFontSizeNormal();
                        }

                        if (!isFontSizeNormal) {
                            printer.textLine("");
                        }

                        isFontSizeNormal = true;
                    }
                }

                if (e.text != null && e.text.text != null) {
                    if (e.text.right > 0) {
                        // Scales horizontally by receiptWidth/384. With a receipt width of 576,
                        // right = 96 becomes x = 576*96/384 = 144.
                        final int x = (int) ((float) printer.getReceiptWidth() * e.text.right / 384.0f);
                        printer.drawTextAtPosFromRight(e.text.text, x, e.text.align.toPrinterAlign());
                    } else {
                        final int x = (int) ((float) printer.getReceiptWidth() * e.text.left / 384.0f);
                        printer.drawTextAtPosFromLeft(e.text.text, x, e.text.align.toPrinterAlign());
                    }
                }
            }
        }
    }

    /**
     * Fallback receipt built from individual response fields when the terminal supplied no lines
     * or slips. Missing values are shown as asterisks.
     */
    private void printGeneric(Printer printer, EftPosResult eftPosResult) throws PrinterException {
        ResourceBundle rb = configService.getResourceBundle();
        Response data = eftPosResult.eftPosResponse;
        DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy.");
        DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        // The pattern fixes two decimals and grouping. The locale picks the separator characters,
        // so 1234.5 prints as "1,234.50" in an English locale.
        DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance(configService.getLocale());
        decimalFormat.applyPattern("#,##0.00");

        printer.setSkipHeaderAndFooter(true);
        printer.begin();
        printer.textCenterLine(rb.getString("CARD_PAYMENT_DETAILS"), "=");
        printer.textLine("");

        printer.keyValueLine(rb.getString("MERCHANT_ID") + ":", data.merchantId);
        printer.keyValueLine(rb.getString("TERMINAL_ID") + ":", data.terminalId);

        printer.textLine("");

        if (data.cardName != null || data.cardNumber != null || data.applicationId != null || data.applicationName != null) {
            printer.setFontSizeLargeBold();
            // This is entered when any one of four card fields is present, so the card name
            // line is printed only when cardName exists.
            if (data.cardName != null) {
                printer.textLine(data.cardName.toUpperCase());
            }
            printer.setFontSizeNormal();

            printer.keyValueLine(
                    rb.getString("AID") + ": " + Utils.coalesce(data.applicationId, "*****"),
                    rb.getString("APPLICATION_ID") + ": " + Utils.coalesce(data.applicationName, "*****")
            );
            printer.keyValueLine(
                    Utils.coalesce(data.cardNumber, "****************") + (data.cardEntryType != null ? " (" + data.cardEntryType.getShortName() + ")" : ""),
                    Utils.coalesce(data.cardExpiryDate, "**/**")
            );

            printer.textLine("");
        }

        printer.setFontSizeLargeBold();
        if (eftPosResult.transactionType == TransactionType.Charge) {
            printer.textLine(rb.getString("CHARGE"));
        } else if (eftPosResult.transactionType == TransactionType.Refund) {
            printer.textLine(rb.getString("REFUND"));
        } else if (eftPosResult.transactionType == TransactionType.Reversal) {
            printer.textLine(rb.getString("REVERSAL"));
        }
        printer.setFontSizeNormal();
        printer.textLine(rb.getString("INVOICE_ID") + ": " + data.invoiceNumber);
        if (data.transactionDateTime != null) {
            printer.keyValueLine(
                    rb.getString("DATE") + ": " + dateFormat.format(data.transactionDateTime),
                    rb.getString("TIME") + ": " + timeFormat.format(data.transactionDateTime)
            );
        }

        if (data.rrn != null || data.approvalNumber != null) {
            printer.keyValueLine(
                    rb.getString("RRN") + ": " + Utils.coalesce(data.rrn, "*****"),
                    rb.getString("APPROVAL_NUMBER") + ": " + Utils.coalesce(data.approvalNumber, "*****")
            );
        }

        if (data.cryptogramData != null) {
            // Removes a leading "ARQC: " (6 characters) so the label is not printed twice.
            String arqc = (data.cryptogramData.startsWith("ARQC: ") ? data.cryptogramData.substring(6) : data.cryptogramData);
            printer.textLine("ARQC: " + arqc);
        }

        if (data.responseCode != null || data.responseText != null) {
            printer.keyValueLine(
                    rb.getString("RESPONSE") + ": " + Utils.coalesce(data.responseCode, ""),
                    Utils.coalesce(Utils.nullIfEmpty(data.responseText), "*****")
            );
        }

        printer.textLine("");

        if (data.amount != null) {
            // The code takes "RSD" as the currency for every amount.
            String amountWithCurrency = decimalFormat.format(data.amount) + " RSD";
            printer.setFontSizeLargeBold();
            printer.keyValueLine(rb.getString("IZNOS").toUpperCase(), amountWithCurrency.trim());
            printer.setFontSizeNormal();

            printer.textLine("");
        }

        printer.textCenterLine("", "=");
    }

    /**
     * Picks exactly one format by priority: ready-made lines, then slips, then the generic layout.
     * The generic layout is used only when an approval number or RRN exists. Otherwise nothing is
     * printed.
     */
    private void print(EftPosResult eftPosResult) {
        if ((eftPosResult == null) || (eftPosResult.eftPosResponse == null)) {
            return;
        }

        try {
            if (eftPosResult.eftPosResponse.printLines != null) {
                Printer printer = PrinterFactory.getInstanceForPayments(context, null);

                printer.setSkipHeaderAndFooter(true);
                printer.begin();

                printTextLines(printer, eftPosResult);

                printer.end();
            } else if (eftPosResult.eftPosResponse.slips != null) {
                Printer printer = PrinterFactory.getInstanceForPayments(context, null);

                printer.setSkipHeaderAndFooter(true);
                printer.begin();

                printSlip(printer, eftPosResult);

                printer.end();
            } else if (eftPosResult.eftPosResponse.approvalNumber != null || eftPosResult.eftPosResponse.rrn != null) {
                Printer printer = PrinterFactory.getInstanceForPayments(context, null);

                printer.setSkipHeaderAndFooter(true);
                printer.begin();

                printGeneric(printer, eftPosResult);

                printer.end();
            }
        } catch (Throwable e) {
            logger.warn("Exception", e);
        }
    }
}
