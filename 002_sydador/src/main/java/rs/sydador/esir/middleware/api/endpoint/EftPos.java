package rs.sydador.esir.middleware.api.endpoint;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import javax.ws.rs.Consumes;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.api.Secured;
import rs.sydador.esir.middleware.model.pos.EftPosResult;
import rs.sydador.esir.middleware.model.pos.StatusCode;
import rs.sydador.esir.middleware.system.Utils;

/**
 * REST resource for the EFT POS terminal, delegating to eftPosService. Card charging itself runs
 * inside invoice fiscalization (Invoices); this resource covers the other terminal operations.
 * Like the charge, it exists only with the payment terminal feature.
 */
@Secured
@Path("/api/eftpos")
public class EftPos {

	private static final Logger logger = LoggerFactory.getLogger(EftPos.class);

	/**
	 * Injected by JAX-RS and shared by all requests.
	 */
	@Context
	rs.sydador.esir.middleware.system.Context context;

	/**
	 * Body of reversal and refund: the invoice the card transaction belongs to and its amount.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class EftPosRequest {
		/**
		 * Both fields are checked by checkRequest before use.
		 */
		public String invoiceNumber;
		public BigDecimal amount;
	}

	@GET
	@Path("/ping")
	@Produces(MediaType.APPLICATION_JSON)
	public EftPosResult ping() {
		// The feature check runs before taking the lock, so a refused call never waits on the
		// service.
		checkFeature();
		// EftPosService keeps one transaction in unguarded fields, so calls are serialized on it.
		synchronized (context.eftPosService) {
			return context.eftPosService.ping();
		}
	}

	@POST
	@Path("/reversal")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public EftPosResult reversal(EftPosRequest request) {
		checkFeature();
		// Validated before logging and locking, so the log line and the service only see complete
		// requests.
		checkRequest(request);
		logger.info("Reversal: invoice {}, amount {}", request.invoiceNumber, request.amount);
		synchronized (context.eftPosService) {
			return context.eftPosService.reversal(request.invoiceNumber, request.amount);
		}
	}

	@POST
	@Path("/refund")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public EftPosResult refund(EftPosRequest request) {
		checkFeature();
		checkRequest(request);
		logger.info("Refund: invoice {}, amount {}", request.invoiceNumber, request.amount);
		synchronized (context.eftPosService) {
			return context.eftPosService.refund(request.invoiceNumber, request.amount);
		}
	}

	/**
	 * Polls the transaction started by ping, reversal or refund once; a pending answer has status
	 * ERROR_EFTPOS_RESPONSE_PENDING and the caller polls again.
	 */
	@GET
	@Path("/result")
	@Produces(MediaType.APPLICATION_JSON)
	public EftPosResult result() {
		checkFeature();
		// Polls take the same lock, so a poll waits while another call holds the service.
		synchronized (context.eftPosService) {
			return context.eftPosService.result();
		}
	}

	@GET
	@Path("/cancel")
	@Produces(MediaType.APPLICATION_JSON)
	public EftPosResult cancel() {
		checkFeature();
		synchronized (context.eftPosService) {
			return context.eftPosService.cancel();
		}
	}

	@GET
	@Path("/restart")
	@Produces(MediaType.APPLICATION_JSON)
	public Response restart() {
		checkFeature();
		synchronized (context.eftPosService) {
			// The response carries no result, only HTTP 200 with an empty body.
			context.eftPosService.restart();
		}
		return Response.ok().build();
	}

	/**
	 * Answers 403 with no body when the payment terminal feature is off.
	 */
	private void checkFeature() {
		if (!context.fisService.hasFeaturePaymentTerminal()) {
			throw new ForbiddenException();
		}
	}

	/**
	 * Both fields are needed, and the amount must be positive.
	 */
	private void checkRequest(EftPosRequest request) {
		// Empty invoice numbers and zero or negative amounts are reported through
		// raiseApiErrorResponse as ERROR_OTHER.
		if (request == null || Utils.isNullOrEmpty(request.invoiceNumber) || request.amount == null
				|| request.amount.compareTo(BigDecimal.ZERO) <= 0) {
			Utils.raiseApiErrorResponse(StatusCode.ERROR_OTHER, "invoiceNumber and a positive amount are required");
		}
	}
}
