/*
 * Exposes the REST endpoints that issue fiscal invoices and read back stored ones. Every
 * invoice-creating POST first runs checkPreconditions and then goes through createInvoice. That
 * method adjusts the payments, may charge a card terminal, posts the request to the PFR's
 * /invoices, stores the result, queues it for sync and updates inventory, and then prints, renders
 * or e-mails the receipt. The advance and final flows load a stored invoice and rewrite that same
 * InvoicePrintRequest in place before each createInvoice call; the final flow issues a refund and
 * then a normal sale. The GET endpoints load stored invoices and render them as PNG, PDF or HTML.
 * All services are reached through the injected context field.
 */
package rs.sydador.esir.middleware.api.endpoint;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
import rs.sydador.esir.middleware.model.fis.Article;
import rs.sydador.esir.middleware.model.pos.AdvanceAmounts;
import rs.sydador.esir.middleware.model.pos.AdvancePayment;
import rs.sydador.esir.middleware.model.pos.DisplayEvent;
import rs.sydador.esir.middleware.model.pos.EftPosResult;
import rs.sydador.esir.middleware.model.pos.ErrorWithInvoiceResponse;
import rs.sydador.esir.middleware.model.pos.ImageFormat;
import rs.sydador.esir.middleware.model.pos.InvoiceAdvancePrintRequest;
import rs.sydador.esir.middleware.model.pos.InvoiceFinalPrintRequest;
import rs.sydador.esir.middleware.model.pos.InvoicePrintRequest;
import rs.sydador.esir.middleware.model.pos.InvoiceRequest;
import rs.sydador.esir.middleware.model.pos.InvoiceResponse;
import rs.sydador.esir.middleware.model.pos.InvoiceType;
import rs.sydador.esir.middleware.model.pos.PaymentType;
import rs.sydador.esir.middleware.model.pos.PureInvoiceRequest;
import rs.sydador.esir.middleware.model.pos.SkiDataInvoiceRequest;
import rs.sydador.esir.middleware.model.pos.StatusCode;
import rs.sydador.esir.middleware.model.pos.TransactionType;
import rs.sydador.esir.middleware.model.pos.TransactionsFilter;
import rs.sydador.esir.middleware.model.system.PrinterSettings;
import rs.sydador.esir.middleware.model.system.RestClient;
import rs.sydador.esir.middleware.model.system.Settings;
import rs.sydador.esir.middleware.printer.Printer;
import rs.sydador.esir.middleware.printer.PrinterException;
import rs.sydador.esir.middleware.printer.PrinterFactory;
import rs.sydador.esir.middleware.receipt.Receipt;
import rs.sydador.esir.middleware.receipt.ReceiptInvoice;
import rs.sydador.esir.middleware.report.ReportHtml;
import rs.sydador.esir.middleware.system.Utils;

/**
 * Served from the root path; the Secured annotation marks every endpoint of the class, reads
 * included. The class keeps no per-request state, so each call works only on the request objects
 * it is given.
 */
@Path("/")
@Secured
public class Invoices {
    private final static Logger logger = LoggerFactory.getLogger(Invoices.class);
    /**
     * Injected application context that carries every service used here: fisService,
     * storageService, deviceService, eftPosService, syncService, displayService, configService,
     * requestsQueueService and uiDb.
     */
    @Context rs.sydador.esir.middleware.system.Context context;


    /**
     * Main creation endpoint. The body is the full InvoicePrintRequest, including print, e-mail
     * and render options. The optional RequestId header is forwarded to the PFR.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/api/invoices")
    public Response create(InvoicePrintRequest invoicePrintRequest, @HeaderParam("RequestId") String requestId) {
        logger.debug("Post (create)");

        // Preconditions are checked before any work, so a refused request leaves nothing persisted
        // and charges no card.
        checkPreconditions();
        return createWithCopy(invoicePrintRequest, requestId);
    }

    /**
     * The work of create after checkPreconditions: the invoice, then its copy when one is needed.
     */
    private Response createWithCopy(InvoicePrintRequest invoicePrintRequest, String requestId) {
        // inTransaction is false here, so createInvoice handles printing, e-mail and image
        // rendering itself. Its returned string is null and is ignored.
        createInvoice(invoicePrintRequest, requestId, false);
        // The copy is issued only after the original invoice is fiscalized, because the copy
        // refers to the original's invoice number and SDC time.
        if (copyInvoiceNeeded(invoicePrintRequest)) {
            createCopyInvoice(invoicePrintRequest, requestId);
        }

        // The entity is the invoiceResponse that createInvoice stored on the request. Any rendered
        // image is included when renderReceiptImage was set. A failure in createCopyInvoice is
        // only logged and does not change this response.
        return Response.status(Response.Status.OK).entity(invoicePrintRequest.invoiceResponse).build();
    }

    /**
     * Takes a plain InvoiceRequest, the body format the PFR itself accepts, and wraps it so that
     * it follows the same path as create.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/api/v3/invoices") // Special endpoint to accept LPFR api requests
    public Response createLpfrApi(InvoiceRequest invoiceRequest, @HeaderParam("RequestId") String requestId) {
        logger.debug("Post (create lpfr api)");

        checkPreconditions();
        return createLpfr(invoiceRequest, requestId);
    }

    /**
     * The work of createLpfrApi after checkPreconditions (already checked: create's work follows
     * directly).
     */
    private Response createLpfr(InvoiceRequest invoiceRequest, String requestId) {
        // A fresh wrapper has print, email and renderReceiptImage at their defaults, so the
        // invoice is fiscalized and stored. Whether it is also printed depends on how
        // InvoicePrintRequest initializes print.
        InvoicePrintRequest invoicePrintRequest = new InvoicePrintRequest();
        invoicePrintRequest.invoiceRequest = invoiceRequest;

        return createWithCopy(invoicePrintRequest, requestId); // No header and layout, no image
    }


    /**
     * Endpoint for SkiData clients. A non-empty referenceId lets a repeated request get back the
     * stored outcome of an earlier one instead of issuing a second invoice.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/api/v3/skidata/invoices")
    public Response createSkiDataApi(SkiDataInvoiceRequest invoiceRequest, @HeaderParam("RequestId") String requestId) {
        logger.debug("Post (create skidata api)");

        // The whole request is logged before deduplication, so repeated deliveries also show up in
        // the log.
        logger.debug("Request: {}", Utils.toJson(invoiceRequest));
        if (!Utils.isNullOrEmpty(invoiceRequest.referenceId)) {
            try {
                // When the queue service already holds a response for this referenceId, that
                // response is returned unchanged. Preconditions are not rechecked and no new
                // invoice is created.
                Response response = context.requestsQueueService.request(invoiceRequest.referenceId);
                if (response != null) {
                    return response;
                }
            } catch (InterruptedException e) {
                // An interrupted wait on the queue is reported as ERROR_OTHER with a timeout
                // message.
                Utils.raiseApiErrorResponse(StatusCode.ERROR_OTHER, "Timeout waiting for response");

            }
        }

        // Preconditions are checked only after the deduplication lookup, so a replayed request
        // still gets its stored answer even if the device has since become unlicensed or full.
        checkPreconditions();
        return createSkiData(invoiceRequest, requestId);
    }

    /**
     * The work of createSkiDataApi after checkPreconditions (already checked: create's work
     * follows directly).
     */
    private Response createSkiData(SkiDataInvoiceRequest invoiceRequest, String requestId) {
        // Every item's labels list is replaced with a new list. Only the exact strings "20%" and
        // "10%" are rewritten; every other label is kept as is. A null labels list on any item
        // would fail here.
        for (InvoiceRequest.Item item : invoiceRequest.items) {
            item.labels = item.labels.stream().map(label -> {
                if (label.equals("20%")) { // Substitute percentage label with a tax label
                    return "Ђ";
                } else if (label.equals("10%")) {
                    return "A";
                }
                return label;
            }).collect(Collectors.toList());
        }

        // An empty referent document number is turned into null, so it is not sent as an empty
        // reference.
        if (invoiceRequest.referentDocumentNumber != null && invoiceRequest.referentDocumentNumber.isEmpty()) {
            invoiceRequest.referentDocumentNumber = null;
        }

        // Clearing the issue time leaves the PFR to stamp the invoice with its own current time.
        invoiceRequest.dateAndTimeOfIssue = null; // Don't honor ski-data time, adjust to current time


        InvoicePrintRequest invoicePrintRequest = new InvoicePrintRequest();
        invoicePrintRequest.invoiceRequest = invoiceRequest;

        Response response;
        // On a WebApplicationException its response is first recorded for the referenceId, so a
        // retried request gets the same error, and then the exception is rethrown. Other exception
        // types are not recorded.
        try {
            response = createWithCopy(invoicePrintRequest, requestId); // No header and layout, no image
        } catch (WebApplicationException e) {
            if (!Utils.isNullOrEmpty(invoiceRequest.referenceId)) {
                context.requestsQueueService.response(invoiceRequest.referenceId, e.getResponse());
            }
            throw e;
        }

        // Only a 200 response gets "Success" in messages. The change is made on the entity, so it
        // is also what the queue service stores below.
        if (response.getStatus() == Response.Status.OK.getStatusCode()) {
            InvoiceResponse invoiceResponse = (InvoiceResponse) response.getEntity();
            invoiceResponse.messages = "Success";
        }

        // Successful responses are stored against the referenceId for later duplicate requests.
        if (!Utils.isNullOrEmpty(invoiceRequest.referenceId)) {
            context.requestsQueueService.response(invoiceRequest.referenceId, response);
        }

        return response;

    }

    /**
     * Runs four device-level checks in a fixed order: licence, full storage, empty battery, then
     * the payment-type settings. The first failure is raised through Utils.raiseApiErrorResponse
     * with its own status code.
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
        // A null allowedPaymentTypes means no restriction, which matches checkPayments, where null
        // allows every type. An empty, non-null list allows no type at all and is treated as
        // fiscalization being switched off on this device.
        if (context.configService.settings.allowedPaymentTypes != null &&
                context.configService.settings.allowedPaymentTypes.isEmpty()) {
            logger.error("Fiscalization is disabled");
            Utils.raiseApiErrorResponse(StatusCode.ERROR_OTHER, "Fiskalizacija je onemogućena na ovom uređaju");
        }
    }

    /**
     * Issues one invoice and mutates invoicePrintRequest along the way. With inTransaction true,
     * the call stops after the inventory update and returns the receipt rendered as a base64 PNG,
     * with no printing, image attachment or e-mail. Otherwise it returns null and handles
     * printing, rendering and e-mail itself. Its results are written back into the request:
     * fiscalizedPayment, eftPosResult, invoiceResponse and the image fields.
     */
    private String createInvoice(InvoicePrintRequest invoicePrintRequest, String requestId, boolean inTransaction) {
        logger.info("Create invoice: {}", Utils.toJson(invoicePrintRequest));

        // A request that arrives with an invoiceResponse already set is treated as fiscalized: the
        // card charge and the PFR call are skipped, but it is still persisted, printed and
        // e-mailed. This flag also decides the error shape in the PrinterException handler.
        final boolean needsFiscalization = invoicePrintRequest.invoiceResponse == null;

        long startTs = System.currentTimeMillis();
        try {

            // Sanitizing also computes fiscalizedPayment. It must run before the advance transform
            // and before the PFR call, since both depend on the cleaned advance fields and
            // payments.
            sanitizeInput(invoicePrintRequest);


            // Any client-supplied invoiceNumber is overwritten with this device's POS id.
            invoicePrintRequest.invoiceRequest.invoiceNumber = context.deviceService.getPosId();


            // For an advance invoice the real items are moved aside into originalItems, and one
            // item per advance payment is sent instead.
            if (invoicePrintRequest.hasAdvancePayments()) {
                transformInvoiceWithAdvancePayment(invoicePrintRequest);
            }

            if (needsFiscalization) { // Needs fiscalization
                // The card is charged before the PFR call, so a declined or timed-out card payment
                // throws before any fiscal invoice exists.
                eftPosCharge(invoicePrintRequest);

                // The header map is only filled when a RequestId was given; otherwise an empty map
                // is passed.
                Map<String, String> header = new HashMap<>();
                if (requestId != null) {
                    header.put("RequestId", requestId);
                }

                // Any client options are replaced. The PFR is told not to generate the QR code,
                // because receipts draw it locally from verificationUrl.
                invoicePrintRequest.invoiceRequest.options = new InvoiceRequest.Options();
                invoicePrintRequest.invoiceRequest.options.omitQRCodeGen = 1; // QR code is generated locally when rendering

                // The request is serialized to JSON and read back as PureInvoiceRequest, the type
                // sent to the PFR, so local-only fields of InvoiceRequest are not carried over by
                // field name.
                PureInvoiceRequest pureInvoiceRequest = Utils.fromJson(Utils.toJson(invoicePrintRequest.invoiceRequest), PureInvoiceRequest.class);
                // The payments sent to the PFR are the adjusted fiscalizedPayment, not the
                // client's list. For example, Cash 1000 on an 800 total is sent as Cash 800.
                if (pureInvoiceRequest != null && invoicePrintRequest.fiscalizedPayment != null) {
                    pureInvoiceRequest.payment = new LinkedList<>();
                    for (InvoiceRequest.Payment payment : invoicePrintRequest.fiscalizedPayment) {
                        PureInvoiceRequest.Payment purePayment = new PureInvoiceRequest.Payment();
                        purePayment.paymentType = payment.paymentType;
                        purePayment.amount = payment.amount;
                        pureInvoiceRequest.payment.add(purePayment);
                    }
                }
                RestClient.Response<InvoiceResponse> invoiceResponse = RestClient.callPfr(
                        context, "/invoices", "POST", pureInvoiceRequest, header, InvoiceResponse.class);

                // A PFR error becomes a WebApplicationException carrying the PFR's own status code
                // and body text. The passthrough catch below rethrows it unchanged, and nothing
                // has been stored at that point.
                if (invoiceResponse.isError()) {
                    throw new WebApplicationException(
                            Response.status(invoiceResponse.statusCode)
                                    .entity(invoiceResponse.responseText).build());
                }


                invoicePrintRequest.invoiceResponse = invoiceResponse.data;
                // The customer display is told about the finished receipt only after fiscalization
                // succeeds. Display failures are swallowed inside that method.
                displayReceiptCompleted(invoicePrintRequest);

            }


            // The configured discount text is used only when the request has no text of its own
            // and carries a discount with a non-zero discountAmount.
            if (invoicePrintRequest.receiptDiscountText == null && invoicePrintRequest.discount != null && invoicePrintRequest.discountAmount != null && invoicePrintRequest.discountAmount.compareTo(BigDecimal.ZERO) != 0) {
                invoicePrintRequest.receiptDiscountText = context.configService.settings.receiptDiscountText;
            }

            // Persistence order matters: the invoice is written first, because the sync queue
            // refers to it by its persisted file name.
            context.storageService.persistInvoice(invoicePrintRequest);

            context.storageService.persistBusiness(invoicePrintRequest);

            context.syncService.queueFiscalInvoices(context.storageService.getPersistedInvoiceFilename(invoicePrintRequest));

            // Inventory is updated after the invoice is stored. Per-item SQL errors are only
            // logged, so they never fail the invoice.
            updateArticlesInventory(invoicePrintRequest);

            // Transaction mode, used for copies and the final flow's two invoices, renders to an
            // in-memory image instead of a printer. The caller prints later.
            if (inTransaction) {
                Printer printer = PrinterFactory.getInstanceForReceipts(context, invoicePrintRequest.printerName);
                printer.setRenderOnly(true);
                Receipt.print(context, printer, invoicePrintRequest, null);
                return printer.getImagePngBase64();
            }


            // When printer settings allow ignoring print errors, a print failure is logged and the
            // invoice still succeeds; otherwise the PrinterException reaches the handler below.
            if (invoicePrintRequest.print) {
                Printer printer = PrinterFactory.getInstanceForReceipts(context, invoicePrintRequest.printerName);
                try {
                    // An explicit printerName switches the printer to that name and printerType;
                    // otherwise the factory's choice is used.
                    if (invoicePrintRequest.printerName != null) {
                        printer.setPrinter(invoicePrintRequest.printerName, invoicePrintRequest.printerType);
                    }
                    Receipt.print(context, printer, invoicePrintRequest, null);
                } catch (PrinterException e) {
                    if (!printer.getPrinterSettings().isIgnorePrintingErrorsEnabled()) {
                        throw e;
                    } else {
                        logger.warn("Printing error (ignored): {}", e.toString());
                    }
                }
            }


            // An image is rendered when it is needed for e-mail, for the response, or both. The
            // format defaults to PNG and is written back to the request, so the e-mail and the
            // response fields use the same format.
            String invoiceImageBase64 = null;
            if (invoicePrintRequest.email != null || invoicePrintRequest.renderReceiptImage) {
                if (invoicePrintRequest.receiptImageFormat == null) {
                    invoicePrintRequest.receiptImageFormat = ImageFormat.Png;
                }

                switch (invoicePrintRequest.receiptImageFormat) {
                    case Pdf:
                        invoiceImageBase64 = renderInvoiceImagePdfBase64(invoicePrintRequest, true, invoicePrintRequest.receiptLayout);
                        break;
                    case Png:
                        invoiceImageBase64 = renderInvoiceImagePngBase64(invoicePrintRequest, true, invoicePrintRequest.receiptLayout);
                        break;
                    case Html:
                        invoiceImageBase64 = renderInvoiceImageHtml(invoicePrintRequest, true);
                        break;
                }
            }

            // Any e-mail failure is turned into a PrinterException with ERROR_EMAIL. The handler
            // below then reports it together with the invoiceResponse, because the invoice is
            // already fiscalized and stored.
            if (invoicePrintRequest.email != null) {
                InvoiceResponse invoiceResponse = invoicePrintRequest.invoiceResponse;
                try {
                    context.fisService.emailInvoice(invoiceResponse.invoiceNumber, invoiceResponse.verificationUrl,
                            invoiceImageBase64, invoicePrintRequest.receiptImageFormat, invoicePrintRequest.email, invoiceResponse.businessName);
                } catch (Exception e) {
                    logger.error("Exception", e);
                    throw new PrinterException(StatusCode.ERROR_EMAIL, "E-mail error");
                }
            }

            // The rendered string goes into the response field that matches its format; HTML is
            // stored as markup, not base64.
            if (invoicePrintRequest.renderReceiptImage) {
                switch (invoicePrintRequest.receiptImageFormat) {
                    case Pdf:
                        invoicePrintRequest.invoiceResponse.invoiceImagePdfBase64 = invoiceImageBase64;
                        break;
                    case Png:
                        invoicePrintRequest.invoiceResponse.invoiceImagePngBase64 = invoiceImageBase64;
                        break;
                    case Html:
                        invoicePrintRequest.invoiceResponse.invoiceImageHtml = invoiceImageBase64;
                        break;
                }
            }




        } catch (PrinterException e) {
            logger.error("Printer exception {}", e.toString());
            if (needsFiscalization && invoicePrintRequest.invoiceResponse != null) {
                Utils.raiseApiErrorResponse(new ErrorWithInvoiceResponse(e.getStatusCode(), e.getMessage(), invoicePrintRequest.invoiceResponse));
                return null;
            }
            Utils.raiseApiErrorResponse(e.getStatusCode(), e.getMessage());
            return null;
        } catch (WebApplicationException e) {
            throw e; // Passthrough
        } catch (Exception e) {
            logger.error("Exception", e);
            Utils.raiseApiErrorResponse(StatusCode.ERROR_OTHER, "Exception: " + e);
            return null;
        } finally {
            logger.info("Invoice executed in {}ms", System.currentTimeMillis() - startTs);
        }
        // Reached only outside transaction mode; create and the other callers ignore this value.
        return null;
    }

    /**
     * Charges the card part of a sale on the payment terminal and blocks until a result arrives.
     * The method returns without charging when the request skips EFT/POS, the feature is not
     * licensed, the terminal is not configured, the invoice is not a Normal or Advance sale, or
     * there is no positive card amount.
     */
    private void eftPosCharge(InvoicePrintRequest invoicePrintRequest) throws Exception {
        if (invoicePrintRequest.skipEftPos) {  // Request to forgo EFT/POS payment completely
            return;
        }

        if (!context.fisService.hasFeaturePaymentTerminal()) {
            return;
        }

        // The card amount is taken from the client's own payment list, not from fiscalizedPayment,
        // so it is the amount the customer chose to pay by card.
        InvoiceRequest invoiceRequest = invoicePrintRequest.invoiceRequest;
        // Check preconditions
        if (!context.eftPosService.isConfigured()) {
            return; // Quietly pass-through when EFT/POS is not configured
        }
        if (!invoicePrintRequest.isTransactionType(TransactionType.Sale) || !invoicePrintRequest.isInvoiceType(InvoiceType.Normal, InvoiceType.Advance)) {
            return; // Quietly pass-through when this is not a sale; only sales can be charged
        }
        BigDecimal cardPaymentAmount = BigDecimal.ZERO;
        // All card entries are summed; for example, Card 300, Card 200 and Cash 100 give a charge
        // of 500.
        for (InvoiceRequest.Payment payment : invoiceRequest.payment) {
            if (payment.parsePaymentType() == PaymentType.Card) {
                cardPaymentAmount = cardPaymentAmount.add(payment.amount);
            }
        }
        if (cardPaymentAmount.compareTo(BigDecimal.ZERO) <= 0) {
            return; // Quietly pass-through when there is no card amount to charge
        }

        // Hard-fail on LPFR issues
        RestClient.Response<Object> response = RestClient.callPfr(context, "/attention", "GET", null, null, null);
        if (response.isError()) {
            throw new WebApplicationException(
                    Response.status(response.statusCode)
                            .entity(response.responseText).build());
        }

        // Execute charge request
        EftPosResult eftPosResult = context.eftPosService.charge(cardPaymentAmount);
        if (eftPosResult.statusCode != StatusCode.OK) {
            throw new PrinterException(eftPosResult.statusCode, eftPosResult.statusMessage);
        }

        // Wait for EFTPOS result
        eftPosResult = context.eftPosService.result(180000L);
        if (eftPosResult.statusCode != StatusCode.OK) {
            throw new PrinterException(eftPosResult.statusCode, eftPosResult.statusMessage);
        }
        // A completed but declined transaction is reported as ERROR_EFTPOS_TRANSACTION_FAILED with
        // the terminal's response text.
        if (!eftPosResult.eftPosResponse.success) {
            throw new PrinterException(StatusCode.ERROR_EFTPOS_TRANSACTION_FAILED, eftPosResult.eftPosResponse.responseText);
        }

        // EFT/POS successful, continue processing
        invoicePrintRequest.eftPosResult = eftPosResult;
    }


    /**
     * Drops advance fields that do not apply to the invoice type, then rebuilds the fiscal
     * payments. advancePaid and advanceTax stay only on Normal, Copy or Training invoices that
     * have an advance paid. advancePayment stays only on Advance, Copy or Training invoices.
     */
    private void sanitizeInput(InvoicePrintRequest invoicePrintRequest) {
        if (!invoicePrintRequest.isInvoiceType(InvoiceType.Normal, InvoiceType.Copy, InvoiceType.Training) || !invoicePrintRequest.hasAdvancePaid()) {
            invoicePrintRequest.advancePaid = null;
            invoicePrintRequest.advanceTax = null;
        }

        if (!invoicePrintRequest.isInvoiceType(InvoiceType.Advance, InvoiceType.Copy, InvoiceType.Training)) {
            invoicePrintRequest.advancePayment = null;
        }

        checkPayments(invoicePrintRequest);
    }

    /**
     * Builds fiscalizedPayment, the payment list sent to the PFR. Disallowed payment types are
     * folded into Cash, entries of the same type are merged, and the change is taken off the first
     * Cash entry. For example, items totalling 800 with Cash 1000 give 200 of change, so Cash 800
     * is reported. Advance and Proforma invoices report their payments unchanged, because their
     * change is zero.
     */
    private void checkPayments(InvoicePrintRequest invoicePrintRequest) {
        Map<PaymentType, BigDecimal> fiscalizedPayments = new HashMap<>();
        Settings.AllowedPaymentTypes allowedPaymentTypes = context.configService.settings.allowedPaymentTypes;

        BigDecimal totalItemsAmount = BigDecimal.ZERO;
        for (InvoiceRequest.Item item : invoicePrintRequest.invoiceRequest.items) {
            totalItemsAmount = totalItemsAmount.add(item.totalAmount);
        }
        BigDecimal remainingAmount = invoicePrintRequest.isInvoiceType(InvoiceType.Advance) || invoicePrintRequest.isInvoiceType(InvoiceType.Proforma)
                ? BigDecimal.ZERO
                : invoicePrintRequest.calculateTotalReceivedFunds().subtract(totalItemsAmount);

        // An earlier advance counts as money received. For example, items 1000, payments 700 and
        // advance 300 give a remaining amount of 0.
        if (invoicePrintRequest.hasAdvancePaid()) {
            remainingAmount = remainingAmount.add(invoicePrintRequest.advancePaid);
        }

        // Underpayment is refused, except on a Copy, where the shortfall is clamped to zero.
        if (remainingAmount.compareTo(BigDecimal.ZERO) < 0) {
            if (!invoicePrintRequest.isInvoiceType(InvoiceType.Copy)) {
                Utils.raiseApiErrorResponse(StatusCode.ERROR_OTHER, "Invalid total payment amounts");
                return;
            }
            remainingAmount = BigDecimal.ZERO;
        }

        for (InvoiceRequest.Payment payment : invoicePrintRequest.invoiceRequest.payment) {
            PaymentType paymentType = payment.parsePaymentType();
            // With a null allowed list every type passes. A type missing from a non-null list is
            // reported as Cash and merged with the other Cash amounts.
            PaymentType fiscalizedPaymentType = allowedPaymentTypes == null || allowedPaymentTypes.contains(paymentType.getId()) ? paymentType : PaymentType.Cash;
            BigDecimal amount = fiscalizedPayments.getOrDefault(fiscalizedPaymentType, BigDecimal.ZERO).add(payment.amount);

            // Change is subtracted only from an entry whose own type is Cash, and only once;
            // setting remainingAmount to null marks it as used. Because the subtraction applies to
            // the running total of the Cash group, earlier amounts folded into Cash also absorb
            // change. With no Cash entry the change is never subtracted.
            if (paymentType == PaymentType.Cash && remainingAmount != null) {
                amount = amount.subtract(remainingAmount);
                remainingAmount = null;

                // An error is raised when the Cash total drops below zero after taking the change
                // off, for example Cash 100 alongside Card 900 on an 800 total.
                if (amount.compareTo(BigDecimal.ZERO) < 0) {
                    Utils.raiseApiErrorResponse(StatusCode.ERROR_OTHER, "Invalid cash payment amount");
                }

            }

            fiscalizedPayments.put(fiscalizedPaymentType, amount);
        }
        // The list is rebuilt from the map, one entry per payment type. It is then sorted by each
        // type's getOrder, because HashMap iteration order is unspecified.
        invoicePrintRequest.fiscalizedPayment = new LinkedList<>();
        for (Map.Entry<PaymentType, BigDecimal> entry : fiscalizedPayments.entrySet()) {
            InvoiceRequest.Payment payment = new InvoiceRequest.Payment();
            payment.paymentType = entry.getKey().toString();
            payment.amount = entry.getValue();
            invoicePrintRequest.fiscalizedPayment.add(payment);
        }
        invoicePrintRequest.fiscalizedPayment.sort(Comparator.comparingInt(payment -> payment.parsePaymentType().getOrder()));
    }

    /**
     * Sends a ReceiptCompleted event to the customer display. Every exception is logged and
     * swallowed, because the invoice has already been fiscalized at this point.
     */
    private void displayReceiptCompleted(InvoicePrintRequest invoicePrintRequest) {
        try {
            DisplayEvent displayEvent = new DisplayEvent();
            displayEvent.event = DisplayEvent.Event.ReceiptCompleted;
            displayEvent.totalAmount = invoicePrintRequest.invoiceResponse.totalAmount;
            // A refund or proforma shows no remaining amount; any other invoice shows the value
            // computed by calculateRemainingAmount.
            displayEvent.remainingAmount = invoicePrintRequest.isTransactionType(TransactionType.Refund) || invoicePrintRequest.isInvoiceType(InvoiceType.Proforma)
                    ? null
                    : invoicePrintRequest.calculateRemainingAmount(); // No remaining amount if refund or proforma

            context.displayService.processEvent(displayEvent);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }


    /**
     * Replaces the invoice items with one item per advance payment, each with quantity 1 and a
     * unit price equal to its amount. The real items are kept in originalItems, which is what the
     * advance and final flows read back later from the stored invoice.
     */
    private void transformInvoiceWithAdvancePayment(InvoicePrintRequest invoicePrintRequest) {
        logger.info("Transforming advance sale invoice");

        InvoiceRequest invoiceRequest = invoicePrintRequest.invoiceRequest;

        invoicePrintRequest.originalItems = invoicePrintRequest.invoiceRequest.items;
        invoiceRequest.items = new LinkedList<>();
        for (AdvancePayment advancePayment : invoicePrintRequest.advancePayment) {
            InvoiceRequest.Item item = new InvoiceRequest.Item();
            // The item name is the label's numeric prefix followed by the localized "AVANS"
            // resource string.
            item.name = getAdvancePrefix(advancePayment.label)+context.configService.getResourceBundle().getString("AVANS");
            // Each advance item carries only its own tax label, so each advance payment is taxed
            // under that single label.
            item.labels = Collections.singletonList(advancePayment.label);
            item.unitPrice = advancePayment.amount;
            item.quantity = BigDecimal.ONE;
            item.totalAmount = advancePayment.amount;
            invoiceRequest.items.add(item);
        }
        logger.info("Items: {}", Utils.toJson(invoiceRequest.items));
    }

    /**
     * Maps four specific labels to the numeric prefixes "10: " to "13: "; any other label gets an
     * empty prefix. The label must not be null, since switch on a null String throws.
     */
    private String getAdvancePrefix(String label) {
        switch (label) {
            case "\u0402": return "10: ";
            case "Е": return "11: ";
            case "Г": return "12: ";
            case "\u0410": return "13: ";
            default: return "";
        }
    }

    /**
     * Issues the next advance payment against a stored Advance or Proforma sale. The stored
     * invoice is loaded and rewritten first; then create checks preconditions and fiscalizes it.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/api/invoices/advance")
    public Response createAdvanceInvoice(InvoiceAdvancePrintRequest invoiceAdvancePrintRequest, @HeaderParam("RequestId") String requestId) {
        logger.debug("Post (create advance)");
        InvoicePrintRequest invoicePrintRequest = advanceInvoicePrintRequest(invoiceAdvancePrintRequest);

        logger.info("Creating advance sale invoice");
        return create(invoicePrintRequest, requestId);
    }

    /**
     * The stored advance (or proforma) invoice that invoiceAdvancePrintRequest refers to, made
     * into the next advance sale for create.
     */
    private InvoicePrintRequest advanceInvoicePrintRequest(InvoiceAdvancePrintRequest invoiceAdvancePrintRequest) {
        try {

            // The id is the last invoice number in the advance chain. A missing invoice or a
            // storage I/O error both end as NotFoundException.
            InvoicePrintRequest invoicePrintRequest = context.storageService.retrieveInvoice(invoiceAdvancePrintRequest.advanceLastInvoiceNumber);
            if (invoicePrintRequest == null) {
                throw new NotFoundException();
            }

            InvoiceRequest invoiceRequest = invoicePrintRequest.invoiceRequest;
            InvoiceResponse invoiceResponse = invoicePrintRequest.invoiceResponse;

            // Only Advance sales and Proforma sales can be continued; refunds and other types give
            // 404.
            if (!(invoicePrintRequest.isType(InvoiceType.Advance, TransactionType.Sale) || invoicePrintRequest.isType(InvoiceType.Proforma, TransactionType.Sale))) {
                logger.warn("Invoice is invalid type {}/{}", invoiceRequest.invoiceType, invoiceRequest.transactionType);
                throw new NotFoundException();
            }


            // The amounts are only checked for presence here; a null result or a null totalPaid
            // gives 404.
            AdvanceAmounts advanceAmounts = context.storageService.getAmountToBePaid(invoiceAdvancePrintRequest.advanceLastInvoiceNumber);
            if (advanceAmounts == null || advanceAmounts.totalPaid == null) {
                throw new NotFoundException();
            }

            // A stored Advance invoice has its real items in originalItems, because
            // transformInvoiceWithAdvancePayment replaced items with advance lines. A Proforma
            // still has its real items in items.
            List<InvoiceRequest.Item> items = invoicePrintRequest.isInvoiceType(InvoiceType.Advance)
                    ? invoicePrintRequest.originalItems
                    : invoiceRequest.items;


            // Whatever it was before, the reissued invoice is an Advance sale that refers to the
            // stored one through its invoice number and SDC time.
            invoiceRequest.invoiceType = InvoiceType.Advance.toString();
            invoiceRequest.transactionType = TransactionType.Sale.toString();

            invoiceRequest.payment = invoiceAdvancePrintRequest.payment;
            invoiceRequest.cashier = invoiceAdvancePrintRequest.cashier;


            invoiceRequest.referentDocumentNumber = invoiceResponse.invoiceNumber;
            invoiceRequest.referentDocumentDT = invoiceResponse.sdcDateTime;

            invoiceRequest.items = items;

            // Presentation and payment fields come from the new request; the items, buyer data and
            // other invoice fields are carried over from the stored invoice.
            invoicePrintRequest.autoGenerated = true;
            invoicePrintRequest.advancePayment = invoiceAdvancePrintRequest.advancePayment;

            invoicePrintRequest.print = invoiceAdvancePrintRequest.print;
            invoicePrintRequest.email = invoiceAdvancePrintRequest.email;
            invoicePrintRequest.note = invoiceAdvancePrintRequest.note;
            invoicePrintRequest.printerName = invoiceAdvancePrintRequest.printerName;
            invoicePrintRequest.printerType = invoiceAdvancePrintRequest.printerType;
            invoicePrintRequest.receiptHeaderImage = invoiceAdvancePrintRequest.receiptHeaderImage;

            invoicePrintRequest.receiptHeaderTextLines = invoiceAdvancePrintRequest.receiptHeaderTextLines;
            invoicePrintRequest.receiptFooterImage = invoiceAdvancePrintRequest.receiptFooterImage;
            invoicePrintRequest.receiptFooterTextLines = invoiceAdvancePrintRequest.receiptFooterTextLines;



            // Clearing invoiceResponse makes createInvoice fiscalize again. The advance fields and
            // originalItems are cleared so the old values do not leak into the new invoice; the
            // transform then moves items back into originalItems.
            invoicePrintRequest.invoiceResponse = null;
            invoicePrintRequest.advancePaid = null;
            invoicePrintRequest.advanceTax = null;
            invoicePrintRequest.advanceLastInvoiceNumber = null;
            invoicePrintRequest.advanceLastInvoiceDateTime = null;
            invoicePrintRequest.originalItems = null;

            return invoicePrintRequest;

        } catch (IOException e) {
            throw new NotFoundException();
        }

    }

    /**
     * Closes an advance chain. The advances are first refunded in total, then a Normal sale for
     * the original items is issued, and both are printed together when requested.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/api/invoices/final")
    public Response createFinalInvoice(InvoiceFinalPrintRequest invoiceFinalPrintRequest, @HeaderParam("RequestId") String requestId) {
        logger.debug("Post (final)");
        try {

            // The stored invoice is loaded before preconditions are checked, so an unknown id
            // gives 404 even on a device that would fail the checks.
            InvoicePrintRequest invoicePrintRequest = context.storageService.retrieveInvoice(invoiceFinalPrintRequest.advanceLastInvoiceNumber);
            if (invoicePrintRequest == null) {
                throw new NotFoundException();
            }
            checkPreconditions();
            return createFinal(invoiceFinalPrintRequest, invoicePrintRequest, requestId);
        } catch (IOException e) {
            throw new NotFoundException();
        }
    }

    /**
     * The work of createFinalInvoice after checkPreconditions: the refund of the advances, then
     * the final sale.
     */
    private Response createFinal(InvoiceFinalPrintRequest invoiceFinalPrintRequest, InvoicePrintRequest invoicePrintRequest, String requestId) {
        // Holds the latest fiscalized response, so a later printing or e-mail error can still
        // return the invoice that was issued.
        InvoiceResponse lastInvoiceResponse = null;
        try {

            InvoiceRequest invoiceRequest = invoicePrintRequest.invoiceRequest;
            InvoiceResponse invoiceResponse = invoicePrintRequest.invoiceResponse;
            List<InvoiceRequest.Item> originalItems = invoicePrintRequest.originalItems;

            // Only an Advance invoice with its originalItems kept can be finalized; anything else
            // gives 404.
            if (!invoicePrintRequest.isInvoiceType(InvoiceType.Advance)) {
                logger.warn("Invoice {} is invalid type {}/{}", invoiceFinalPrintRequest.advanceLastInvoiceNumber, invoiceRequest.invoiceType, invoiceRequest.transactionType);
                throw new NotFoundException();
            }
            if (invoicePrintRequest.originalItems == null || invoicePrintRequest.originalItems.isEmpty()) {
                logger.warn("Invoice {} is missing originalItems", invoiceFinalPrintRequest.advanceLastInvoiceNumber);
                throw new NotFoundException();
            }


            AdvanceAmounts advanceAmounts = context.storageService.getAmountToBePaid(invoiceFinalPrintRequest.advanceLastInvoiceNumber);
            if (advanceAmounts == null || advanceAmounts.totalPaid == null) {
                throw new NotFoundException();
            }

            // The refund returns everything paid so far as one WireTransfer payment of totalPaid,
            // whatever the advances were paid with.
            InvoiceRequest.Payment payment = new InvoiceRequest.Payment();
            payment.paymentType = PaymentType.WireTransfer.toString();
            payment.amount = advanceAmounts.totalPaid;

            // The first invoice is an Advance refund that refers to the last advance invoice.
            invoiceRequest.invoiceType = InvoiceType.Advance.toString();
            invoiceRequest.transactionType = TransactionType.Refund.toString();
            invoiceRequest.payment = Collections.singletonList(payment);
            invoiceRequest.cashier = invoiceFinalPrintRequest.cashier;
            invoiceRequest.referentDocumentNumber = invoiceResponse.invoiceNumber;
            invoiceRequest.referentDocumentDT = invoiceResponse.sdcDateTime;

            invoicePrintRequest.autoGenerated = true;

            // The refund is never printed on its own here. It is printed from a clone right before
            // the final sale, so both receipts come out together.
            invoicePrintRequest.print = false; // Honor delayed printing
            invoicePrintRequest.email = null;
            invoicePrintRequest.note = null;
            invoicePrintRequest.printerName = invoiceFinalPrintRequest.printerName;
            invoicePrintRequest.printerType = invoiceFinalPrintRequest.printerType;
            invoicePrintRequest.receiptHeaderImage = invoiceFinalPrintRequest.receiptHeaderImage;
            invoicePrintRequest.receiptHeaderTextLines = invoiceFinalPrintRequest.receiptHeaderTextLines;
            invoicePrintRequest.receiptFooterImage = invoiceFinalPrintRequest.receiptFooterImage;
            invoicePrintRequest.receiptFooterTextLines = invoiceFinalPrintRequest.receiptFooterTextLines;
            invoicePrintRequest.receiptLayout = invoiceFinalPrintRequest.receiptLayout;
            invoicePrintRequest.receiptImageFormat = invoiceFinalPrintRequest.receiptImageFormat;

            // These fields are cleared so that createInvoice fiscalizes anew and sanitizeInput
            // finds no stale advance data.
            invoicePrintRequest.advancePaid = null;
            invoicePrintRequest.advanceTax = null;
            invoicePrintRequest.advanceLastInvoiceNumber = null;
            invoicePrintRequest.advanceLastInvoiceDateTime = null;
            invoicePrintRequest.invoiceResponse = null;
            invoicePrintRequest.advancePayment = null;
            invoicePrintRequest.originalItems = null;

            // One refund item is built per tax label in paidByTax, each with quantity 1 and price
            // equal to the amount paid under that label, named like the advance items. Product
            // codes are cleared because these lines stand for advance amounts, not articles.
            invoiceRequest.items = new LinkedList<>();
            for (AdvancePayment tax : advanceAmounts.paidByTax) {
                InvoiceRequest.Item item = new InvoiceRequest.Item();
                item.name = getAdvancePrefix(tax.label)+context.configService.getResourceBundle().getString("AVANS");
                item.labels = Collections.singletonList(tax.label);
                item.unitPrice = tax.amount;
                item.quantity = BigDecimal.ONE;
                item.totalAmount = tax.amount;

                item.plu = null;
                item.gtin = null;

                invoiceRequest.items.add(item);
            }

            logger.info("Creating advance refund invoice");
            // Transaction mode stores the refund and returns a rendered image without printing or
            // e-mailing; the returned image is not used here.
            createInvoice(invoicePrintRequest, requestId, true);
            lastInvoiceResponse = invoicePrintRequest.invoiceResponse;


            // The refund is cloned before the same objects are reused for the final sale, so its
            // receipt can still be printed afterwards.
            InvoicePrintRequest refundInvoicePrintRequest = Utils.clone(invoicePrintRequest); // Retain last refund invoice request so that it is available for printing

            // The second invoice reuses the same request objects as a Normal sale. It refers to
            // the refund just issued, whose number and SDC time are read from invoiceResponse
            // before it is cleared.
            invoiceRequest.invoiceType = InvoiceType.Normal.toString();
            invoiceRequest.transactionType = TransactionType.Sale.toString();

            invoiceRequest.payment = invoiceFinalPrintRequest.payment;
            invoiceRequest.cashier = invoiceFinalPrintRequest.cashier;
            invoiceRequest.referentDocumentNumber = invoicePrintRequest.invoiceResponse.invoiceNumber;
            invoiceRequest.referentDocumentDT = invoicePrintRequest.invoiceResponse.sdcDateTime;

            invoiceRequest.items = originalItems;

            invoicePrintRequest.autoGenerated = true;
            // The advance totals go on the final sale, so checkPayments counts totalPaid as
            // already received; the local invoiceResponse still holds the original advance invoice
            // for the reference fields.
            invoicePrintRequest.advancePaid = advanceAmounts.totalPaid;
            invoicePrintRequest.advanceTax = advanceAmounts.totalTaxPaid;
            invoicePrintRequest.advanceLastInvoiceNumber = invoiceResponse.invoiceNumber;
            invoicePrintRequest.advanceLastInvoiceDateTime = invoiceResponse.sdcDateTime;

            invoicePrintRequest.print = invoiceFinalPrintRequest.print;
            invoicePrintRequest.email = invoiceFinalPrintRequest.email;
            invoicePrintRequest.note = invoiceFinalPrintRequest.note;
            invoicePrintRequest.printerName = invoiceFinalPrintRequest.printerName;
            invoicePrintRequest.printerType = invoiceFinalPrintRequest.printerType;
            invoicePrintRequest.receiptHeaderImage = invoiceFinalPrintRequest.receiptHeaderImage;
            invoicePrintRequest.receiptHeaderTextLines = invoiceFinalPrintRequest.receiptHeaderTextLines;
            invoicePrintRequest.receiptFooterImage = invoiceFinalPrintRequest.receiptFooterImage;
            invoicePrintRequest.receiptFooterTextLines = invoiceFinalPrintRequest.receiptFooterTextLines;

            invoicePrintRequest.invoiceResponse = null;
            invoicePrintRequest.advancePayment = null;
            invoicePrintRequest.originalItems = null;

            logger.info("Creating normal sale final invoice");
            // If the final sale fails, the refund already issued is reported through
            // lastInvoiceResponse when the failure is a PrinterException.
            createInvoice(invoicePrintRequest, requestId, true);
            lastInvoiceResponse = invoicePrintRequest.invoiceResponse;


            // Prints the refund first and the final sale second. On the Slip layout, with
            // receiptsDelay set, the thread sleeps that many seconds between the two; for example,
            // receiptsDelay 3 waits 3000 ms.
            if (invoicePrintRequest.print) {
                try {
                    Printer printer = PrinterFactory.getInstanceForReceipts(context, invoicePrintRequest.printerName);

                    try {
                        if (invoicePrintRequest.printerName != null) {
                            printer.setPrinter(invoicePrintRequest.printerName, invoicePrintRequest.printerType);
                        }
                        Receipt.print(context, printer, refundInvoicePrintRequest, null);

                        if (printer.getPrinterSettings().receiptLayout == Receipt.Layout.Slip && printer.getPrinterSettings().receiptsDelay != null) {
                            Thread.sleep(printer.getPrinterSettings().receiptsDelay * 1000);
                        }
                    } catch (PrinterException e) {
                        // When print errors are ignored, a failed refund print is logged and the
                        // final sale is still printed.
                        if (!printer.getPrinterSettings().isIgnorePrintingErrorsEnabled()) {
                            throw e;
                        }
                        logger.warn("Printing error (ignored): {}", e.toString());
                    }

                    try {
                        // A new printer instance is taken for the second receipt, so no state from
                        // rendering the first one carries over.
                        printer = PrinterFactory.getInstanceForReceipts(context, invoicePrintRequest.printerName);
                        if (invoicePrintRequest.printerName != null) {
                            printer.setPrinter(invoicePrintRequest.printerName, invoicePrintRequest.printerType);
                        }
                        Receipt.print(context, printer, invoicePrintRequest, null);
                    } catch (PrinterException e) {
                        if (!printer.getPrinterSettings().isIgnorePrintingErrorsEnabled()) {
                            throw e;
                        }
                        logger.warn("Printing error (ignored): {}", e.toString());
                    }
                } catch (InterruptedException e) {
                    logger.warn("Exception", e);
                }

            }


            // Renders the final sale for e-mail or for the response. renderReceiptImage is
            // whichever value the stored invoice carries, since it is not copied from the final
            // request.
            String invoiceImageBase64 = null;
            if (invoicePrintRequest.email != null || invoicePrintRequest.renderReceiptImage) {
                if (invoicePrintRequest.receiptImageFormat == null) {
                    invoicePrintRequest.receiptImageFormat = ImageFormat.Png;
                }

                switch (invoicePrintRequest.receiptImageFormat) {
                    case Pdf:
                        invoiceImageBase64 = renderInvoiceImagePdfBase64(invoicePrintRequest, true, invoicePrintRequest.receiptLayout);
                        break;
                    case Png:
                        invoiceImageBase64 = renderInvoiceImagePngBase64(invoicePrintRequest, true, invoicePrintRequest.receiptLayout);
                        break;
                    case Html:
                        invoiceImageBase64 = renderInvoiceImageHtml(invoicePrintRequest, true);
                        break;
                }
            }

            if (invoicePrintRequest.email != null) {
                // The local invoiceResponse is reassigned to the final sale's response, which is
                // the one the e-mail is about.
                invoiceResponse = invoicePrintRequest.invoiceResponse;
                try {
                    context.fisService.emailInvoice(invoiceResponse.invoiceNumber, invoiceResponse.verificationUrl,
                            invoiceImageBase64, invoicePrintRequest.receiptImageFormat, invoicePrintRequest.email, invoiceResponse.businessName);
                } catch (Exception e) {
                    logger.error("Exception", e);
                    throw new PrinterException(StatusCode.ERROR_EMAIL, "E-mail error");
                }
            }


            if (invoicePrintRequest.renderReceiptImage) {
                switch (invoicePrintRequest.receiptImageFormat) {
                    case Pdf:
                        invoicePrintRequest.invoiceResponse.invoiceImagePdfBase64 = invoiceImageBase64;
                        break;
                    case Png:
                        invoicePrintRequest.invoiceResponse.invoiceImagePngBase64 = invoiceImageBase64;
                        break;
                    case Html:
                        invoicePrintRequest.invoiceResponse.invoiceImageHtml = invoiceImageBase64;
                        break;
                }
            }

            return Response.status(Response.Status.OK).entity(invoicePrintRequest.invoiceResponse).build();
        } catch (PrinterException e) {
            logger.error("Printer exception {}", e.toString());
            if (lastInvoiceResponse != null) {
                Utils.raiseApiErrorResponse(new ErrorWithInvoiceResponse(e.getStatusCode(), e.getMessage(), lastInvoiceResponse));
            } else {
                Utils.raiseApiErrorResponse(e.getStatusCode(), e.getMessage());
            }
            return null;
        } catch (IOException e) {
            throw new NotFoundException();
        }

    }

    /**
     * Decides whether a Copy must follow the invoice. The checks run in order: the extra feature
     * must be licensed; an explicit issueCopy wins; otherwise a Copy follows only a Normal refund,
     * with issueCopyOnRefund enabled and at least one Cash payment above zero.
     */
    private boolean copyInvoiceNeeded(InvoicePrintRequest invoicePrintRequest) {
        if (!context.fisService.hasFeatureExtra()) {
            return false;  // Copies disabled
        }

        if (invoicePrintRequest.issueCopy) {
            return true;
        }
        if (!invoicePrintRequest.isType(InvoiceType.Normal, TransactionType.Refund)) {
            return false; // Copy only needed after normal refund
        }

        if (!context.configService.settings.issueCopyOnRefund) {
            return false; // Copies disabled
        }

        // Only a Cash payment of more than zero counts. For example, a refund of Cash 0 and Card
        // 500 gets no copy.
        boolean refundWithCash = false;
        for (InvoiceRequest.Payment payment : invoicePrintRequest.invoiceRequest.payment) {
            if (payment.parsePaymentType() == PaymentType.Cash) {
                if (payment.amount.compareTo(BigDecimal.ZERO) > 0)
                    refundWithCash = true;
            }
        }

        return refundWithCash;
    }

    /**
     * Issues the Copy as its own fiscal invoice, which refers to the original. When the original
     * was printed, the rendered copy is printed after the configured delay. Every failure is
     * logged and swallowed, so the original's response is unaffected.
     */
    private void createCopyInvoice(InvoicePrintRequest invoicePrintRequest, String requestId) {
        try {
            // Working on a clone keeps the original request, and the invoiceResponse returned to
            // the client, unchanged.
            InvoicePrintRequest copyInvoicePrintRequest = Utils.clone(invoicePrintRequest);
            // Clearing the response makes createInvoice fiscalize the copy with the PFR, and
            // possibly charge a card again unless eftPosCharge's skip conditions apply.
            copyInvoicePrintRequest.invoiceResponse = null;
            copyInvoicePrintRequest.invoiceRequest.invoiceType = InvoiceType.Copy.toString();
            copyInvoicePrintRequest.invoiceRequest.referentDocumentNumber = invoicePrintRequest.invoiceResponse.invoiceNumber;
            copyInvoicePrintRequest.invoiceRequest.referentDocumentDT = invoicePrintRequest.invoiceResponse.sdcDateTime;

            // Transaction mode returns the copy as a base64 PNG instead of printing it.
            String receiptCopyBase64Image = createInvoice(copyInvoicePrintRequest, requestId, true);

            if (invoicePrintRequest.print) {

                // The delay comes from the settings of the configured receipts printer, not from
                // the request's printerName.
                PrinterSettings printerSettings = context.configService.settings.getSettingsForPrinter(context.configService.settings.receiptsPrinter);

                if (printerSettings.receiptsDelay != null) {
                    Thread.sleep(printerSettings.receiptsDelay * 1000);
                }

                // The copy is printed from its already rendered image rather than rendered again.
                Receipt.printReceiptImage(context, receiptCopyBase64Image, false);
            }

        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    /**
     * Adjusts stock for items linked to an article, and only on Normal invoices. A sale subtracts
     * the item quantity and a refund adds it back; for example, selling 2 changes stock by -2.
     * Articles that were found are queued for sync; missing articles and SQL errors are only
     * logged.
     */
    private void updateArticlesInventory(InvoicePrintRequest invoicePrintRequest) {
        InvoiceRequest invoiceRequest = invoicePrintRequest.invoiceRequest;
        if (!invoiceRequest.isInvoiceType(InvoiceType.Normal)) {
            return;
        }

        for (InvoiceRequest.Item item : invoiceRequest.items) {
            if (item.articleUuid == null) continue; // No article linked, skip

            try {
                Article article = context.uiDb.updateArticleInventory(item.articleUuid, invoiceRequest.isTransactionType(TransactionType.Sale) ? item.quantity.negate() : item.quantity);
                if (article != null) {
                    context.syncService.queueArticleUpdate(article);
                } else {
                    logger.warn("Article {} not found, unable to update inventory", item.articleUuid);
                }
            } catch (SQLException e) {
                logger.error("Error updating inventory for {} article: {}", item.articleUuid, e.toString());
            }
        }
    }


    /**
     * Returns the day's invoice summary as plain text. The order is descending unless "asc" is
     * given, compared case-insensitively. Ascending sends the file as it is stored; descending
     * reads all its lines and reverses them. A missing file gives 404.
     */
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/api/invoices")
    public Response getByDate(@QueryParam("date") String date, @QueryParam("order") String order) throws IOException {
        File summaryFile = context.storageService.getInvoicesByDateSummaryFile(date);
        if (!summaryFile.exists()) {
            logger.warn("Summary file {} does not exist", summaryFile.getName());
            throw new NotFoundException();
        }

        // A null or unknown order is treated as "desc".
        if (order == null || !"asc".equalsIgnoreCase(order)) {
            order = "desc";
        }

        if (order.equalsIgnoreCase("asc")) {
            return Response.ok(summaryFile).build();
        }

        List<String> lines = Utils.readAllLines(summaryFile.getPath());
        Collections.reverse(lines);
        String result = Utils.joinStrings("\n", lines);
        return Response.ok(result).build();
    }

    /**
     * Returns the stored invoice lines that match the filter as newline-joined text.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/api/invoices/search")
    public Response search(TransactionsFilter transactionsFilter, @QueryParam("order") String order) {
        logger.debug("Search: {}", Utils.toJson(transactionsFilter));

        List<String> lines = context.storageService.getInvoicesMatching(transactionsFilter);
        logger.debug("Matches: {}", lines.size());

        // Unlike getByDate, a null order keeps the storage order. Any value other than exactly
        // "asc" reverses the lines, so "ASC" also reverses.
        if (order != null && !order.equals("asc")) { // Honor descending order, if specified
            Collections.reverse(lines);
        }

        String result = Utils.joinStrings("\n", lines);
        return Response.ok(result).build();
    }


    /**
     * Returns a stored invoice with its receipt rendered in the requested format, PNG by default.
     * The format used is written back into receiptImageFormat.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/api/invoices/{id}")
    public InvoicePrintRequest get(@PathParam("id") String id,
                                   @QueryParam("includeHeaderAndFooter") boolean includeHeaderAndFooter,
                                   @QueryParam("receiptLayout") Receipt.Layout receiptLayout,
                                   @QueryParam("imageFormat") ImageFormat imageFormat) {
        try {

            // The NotFoundException below is also caught by the catch-all at the end, so a missing
            // invoice is passed to raiseApiErrorResponse as ERROR_OTHER with that exception's
            // message.
            InvoicePrintRequest invoicePrintRequest = context.storageService.retrieveInvoice(id);
            if (invoicePrintRequest == null) {
                throw new NotFoundException();
            }

            // Advance payment data is added before rendering, so a final sale's receipt can show
            // the advances it settles.
            context.storageService.populateAdvancePaymentDataForFinalNormalSaleReceipt(invoicePrintRequest);

            if (imageFormat == null) {
                imageFormat = ImageFormat.Png;
            }

            switch (imageFormat) {
                case Pdf:
                    invoicePrintRequest.receiptImageBase64 = renderInvoiceImagePdfBase64(invoicePrintRequest, includeHeaderAndFooter, receiptLayout);
                    break;
                case Png:
                    invoicePrintRequest.receiptImageBase64 = renderInvoiceImagePngBase64(invoicePrintRequest, includeHeaderAndFooter, receiptLayout);
                    break;
                case Html:
                    invoicePrintRequest.receiptImageBase64 = renderInvoiceImageHtml(invoicePrintRequest, includeHeaderAndFooter);
                    break;
            }
            invoicePrintRequest.receiptImageFormat = imageFormat;


            return invoicePrintRequest;
        } catch (Exception e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_OTHER, e.getMessage());
            return null;
        }
    }


    /**
     * Like get, but only for Advance invoices, which are enriched with populateAdvancePaymentsData
     * before rendering.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/api/invoices/advance/{id}")
    public InvoicePrintRequest getAdvanceInvoice(@PathParam("id") String id,
                                                 @QueryParam("includeHeaderAndFooter") boolean includeHeaderAndFooter,
                                                 @QueryParam("receiptLayout") Receipt.Layout receiptLayout,
                                                 @QueryParam("imageFormat") ImageFormat imageFormat) {
        try {

            InvoicePrintRequest invoicePrintRequest = context.storageService.retrieveInvoice(id);
            if (invoicePrintRequest == null || !invoicePrintRequest.isInvoiceType(InvoiceType.Advance)) {
                throw new NotFoundException();
            }

            context.storageService.populateAdvancePaymentsData(invoicePrintRequest);


            if (imageFormat == null) {
                imageFormat = ImageFormat.Png;
            }

            switch (imageFormat) {
                case Pdf:
                    invoicePrintRequest.receiptImageBase64 = renderInvoiceImagePdfBase64(invoicePrintRequest, includeHeaderAndFooter, receiptLayout);
                    break;
                case Png:
                    invoicePrintRequest.receiptImageBase64 = renderInvoiceImagePngBase64(invoicePrintRequest, includeHeaderAndFooter, receiptLayout);
                    break;
                case Html:
                    invoicePrintRequest.receiptImageBase64 = renderInvoiceImageHtml(invoicePrintRequest, includeHeaderAndFooter);
                    break;
            }
            invoicePrintRequest.receiptImageFormat = imageFormat;


            return invoicePrintRequest;
        } catch (Exception e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_OTHER, e.getMessage());
            return null;
        }
    }


    /**
     * Returns the most recently stored invoice, enriched and rendered the same way as
     * getAdvanceInvoice.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/api/invoices/last")
    public InvoicePrintRequest getLastInvoice(@QueryParam("includeHeaderAndFooter") boolean includeHeaderAndFooter,
                                              @QueryParam("receiptLayout") Receipt.Layout receiptLayout,
                                              @QueryParam("imageFormat") ImageFormat imageFormat) {
        try {

            InvoicePrintRequest invoicePrintRequest = context.storageService.retrieveLastInvoice();
            if (invoicePrintRequest == null) {
                throw new NotFoundException();
            }

            context.storageService.populateAdvancePaymentsData(invoicePrintRequest);

            if (imageFormat == null) {
                imageFormat = ImageFormat.Png;
            }

            switch (imageFormat) {
                case Pdf:
                    invoicePrintRequest.receiptImageBase64 = renderInvoiceImagePdfBase64(invoicePrintRequest, includeHeaderAndFooter, receiptLayout);
                    break;
                case Png:
                    invoicePrintRequest.receiptImageBase64 = renderInvoiceImagePngBase64(invoicePrintRequest, includeHeaderAndFooter, receiptLayout);
                    break;
                case Html:
                    invoicePrintRequest.receiptImageBase64 = renderInvoiceImageHtml(invoicePrintRequest, includeHeaderAndFooter);
                    break;
            }
            invoicePrintRequest.receiptImageFormat = imageFormat;


            return invoicePrintRequest;
        } catch (Exception e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_OTHER, e.getMessage());
            return null;
        }
    }


    /**
     * Renders into memory rather than on paper; skipping header and footer is the inverse of
     * includeHeaderAndFooter. A null forceLayout leaves the layout choice to Receipt.print.
     */
    private String renderInvoiceImagePngBase64(InvoicePrintRequest invoicePrintRequest, boolean includeHeaderAndFooter, Receipt.Layout forceLayout) throws PrinterException {
        Printer printer = PrinterFactory.getInstanceForReceipts(context, invoicePrintRequest.printerName);
        printer.setRenderOnly(true);
        printer.setSkipHeaderAndFooter(!includeHeaderAndFooter);
        Receipt.print(context, printer, invoicePrintRequest, forceLayout);

        return printer.getImagePngBase64();
    }

    /**
     * Only the Slip layout is rendered to PDF by the printer; any other layout, null included, is
     * produced from the HTML rendering and converted to PDF with the configured memorandum image.
     */
    private String renderInvoiceImagePdfBase64(InvoicePrintRequest invoicePrintRequest, boolean includeHeaderAndFooter, Receipt.Layout forceLayout) throws PrinterException, IOException {
        if (forceLayout == Receipt.Layout.Slip) {
            Printer printer = PrinterFactory.getInstanceForReceipts(context, invoicePrintRequest.printerName);
            printer.setRenderOnly(true);
            printer.setSkipHeaderAndFooter(!includeHeaderAndFooter);
            Receipt.print(context, printer, invoicePrintRequest, forceLayout);

            return printer.getImagePdfBase64();
        } else {
            return ReportHtml.htmlToPdfBase64(renderInvoiceImageHtml(invoicePrintRequest, includeHeaderAndFooter), context.configService.settings.invoiceMemorandumImageBase64, context.configService.getResourceBundle());
        }
    }

    /**
     * The QR code is drawn locally as a 250 by 250 GIF from verificationUrl, which is why the PFR
     * is asked not to generate it. invoiceResponse must be present.
     */
    private String renderInvoiceImageHtml(InvoicePrintRequest invoicePrintRequest, boolean includeHeaderAndFooter) throws PrinterException  {
        Printer printer = PrinterFactory.getInstanceForReceipts(context, invoicePrintRequest.printerName);
        String qrCode = printer.generateQrCodeGifBase64(invoicePrintRequest.invoiceResponse.verificationUrl, 250, 250);
        ReceiptInvoice receiptInvoice = new ReceiptInvoice(context, invoicePrintRequest);
        return receiptInvoice.renderHtml(printer, !includeHeaderAndFooter, qrCode);
    }


    /**
     * The path pattern accepts /api/invoices/request/{id}, /api/v3/invoices/request/{id} and
     * /api/v3/skidata/invoices/request/{id}. It asks the PFR for the invoice issued under that
     * RequestId and returns the data field of the PFR response.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/api/{ver : (v3/|v3/skidata/)?}invoices/request/{requestId}")
    public InvoiceResponse getByRequestId(@PathParam("requestId") String requestId) {
        try {
            logger.debug("Get");

            RestClient.Response<InvoiceResponse> response = RestClient.callPfr(
                    context, "/invoices/"+requestId, "GET", null, null, InvoiceResponse.class);
            return response.data;

        } catch (Exception e) {
            // Failures in the PFR call are reported as ERROR_OTHER with the exception text
            // prefixed by "LPFR error: ".
            Utils.raiseApiErrorResponse(StatusCode.ERROR_OTHER, "LPFR error: "+e);
            return null;
        }
    }


}
