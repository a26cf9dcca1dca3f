/*
 * Sends JSON requests over HTTP and turns each reply into a status code, the raw body and an
 * optional object mapped from it. callPfr picks the virtual or the local PFR base URL and hands
 * the request to call. For the VPFR, call also adds client certificate authentication. Both
 * methods are static synchronized, so they share the lock on RestClient.class and only one request
 * runs at a time; callPfr can still enter call because the lock is reentrant.
 */
package rs.sydador.esir.middleware.model.system;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.Utils;

public class RestClient {
    private static final Logger logger = LoggerFactory.getLogger(RestClient.class);

    /**
     * statusCode and responseText are set for every reply that is read, while data stays null when
     * no type was asked for or mapping failed.
     */
    public static class Response<T> {
        public int statusCode;
        public String responseText;

        public T data;

        /**
         * Redirects are not followed, so a 302 counts as a success here and its body is returned
         * as is.
         */
        public boolean isError() {
            return statusCode >= 400;
        }
    }


    public static synchronized <T> Response<T> callPfr(Context c, String endpoint, String httpMethod, Object requestObject, Map<String, String> header, Class<T> type) throws Exception {
        if (c.configService.settings.useVpfr()) {
            return RestClient.call(c, c.configService.settings.vpfrUrl + endpoint, httpMethod, requestObject, header, type);
        } else {
            return RestClient.call(c, c.configService.settings.lpfrUrl + endpoint, httpMethod, requestObject, header, type);
        }
    }

    public static synchronized <T> Response<T> call(Context c, String url, String httpMethod, Object requestObject, Map<String, String> header, Class<T> type) throws Exception {
        Response<T> response = new Response<>();

        // Normalizing removes dot segments, so "/api/./v3/../v3/x" becomes "/api/v3/x".
        URL obj = new URI(url).normalize().toURL();
        HttpURLConnection conn = (HttpURLConnection) obj.openConnection();

        // Only requests whose URL begins with vpfrUrl get the certificate and PAC; other URLs go
        // out without them.
        if(c.configService.settings.useVpfr() && url.startsWith(c.configService.settings.vpfrUrl)) {
            // Client certificate authentication for the VPFR
            try (ByteArrayInputStream is = new ByteArrayInputStream(Utils.base64decode(c.configService.settings.vpfrClientCertificateBase64))) {
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

                SSLContext ctx = SSLContext.getInstance("TLS");

                // The same password both opens the PKCS12 store and unlocks its private key.
                keyStore.load(is, c.configService.settings.vpfrClientCertificatePassword.toCharArray());
                kmf.init(keyStore, c.configService.settings.vpfrClientCertificatePassword.toCharArray());
                // Passing null for trust managers and random source makes TLS use the default
                // trust store and the default SecureRandom.
                ctx.init(kmf.getKeyManagers(), null, null);

                SSLSocketFactory sslSocketFactory = ctx.getSocketFactory();
                ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);

                conn.setRequestProperty("PAC", c.configService.settings.vpfrPac);
            }
        }

        // The timeouts cap connecting and each read at 60 seconds each, not the whole call.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestMethod(httpMethod);
        conn.setConnectTimeout(60000);
        conn.setReadTimeout(60000);

        // Caller headers are applied after the PAC, so a caller-supplied "PAC" entry replaces it.
        if (header != null) {
            for (Map.Entry<String, String> entry : header.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        if(requestObject != null) {
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            ObjectWriter objectWriter = objectMapper.writer();

            // A String is sent verbatim as already-built JSON; any other object is serialized with
            // null fields omitted.
            String jsonRequest = (requestObject instanceof String) ? (String)requestObject : objectWriter.writeValueAsString(requestObject);

            // Content-Length counts UTF-8 bytes, not characters: "č" is one char but two bytes.
            byte[] req = jsonRequest.getBytes(StandardCharsets.UTF_8);
            conn.setRequestProperty("Content-Length", Integer.toString(req.length));
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            os.write(req);
            os.flush();

        } else if(httpMethod.equals("POST") || httpMethod.equals("PUT")) {
            // Body-less POST/PUT still sends an explicit zero length
            conn.setRequestProperty("Content-Length", "0");
        }

        // The error stream is chosen for 400 and above. It can be null when there is no body,
        // so an empty stream stands in for it.
        try (BufferedInputStream bis = new BufferedInputStream(conn.getResponseCode() < 400 ? conn.getInputStream() : (conn.getErrorStream() != null ? conn.getErrorStream() : new ByteArrayInputStream(new byte[0])));
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {

            byte[] buf = new byte[4096];
            int len;

            while ((len = bis.read(buf)) != -1) {
                out.write(buf, 0, len);
            }

            // A call to getResponseCode after the first one returns the status already read and
            // does not send the request again.
            response.statusCode = conn.getResponseCode();
            response.responseText = new String(out.toByteArray(), StandardCharsets.UTF_8);

            try {
                 // Unknown JSON properties are ignored, so extra fields in a reply do not fail the
                 // mapping.
                 if (type != null) {
                     ObjectMapper objectMapper = new ObjectMapper();
                     objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                     System.out.println(response.responseText);
                     response.data = objectMapper.readValue(response.responseText, type);
                } else {
                     response.data = null;
                }

            } catch (Exception ex) { // Exception because deserialization throws multiple checked exception types
                // A body that does not fit the type is logged and leaves data null; the status and
                // text are still returned.
                logger.error("Error while deserializing response: {}", response);
                logger.error("Exception: {}", ex.toString());
                response.data = null;
            }

            return response;
        }
    }
}
