package rs.sydador.lpfr.api;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.annotation.Priority;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.model.system.Settings;

/**
 * Verifies the API key given as Bearer token in the Authorization header of requests to
 * {@link Secured} endpoints. Local clients (loopback) are checked only when
 * settings.authorizeLocalClients is set, remote clients only when settings.authorizeRemoteClients
 * is set; without a configured API key no request is checked.
 */
@Secured
@Provider
@Priority(Priorities.AUTHENTICATION)
public class AuthenticationFilter implements ContainerRequestFilter {

    /**
     * Settings are read on every request, so changes to the key or the two flags apply without a
     * restart.
     */
    private static final Logger logger = LoggerFactory.getLogger(AuthenticationFilter.class);

    /**
     * The scheme is matched case-insensitively over these seven characters, space included, so
     * "bearer abc" is accepted but a bare "Bearer" is not.
     */
    private static final String BearerPrefix = "Bearer ";

    @Context
    private rs.sydador.lpfr.system.Context context;

    @Context
    private HttpServletRequest httpServletRequest;

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        Settings settings = context.configService.settings;

        // Without an API key there is nothing to check against
        if (settings.apiKey == null || settings.apiKey.isEmpty()) {
            return;
        }

        // Both the wildcard address and loopback count as local, so requests from this machine
        // follow the authorizeLocalClients flag.
        InetAddress clientAddress = InetAddress.getByName(httpServletRequest.getRemoteAddr());
        boolean isLocalhostClient = clientAddress.isAnyLocalAddress() || clientAddress.isLoopbackAddress();
        // Each flag only switches the check on for its side; with both false every request passes
        // even when a key is set.
        if ((isLocalhostClient && !settings.authorizeLocalClients) ||
                (!isLocalhostClient && !settings.authorizeRemoteClients)) {
            return;
        }

        String authorizationHeader = requestContext.getHeaderString(HttpHeaders.AUTHORIZATION);
        if (authorizationHeader != null && authorizationHeader.regionMatches(true, 0, BearerPrefix, 0, BearerPrefix.length())) {
            // Surrounding whitespace is dropped; an empty token never equals the key, which is
            // non-empty by this point.
            String token = authorizationHeader.substring(BearerPrefix.length()).trim();
            // Constant-time comparison, so response timing reveals nothing about the key
            if (MessageDigest.isEqual(token.getBytes(StandardCharsets.UTF_8), settings.apiKey.getBytes(StandardCharsets.UTF_8))) {
                return;
            }
            logger.warn("Client {} unauthorized: invalid API key specified in Authorization header", httpServletRequest.getRemoteAddr());
            // The challenge becomes the WWW-Authenticate scheme of the 401 answer.
            throw new NotAuthorizedException("Bearer");
        }

        // Reached when the header is absent or names another scheme, such as Basic.
        logger.warn("Client {} unauthorized: missing or invalid Authorization header", httpServletRequest.getRemoteAddr());
        throw new NotAuthorizedException("Bearer");
    }
}
