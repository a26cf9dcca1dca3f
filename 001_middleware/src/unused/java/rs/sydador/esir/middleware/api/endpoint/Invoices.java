/*
 * Exposes a JAX-RS invoice resource under /api/invoices that fiscalizes invoices through the PFR,
 * stores them, and prints, emails or renders receipts. Every creating endpoint ends up in
 * createInvoice. It calls the PFR only when the request carries no invoiceResponse, persists the
 * result, and then either renders a PNG (transaction mode) or prints, emails and sends a display
 * event. The advance and final endpoints reload a stored invoice, rewrite its request fields and
 * clear its invoiceResponse so that createInvoice fiscalizes it again. The final endpoint chains a
 * refund and a normal sale and prints both images afterwards. Read endpoints load stored invoices
 * or summaries and attach a freshly rendered receipt image.
 */
package rs.sydador.esir.middleware.api.endpoint;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.api.Secured;
import rs.sydador.esir.middleware.model.pos.AdvanceAmounts;
import rs.sydador.esir.middleware.model.pos.AdvancePayment;
import rs.sydador.esir.middleware.model.pos.DisplayEvent;
import rs.sydador.esir.middleware.model.pos.ErrorWithInvoiceResponse;
import rs.sydador.esir.middleware.model.pos.InvoiceAdvancePrintRequest;
import rs.sydador.esir.middleware.model.pos.InvoiceFinalPrintRequest;
import rs.sydador.esir.middleware.model.pos.InvoicePrintRequest;
import rs.sydador.esir.middleware.model.pos.InvoiceRequest;
import rs.sydador.esir.middleware.model.pos.InvoiceResponse;
import rs.sydador.esir.middleware.model.pos.InvoiceType;
import rs.sydador.esir.middleware.model.pos.PaymentType;
import rs.sydador.esir.middleware.model.pos.StatusCode;
import rs.sydador.esir.middleware.model.pos.TransactionType;
import rs.sydador.esir.middleware.model.pos.TransactionsFilter;
import rs.sydador.esir.middleware.model.system.RestClient;
import rs.sydador.esir.middleware.printer.Printer;
import rs.sydador.esir.middleware.printer.PrinterException;
import rs.sydador.esir.middleware.printer.PrinterFactory;
import rs.sydador.esir.middleware.receipt.Receipt;
import rs.sydador.esir.middleware.system.Utils;

/**
 * Marked Secured at class level, so the binding covers every endpoint below. The methods keep no
 * state of their own: they work through the injected context services and mutate the request
 * objects in place.
 */
@Path("/api/invoices")
@Secured
public class Invoices {

    private static final Logger logger = LoggerFactory.getLogger(Invoices.class);
    /**
     * Pause in milliseconds, three seconds, between printing the refund receipt and the final sale
     * receipt in createFinalInvoice.
     */
    private static final int DELAY_BETWEEN_TWO_RECEIPTS = 3000;
    /**
     * Injected application context supplying the fiscal, storage, device, configuration and
     * display services used throughout.
     */
    @Context
    rs.sydador.esir.middleware.system.Context context;
    
    /**
     * Plain invoice creation: runs the licence, storage and battery checks, then the full
     * createInvoice flow outside transaction mode. It answers 200 with the invoiceResponse left on
     * the request, either newly fiscalized or the one the client supplied.
     */
    @POST
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    public Response create(InvoicePrintRequest invoicePrintRequest, @HeaderParam("RequestId") String requestId) {
        logger.debug("Post (create)");
        checkPreconditions();
        createInvoice(invoicePrintRequest, requestId, false);
        
        return Response.status(200).entity(invoicePrintRequest.invoiceResponse).build();
    }

    /**
     * Guards fiscalizing endpoints with three checks in order: licence, free storage, battery.
     * Each failure is logged and reported through Utils.raiseApiErrorResponse with its own status
     * code, so a client can tell the causes apart.
     */
    private void checkPreconditions() {
        if (!context.fisService.isLicensed()) {
            logger.warn("Software is not licensed");
            Utils.raiseApiErrorResponse(StatusCode.ERROR_LICENCE_EXPIRED, "Software is not licensed");
        }
        if (context.storageService.isStorageFull()) {
            logger.error("Storage is full");
            Utils.raiseApiErrorResponse(StatusCode.ERROR_STORAGE_FULL, "Storage is full");
        }
        if (context.storageService.isBatteryEmpty()) {
            logger.error("Battery is empty");
            Utils.raiseApiErrorResponse(StatusCode.ERROR_LOW_POWER, "Battery is empty");
        }
    }

    /**
     * Core flow shared by all creating endpoints. A request that already holds an invoiceResponse
     * is not sent to the PFR again; it is only persisted and then printed, emailed or displayed.
     * With inTransaction true, the receipt is rendered and returned as a base64 PNG, and printing,
     * email and the display event are skipped so the caller can handle them. Otherwise the return
     * value is null.
     */
    private String createInvoice(InvoicePrintRequest invoicePrintRequest, String requestId, boolean inTransaction) {
        logger.info("Create invoice: {}", Utils.toJson(invoicePrintRequest));
        // Decided before anything mutates the request. Later code uses it to know whether a PFR
        // call happened in this run, for example when attaching the invoice to a printer error.
        boolean needsFiscalization = invoicePrintRequest.invoiceResponse == null;
        long startTs = System.currentTimeMillis();

        try {
            sanitizeInput(invoicePrintRequest);
            // The outgoing request's invoiceNumber is overwritten with the POS id from the device
            // service, whatever the client sent.
            invoicePrintRequest.invoiceRequest.invoiceNumber = context.deviceService.getPosId();
            
            // Defaulting must happen before transformInvoiceWithAdvancePayment, which loads its
            // resource bundle from this language tag.
            if (invoicePrintRequest.language == null) {
                invoicePrintRequest.language = "sr-Cyrl-RS"; // default language
            }
            
            // Advance payments replace the item list with one line per advance before
            // fiscalization, so the PFR sees the advance lines while the client's items are kept
            // in originalItems.
            if (invoicePrintRequest.hasAdvancePayments()) {
                transformInvoiceWithAdvancePayment(invoicePrintRequest);
            }

            if (needsFiscalization) {
                // The optional RequestId header is forwarded to the PFR only when the client sent
                // one.
                Map<String, String> header = new HashMap<>();
                if (requestId != null) {
                    header.put("RequestId", requestId);
                }

                // A fresh Options object replaces any client-supplied options, and omitQRCodeGen
                // is set to 1 on every PFR call made here.
                invoicePrintRequest.invoiceRequest.options = new InvoiceRequest.Options();
                invoicePrintRequest.invoiceRequest.options.omitQRCodeGen = 1;
                RestClient.Response<InvoiceResponse> invoiceResponse = RestClient.callPfr(context, "/invoices", "POST",
                        invoicePrintRequest.invoiceRequest, header, InvoiceResponse.class);
                // An error reply becomes a WebApplicationException carrying the PFR status code
                // and response text. The dedicated catch below rethrows it unchanged, so it is not
                // wrapped as ERROR_OTHER.
                if (invoiceResponse.isError()) {
                    throw new WebApplicationException(
                            Response.status(invoiceResponse.statusCode).entity(invoiceResponse.responseText).build());
                }

                invoicePrintRequest.invoiceResponse = invoiceResponse.data;
            }

            // The receipt discount text defaults from settings only when the client gave none and
            // both discount and discountAmount are present. A request with just one of the two
            // keeps a null text.
            if (invoicePrintRequest.receiptDiscountText == null && invoicePrintRequest.discount != null && invoicePrintRequest.discountAmount != null) {
                invoicePrintRequest.receiptDiscountText = context.configService.settings.receiptDiscountText;
            }

            // Persist data
            context.storageService.persistInvoice(invoicePrintRequest);
            // Invoice and business data are persisted right after fiscalization and before any
            // rendering, printing or email. A failure in those later steps therefore still leaves
            // the fiscalized invoice in storage.
            context.storageService.persistBusiness(invoicePrintRequest);
            
            if (inTransaction) {
                // Transaction mode: the printer only renders, and the method returns the PNG at
                // once, before the print, email and display steps below.
                Printer printer = PrinterFactory.getInstance(context);
                printer.setRenderOnly(true);

                Receipt.print(context, printer, invoicePrintRequest);
                return printer.getImagePngBase64();
            }

            // Print invoice
            if (invoicePrintRequest.print) {
                Printer printer = PrinterFactory.getInstance(context);
                // Without a printerName, the printer from PrinterFactory is used as it is. With
                // one, printerType is passed along as well, even when null.
                if (invoicePrintRequest.printerName != null) {
                    printer.setPrinter(invoicePrintRequest.printerName, invoicePrintRequest.printerType );
                }
                Receipt.print(context, printer, invoicePrintRequest);
            }

            // Email invoice
            if (invoicePrintRequest.email != null) {
                // The emailed image is rendered separately with header and footer included,
                // whether or not the receipt was printed. Any email failure becomes a
                // PrinterException with ERROR_EMAIL, which the catch below reports.
                InvoiceResponse invoiceResponse =  invoicePrintRequest.invoiceResponse;
                String invoiceImagePngBase64 = renderInvoiceImagePngBase64(invoicePrintRequest, true);
                try {
                    context.fisService.emailInvoice(invoiceResponse.invoiceNumber, invoiceResponse.verificationUrl,
                            invoiceImagePngBase64, invoicePrintRequest.email, invoiceResponse.businessName);
                } catch (Exception e) {
                    logger.error("Exception: {}", e.toString());
                    throw new PrinterException(StatusCode.ERROR_EMAIL, "E-mail error");
                }
            }

            // Reached only after printing and email went through. Display failures are absorbed
            // inside displayReceiptCompleted.
            displayReceiptCompleted(invoicePrintRequest);

        } catch (PrinterException e) {
            // When this run fiscalized the invoice and a response exists, the error carries that
            // invoiceResponse, so the client learns the invoice was registered even though
            // printing or email failed. Otherwise only the status code and message are reported.
            logger.error("Printer exception {}", e.toString());
            if (needsFiscalization && invoicePrintRequest.invoiceResponse != null) {
                Utils.raiseApiErrorResponse(
                        new ErrorWithInvoiceResponse(e.getStatusCode(), e.getMessage(), invoicePrintRequest.invoiceResponse));
            } else {
                Utils.raiseApiErrorResponse(e.getStatusCode(), e.getMessage());
            }
        } catch (WebApplicationException e) {
            throw e;
        } catch (Exception e) {
            // Anything else, including the IllegalArgumentException for an unsupported language,
            // is logged with its stack trace and reported as ERROR_OTHER with the exception text.
            logger.error("Exception", e);
            Utils.raiseApiErrorResponse(StatusCode.ERROR_OTHER, "Exception: " + e);
        } finally {
            // Duration logging runs on success and on every failure path.
            logger.info("Invoice executed in {}ms", System.currentTimeMillis() - startTs);
        }

        // Runs outside transaction mode end here with null; only the transaction branch returns an
        // image.
        return null;
    }

    /**
     * Strips advance fields that do not fit the invoice type. advancePaid and advanceTax survive
     * only on Normal, Copy or Training invoices that report an advance paid. advancePayment
     * survives only on Advance, Copy or Training invoices. For example, a Proforma request loses
     * all three fields, while a Normal request with an advance paid keeps advancePaid and
     * advanceTax but loses advancePayment.
     */
    private void sanitizeInput(InvoicePrintRequest invoicePrintRequest) {
        if (!invoicePrintRequest.isInvoiceType(InvoiceType.Normal, InvoiceType.Copy, InvoiceType.Training)
                || !invoicePrintRequest.hasAdvancePaid()) {
            invoicePrintRequest.advancePaid = null;
            invoicePrintRequest.advanceTax = null;
        }

        if (!invoicePrintRequest.isInvoiceType(InvoiceType.Advance, InvoiceType.Copy, InvoiceType.Training)) {
            invoicePrintRequest.advancePayment = null;
        }
    }

    /**
     * Sends a ReceiptCompleted event to the display. The remaining amount is left null for refunds
     * and proforma invoices and is otherwise computed by the request. Any exception is logged and
     * dropped, so a display problem does not fail an invoice that was already fiscalized and
     * stored.
     */
    private void displayReceiptCompleted(InvoicePrintRequest invoicePrintRequest) {
        try {
            // Display event
            DisplayEvent displayEvent = new DisplayEvent();
            displayEvent.event = DisplayEvent.Event.ReceiptCompleted;
            displayEvent.totalAmount = invoicePrintRequest.invoiceResponse.totalAmount;
            displayEvent.remainingAmount =
                    (invoicePrintRequest.isTransactionType(TransactionType.Refund)
                            || invoicePrintRequest.isInvoiceType(InvoiceType.Proforma))
                            ? null
                            : invoicePrintRequest.calculateRemainingAmount();

            context.displayService.processEvent(displayEvent);
        } catch (Exception e) {
            logger.error("Exception: {}", e.toString());
        }
    }

    /**
     * Moves the client's items to originalItems and rebuilds the item list from the advance
     * payments, one item per payment. Each line is named by the tax-label prefix plus the
     * localized AVANS string, with quantity 1 and unit and total price equal to the payment
     * amount. For example, a payment of 1200.00 becomes one line with unit price 1200.00, quantity
     * 1 and total 1200.00. A language whose bundle cannot be loaded raises
     * IllegalArgumentException.
     */
    private void transformInvoiceWithAdvancePayment(InvoicePrintRequest invoicePrintRequest) {
        logger.info("Transforming advance sale invoice");
        InvoiceRequest invoiceRequest = invoicePrintRequest.invoiceRequest;
        // originalItems keeps the real items so that later advance or final invoices can reuse
        // them after items is replaced here.
        invoicePrintRequest.originalItems = invoicePrintRequest.invoiceRequest.items;
        invoiceRequest.items = new LinkedList<>();

        ResourceBundle rb;
        try {
            Locale locale = Locale.forLanguageTag(invoicePrintRequest.language);
            rb = ResourceBundle.getBundle("rs.sydador.esir.middleware.localization.Resources", locale);
        } catch (Exception e) {
            logger.error("Unsupported language " + invoicePrintRequest.language);
            throw new IllegalArgumentException("Unsupported language");
        }

        for (AdvancePayment advancePayment : invoicePrintRequest.advancePayment) {
            InvoiceRequest.Item item = new InvoiceRequest.Item();
            item.name =  getAdvancePrefix(advancePayment.label) + rb.getString("AVANS");
            item.labels = Collections.singletonList(advancePayment.label);
            item.unitPrice = advancePayment.amount;
            item.quantity = BigDecimal.ONE;
            item.totalAmount = advancePayment.amount;
            invoiceRequest.items.add(item);
        }

        logger.info("Items: {}", Utils.toJson(invoiceRequest.items));
    }

    /**
     * Maps the four tax labels listed below to fixed prefixes for advance item names; any other
     * label yields an empty prefix. The label must not be null, because switching on a null String
     * throws NullPointerException.
     */
    private String getAdvancePrefix(String label) {
        switch(label) {
            case "\u0410":
                return "13: ";
            case "\u0413":
                return "12: ";
            case "\u0415":
                return "11: ";
            case "\u0402":
                return "10: ";
        }
        // other tax labels get no prefix
        return "";
    }

    /**
     * Issues a follow-up Advance Sale for an earlier Advance Sale or Proforma Sale, looked up by
     * advanceLastInvoiceNumber. The stored request is rewritten in place with the new payment,
     * cashier, advance payments, print, email and receipt layout options, and it references the
     * earlier invoice's number and SDC time. It then goes through create, which checks
     * preconditions and fiscalizes it anew. A missing invoice, a wrong type, missing paid amounts
     * or an IOException all answer 404.
     */
    @POST
    @Path("/advance")
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    public Response createAdvanceInvoice(InvoiceAdvancePrintRequest invoiceAdvancePrintRequest,
            @HeaderParam("RequestId") String requestId) {
        logger.debug("Post (create advance)");
        try {
            InvoicePrintRequest invoicePrintRequest = context.storageService.retrieveInvoice(invoiceAdvancePrintRequest.advanceLastInvoiceNumber);
            if (invoicePrintRequest == null) {
                throw new NotFoundException();
            }
            
            InvoiceRequest invoiceRequest = invoicePrintRequest.invoiceRequest;
            InvoiceResponse invoiceResponse = invoicePrintRequest.invoiceResponse;
            
            // Only Advance/Sale and Proforma/Sale invoices can be continued. Anything else is
            // reported as not found rather than as a type error.
            if (!invoicePrintRequest.isType(InvoiceType.Advance, TransactionType.Sale)
                    && !invoicePrintRequest.isType(InvoiceType.Proforma, TransactionType.Sale)) {
                logger.warn("Invoice is invalid type {}/{}", invoiceRequest.invoiceType, invoiceRequest.transactionType);
                throw new NotFoundException();
            }
            
            AdvanceAmounts advanceAmounts = context.storageService.getAmountToBePaid(invoiceAdvancePrintRequest.advanceLastInvoiceNumber);
            if (advanceAmounts == null || advanceAmounts.totalPaid == null) {
                throw new NotFoundException(); 
            }
            
            // An earlier Advance invoice had its items replaced by advance lines, so its real
            // items come from originalItems; a Proforma invoice still holds them in items.
            List<InvoiceRequest.Item> items = invoicePrintRequest.isInvoiceType(InvoiceType.Advance) ? 
                    invoicePrintRequest.originalItems : invoiceRequest.items;
            
            invoiceRequest.invoiceType = InvoiceType.Advance.toString();
            invoiceRequest.transactionType = TransactionType.Sale.toString();
            invoiceRequest.payment = invoiceAdvancePrintRequest.payment;
            invoiceRequest.cashier = invoiceAdvancePrintRequest.cashier;
            invoiceRequest.referentDocumentNumber = invoiceResponse.invoiceNumber;
            invoiceRequest.referentDocumentDT = invoiceResponse.sdcDateTime;
            invoiceRequest.items = items;
            invoicePrintRequest.autoGenerated = true;
            invoicePrintRequest.advancePayment = invoiceAdvancePrintRequest.advancePayment;
            invoicePrintRequest.print = invoiceAdvancePrintRequest.print;
            invoicePrintRequest.email = invoiceAdvancePrintRequest.email;
            invoicePrintRequest.printerName = invoiceAdvancePrintRequest.printerName;
            invoicePrintRequest.printerType = invoiceAdvancePrintRequest.printerType;

            invoicePrintRequest.receiptHeaderImage = invoiceAdvancePrintRequest.receiptHeaderImage;
            invoicePrintRequest.receiptHeaderTextLines = invoiceAdvancePrintRequest.receiptHeaderTextLines;
            invoicePrintRequest.receiptFooterImage = invoiceAdvancePrintRequest.receiptFooterImage;
            invoicePrintRequest.receiptFooterTextLines = invoiceAdvancePrintRequest.receiptFooterTextLines;

            // Clearing invoiceResponse makes createInvoice fiscalize this as a new invoice instead
            // of reprinting the old one. The advance-paid fields and originalItems are cleared so
            // that no data from the earlier invoice carries over.
            invoicePrintRequest.invoiceResponse = null;
            invoicePrintRequest.advancePaid = null;
            invoicePrintRequest.advanceTax = null;
            invoicePrintRequest.advanceLastInvoiceNumber = null;
            invoicePrintRequest.advanceLastInvoiceDateTime = null;
            invoicePrintRequest.originalItems = null;
            
            logger.info("Creating advance sale invoice");
            return create(invoicePrintRequest, requestId);
        } catch (IOException e) {
            throw new NotFoundException();
        }
    }

    /**
     * Closes an advance sequence with two fiscal invoices built from the last Advance invoice. The
     * first is an Advance Refund returning the total paid; the second is a Normal Sale with the
     * original items that records the advance paid and tax. Both run in transaction mode, so both
     * are fiscalized and stored before anything is printed. The two images are then printed with a
     * pause between them, only the final sale is emailed, and the response is the final sale's
     * invoiceResponse.
     */
    @POST
    @Path("/final")
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    public Response createFinalInvoice(InvoiceFinalPrintRequest invoiceFinalPrintRequest,
            @HeaderParam("RequestId") String requestId) {
        logger.debug("Post (final)");
        // Tracks the most recently fiscalized invoice, so that a later printing or email error can
        // still return it to the client.
        InvoiceResponse lastInvoiceResponse = null;

        try {
            ResourceBundle rb;
            try {
                // The language is defaulted and its bundle loaded before any storage lookup, so an
                // unsupported language fails before anything is fiscalized.
                if (invoiceFinalPrintRequest.language == null) {
                    invoiceFinalPrintRequest.language = "sr-Cyrl-RS"; // default language
                }
                Locale locale = Locale.forLanguageTag(invoiceFinalPrintRequest.language);
                rb = ResourceBundle.getBundle("rs.sydador.esir.middleware.localization.Resources", locale);
            } catch (Exception e) {
                logger.error("Unsupported language "  + invoiceFinalPrintRequest.language);
                throw new IllegalArgumentException("Unsupported language");
            }

            InvoicePrintRequest invoicePrintRequest = context.storageService.retrieveInvoice(invoiceFinalPrintRequest.advanceLastInvoiceNumber);
            if (invoicePrintRequest == null) {
                throw new NotFoundException();
            }
            
            // Preconditions are checked here explicitly because this endpoint calls createInvoice
            // directly instead of going through create.
            checkPreconditions();
            InvoiceRequest invoiceRequest = invoicePrintRequest.invoiceRequest;
            // These are held locally because the request fields are cleared below. invoiceResponse
            // is the last advance invoice's response: it is the refund's reference and becomes the
            // final sale's advanceLastInvoiceNumber. originalItems become the final sale's items.
            InvoiceResponse invoiceResponse = invoicePrintRequest.invoiceResponse;
            List<InvoiceRequest.Item> originalItems = invoicePrintRequest.originalItems;

            if (!invoicePrintRequest.isInvoiceType(InvoiceType.Advance)) {
                logger.warn("Invoice {} is invalid type {}/{}", invoiceFinalPrintRequest.advanceLastInvoiceNumber, invoiceRequest.invoiceType, invoiceRequest.transactionType);
                throw new NotFoundException();
            }

            // A stored Advance invoice without originalItems has no real items to sell on the
            // final invoice, so it is rejected as not found.
            if (invoicePrintRequest.originalItems == null || invoicePrintRequest.originalItems.isEmpty()) {
                logger.warn("Invoice {} is missing originalItems", invoiceFinalPrintRequest.advanceLastInvoiceNumber);
                throw new NotFoundException();
            }

            AdvanceAmounts advanceAmounts = context.storageService.getAmountToBePaid(invoiceFinalPrintRequest.advanceLastInvoiceNumber);
            if (advanceAmounts == null || advanceAmounts.totalPaid == null) {
                throw new NotFoundException();
            }

            // Advance refund invoice
            InvoiceRequest.Payment payment = new InvoiceRequest.Payment();
            // The refund pays back the total as one wire-transfer payment. For example, with
            // totalPaid 1000.00 and paidByTax holding 600.00 and 400.00 under two labels, the
            // refund has two one-quantity lines of 600.00 and 400.00 and a single payment of
            // 1000.00.
            payment.paymentType = PaymentType.WireTransfer.toString();
            payment.amount = advanceAmounts.totalPaid;

            invoiceRequest.invoiceType = InvoiceType.Advance.toString();
            invoiceRequest.transactionType = TransactionType.Refund.toString();
            invoiceRequest.payment = Collections.singletonList(payment);
            invoiceRequest.cashier = invoiceFinalPrintRequest.cashier;
            invoiceRequest.referentDocumentNumber = invoiceResponse.invoiceNumber;
            invoiceRequest.referentDocumentDT = invoiceResponse.sdcDateTime;

            invoicePrintRequest.autoGenerated = true;
            // Printing and email are off for the refund. In transaction mode, createInvoice
            // returns the rendered image before those steps anyway, and that image is printed
            // further below.
            invoicePrintRequest.print = false;
            invoicePrintRequest.email = null;
            invoicePrintRequest.printerName = invoiceFinalPrintRequest.printerName;
            invoicePrintRequest.printerType = invoiceFinalPrintRequest.printerType;

            invoicePrintRequest.receiptHeaderImage = invoiceFinalPrintRequest.receiptHeaderImage;
            invoicePrintRequest.receiptHeaderTextLines = invoiceFinalPrintRequest.receiptHeaderTextLines;
            invoicePrintRequest.receiptFooterImage = invoiceFinalPrintRequest.receiptFooterImage;
            invoicePrintRequest.receiptFooterTextLines = invoiceFinalPrintRequest.receiptFooterTextLines;

            invoicePrintRequest.advancePaid = null;
            invoicePrintRequest.advanceTax = null;
            invoicePrintRequest.advanceLastInvoiceNumber = null;
            invoicePrintRequest.advanceLastInvoiceDateTime = null;
            // invoiceResponse is cleared so the refund is fiscalized as a new invoice. The advance
            // fields are cleared so the refund carries none of the last advance's advance data.
            invoicePrintRequest.invoiceResponse = null;
            invoicePrintRequest.advancePayment = null;
            invoicePrintRequest.originalItems = null;

            invoiceRequest.items = new LinkedList<>();

            // One refund line per tax label from the paid-by-tax totals, using the same naming
            // scheme as advance lines.
            for (AdvancePayment tax : advanceAmounts.paidByTax) {
                InvoiceRequest.Item item = new InvoiceRequest.Item();
                item.name = getAdvancePrefix(tax.label) + rb.getString("AVANS");
                item.labels = Collections.singletonList(tax.label);
                item.unitPrice = tax.amount;
                item.quantity = BigDecimal.ONE;
                item.totalAmount = tax.amount;
                item.plu = null; // no item code is sent
                item.gtin = null;

                invoiceRequest.items.add(item);
            }

            logger.info("Creating advance refund invoice");
            // The refund is fiscalized and stored first. Its invoiceResponse, set by
            // createInvoice, becomes the reference document for the final sale.
            String receiptRefundImageBase64 = createInvoice(invoicePrintRequest, requestId, true);
            lastInvoiceResponse = invoicePrintRequest.invoiceResponse;

            // Normal/Final sale invoice
            invoiceRequest.invoiceType = InvoiceType.Normal.toString();
            // The same request object is reused for the final sale. It references the refund just
            // issued, restores the original items, and records the advance totals plus the last
            // advance invoice's number and SDC time.
            invoiceRequest.transactionType = TransactionType.Sale.toString();
            invoiceRequest.payment = invoiceFinalPrintRequest.payment;
            invoiceRequest.cashier = invoiceFinalPrintRequest.cashier;
            invoiceRequest.referentDocumentNumber = invoicePrintRequest.invoiceResponse.invoiceNumber;
            invoiceRequest.referentDocumentDT = invoicePrintRequest.invoiceResponse.sdcDateTime;
            invoiceRequest.items = originalItems;

            invoicePrintRequest.autoGenerated = true;
            invoicePrintRequest.advancePaid = advanceAmounts.totalPaid;
            invoicePrintRequest.advanceTax = advanceAmounts.totalTaxPaid;
            invoicePrintRequest.advanceLastInvoiceNumber = invoiceResponse.invoiceNumber;
            invoicePrintRequest.advanceLastInvoiceDateTime = invoiceResponse.sdcDateTime;

            invoicePrintRequest.print = invoiceFinalPrintRequest.print;
            invoicePrintRequest.email = invoiceFinalPrintRequest.email;
            invoicePrintRequest.printerName = invoiceFinalPrintRequest.printerName;
            invoicePrintRequest.printerType = invoiceFinalPrintRequest.printerType;
            
            invoicePrintRequest.receiptHeaderImage = invoiceFinalPrintRequest.receiptHeaderImage;
            invoicePrintRequest.receiptHeaderTextLines = invoiceFinalPrintRequest.receiptHeaderTextLines;
            invoicePrintRequest.receiptFooterImage = invoiceFinalPrintRequest.receiptFooterImage;
            invoicePrintRequest.receiptFooterTextLines = invoiceFinalPrintRequest.receiptFooterTextLines;

            // Cleared again so createInvoice fiscalizes the final sale as a new invoice.
            invoicePrintRequest.invoiceResponse = null;
            invoicePrintRequest.advancePayment = null;
            invoicePrintRequest.originalItems = null;

            logger.info("Creating normal sale final invoice");
            String receiptFinalBase64Image = createInvoice(invoicePrintRequest, requestId, true);
            lastInvoiceResponse = invoicePrintRequest.invoiceResponse;

            // Print receipts
            if (invoicePrintRequest.print) {
                // Both images are printed only after both invoices are fiscalized and stored. If
                // the pause is interrupted, this is logged and the final receipt is not printed.
                try {
                    printReceipt(receiptRefundImageBase64);
                    Thread.sleep(DELAY_BETWEEN_TWO_RECEIPTS);
                    printReceipt(receiptFinalBase64Image);
                } catch (InterruptedException e) {
                    logger.warn("Exception: {}", e.toString());
                }
            }

            // Email receipt
            if (invoicePrintRequest.email != null) {
                try {
                    // The local invoiceResponse now points at the final sale, so the email carries
                    // the final invoice's number, verification URL and business name along with
                    // its rendered image.
                    invoiceResponse = invoicePrintRequest.invoiceResponse;
                    context.fisService.emailInvoice(invoiceResponse.invoiceNumber, invoiceResponse.verificationUrl,
                            receiptFinalBase64Image, invoicePrintRequest.email, invoiceResponse.businessName);
                } catch (Exception e) {
                    logger.error("Exception: {}", e.toString());
                    throw new PrinterException(StatusCode.ERROR_EMAIL, "E-mail error");
                }
            }

            return Response.status(200).entity(invoicePrintRequest.invoiceResponse).build();

        } catch (PrinterException e) {
            // A PrinterException here comes from printing or email. At that point
            // lastInvoiceResponse holds the final sale's response, which is attached to the error
            // when present.
            logger.error("Printer exception {}", e.toString());
            if (lastInvoiceResponse != null) {
                Utils.raiseApiErrorResponse(new ErrorWithInvoiceResponse(e.getStatusCode(), e.getMessage(), lastInvoiceResponse));
            } else {
                Utils.raiseApiErrorResponse(e.getStatusCode(), e.getMessage());
            }
        } catch (IOException e) {
            // Storage I/O failures during lookup are answered as not found.
            throw new NotFoundException();
        }
        return null;
    }

    /**
     * Prints an already rendered receipt image as one job between begin and end, with the
     * skip-header-and-footer flag set.
     */
    private void printReceipt(String receiptImageBase64) throws PrinterException {
        Printer printer;
        printer = PrinterFactory.getInstance(context);
        printer.setSkipHeaderAndFooter(true);
        printer.begin();
        printer.imageBase64(receiptImageBase64);
        printer.end();
    }

    @GET
    @Produces("text/plain")
    public Response getByDate(@QueryParam("date") String date, @QueryParam("order") String order) throws IOException {
        File summaryFile = context.storageService.getInvoicesByDateSummaryFile(date);
        if (!summaryFile.exists()) {
            logger.warn("Summary file {} does not exist", summaryFile.getName());
            throw new NotFoundException();
        }

        if (!"asc".equalsIgnoreCase(order)) {
            order = "desc";
        } 

        if (order.equals("asc")) {
            return Response.ok(summaryFile).build();
        } else {
            // reverse the order
            List<String> lines = Utils.readAllLines(summaryFile.getPath());
            Collections.reverse(lines);
            String result = Utils.joinStrings("\n", lines);
            return Response.ok(result).build();
        }
    }

    @POST
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.TEXT_PLAIN })
    @Path("/search")
    public Response search(TransactionsFilter transactionsFilter, @QueryParam("order") String order)  {
        List<String> lines = context.storageService.getInvoicesMatching(transactionsFilter);
        if (!"asc".equals(order)) {
            // reverse the order
            Collections.reverse(lines);
        }
        String result = Utils.joinStrings("\n", lines);
        return Response.ok(result).build();
    }

    @GET
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/{id}")
    public InvoicePrintRequest get(@PathParam("id") String id, @QueryParam("includeHeaderAndFooter") boolean includeHeaderAndFooter) {
        try {
            InvoicePrintRequest invoicePrintRequest = context.storageService.retrieveInvoice(id);
            if (invoicePrintRequest == null) {
                throw new NotFoundException();
            }

            context.storageService.populateAdvancePaymentDataForFinalNormalSaleReceipt(invoicePrintRequest);

            invoicePrintRequest.receiptImagePngBase64 = renderInvoiceImagePngBase64(invoicePrintRequest, includeHeaderAndFooter);

            return invoicePrintRequest;
        } catch (Exception e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_OTHER, e.getMessage());
        }
        return null;
    }

    @GET
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/advance/{id}")
    public InvoicePrintRequest getAdvanceInvoice(@PathParam("id") String id, @QueryParam("includeHeaderAndFooter") boolean includeHeaderAndFooter) {
        try {
            InvoicePrintRequest invoicePrintRequest = context.storageService.retrieveInvoice(id);
            if (invoicePrintRequest == null || !invoicePrintRequest.isInvoiceType(InvoiceType.Advance)) {
                throw new NotFoundException();
            }

            context.storageService.populateAdvancePaymentsData(invoicePrintRequest);

            invoicePrintRequest.receiptImagePngBase64 = renderInvoiceImagePngBase64(invoicePrintRequest, includeHeaderAndFooter);

            return invoicePrintRequest;
        } catch (Exception e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_OTHER, e.getMessage());
        }
        return null;
    }

    @GET
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/last")
    public InvoicePrintRequest getLastInvoice(@QueryParam("includeHeaderAndFooter") boolean includeHeaderAndFooter) {
        try {
            InvoicePrintRequest invoicePrintRequest = context.storageService.retrieveLastInvoice();
            if (invoicePrintRequest == null) {
                throw new NotFoundException();
            }

            context.storageService.populateAdvancePaymentsData(invoicePrintRequest);
            invoicePrintRequest.receiptImagePngBase64 = renderInvoiceImagePngBase64(invoicePrintRequest, includeHeaderAndFooter);

            return invoicePrintRequest;

        } catch (Exception e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_OTHER, e.getMessage());
        }
        return null;
    }

    /**
     * Renders the receipt without printing and returns it as a base64 PNG; header and footer are
     * skipped unless requested. Used for emails and for the receiptImagePngBase64 of the read
     * endpoints.
     */
    private String renderInvoiceImagePngBase64(InvoicePrintRequest invoicePrintRequest,
            boolean includeHeaderAndFooter) throws PrinterException {
        Printer printer;
        printer = PrinterFactory.getInstance(context);
        printer.setRenderOnly(true);
        printer.setSkipHeaderAndFooter(!includeHeaderAndFooter);

        Receipt.print(context, printer, invoicePrintRequest);
        return printer.getImagePngBase64();
    }

    @GET
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/request/{requestId}")
    public InvoiceResponse getByRequestId(@PathParam("requestId") String requestId) {

        try {
            logger.debug("Get");
            RestClient.Response<InvoiceResponse> response = RestClient.call(context,
                    context.configService.settings.lpfrUrl + "/invoices/" + requestId, "GET",
                    null, null, InvoiceResponse.class);
            
            return response.data;
        } catch (Exception e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_OTHER, "LPFR error: " + e);
        }

        return null;
    }
}
