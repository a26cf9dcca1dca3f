/*
 * Relays the device status from the PFR through RestClient.callPfr. When the EFaktura feature is
 * on and the status lacks current tax rates, it fills in current and all tax rates and
 * re-serializes the body. Tax rates come from a static cache kept for one day. On a miss they are
 * fetched over HTTP from the taxRatesUrl setting or the built-in default and persisted to storage,
 * and a failed fetch falls back to the stored copy. An internal endpoint passes a second status
 * call through unchanged.
 */
package rs.sydador.esir.middleware.api.endpoint;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.api.Secured;
import rs.sydador.esir.middleware.model.pos.StatusCode;
import rs.sydador.esir.middleware.model.pos.StatusResponse;
import rs.sydador.esir.middleware.model.system.RestClient;
import rs.sydador.esir.middleware.system.Utils;

@Secured
@Path("/api/{ver : (v3/|v3/skidata/)?}status")
public class Status {
	
	private static final Logger logger = LoggerFactory.getLogger(Status.class);
	
	@Context rs.sydador.esir.middleware.system.Context context;

	/**
	 * 24*60*60*1000 = 86,400,000 ms, one day.
	 */
	private final static long TAX_RATES_CACHE_TIMEOUT = 24*60*60*1000;
	/**
	 * Public tax rates of the tax authority; setting taxRatesUrl, when set, is used instead.
	 */
	private final static String TAX_RATES_URL = "https://api.suf.purs.gov.rs/api/v3/tax-rates";
	/**
	 * Static, so the cache is shared by all instances; taxRatesTs holds the last refresh time, 0
	 * meaning never.
	 */
	private static StatusResponse taxRates = null;
	private static long taxRatesTs = 0;

	@GET @Produces(MediaType.APPLICATION_JSON)
	public Response get() {
		try {
			logger.debug("Get");
			RestClient.Response<Object> response = RestClient.callPfr(context, "/status", "GET", null, null, null);
			// Only a 200 body is parsed and possibly enriched; any other status passes through
			// with its body untouched.
			if (response.statusCode == 200) {
				StatusResponse statusResponse = Utils.fromJson(response.responseText, StatusResponse.class);
				// Rates already supplied by the device leave the response text exactly as
				// received.
				if (context.fisService.hasFeatureEFaktura() && statusResponse != null && statusResponse.currentTaxRates == null) {
					addDefaultTaxRates(statusResponse);
					response.responseText = Utils.toJson(statusResponse);
				}
			}
			return Response.status(response.statusCode).entity(response.responseText).build();
		} catch (Exception e) {
			Utils.raiseApiErrorResponse(StatusCode.ERROR_OTHER, "LPFR error: " + e);
		} 
		return null;
	}

	@GET @Produces(MediaType.APPLICATION_JSON) @Path("/internal")
	public Response getInternal() {
		try {
			logger.debug("Get");
			RestClient.Response<Object> response = RestClient.call(context, context.configService.settings.lpfrUrl + "/../internal/status", "GET", null, null, null);
			return Response.status(response.statusCode).entity(response.responseText).build();
		} catch (Exception e) {
			Utils.raiseApiErrorResponse(StatusCode.ERROR_OTHER, "LPFR error: " + e);
		} 
		return null;
	}

	/**
	 * Any failure, including a null from getTaxRates, is only logged, so the status still returns,
	 * just without the added rates.
	 */
	private void addDefaultTaxRates(StatusResponse statusResponse) {
		try {
			StatusResponse taxRates = getTaxRates();
			statusResponse.currentTaxRates = taxRates.currentTaxRates;
			statusResponse.allTaxRates = taxRates.allTaxRates;
		} catch (Exception e) {
			logger.warn("Exception", e);
		}
	}

	private StatusResponse getTaxRates() throws IOException {
		// Example: rates refreshed at time t are reused until t + 86,400,000 ms; a null cache
		// forces a refresh on every call.
		if (taxRates != null && System.currentTimeMillis() - taxRatesTs < TAX_RATES_CACHE_TIMEOUT) {
			logger.debug("Returning tax rates from cache");
		} else {
			try {
				logger.debug("Fetching tax rates");
				String taxRatesUrl = context.configService.settings.taxRatesUrl;
				taxRates = getUrl(Utils.isNullOrEmpty(taxRatesUrl) ? TAX_RATES_URL : taxRatesUrl, StatusResponse.class);
				// This stored copy is what the fallback below reads when a later fetch fails.
				context.storageService.persist("tax-rates", "device", taxRates);
			} catch (Exception e) {
				logger.debug("Exception", e);
				logger.debug("Fetching tax rates from local storage");
				taxRates = context.storageService.retrieve("tax-rates", "device", StatusResponse.class);
			}
			// The timestamp is set after a storage fallback too, so a stored copy is reused for a
			// full day; a null from storage leaves the cache empty and the next call tries again.
			taxRatesTs = System.currentTimeMillis();
		}
		return taxRates;
	}

	/**
	 * Fetches with 10 s connect and read timeouts and redirects not followed, reads the whole body
	 * as UTF-8, and throws IOException for status 400 and above. It deserializes with unknown
	 * properties ignored; a parse failure is logged and yields null.
	 */
	private synchronized <T> T getUrl(String endpointUrl, Class<T> responseType) throws Exception {
		URL url = new URL(endpointUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setInstanceFollowRedirects(false);
		conn.setRequestMethod("GET");
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);

		String response;
		// Bodies of 400 and above are read from the error stream and reported as an error.
		try (BufferedInputStream bis = new BufferedInputStream(conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			byte[] buf = new byte[4096];
			int len;
			while ((len = bis.read(buf)) != -1)
				out.write(buf, 0, len);
			response = new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
		// Example: a 404 throws "HTTP 404: " plus the body, which getTaxRates catches to fall back
		// to storage.
		if (conn.getResponseCode() >= 400)
			throw new IOException("HTTP " + conn.getResponseCode() + ": " + response);
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			return objectMapper.readValue(response, responseType);
		} catch (Exception e) {
			logger.error("Error while deserializing response: {}", response);
			logger.error("Exception", e);
		}
		return null;
	}
}
