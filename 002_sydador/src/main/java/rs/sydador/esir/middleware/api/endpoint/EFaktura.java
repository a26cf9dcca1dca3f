/*
 * Exposes the middleware's e-invoicing operations as REST endpoints under /api/efaktura that
 * return JSON, XML or PDF, and each handler delegates to the eFaktura service held by the injected
 * context. Every handler except the two /companies endpoints first runs the shared enablement
 * check, so a disabled integration answers 403 before any service call. The two /companies
 * endpoints gate on the fiscal service's extra-feature flag instead. Inside each try block, a
 * caught EFakturaException is turned into an error response carrying its message, a
 * NotFoundException is rethrown so the framework answers 404, and any other exception is reported
 * as a "System error" under the same eFaktura status code. Sales-invoice creation adds a licence
 * check and, in test mode, rewrites standard-rate tax percentages before forwarding the request.
 */
package rs.sydador.esir.middleware.api.endpoint;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.PATCH;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.api.Secured;
import rs.sydador.esir.middleware.model.efaktura.Comment;
import rs.sydador.esir.middleware.model.efaktura.EFakturaException;
import rs.sydador.esir.middleware.model.efaktura.EmailRequest;
import rs.sydador.esir.middleware.model.efaktura.PurchaseInvoice;
import rs.sydador.esir.middleware.model.efaktura.PurchaseInvoicesFilter;
import rs.sydador.esir.middleware.model.efaktura.SalesInvoice;
import rs.sydador.esir.middleware.model.efaktura.SalesInvoicesFilter;
import rs.sydador.esir.middleware.model.efaktura.SefCompanyFilter;
import rs.sydador.esir.middleware.model.efaktura.sef.CreateSalesInvoiceRequest;
import rs.sydador.esir.middleware.model.efaktura.sef.CreateSalesInvoiceResponse;
import rs.sydador.esir.middleware.model.efaktura.sef.SefCompany;
import rs.sydador.esir.middleware.model.efaktura.sef.UnitMeasuresListResponse;
import rs.sydador.esir.middleware.model.efaktura.sef.VatExemptionReasonsListResponse;
import rs.sydador.esir.middleware.model.pos.SefImportEntry;
import rs.sydador.esir.middleware.model.pos.StatusCode;
import rs.sydador.esir.middleware.system.Utils;

@Path("/api/efaktura")
@Secured
public class EFaktura {
    private static final Logger logger = LoggerFactory.getLogger(EFaktura.class);
    private static final String APPLICATION_PDF = "application/pdf";

    @Context
    rs.sydador.esir.middleware.system.Context context;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/company/{vatId}/isRegistered")
    public boolean checkIfCompanyIsRegisteredOnEFaktura(@PathParam("vatId") long vatId) {
        // Called outside the try block, so its ForbiddenException reaches the framework as 403 and
        // is not caught by the generic handler below.
        checkIfEFakturaIsEnabled();
        try {
            // The path value is parsed as a long before conversion, so leading zeros are dropped:
            // "012345678" reaches the service as "12345678". A non-numeric value is rejected by
            // parameter conversion before this method runs.
            return context.eFakturaService.isCompanyRegistered(Long.toString(vatId));
        } catch (Exception e) {
            // String concatenation uses the exception's toString, so the message carries the
            // exception class name as well as its text, e.g. "System error: java.io.IOException:
            // timeout".
            Utils.raiseApiErrorResponse(StatusCode.ERROR_EFAKTURA, "System error: " + e);
            return false;
        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/companies")
    public List<SefCompany> searchCompanies(SefCompanyFilter filter) {
        // These endpoints depend on the fiscal service's extra-feature flag and never consult
        // eFaktura enablement. A caller can therefore reach them while invoicing itself is
        // switched off.
        if (!context.fisService.hasFeatureExtra()) {
            throw new ForbiddenException();
        }
        try {
            return context.eFakturaService.searchCompanies(filter);
        } catch (Exception e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_EFAKTURA, "System error: " + e);
            return null;
        }
    }
    
    @PATCH
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/companies")
    public Response syncCompanies() {
        if (!context.fisService.hasFeatureExtra()) {
            throw new ForbiddenException();
        }
        try {
            // The OK response is built only after syncCompanies returns. Any exception it throws
            // becomes an error response instead of a 200.
            context.eFakturaService.syncCompanies(true);
            return Response.ok().build();
        } catch (Exception e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_EFAKTURA, "System error: " + e);
            return null;
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/unit-measures")
    public UnitMeasuresListResponse getUnitMeasures() {
        checkIfEFakturaIsEnabled();
        try {
            return context.eFakturaService.getUnitMeasures();
        } catch (IOException e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_EFAKTURA, "System error: " + e);
            return null;
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/vat-exemption-reasons")
    public VatExemptionReasonsListResponse getVatExemptionReasons(@QueryParam("category") String category) {
        checkIfEFakturaIsEnabled();
        try {
            // category is an optional query parameter and is forwarded as null when absent.
            return context.eFakturaService.getVatExemptionReasons(category);
        } catch (IOException e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_EFAKTURA, "System error: " + e);
            return null;
        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/sales-invoice")
    public CreateSalesInvoiceResponse createSalesInvoice(CreateSalesInvoiceRequest request) {
        checkIfEFakturaIsEnabled();
        // Only creation checks the licence. Because the enablement check runs first, a disabled
        // integration reports 403 before the licence state is consulted.
        if (!context.fisService.isLicensed()) {
            logger.warn("Software is not licensed");
            Utils.raiseApiErrorResponse(StatusCode.ERROR_LICENCE_EXPIRED, "Software is not licensed");
        }
        try {
            // Logged before the test-mode rewrite below, so the log shows the tax percentages
            // exactly as the client sent them.
            logger.debug("Request: {}", Utils.toJson(request));
            // In test mode replace all taxPercent bigger than 0 to 10 or 20
            if (context.configService.settings.eFakturaTest &&
                    request != null && request.items != null) {
                for (var item : request.items) {
                    // Only category "S" with a strictly positive rate is touched. Zero and
                    // negative rates, and every other category, pass through unchanged. Putting
                    // the literal first keeps a null taxCategory from throwing.
                    if ("S".equals(item.taxCategory) && item.taxPercent.compareTo(BigDecimal.ZERO) > 0) {
                        // Rates up to and including 10 become 10, and anything above becomes 20: 8
                        // gives 10, 10.00 gives 10 because compareTo ignores scale, 10.5 gives 20,
                        // and 25 gives 20.
                        item.taxPercent = item.taxPercent.compareTo(BigDecimal.TEN) <= 0 ?
                                BigDecimal.TEN : new BigDecimal("20");
                    }
                }
            }

            // The items were changed in place, so the service receives the rewritten rates in the
            // same request object that was logged.
            return context.eFakturaService.createSalesInvoice(request);
        } catch (EFakturaException e) {
            // Unlike the generic branch, this passes the exception's own message and its details
            // on to the error response.
            Utils.raiseApiErrorResponse(StatusCode.ERROR_EFAKTURA, e.getMessage(), e.getDetails());
            return null;
        } catch (Exception e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_EFAKTURA, "System error: " + e);
            return null;
        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/sales-invoice/{id}/cancel")
    public Response cancelSalesInvoice(@PathParam("id") long invoiceId, Comment request) {
        checkIfEFakturaIsEnabled();
        try {
            // Only the comment field of the body is used. A request without a body leaves request
            // null, and the resulting NullPointerException is reported by the generic branch as a
            // system error.
            context.eFakturaService.cancelSalesInvoice(invoiceId, request.comment);
            return Response.ok().build();
        } catch (EFakturaException e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_EFAKTURA, e.getMessage(), e.getDetails());
            return null;
        } catch (Exception e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_EFAKTURA, "System error: " + e);
            return null;
        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/sales-invoice/{id}/storno")
    public Response stornoSalesInvoice(@PathParam("id") long invoiceId, Comment request) {
        checkIfEFakturaIsEnabled();
        try {
            // Storno reads both stornoNumber and comment from the same Comment body, while cancel
            // uses only comment.
            context.eFakturaService.stornoSalesInvoice(invoiceId, request.stornoNumber, request.comment);
            return Response.ok().build();
        } catch (EFakturaException e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_EFAKTURA, e.getMessage(), e.getDetails());
            return null;
        } catch (Exception e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_EFAKTURA, "System error: " + e);
            return null;
        }
    }

    @DELETE
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/sales-invoice/{id}")
    public Response deleteSalesInvoice(@PathParam("id") long invoiceId) {
        checkIfEFakturaIsEnabled();
        try {
            // Declared to consume JSON, but no body parameter is read; the invoice id comes only
            // from the path.
            context.eFakturaService.deleteSalesInvoice(invoiceId);
            return Response.ok().build();
        } catch (EFakturaException e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_EFAKTURA, e.getMessage(), e.getDetails());
            return null;
        } catch (Exception e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_EFAKTURA, "System error: " + e);
            return null;
        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/sales-invoice/{id}/email")
    public Response emailSalesInvoice(@PathParam("id") long invoiceId, EmailRequest request) {
        checkIfEFakturaIsEnabled();
        try {
            // The recipient address comes from the body. As with the Comment endpoints, a missing
            // body is reported through the generic branch.
            context.eFakturaService.emailSalesInvoice(invoiceId, request.email);
            return Response.ok().build();
        } catch (EFakturaException e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_EFAKTURA, e.getMessage(), e.getDetails());
            return null;
        } catch (Exception e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_EFAKTURA, "System error: " + e);
            return null;
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/sales-invoice/{id}")
    public SalesInvoice getSalesInvoice(@PathParam("id") long invoiceId, @QueryParam("refresh") boolean refresh) {
        checkIfEFakturaIsEnabled();
        try {
            // A primitive boolean query parameter defaults to false when absent, so refresh
            // happens only on an explicit ?refresh=true. It runs before the read so the fetch
            // below sees the refreshed status.
            if (refresh) {
                context.eFakturaService.refreshSalesInvoiceStatus(invoiceId);
            }
            SalesInvoice salesInvoice = context.eFakturaService.getSalesInvoice(invoiceId);
            // A null from the service becomes a 404 whose message names the requested id.
            if (salesInvoice == null) {
                throw new NotFoundException(String.format("Sales invoice %d not found", invoiceId));
            }
            return salesInvoice;
        } catch (NotFoundException e) {
            throw e;
        } catch (EFakturaException e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_EFAKTURA, e.getMessage(), e.getDetails());
            return null;
        } catch (Exception e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_EFAKTURA, "System error: " + e);
            return null;
        }
    }

    @GET
    @Produces(APPLICATION_PDF)
    @Path("/sales-invoice/{id}/pdf")
    public byte[] getSalesInvoicePdf(@PathParam("id") long invoiceId) {
        checkIfEFakturaIsEnabled();
        try {
            byte[] pdf = context.eFakturaService.getSalesInvoicePdf(invoiceId);
            // A missing document yields a bare 404 with no message, unlike the JSON invoice
            // endpoints.
            if (pdf == null) {
                throw new NotFoundException();
            }
            return pdf;
        } catch (NotFoundException e) {
            throw e;
        } catch (Exception e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_EFAKTURA, "System error: " + e);
            return null;
        }
    }

    @GET
    @Produces(APPLICATION_PDF)
    @Path("/sales-invoice/{id}/attachment/{attachmentIndex}/pdf")
    public byte[] getSalesInvoiceAttachmentPdf(@PathParam("id") long invoiceId,
                                               @PathParam("attachmentIndex") int attachmentIndex) {
        checkIfEFakturaIsEnabled();
        try {
            // attachmentIndex is forwarded as given, with no range check here. Any out-of-range
            // handling and the null that leads to 404 come from the service.
            byte[] pdf = context.eFakturaService.getSalesInvoiceAttachmentPdf(invoiceId, attachmentIndex);
            if (pdf == null) {
                throw new NotFoundException();
            }
            return pdf;
        } catch (NotFoundException e) {
            throw e;
        } catch (Exception e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_EFAKTURA, "System error: " + e);
            return null;
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_XML)
    @Path("/sales-invoice/{id}/xml")
    public String getSalesInvoiceXml(@PathParam("id") long invoiceId, @QueryParam("refresh") boolean refresh) {
        checkIfEFakturaIsEnabled();
        try {
            if (refresh) {
                // The XML endpoint calls refreshSalesInvoice, a different service method from the
                // status refresh used by the JSON endpoint.
                context.eFakturaService.refreshSalesInvoice(invoiceId);
            }
            // The result is returned without a null check. This handler throws no
            // NotFoundException itself, so the rethrow below only covers one coming from the
            // service.
            return context.eFakturaService.getSalesInvoiceXml(invoiceId);
        } catch (NotFoundException e) {
            throw e;
        } catch (EFakturaException e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_EFAKTURA, e.getMessage(), e.getDetails());
            return null;
        } catch (Exception e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_EFAKTURA, "System error: " + e);
            return null;
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/sales-invoice/last")
    public SalesInvoice getLastSalesInvoice() {
        checkIfEFakturaIsEnabled();
        try {
            return context.eFakturaService.getLastSalesInvoice();
        } catch (Exception e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_EFAKTURA, "System error: " + e);
            return null;
        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/sales-invoice/search")
    public List<SalesInvoice> searchSalesInvoice(SalesInvoicesFilter filter) {
        checkIfEFakturaIsEnabled();
        try {
            // The filter body is forwarded unchanged; all matching and paging live in the service.
            return context.eFakturaService.findSalesInvoices(filter);
        } catch (Exception e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_EFAKTURA, "System error: " + e);
            return null;
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/purchase-invoice/{id}")
    public PurchaseInvoice getPurchaseInvoice(@PathParam("id") long invoiceId,
                                              @QueryParam("refresh") boolean refresh,
                                              @QueryParam("excludePdf") boolean excludePdf,
                                              @QueryParam("excludeAttachmentsPdf") boolean excludeAttachmentsPdf) {
        checkIfEFakturaIsEnabled();
        try {
            if (refresh) {
                context.eFakturaService.refreshPurchaseInvoiceStatus(invoiceId);
            }
            // Fetched after the optional status refresh, so a refreshed invoice is returned with
            // its updated status.
            PurchaseInvoice purchaseInvoice = context.eFakturaService.getPurchaseInvoice(invoiceId);
            if (purchaseInvoice == null) {
                throw new NotFoundException(String.format("Purchase invoice %d not found", invoiceId));
            }
            // Opening an invoice through this endpoint marks it as read on the server whenever it
            // was unread. The isRead flag checked here is the one on the object fetched just
            // above.
            if (!purchaseInvoice.isRead) {
                context.eFakturaService.markPurchaseInvoiceAsRead(invoiceId);
            }
            return purchaseInvoice;
        } catch (NotFoundException e) {
            throw e;
        } catch (EFakturaException e) {
            // Unlike the sales-invoice handlers, only the message is passed here, without the
            // exception's details.
            Utils.raiseApiErrorResponse(StatusCode.ERROR_EFAKTURA, e.getMessage());
            return null;
        } catch (Exception e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_EFAKTURA, "System error: " + e);
            return null;
        }
    }

    @GET
    @Produces(APPLICATION_PDF)
    @Path("/purchase-invoice/{id}/pdf")
    public byte[] getPurchaseInvoicePdf(@PathParam("id") long invoiceId) {
        checkIfEFakturaIsEnabled();
        try {
            byte[] pdf = context.eFakturaService.getPurchaseInvoicePdf(invoiceId);
            if (pdf == null) {
                throw new NotFoundException();
            }
            return pdf;
        } catch (NotFoundException e) {
            throw e;
        } catch (Exception e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_EFAKTURA, "System error: " + e);
            return null;
        }
    }

    @GET
    @Produces(APPLICATION_PDF)
    @Path("/purchase-invoice/{id}/attachment/{attachmentIndex}/pdf")
    public byte[] getPurchaseInvoiceAttachmentPdf(@PathParam("id") long invoiceId,
                                               @PathParam("attachmentIndex") int attachmentIndex) {
        checkIfEFakturaIsEnabled();
        try {
            byte[] pdf = context.eFakturaService.getPurchaseInvoiceAttachmentPdf(invoiceId, attachmentIndex);
            if (pdf == null) {
                throw new NotFoundException();
            }
            return pdf;
        } catch (NotFoundException e) {
            throw e;
        } catch (Exception e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_EFAKTURA, "System error: " + e);
            return null;
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_XML)
    @Path("/purchase-invoice/{id}/xml")
    public String getPurchaseInvoiceXml(@PathParam("id") long invoiceId, @QueryParam("refresh") boolean refresh) {
        checkIfEFakturaIsEnabled();
        try {
            if (refresh) {
                context.eFakturaService.refreshPurchaseInvoice(invoiceId);
            }
            return context.eFakturaService.getPurchaseInvoiceXml(invoiceId);
        } catch (NotFoundException e) {
            throw e;
        } catch (EFakturaException e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_EFAKTURA, e.getMessage());
            return null;
        } catch (Exception e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_EFAKTURA, "System error: " + e);
            return null;
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/purchase-invoice/{id}/import")
    public List<SefImportEntry> importPurchaseInvoice(@PathParam("id") long invoiceId,
                                                             @QueryParam("dryRun") boolean dryRun) {
        checkIfEFakturaIsEnabled();
        try {
            // dryRun defaults to false when absent and is forwarded unchanged. An
            // EFakturaException is not caught separately here, so it is reported through the
            // generic system-error branch.
            return context.eFakturaService.importPurchaseInvoice(invoiceId, dryRun);
        } catch (NotFoundException e) {
            throw e;
        } catch (Exception e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_EFAKTURA, "System error: " + e);
            return null;
        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/purchase-invoice/{id}/accept")
    public Response acceptPurchaseInvoice(@PathParam("id") long invoiceId, Comment request) {
        checkIfEFakturaIsEnabled();
        try {
            // The accept call runs first; the refresh is requested only if the accept succeeds,
            // and the OK response is built only after both calls return.
            context.eFakturaService.acceptPurchaseInvoice(invoiceId, request.comment);
            context.eFakturaService.refreshPurchaseInvoiceInBackground(invoiceId);
            return Response.ok().build();
        } catch (EFakturaException e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_EFAKTURA, e.getMessage(), e.getDetails());
            return null;
        } catch (Exception e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_EFAKTURA, "System error: " + e);
            return null;
        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/purchase-invoice/{id}/reject")
    public Response rejectPurchaseInvoice(@PathParam("id") long invoiceId, Comment request) {
        checkIfEFakturaIsEnabled();
        try {
            // Same order as accept: reject, then request a refresh of the same invoice, then
            // answer OK.
            context.eFakturaService.rejectPurchaseInvoice(invoiceId, request.comment);
            context.eFakturaService.refreshPurchaseInvoiceInBackground(invoiceId);
            return Response.ok().build();
        } catch (EFakturaException e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_EFAKTURA, e.getMessage(), e.getDetails());
            return null;
        } catch (Exception e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_EFAKTURA, "System error: " + e);
            return null;
        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/purchase-invoice/{id}/email")
    public Response emailPurchaseInvoice(@PathParam("id") long invoiceId, EmailRequest request) {
        checkIfEFakturaIsEnabled();
        try {
            // The address comes from the EmailRequest body, just as in the sales-invoice email
            // endpoint.
            context.eFakturaService.emailPurchaseInvoice(invoiceId, request.email);
            return Response.ok().build();
        } catch (EFakturaException e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_EFAKTURA, e.getMessage(), e.getDetails());
            return null;
        } catch (Exception e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_EFAKTURA, "System error: " + e);
            return null;
        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/purchase-invoice/{id}/markAsRead")
    public Response markPurchaseInvoiceAsRead(@PathParam("id") long invoiceId) {
        checkIfEFakturaIsEnabled();
        try {
            // The explicit per-invoice flag change is separate from the automatic marking done
            // when a purchase invoice is fetched.
            context.eFakturaService.markPurchaseInvoiceAsRead(invoiceId);
            return Response.ok().build();
        } catch (Exception e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_EFAKTURA, "System error: " + e);
            return null;
        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/purchase-invoice/{id}/markAsUnread")
    public Response markPurchaseInvoiceAsUnread(@PathParam("id") long invoiceId) {
        checkIfEFakturaIsEnabled();
        try {
            context.eFakturaService.markPurchaseInvoiceAsUnread(invoiceId);
            return Response.ok().build();
        } catch (Exception e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_EFAKTURA, "System error: " + e);
            return null;
        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/purchase-invoice/markAsRead")
    public Response markAllPurchaseInvoicesAsRead() {
        checkIfEFakturaIsEnabled();
        try {
            context.eFakturaService.markAllPurchaseInvoicesAsRead();
            return Response.ok().build();
        } catch (Exception e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_EFAKTURA, "System error: " + e);
            return null;
        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/purchase-invoice/markAsUnread")
    public Response markAllPurchaseInvoicesAsUnread() {
        checkIfEFakturaIsEnabled();
        try {
            context.eFakturaService.markAllPurchaseInvoicesAsUnread();
            return Response.ok().build();
        } catch (Exception e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_EFAKTURA, "System error: " + e);
            return null;
        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/purchase-invoice/search")
    public List<PurchaseInvoice> searchPurchaseInvoice(PurchaseInvoicesFilter filter) {
        checkIfEFakturaIsEnabled();
        try {
            // The filter body is forwarded unchanged, mirroring the sales-invoice search.
            return context.eFakturaService.findPurchaseInvoices(filter);
        } catch (Exception e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_EFAKTURA, "System error: " + e);
            return null;
        }
    }

    /**
     * Shared guard called at the top of every handler except the /companies endpoints. It throws
     * ForbiddenException, which JAX-RS maps to 403, whenever the service reports that eFaktura is
     * disabled.
     */
    private void checkIfEFakturaIsEnabled() {
        if (!context.eFakturaService.isEnabled()) {
            throw new ForbiddenException();
        }
    }
}
