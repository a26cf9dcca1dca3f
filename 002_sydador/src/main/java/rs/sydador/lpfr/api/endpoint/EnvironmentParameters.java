package rs.sydador.lpfr.api.endpoint;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.api.Secured;
import rs.sydador.lpfr.model.esdc.StatusCodes;
import rs.sydador.lpfr.model.taxcore.ConfigurationResponse;
import rs.sydador.lpfr.system.Utils;

/**
 * ESDC environment parameters: the TaxCore environment configuration (organization, endpoints,
 * environment name, supported languages ...) that the LPFR fetched or cached for the inserted
 * secure element.
 */
@Secured
@Path("/api/v3/{environmentParameters : (?i)environment-parameters}")
public class EnvironmentParameters {
    /**
     * The path segment matches in any case, so /api/v3/Environment-Parameters is accepted as well.
     */
    private static final Logger logger = LoggerFactory.getLogger(EnvironmentParameters.class);

    @Context
    rs.sydador.lpfr.system.Context context;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ConfigurationResponse get() {
        logger.debug("Get");

        ConfigurationResponse configurationResponse = context.taxCoreService.getConfigurationResponse();
        // Without a configuration from TaxCore or the cache, only an empty placeholder is held
        if (configurationResponse == null || configurationResponse.environmentName == null) {
            logger.warn("Environment parameters are not available");
            // The code tells the client whether the card is missing, or present but no
            // configuration is held yet.
            Utils.raiseApiErrorServiceUnavailableResponse(StatusCodes.simpleError(
                    context.smartCardService.isCardPresent() ? StatusCodes.NOT_CONFIGURED : StatusCodes.SMART_CARD_NOT_PRESENT));
        }
        return configurationResponse;
    }
}
