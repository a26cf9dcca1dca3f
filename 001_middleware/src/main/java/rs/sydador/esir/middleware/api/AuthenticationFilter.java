/*
 * Rejects requests to @Secured resources unless the Authorization header carries a Bearer token
 * whose hash equals the configured API-Key hash. filter() first lets the request through when no
 * key is configured, or when the client's kind (local or remote) is not set to require
 * authorization. Otherwise parseAuthorizationHeader turns the header into a small
 * AuthorizationScheme value, and the token is compared. A failure logs a warning with the client
 * address and throws NotAuthorizedException.
 */
package rs.sydador.esir.middleware.api;

import java.io.IOException;
import java.net.InetAddress;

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

import rs.sydador.esir.middleware.system.Utils;

/**
 * This filter verifies the API-Key provided as Bearer token
 * in the Authorization header of the request
 * */
@Secured
@Provider
@Priority(Priorities.AUTHENTICATION)
public class AuthenticationFilter implements ContainerRequestFilter {

    private static final Logger logger = LoggerFactory.getLogger(AuthenticationFilter.class);

    /**
     * None marks a header that is absent, malformed or failed to decode; the filter treats it like
     * any other non-Bearer value.
     */
    private enum Scheme {None, Basic, Bearer}

    /**
     * Parsed form of the Authorization header; only the fields matching scheme are filled, and the
     * others stay null.
     */
    private static class AuthorizationScheme {
        Scheme scheme;

        // for Basic
        String username;
        String password;

        // for Bearer
        String token;
    }

    /**
     * Application-wide context injected by JAX-RS; its configService.settings supplies the hashed
     * key and the local/remote switches read on every request.
     */
    @Context
    private rs.sydador.esir.middleware.system.Context context;

    /**
     * Used only for the remote address, both for the locality check and the warning logs.
     */
    @Context
    private HttpServletRequest httpServletRequest;

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {

        // Check if API-Key is set
        if(context.configService.settings.apiKey == null || context.configService.settings.apiKey.isEmpty()) {
            // With no key configured, authentication is switched off and every request passes.
            return;
        }

        // Check if API-Key authorization is allowed for this localhost or remote client
        InetAddress clientAddress = InetAddress.getByName(httpServletRequest.getRemoteAddr());
        boolean isLocalhostClient = clientAddress.isAnyLocalAddress() || clientAddress.isLoopbackAddress();
        // Each kind of client can be exempted; for example, a loopback client with
        // authorizeLocalClients false passes with no header at all.
        if((isLocalhostClient && !context.configService.settings.authorizeLocalClients) ||
                (!isLocalhostClient && !context.configService.settings.authorizeRemoteClients)) {
            return;
        }

        // Authorize
        AuthorizationScheme authorizationScheme = parseAuthorizationHeader(requestContext);
        // Only Bearer can succeed; a well-formed Basic header falls through to the final
        // rejection, just like None.
        if(authorizationScheme.scheme == Scheme.Bearer) {
            // The stored value is compared with the hash of the presented token, so
            // settings.apiKey must hold the hash exactly as Utils.hash produces it.
            String apiKeyHash = Utils.hash(authorizationScheme.token);  // API-Key is not stored in plaintext in configuration file
            if(apiKeyHash.equals(context.configService.settings.apiKey)) {
                return;
            }
            logger.warn("Client {} unauthorized: invalid API-Key specified in Authorization header", httpServletRequest.getRemoteAddr());
            throw new NotAuthorizedException("Not authorized");
        }

        logger.warn("Client {} unauthorized: missing or invalid Authorization header", httpServletRequest.getRemoteAddr());
        throw new NotAuthorizedException("Not authorized");
    }

    /**
     * Splits the header on single spaces and needs exactly two parts, so "Bearer abc" yields token
     * abc, while "Bearer" or "Bearer a b" stays None. The scheme word is matched
     * case-insensitively. A Basic payload must decode to exactly two colon-separated parts, so
     * "user:pa:ss" and "user:" stay None. Any exception, such as invalid base64, is logged and
     * also yields None instead of propagating.
     */
    private AuthorizationScheme parseAuthorizationHeader(ContainerRequestContext requestContext) {
        AuthorizationScheme authorizationScheme = new AuthorizationScheme();
        authorizationScheme.scheme = Scheme.None;
        try {
            String authorizationHeader = requestContext.getHeaderString(HttpHeaders.AUTHORIZATION);
            String[] parts = (authorizationHeader != null) ? authorizationHeader.split(" ") : new String[0];
            if (parts.length == 2 && parts[0].equalsIgnoreCase(Scheme.Basic.toString())) {
                String userPass = new String(Utils.base64decode(parts[1]));
                String[] userPassParts = userPass.split(":");
                if (userPassParts.length == 2) {
                    authorizationScheme.scheme = Scheme.Basic;
                    authorizationScheme.username = userPassParts[0];
                    authorizationScheme.password = userPassParts[1];
                }
            } else if (parts.length == 2 && parts[0].equalsIgnoreCase(Scheme.Bearer.toString())) {
                authorizationScheme.scheme = Scheme.Bearer;
                authorizationScheme.token = parts[1];
            }
        } catch(Exception e) {
            logger.warn("Exception: {}", e.toString());
            authorizationScheme.scheme = Scheme.None;
        }
        return authorizationScheme;
    }
}
