package rs.sydador.esir.middleware.api.endpoint;

import javax.ws.rs.Consumes;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.api.Secured;
import rs.sydador.esir.middleware.model.fis.NbsCompanyAccountFilter;
import rs.sydador.esir.middleware.model.fis.NbsCompanyAccountResult;
import rs.sydador.esir.middleware.model.fis.NbsCompanyFilter;
import rs.sydador.esir.middleware.model.fis.NbsCompanyResult;
import rs.sydador.esir.middleware.model.pos.StatusCode;
import rs.sydador.esir.middleware.system.Utils;

/**
 * Company and bank account lookups in the NBS (National Bank of Serbia) registers, made through the
 * vendor backend (fisService). Gated like the company search in Companies.
 */
@Secured
@Path("/api/nbs")
public class Nbs {

	private static final Logger logger = LoggerFactory.getLogger(Nbs.class);

	@Context
	rs.sydador.esir.middleware.system.Context context;

	@POST
	@Path("/companies")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public NbsCompanyResult searchCompany(NbsCompanyFilter filter) {
		// Without the feature and a license the answer is 403, and the backend is not called.
		checkFeature();
		// The filter is logged as JSON and may be null at this point.
		logger.debug("Search company: {}", Utils.toJson(filter));
		NbsCompanyResult result = null;
		try {
			// A missing body is sent to the backend as an empty filter.
			result = context.fisService.nbsSearchCompany(filter != null ? filter : new NbsCompanyFilter());
		} catch (Exception e) {
			// Any exception from the backend call becomes ERROR_OTHER carrying its message.
			logger.warn("Exception", e);
			Utils.raiseApiErrorResponse(StatusCode.ERROR_OTHER, "NBS search failed: " + e.getMessage());
		}
		// The backend's own status (e.g. its 401) is not passed on as this API's HTTP status.
		if (result.status < 200 || result.status >= 300) {
			// The message carries the backend status and text, e.g. "NBS search failed: 401 ...".
			Utils.raiseApiErrorResponse(StatusCode.ERROR_OTHER, "NBS search failed: " + result.status + " " + result.message);
		}
		// The backend's status and message stay in the returned body.
		return result;
	}

	@POST
	@Path("/accounts")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public NbsCompanyAccountResult searchCompanyAccount(NbsCompanyAccountFilter filter) {
		// Same gating, null handling and status rules as searchCompany.
		checkFeature();
		logger.debug("Search company account: {}", Utils.toJson(filter));
		NbsCompanyAccountResult result = null;
		try {
			result = context.fisService.nbsSearchCompanyAccount(filter != null ? filter : new NbsCompanyAccountFilter());
		} catch (Exception e) {
			logger.warn("Exception", e);
			Utils.raiseApiErrorResponse(StatusCode.ERROR_OTHER, "NBS search failed: " + e.getMessage());
		}
		// The backend's own status (e.g. its 401) is not passed on as this API's HTTP status.
		if (result.status < 200 || result.status >= 300) {
			Utils.raiseApiErrorResponse(StatusCode.ERROR_OTHER, "NBS search failed: " + result.status + " " + result.message);
		}
		return result;
	}

	private void checkFeature() {
		// Both the extra feature and a valid license are required.
		if (!context.fisService.hasFeatureExtra() || !context.fisService.isLicensed()) {
			throw new ForbiddenException();
		}
	}
}
