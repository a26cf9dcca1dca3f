/*
 * Accepts cash-register invoice requests as JSON, checks device and request state, works out
 * per-label tax amounts, has the secure element sign the invoice and returns the signed response
 * with counters, verification URL, journal text and an optional QR code; a GET returns a stored
 * invoice by its request id. A POST flows from post into processInvoiceRequest (clock and
 * licence), then processLicensedInvoiceRequest (device checks, validateInvoiceRequest,
 * calculateTaxes, signing, audit package). The tax core lock is taken in post and held for the
 * whole of processing. The smart card lock is taken inside it, around signing, and each lock is
 * released in its own finally block. Both calculateTaxes and validateInvoiceRequest pick the tax
 * rate group through getTaxDate, so they use the same rates.
 */
package rs.sydador.lpfr.api.endpoint;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.api.Secured;
import rs.sydador.lpfr.journal.Journal;
import rs.sydador.lpfr.model.esdc.ErrorResponse;
import rs.sydador.lpfr.model.esdc.InvoiceRequest;
import rs.sydador.lpfr.model.esdc.InvoiceResponse;
import rs.sydador.lpfr.model.esdc.InvoiceType;
import rs.sydador.lpfr.model.esdc.LastInvoice;
import rs.sydador.lpfr.model.esdc.StatusCodes;
import rs.sydador.lpfr.model.esdc.TransactionType;
import rs.sydador.lpfr.model.se.SignInvoiceRequest;
import rs.sydador.lpfr.model.se.SignInvoiceResponse;
import rs.sydador.lpfr.model.taxcore.CategoryType;
import rs.sydador.lpfr.model.taxcore.TaxRates;
import rs.sydador.lpfr.qrcode.QrCodeFactory;
import rs.sydador.lpfr.service.TaxCoreService;
import rs.sydador.lpfr.smartcard.SmartCardException;
import rs.sydador.lpfr.system.Utils;

/**
 * Only secured requests reach this resource, and the regex template makes the path segment
 * case-insensitive, so /api/v3/Invoices matches as well as /api/v3/invoices.
 */
@Secured
@Path("/api/v3/{invoices : (?i)invoices}")
public class Invoices {
    private static final Logger logger = LoggerFactory.getLogger(Invoices.class);
    /**
     * Used as the wait limit for both the tax core lock and the smart card lock, so one request
     * may wait up to 15 s for each of them.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Injected application context that gives access to the tax core, smart card, secure element,
     * storage, config, device and licensing services used below.
     */
    @Context
    rs.sydador.lpfr.system.Context context;

    /**
     * Used only to echo the RequestId header back to the caller.
     */
    @Context
    HttpServletResponse httpServletResponse;

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public InvoiceResponse post(InvoiceRequest invoiceRequest, @HeaderParam("RequestId") String requestId) throws Exception {
        // Taken before any check, so the execution time logged in the outer finally also covers
        // rejected requests.
        long startTs = System.currentTimeMillis();

        logger.debug("Request Id: {}", requestId);
        logger.debug("Invoice: {}", Utils.toJson(invoiceRequest));

        // A blank RequestId header is treated as absent, so it is neither validated, echoed back
        // nor passed on to the audit package.
        if (requestId != null && requestId.trim().isEmpty())
            requestId = null;

        // Allows at most 32 ASCII letters and digits: "abc123" passes, while "abc-123" or a
        // 33-character id is rejected with a plain 400 before any lock is taken.
        if (requestId != null && (!requestId.matches("^[a-zA-Z0-9]*$") ||
                requestId.length() > 32)) {
            logger.debug("Invalid Request Id");
            throw new BadRequestException();
        }

        InvoiceResponse response;
        try {
            // Waits up to TIMEOUT_MS for the tax core lock, so concurrent invoice requests are
            // handled one at a time; on timeout a 1999 error is raised.
            if (!context.taxCoreService.tryLock(TIMEOUT_MS)) {
                logger.error("Failed to acquire taxcore lock within {}ms: request id={}, invoice={}", TIMEOUT_MS, requestId,
                        Utils.toJson(invoiceRequest));
                Utils.raiseApiErrorBadRequestResponse(StatusCodes.simpleError("1999", "Acquire taxcore lock timeout"));
            }

            // The inner finally releases the tax core lock even when processing throws, so a
            // failed invoice cannot block later requests.
            try {
                // The header is added before processing, so it is already set if processing then
                // raises an error response.
                if (requestId != null)
                    httpServletResponse.addHeader("RequestId", requestId);
                response = processInvoiceRequest(invoiceRequest, requestId);
            } finally {
                context.taxCoreService.unlock();
            }
        } catch (WebApplicationException e) {
            logger.error("Failed to process invoice request: request id={}, invoice={}", requestId, Utils.toJson(invoiceRequest));
            logger.error("Reason: {}", Utils.toJson(e.getResponse().getEntity()));
            throw e;
        } catch (Exception e) {
            logger.error("Failed to process invoice request: request id={}, invoice={}", requestId, Utils.toJson(invoiceRequest));
            throw e;
        } finally {
            logger.info("Execution time: {}ms", System.currentTimeMillis() - startTs);
        }

        return response;
    }

    /**
     * Runs the checks that apply whatever the card and service state is, then hands the shared
     * ErrorResponse to processLicensedInvoiceRequest, where validation fills it.
     */
    private InvoiceResponse processInvoiceRequest(InvoiceRequest invoiceRequest, String requestId) {
        ErrorResponse errorResponse = new ErrorResponse();

        LastInvoice lastInvoice = context.taxCoreService.getLastInvoice();
        // If the last stored invoice carries a secure-element time later than the system clock,
        // the clock has gone backwards, and the request is rejected with 1999 instead of producing
        // an invoice dated before its predecessor.
        if (lastInvoice != null &&
                lastInvoice.invoiceResponse.sdcDateTime.compareTo(new Date()) > 0) {
            logger.error("Date/time is probably wrong, last invoice {}, current {}", lastInvoice.invoiceResponse.sdcDateTime, new Date());
            Utils.raiseApiErrorBadRequestResponse(StatusCodes.simpleError("1999", "Date/time issue, please check clock on your system."));
        }

        if (!context.fisService.isLicensed()) {
            logger.warn("Software is not licensed");
            Utils.raiseApiErrorBadRequestResponse(StatusCodes.simpleError("1999", "Software is not licensed"));
        }

        return processLicensedInvoiceRequest(invoiceRequest, requestId, errorResponse);
    }

    /**
     * Validates the request, computes taxes, signs under the smart card lock and assembles the
     * response; any exception from signing onward is mapped to a 400 or 503 API error.
     */
    private InvoiceResponse processLicensedInvoiceRequest(InvoiceRequest invoiceRequest, String requestId, ErrorResponse errorResponse) {
        // Device preconditions are checked in this order: card present (1300), tax core ready
        // (1500), certificate valid (2210), then storage and battery (1999).
        if (!context.smartCardService.isCardPresent()) {
            logger.warn("Smart card is not present");
            Utils.raiseApiErrorBadRequestResponse(StatusCodes.simpleError("1300"));
        }

        if (!context.taxCoreService.isReady()) {
            logger.warn("TaxCore service is not ready");
            Utils.raiseApiErrorBadRequestResponse(StatusCodes.simpleError("1500"));
        }

        if (!context.secureElementService.isCertificateValid()) {
            logger.warn("Certificate is not valid");
            Utils.raiseApiErrorBadRequestResponse(StatusCodes.simpleError("2210", "Certificate is not valid"));
        }

        if (context.storageService.isStorageFull()) {
            logger.warn("Storage is full");
            Utils.raiseApiErrorBadRequestResponse(StatusCodes.simpleError("1999", "Storage is full"));
        }

        if (context.storageService.isBatteryEmpty()) {
            logger.warn("Battery is empty");
            Utils.raiseApiErrorBadRequestResponse(StatusCodes.simpleError("1999", "Battery is empty"));
        }

        // Trimming happens before validation, so surrounding spaces do not count toward the
        // 20-character limit, and a buyerId of only spaces becomes empty and is reported with
        // 2805.
        if (invoiceRequest.buyerId != null)
            invoiceRequest.buyerId = invoiceRequest.buyerId.trim();

        // Validation gathers every field error instead of stopping at the first one, so the client
        // gets all problems in a single response.
        validateInvoiceRequest(invoiceRequest, errorResponse);

        // All collected model errors are returned together under the message "Bad Request".
        if (errorResponse.hasErrors()) {
            errorResponse.message = "Bad Request";
            Utils.raiseApiErrorBadRequestResponse(errorResponse);
            return null;
        }

        // Checked after validation, so a malformed request is reported as such even when an audit
        // is due.
        if (context.secureElementService.isAuditMandatory()) {
            logger.warn("Audit is mandatory");
            Utils.raiseApiErrorBadRequestResponse(StatusCodes.simpleError("1400", "Audit required"));
        }

        InvoiceResponse invoiceResponse = new InvoiceResponse();

        SignInvoiceRequest signInvoiceRequest = new SignInvoiceRequest();
        // Fills both signInvoiceRequest.taxCategories and invoiceResponse.taxItems from the same
        // per-label totals, so the signed data and the returned tax items match.
        calculateTaxes(invoiceRequest, invoiceResponse, signInvoiceRequest);

        // This time only goes into the sign request; the time shown on the invoice is the one the
        // secure element returns.
        signInvoiceRequest.dateTime = new Date();
        signInvoiceRequest.taxpayerId = context.secureElementService.getTin();
        // An absent buyerId is sent to the signer as an empty string, never as null.
        signInvoiceRequest.buyerId = invoiceRequest.buyerId != null ? invoiceRequest.buyerId : "";
        signInvoiceRequest.invoiceType = invoiceRequest.parseInvoiceType();
        signInvoiceRequest.transactionType = invoiceRequest.parseTransactionType();
        signInvoiceRequest.invoiceAmount = invoiceRequest.getInvoiceAmount();

        try {
            // A second lock, separate from the tax core lock, guards the smart card itself for the
            // whole signing sequence; failing to get it within TIMEOUT_MS gives a 503.
            if (!context.smartCardService.getSmartCard().tryLock(TIMEOUT_MS)) {
                Utils.raiseApiErrorServiceUnavailableResponse(StatusCodes.simpleError("1999", "Unable to lock smart card"));
                return null;
            }

            // A missing serial number means the secure element cannot sign yet, which is reported
            // as 503 rather than 400.
            if (context.secureElementService.getSerialNumber() == null) {
                Utils.raiseApiErrorServiceUnavailableResponse(StatusCodes.simpleError("1999", "Secure element is not ready"));
                return null;
            }

            try {
                // Read before signing so that it can be handed to createAuditPackage once the
                // response is complete.
                PublicKey publicKey = context.secureElementService.getPublicKey();

                // requestedBy and signedBy are both the secure element serial number, so
                // invoiceNumber below has the form serial-serial-totalCounter.
                invoiceResponse.requestedBy = context.secureElementService.getSerialNumber();
                invoiceResponse.signedBy = context.secureElementService.getSerialNumber();

                invoiceResponse.invoiceCounterExtension = invoiceRequest.getInvoiceCounterExtension(context.configService.getResourceBundle());
                invoiceResponse.businessName = context.secureElementService.getBusinessName();
                invoiceResponse.locationName = context.secureElementService.getShopName();
                invoiceResponse.address = context.secureElementService.getAddress();
                invoiceResponse.tin = context.secureElementService.getTin();
                invoiceResponse.district = context.secureElementService.getCity();
                // The revision comes from the current tax rates, while calculateTaxes uses the
                // group that applies to getTaxDate, so for refunds and copies the two can differ.
                invoiceResponse.taxGroupRevision = context.taxCoreService.getCurrentTaxRates().groupId;
                invoiceResponse.mrc = context.deviceService.getMrc();
                invoiceResponse.messages = context.configService.getResourceBundle().getString("USPESNO");

                // A pre-signed response kept on the request is reused instead of signing again; requests
                // over HTTP cannot carry one
                SignInvoiceResponse signInvoiceResponse =  invoiceRequest.signInvoiceResponse == null ?
                        context.secureElementService.signInvoice(signInvoiceRequest) :
                        context.secureElementService.unserializeSignInvoiceResponse(Utils.hexStringToByteArray(invoiceRequest.signInvoiceResponse));

                // The invoice date/time is the one stored by the secure element, and it is what
                // the clock check above compares against for the next invoice.
                invoiceResponse.sdcDateTime = signInvoiceResponse.dateTime;
                // Built as transactionCounter/totalCounter followed by the extension, e.g.
                // counters 5 and 120 with extension E give "5/120E".
                invoiceResponse.invoiceCounter = signInvoiceResponse.transactionCounter + "/" + signInvoiceResponse.totalCounter +
                        invoiceResponse.invoiceCounterExtension;
                // With serial ABCD1234 and totalCounter 120 this gives "ABCD1234-ABCD1234-120",
                // the same three-part dash shape that validateInvoiceRequest requires of
                // referentDocumentNumber.
                invoiceResponse.invoiceNumber = invoiceResponse.requestedBy + "-" + invoiceResponse.signedBy + "-" + signInvoiceResponse.totalCounter;
                invoiceResponse.totalCounter = signInvoiceResponse.totalCounter;
                invoiceResponse.transactionTypeCounter = signInvoiceResponse.transactionCounter;
                // The total comes from the signer's response, not from the request.
                invoiceResponse.totalAmount = signInvoiceResponse.invoiceAmount;

                // The signer returns raw bytes; the JSON response carries them as base64 text.
                invoiceResponse.encryptedInternalData = Utils.base64encode(signInvoiceResponse.encryptedInternalData);
                invoiceResponse.signature = Utils.base64encode(signInvoiceResponse.digitalSignature);
                // The base64 payload is appended directly to the configured verification URL
                // prefix.
                invoiceResponse.verificationUrl = context.taxCoreService.getVerificationUrl() +
                        Utils.base64encode(signInvoiceResponse.verificationUrlPayload);

                // The journal generator is chosen by invoice and transaction type and works on the
                // nearly finished response, so every field above must already be set at this
                // point.
                invoiceResponse.journal = Journal.getInstance(
                        context, invoiceRequest.parseInvoiceType(), invoiceRequest.parseTransactionType()).generateJournal(
                        invoiceRequest, invoiceResponse);

                // Called only after the response is fully built, with the requestId and the public
                // key read before signing.
                context.taxCoreService.createAuditPackage(invoiceRequest, invoiceResponse, requestId, publicKey);

            } catch (Exception e) {
                logger.error("Invoice request: {}", Utils.toJson(invoiceRequest));
                logger.error("Invoice response: {}", Utils.toJson(invoiceResponse));
                logger.error("Exception", e);
                context.taxCoreService.createFailedAuditPackage(invoiceRequest, invoiceResponse);
                throw e;
            }

            // A QR code is generated unless omitQRCodeGen is "1"; absent options, an absent flag
            // and "0" all produce one.
            if (invoiceRequest.options == null || invoiceRequest.options.omitQRCodeGen == null ||
                    invoiceRequest.options.omitQRCodeGen.equals("0")) {
                invoiceResponse.verificationQRCode = QrCodeFactory.getInstance(context).generate(invoiceResponse.verificationUrl);
            }

            // Runs after createAuditPackage, which was called while the journal was still set;
            // only the returned response loses its journal when omitTextualRepresentation is "1".
            if (invoiceRequest.options != null && invoiceRequest.options.omitTextualRepresentation != null &&
                    !invoiceRequest.options.omitTextualRepresentation.equals("0")) {
                invoiceResponse.journal = null;
            }

            logger.debug("Response: {}", Utils.toJson(invoiceResponse));
            return invoiceResponse;

        } catch (SmartCardException e) {
            logger.error("Exception", e);
            Utils.raiseApiErrorBadRequestResponse(StatusCodes.fromSecureElementError(e));
            return null;
        } catch (Exception e) {
            logger.error("Exception", e);
            Utils.raiseApiErrorServiceUnavailableResponse(StatusCodes.simpleError("1999", e.getMessage()));
            return null;
        } finally {
            // Runs on every exit path, including the early returns above.
            context.smartCardService.getSmartCard().unlock();
        }
    }

    /**
     * For each item, fixed per-quantity taxes are taken off the gross total first, then percentage
     * taxes are extracted from what remains; per-label amounts are summed over all items and
     * turned into sign-request tax categories and response tax items.
     */
    private void calculateTaxes(InvoiceRequest invoiceRequest, InvoiceResponse invoiceResponse, SignInvoiceRequest signInvoiceRequest) {
        signInvoiceRequest.taxCategories= new LinkedList<>();

        // Keyed by upper-cased label, so the same label on several items ends up as a single
        // summed entry.
        Map<String, BigDecimal> totalTaxRateAmounts = new HashMap<>();

        // Uses the same tax date rule as validateInvoiceRequest, which has already confirmed that
        // this group exists for requests that reach this point.
        TaxRates taxRateGroup = context.taxCoreService.getApplicableTaxRateGroup(getTaxDate(invoiceRequest));
        Map<String, TaxCoreService.TaxRateInfo> taxRatesInfo = context.taxCoreService.getTaxRatesInfo(taxRateGroup);

        logger.debug("Using tax rate group {}, valid from {}", taxRateGroup.groupId,
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(taxRateGroup.validFrom));

        for (InvoiceRequest.Item item : invoiceRequest.items) {
            // The gross item amount; it shrinks as each per-quantity tax is subtracted, and the
            // percentage taxes are computed from what is left.
            BigDecimal totalAmount = item.totalAmount;

            // Starting at 100 makes these 100 plus the sum of the rates, the divisors that extract
            // a tax already contained in a gross amount.
            BigDecimal sumAllTaxOnNetRatesPlus100 = new BigDecimal(100);
            BigDecimal sumAllTaxOnTotalRatesPlus100 = new BigDecimal(100);
            boolean hasTaxOnTotal = false;

            // First pass: fixed per-quantity taxes are taken off the total, percentage rates are summed up
            for (String label: item.labels) {
                // Validation checked the upper-cased label against this same map, so the lookup
                // here finds an entry.
                label = label.toUpperCase();
                TaxCoreService.TaxRateInfo taxRateInfo = taxRatesInfo.get(label);

                // For example, rate 5 per unit and quantity 3 give 15.0000, rounded half-up to
                // four decimals.
                if (taxRateInfo.categoryType == CategoryType.AmountOnQuantity) {
                    BigDecimal taxAmount = taxRateInfo.rate
                            .multiply(item.quantity)
                            .setScale(4, RoundingMode.HALF_UP);

                    // The fixed tax is capped at the remaining total, so totalAmount never goes
                    // negative: a fixed tax of 15 on a 10.00 item gives tax 10.00 and leaves 0.
                    if (taxAmount.compareTo(totalAmount) > 0)
                        taxAmount = totalAmount;

                    totalAmount = totalAmount.subtract(taxAmount);

                    BigDecimal newTotalTaxRateAmount = totalTaxRateAmounts.getOrDefault(label, BigDecimal.ZERO).add(taxAmount);
                    totalTaxRateAmounts.put(label, newTotalTaxRateAmount);
                } else if (taxRateInfo.categoryType == CategoryType.TaxOnTotal) {
                    // A single TaxOnTotal label on the item switches the second pass to the
                    // combined formula for every percentage label.
                    hasTaxOnTotal = true;
                    sumAllTaxOnTotalRatesPlus100 = sumAllTaxOnTotalRatesPlus100.add(taxRateInfo.rate);
                } else if (taxRateInfo.categoryType == CategoryType.TaxOnNet) {
                    sumAllTaxOnNetRatesPlus100 = sumAllTaxOnNetRatesPlus100.add(taxRateInfo.rate);
                }
            }

            // Second pass: percentage taxes are extracted from the remaining gross amount
            for (String label: item.labels) {
                label = label.toUpperCase();
                TaxCoreService.TaxRateInfo taxRateInfo = taxRatesInfo.get(label);

                BigDecimal taxAmount = BigDecimal.ZERO;

                // Labels whose category matches no branch still add a zero amount, so every label
                // used on an item appears in the tax items.
                if (!hasTaxOnTotal) {
                    if (taxRateInfo.categoryType == CategoryType.TaxOnNet) {
                        // Rates on net only: remaining 120.00 with one 20% label gives
                        // 120.00*20/120 = 20.00; with two 10% labels each gets 120.00*10/120 =
                        // 10.00.
                        taxAmount = totalAmount
                                .multiply(taxRateInfo.rate)
                                .divide(sumAllTaxOnNetRatesPlus100, RoundingMode.HALF_UP);
                    }
                } else {
                    if (taxRateInfo.categoryType == CategoryType.TaxOnTotal) {
                        // Remaining 132.00 with a 10% TaxOnTotal label gives 132.00*10/110 =
                        // 12.00.
                        taxAmount = totalAmount
                                .multiply(taxRateInfo.rate)
                                .divide(sumAllTaxOnTotalRatesPlus100, RoundingMode.HALF_UP);
                    } else if (taxRateInfo.categoryType == CategoryType.TaxOnNet) {
                        // Same item with a 20% TaxOnNet label gives 132.00*20*100/110/120 = 20.00,
                        // i.e. 20% of the net 120.00 left once the 12.00 total-based tax is
                        // removed.
                        taxAmount = totalAmount
                                .multiply(taxRateInfo.rate)
                                .multiply(new BigDecimal(100))
                                .divide(sumAllTaxOnTotalRatesPlus100, RoundingMode.HALF_UP)
                                .divide(sumAllTaxOnNetRatesPlus100, RoundingMode.HALF_UP);
                    }
                }

                // divide with only a RoundingMode keeps the dividend's scale, so each quotient is
                // already rounded at the scale of totalAmount times the rate; setScale(4) cannot
                // bring back digits dropped there.
                taxAmount = taxAmount.setScale(4, RoundingMode.HALF_UP);
                BigDecimal newTotalTaxRateAmount = totalTaxRateAmounts.getOrDefault(label, BigDecimal.ZERO).add(taxAmount);
                totalTaxRateAmounts.put(label, newTotalTaxRateAmount);
            }
        }

        // The result order follows HashMap iteration, not the order in which labels appear on the
        // items.
        invoiceResponse.taxItems = new LinkedList<>();

        for (Map.Entry<String, BigDecimal> entry : totalTaxRateAmounts.entrySet()) {
            String label = entry.getKey().toUpperCase();
            BigDecimal taxAmount = entry.getValue();
            TaxCoreService.TaxRateInfo taxRateInfo = taxRatesInfo.get(label);

            SignInvoiceRequest.TaxCategory taxCategory = new SignInvoiceRequest.TaxCategory();
            // The signer gets the category order id and amount, while the response gets the label,
            // name, type and rate.
            taxCategory.taxCategoryId = taxRateInfo.orderId;
            taxCategory.taxCategoryAmount = taxAmount;
            signInvoiceRequest.taxCategories.add(taxCategory);

            InvoiceResponse.TaxItem invoiceResponseTaxItem = new InvoiceResponse.TaxItem();
            invoiceResponseTaxItem.label = label;
            invoiceResponseTaxItem.categoryName = taxRateInfo.categoryName;
            // The category type is sent as its enum ordinal, so the number depends on the
            // declaration order in CategoryType.
            invoiceResponseTaxItem.categoryType = taxRateInfo.categoryType.ordinal();
            invoiceResponseTaxItem.rate = taxRateInfo.rate;
            invoiceResponseTaxItem.amount = taxAmount;

            logger.debug("Tax label {}, rate {}, type {}, amount {}", label, taxRateInfo.rate,
                    taxRateInfo.categoryType, taxAmount);

            invoiceResponse.taxItems.add(invoiceResponseTaxItem);
        }
    }

    /**
     * Adds one ModelError per failed check, naming the field path (e.g. items[2].quantity) and its
     * status code; nothing here throws for ordinary field errors, except that a missing tax rate
     * group is raised at once.
     */
    private void validateInvoiceRequest(InvoiceRequest invoiceRequest, ErrorResponse errorResponse) {
        if (invoiceRequest.cashier != null && invoiceRequest.cashier.length() > 50)
            errorResponse.addError(
                    new ErrorResponse.ModelError("cashier", "2803"));

        if (invoiceRequest.buyerId != null && invoiceRequest.buyerId.isEmpty())
            errorResponse.addError(
                    new ErrorResponse.ModelError("buyerId", "2805"));

        if (invoiceRequest.buyerId != null && invoiceRequest.buyerId.length() > 20)
            errorResponse.addError(
                    new ErrorResponse.ModelError("buyerId", "2803"));

        // Checks buyerId after the trim done by the caller.
        if (!Utils.isAsciiPrintable(invoiceRequest.buyerId))
            errorResponse.addError(
                    new ErrorResponse.ModelError("buyerId", "2805"));

        if (invoiceRequest.buyerCostCenterId != null && invoiceRequest.buyerCostCenterId.isEmpty())
            errorResponse.addError(
                    new ErrorResponse.ModelError("buyerCostCenterId", "2805"));

        if (invoiceRequest.buyerCostCenterId != null && invoiceRequest.buyerCostCenterId.length() > 50)
            errorResponse.addError(
                    new ErrorResponse.ModelError("buyerCostCenterId", "2801"));

        // A cost center id may only be given together with a buyerId.
        if (!Utils.isNullOrEmpty(invoiceRequest.buyerCostCenterId) &&
                Utils.isNullOrEmpty(invoiceRequest.buyerId))
            errorResponse.addError(
                    new ErrorResponse.ModelError("buyerId", "2800"));

        if (invoiceRequest.invoiceNumber != null && invoiceRequest.invoiceNumber.isEmpty())
            errorResponse.addError(
                    new ErrorResponse.ModelError("invoiceNumber", "2805"));

        if (invoiceRequest.invoiceNumber != null && invoiceRequest.invoiceNumber.length() > 60)
            errorResponse.addError(
                    new ErrorResponse.ModelError("invoiceNumber", "2803"));

        // A missing type and an unparseable type are reported differently: the latter carries both
        // codes 2805 and 2800.
        if (invoiceRequest.invoiceType == null)
            errorResponse.addError(
                    new ErrorResponse.ModelError("invoiceType", "2800"));
        else if (invoiceRequest.parseInvoiceType() == null)
            errorResponse.addError(
                    new ErrorResponse.ModelError("invoiceType", new String[] { "2805", "2800" }));

        if (invoiceRequest.transactionType == null)
            errorResponse.addError(
                    new ErrorResponse.ModelError("transactionType", "2800"));
        else if (invoiceRequest.parseTransactionType() == null)
            errorResponse.addError(
                    new ErrorResponse.ModelError("transactionType", new String[] { "2805", "2800" }));

        if (invoiceRequest.payment == null || invoiceRequest.payment.isEmpty())
            errorResponse.addError(
                    new ErrorResponse.ModelError("payment", "2800"));

        if (invoiceRequest.items == null || invoiceRequest.items.isEmpty())
            errorResponse.addError(
                    new ErrorResponse.ModelError("items", "2800"));

        // Checks length first, then emptiness, then shape: exactly three dash-separated parts, the
        // first two 8 characters long and the last all digits; "ABCD1234-ABCD1234-120" passes,
        // "ABCD1234-ABCD1234" and "ABCD1234-ABCD1234-12A" do not.
        if (invoiceRequest.referentDocumentNumber != null) {
            if (invoiceRequest.referentDocumentNumber.length() > 50)
                errorResponse.addError(
                        new ErrorResponse.ModelError("referentDocumentNumber", "2803"));
            else if (invoiceRequest.referentDocumentNumber.isEmpty())
                errorResponse.addError(
                        new ErrorResponse.ModelError("referentDocumentNumber", "2800"));
            else {
                String[] parts = invoiceRequest.referentDocumentNumber.split("-");
                if (parts.length != 3 || parts[0].length() != 8 || parts[1].length() != 8 ||
                        !parts[2].matches("[0-9]+"))
                    errorResponse.addError(
                            new ErrorResponse.ModelError("referentDocumentNumber", "2806"));
            }
        }
        else if (invoiceRequest.referentDocumentDT != null)
            errorResponse.addError(
                    new ErrorResponse.ModelError("referentDocumentNumber", "2800"));

        // Refunds and copies must name the document they refer to, by both number and date.
        if ((invoiceRequest.isTransactionType(TransactionType.Refund) || invoiceRequest.isInvoiceType(InvoiceType.Copy))) {
            if (invoiceRequest.referentDocumentNumber == null)
                errorResponse.addError(
                        new ErrorResponse.ModelError("referentDocumentNumber", "2800"));

            if (invoiceRequest.referentDocumentDT == null)
                errorResponse.addError(
                        new ErrorResponse.ModelError("referentDocumentDT", "2800"));
        }

        // The referent date is rejected when Utils.secondsBetween with now reaches five minutes,
        // when it lies after now, or when more than 5 * 365 days separate it from now.
        if (invoiceRequest.referentDocumentDT != null) {
            if (Utils.secondsBetween(new Date(), invoiceRequest.referentDocumentDT) >= 5 * 60)
                errorResponse.addError(
                        new ErrorResponse.ModelError("referentDocumentDT", "2805"));
            else if (invoiceRequest.referentDocumentDT.compareTo(new Date()) > 0)
                errorResponse.addError(
                        new ErrorResponse.ModelError("referentDocumentDT", "2805"));
            else {
                if (Utils.daysBetween(invoiceRequest.referentDocumentDT, new Date()) > 5 * 365)
                    errorResponse.addError(
                            new ErrorResponse.ModelError("referentDocumentDT", "2805"));
            }
        }

        // Only "0" and "1" are accepted, which are the values processLicensedInvoiceRequest
        // branches on.
        if (invoiceRequest.options != null && invoiceRequest.options.omitTextualRepresentation != null &&
                !invoiceRequest.options.omitTextualRepresentation.equals("0") &&
                    !invoiceRequest.options.omitTextualRepresentation.equals("1"))
            errorResponse.addError(
                    new ErrorResponse.ModelError("options.omitTextualRepresentation", "2805"));

        if (invoiceRequest.options != null && invoiceRequest.options.omitQRCodeGen != null &&
                !invoiceRequest.options.omitQRCodeGen.equals("0") &&
                !invoiceRequest.options.omitQRCodeGen.equals("1"))
            errorResponse.addError(
                    new ErrorResponse.ModelError("options.omitQRCodeGen", "2805"));

        if (invoiceRequest.payment != null) {
            // Counts every payment, valid or not, so the index in the error path matches the list
            // position, e.g. payment[1].amount.
            int fieldNo = 0;

            for (InvoiceRequest.Payment payment : invoiceRequest.payment) {
                // The payment type is only checked when the amount is not negative, so one payment
                // gets at most one error.
                if (payment.amount.compareTo(BigDecimal.ZERO) < 0)
                    errorResponse.addError(
                            new ErrorResponse.ModelError(String.format("payment[%d].amount", fieldNo), "2805"));
                else if (payment.parsePaymentType() == null)
                    errorResponse.addError(
                            new ErrorResponse.ModelError(String.format("payment[%d].paymentType", fieldNo), new String[] { "2805", "2800" }));

                fieldNo++;
            }
        }

        if (invoiceRequest.items != null) {
            int fieldNo = 0;

            for (InvoiceRequest.Item item: invoiceRequest.items) {
                // A GTIN, when given, must be 8 to 14 characters long.
                if (item.gtin != null && ((item.gtin.length() < 8 || item.gtin.length() > 14)))
                    errorResponse.addError(
                            new ErrorResponse.ModelError(String.format("items[%d].gtin", fieldNo), "2803"));

                if (item.name == null || item.name.isEmpty())
                    errorResponse.addError(
                            new ErrorResponse.ModelError(String.format("items[%d].name", fieldNo), "2800"));
                else if (item.name.length() > 2048)
                    errorResponse.addError(
                            new ErrorResponse.ModelError(String.format("items[%d].name", fieldNo), "2803"));

                // Quantity must lie between 0.001 and 99999999999.999 with at most three decimals,
                // so 1.2345 is rejected even though it is in range.
                if (item.quantity == null)
                    errorResponse.addError(
                            new ErrorResponse.ModelError(String.format("items[%d].quantity", fieldNo), "2800"));
                else if (item.quantity.compareTo(new BigDecimal("0.001")) < 0)
                    errorResponse.addError(
                            new ErrorResponse.ModelError(String.format("items[%d].quantity", fieldNo), "2805"));
                else if (item.quantity.compareTo(new BigDecimal("99999999999.999")) > 0)
                    errorResponse.addError(
                            new ErrorResponse.ModelError(String.format("items[%d].quantity", fieldNo), "2805"));
                else if (item.quantity.scale() > 3)
                    errorResponse.addError(
                            new ErrorResponse.ModelError(String.format("items[%d].quantity", fieldNo), "2805"));

                // Unit price must lie between 0 and 999999999999.99 with at most two decimals.
                if (item.unitPrice == null)
                    errorResponse.addError(
                            new ErrorResponse.ModelError(String.format("items[%d].unitPrice", fieldNo), "2800"));
                else if (item.unitPrice.compareTo(BigDecimal.ZERO) < 0)
                    errorResponse.addError(
                            new ErrorResponse.ModelError(String.format("items[%d].unitPrice", fieldNo), "2805"));
                else if (item.unitPrice.compareTo(new BigDecimal("999999999999.99")) > 0)
                    errorResponse.addError(
                            new ErrorResponse.ModelError(String.format("items[%d].unitPrice", fieldNo), "2805"));
                else if (item.unitPrice.scale() > 2)
                    errorResponse.addError(
                            new ErrorResponse.ModelError(String.format("items[%d].unitPrice", fieldNo), "2805"));

                // Total amount must have at most two decimals and be no larger than
                // 99999999999999.99.
                if (item.totalAmount == null)
                    errorResponse.addError(
                            new ErrorResponse.ModelError(String.format("items[%d].totalAmount", fieldNo), "2800"));
                else if (item.totalAmount.scale() > 2)
                    errorResponse.addError(
                            new ErrorResponse.ModelError(String.format("items[%d].totalAmount", fieldNo), "2804"));
                else if (item.totalAmount.compareTo(new BigDecimal("99999999999999.99")) > 0)
                    errorResponse.addError(
                            new ErrorResponse.ModelError(String.format("items[%d].totalAmount", fieldNo), "2804"));

                // Labels must be present and have no duplicates; the duplicate check compares the
                // strings exactly as sent.
                if (item.labels == null || item.labels.isEmpty())
                    errorResponse.addError(
                            new ErrorResponse.ModelError(String.format("items[%d].labels", fieldNo), "2800"));
                else if (item.labels.stream().distinct().count() != item.labels.size())
                    errorResponse.addError(
                            new ErrorResponse.ModelError(String.format("items[%d].labels", fieldNo), "2805"));

                // Looked up again for each item, with the same result each time since it depends
                // only on the request; if no group exists, the error is raised and the remaining
                // items are not checked.
                TaxRates taxRateGroup = context.taxCoreService.getApplicableTaxRateGroup(getTaxDate(invoiceRequest));
                if (taxRateGroup == null) {
                    Utils.raiseApiErrorBadRequestResponse(
                            StatusCodes.simpleError("2805", "no tax rate defined for invoice date"));
                    return;
                }

                if (item.labels != null) {
                    // Labels are matched after upper-casing, so they are case-insensitive, e.g. an
                    // unknown second label on the first item is reported as items[0].labels[1].
                    Map<String, TaxCoreService.TaxRateInfo> taxRatesInfo = context.taxCoreService.getTaxRatesInfo(taxRateGroup);

                    int labelNo = 0;

                    for (String label : item.labels) {
                        label = label.toUpperCase();
                        if (!taxRatesInfo.containsKey(label))
                            errorResponse.addError(
                                    new ErrorResponse.ModelError(String.format("items[%d].labels[%d]", fieldNo, labelNo), "2310"));
                        labelNo++;
                    }
                }

                fieldNo++;
            }
        }
    }

    // Refunds and copies are taxed with the rates valid at the referent document's date
    private Date getTaxDate(InvoiceRequest invoiceRequest) {
        // Falls back to the current time when a refund or copy has no referent date; validation
        // has already reported that date as missing in that case.
        return !invoiceRequest.isTransactionType(TransactionType.Refund) && !invoiceRequest.isInvoiceType(InvoiceType.Copy) ||
                invoiceRequest.referentDocumentDT == null ? new Date() : invoiceRequest.referentDocumentDT;
    }

    /**
     * Before returning a stored invoice, requires a ready secure element (1300) and an entered PIN
     * (1500), then a valid request id.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{requestId}")
    public InvoiceResponse get(@PathParam("requestId") String requestId) {
        logger.debug("Get {}", requestId);

        if (!context.secureElementService.isReady()) {
            logger.warn("Smart card is not present ready");
            Utils.raiseApiErrorBadRequestResponse(StatusCodes.simpleError("1300"));
        }

        if (!context.secureElementService.isPinProvided()) {
            logger.warn("Pin required");
            Utils.raiseApiErrorBadRequestResponse(StatusCodes.simpleError("1500"));
        }

        // Unlike in POST, an empty id is rejected here rather than treated as absent; the same
        // 32-character letter-and-digit rule applies.
        if (requestId == null || requestId.isEmpty() || !requestId.matches("^[a-zA-Z0-9]*$") ||
                requestId.length() > 32) {
            logger.debug("Invalid Request Id");
            throw new BadRequestException();
        }

        LastInvoice lastInvoice = context.taxCoreService.getInvoiceByRequestId(requestId);

        // The stored entry's own request id must match exactly; otherwise null is returned, which
        // JAX-RS sends as an empty 204 response.
        if (lastInvoice == null || lastInvoice.requestId == null || !lastInvoice.requestId.equals(requestId)) {
            logger.warn("Last invoice with request id {} does not exist", requestId);
            return null;
        }

        // A stored invoice saved without a QR code, for example because omitQRCodeGen was "1",
        // gets one generated now, and it is set on the stored response object itself.
        if (lastInvoice.invoiceResponse != null && lastInvoice.invoiceResponse.verificationQRCode == null)
            lastInvoice.invoiceResponse.verificationQRCode =
                    QrCodeFactory.getInstance(context).generate(lastInvoice.invoiceResponse.verificationUrl);

        return lastInvoice.invoiceResponse;
    }
}
