package rs.sydador.esir.middleware.api.endpoint;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.api.Secured;
import rs.sydador.esir.middleware.model.pos.CertificateInfo;

/**
 * Returns certificate information from the config service.
 */
@Secured
@Path("/api/certificate")
public class Certificate {
	
	private static final Logger logger = LoggerFactory.getLogger(Certificate.class);
	
	@Context
	rs.sydador.esir.middleware.system.Context context;

	@GET
	@Produces(MediaType.APPLICATION_JSON)
    public CertificateInfo get() {
		logger.debug("Get");
		return context.configService.getCertificateInfo();
    }
	
}
