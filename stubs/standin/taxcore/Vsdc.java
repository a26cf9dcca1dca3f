/*
 * Stand-in for the tax authority's VSDC (virtual secure element, not reachable here): the ESDC API
 * routes the ESIR middleware calls in its VPFR mode (GET /api/v3/status, /api/v3/attention,
 * /api/v3/environment-parameters, POST /api/v3/invoices, GET /api/v3/invoices/{requestId}), on
 * the TaxCore stand-in's HTTPS server. Each call must come with a client certificate of the
 * stand-in CA and the PAC header. At start it issues that client certificate for the middleware
 * (<folder>/ca/vsdc-client.p12, password changeit, its URL in the 1.3.6.1.4.1.49952.3.7 extension)
 * and keeps its own data, PAC included, in <folder>/taxcore/vsdc.json; VsdcInvoice signs.
 */
package standin.taxcore;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import standin.StandInCa;

final class Vsdc {
    static final String URL_OID = "1.3.6.1.4.1.49952.3.7";
    static final String TIN_OID = "1.3.6.1.4.1.49952.3.6";
    static final ObjectMapper JSON = new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    private interface Route {
        Object answer(HttpExchange exchange, X509Certificate client) throws Exception;
    }

    /**
     * An answer other than 200, with its JSON body (null for none).
     */
    static final class Refusal extends Exception {
        final int status;
        final Object body;

        Refusal(int status, Object body) {
            super("HTTP " + status);
            this.status = status;
            this.body = body;
        }
    }

    final TaxCoreServer taxCore;
    final Path stateFile;
    final Path invoices;
    final ObjectNode state;
    final JsonNode taxRates;
    final PrivateKey key;

    private Vsdc(TaxCoreServer taxCore) throws Exception {
        this.taxCore = taxCore;
        Path folder = taxCore.folder.resolve("taxcore");
        stateFile = folder.resolve("vsdc.json");
        invoices = folder.resolve("vsdc");
        Files.createDirectories(invoices);
        if (Files.exists(stateFile)) {
            state = (ObjectNode) JSON.readTree(stateFile.toFile());
        } else {
            // On first start the UID, PAC, client UID and TIN are drawn at random and kept in
            // vsdc.json from then on, whereas for a real VSDC the tax authority issues them.
            state = JSON.createObjectNode().put("uid", random("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", 8))
                    .put("pac", random("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", 6))
                    .put("clientUid", random("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", 8))
                    .put("tin", random("0123456789", 9));
            state.putObject("counters").put("total", 0);
            save();
        }
        try (InputStream in = Vsdc.class.getResourceAsStream("/standin/taxcore/tax-rates.json")) {
            taxRates = JSON.readTree(in);
        }
        KeyStore own = taxCore.ca.keyStore("vsdc.p12", "vsdc",
                "CN=Stand-in VSDC,SERIALNUMBER=" + state.get("uid").asText() + ",O=Stand-in,C=RS", Map.of(), false);
        key = (PrivateKey) own.getKey("vsdc", StandInCa.PASSWORD);
        taxCore.ca.keyStore("vsdc-client.p12", "vsdc-client", "CN=ESIR,SERIALNUMBER=" + state.get("clientUid").asText()
                        + ",O=Stand-in Taxpayer,OU=Stand-in Shop,STREET=Main Street 1,L=Belgrade,C=RS",
                Map.of(URL_OID, taxCore.url().getBytes(StandardCharsets.UTF_8),
                        TIN_OID, state.get("tin").asText().getBytes(StandardCharsets.UTF_8)), false);
    }

    /**
     * Adds the VSDC routes to the TaxCore stand-in's server.
     */
    static void register(TaxCoreServer taxCore) throws Exception {
        Vsdc vsdc = new Vsdc(taxCore);
        vsdc.route("/api/v3/status", "GET", (exchange, client) -> vsdc.status());
        vsdc.route("/api/v3/attention", "GET", (exchange, client) -> null);
        vsdc.route("/api/v3/environment-parameters", "GET", (exchange, client) -> vsdc.environmentParameters());
        vsdc.route("/api/v3/invoices", null, vsdc::invoices);
        System.out.println("VSDC client certificate for the ESIR: "
                + taxCore.ca.folder().resolve("vsdc-client.p12") + " (password changeit), PAC " + vsdc.state.get("pac").asText());
    }

    private void route(String path, String method, Route route) {
        taxCore.server.createContext(path, exchange -> {
            try {
                X509Certificate client = clientCertificate(exchange);
                if (client == null || !state.get("pac").asText().equals(exchange.getRequestHeaders().getFirst("PAC"))) {
                    throw new Refusal(401, error("Unauthorized", null, null));
                }
                if (method != null && !method.equals(exchange.getRequestMethod())) {
                    throw new Refusal(405, null);
                }
                Object answer;
                synchronized (this) {
                    answer = route.answer(exchange, client);
                }
                send(exchange, 200, answer);
            } catch (Refusal e) {
                send(exchange, e.status, e.body);
            } catch (Exception e) {
                send(exchange, 500, error(e.toString(), null, null));
            } finally {
                exchange.close();
            }
        });
    }

    private static X509Certificate clientCertificate(HttpExchange exchange) {
        try {
            Certificate[] chain = ((HttpsExchange) exchange).getSSLSession().getPeerCertificates();
            return (X509Certificate) chain[0];
        } catch (SSLPeerUnverifiedException e) {
            return null;
        }
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
    }

    /**
     * The ESDC error body: a message and, for a field, its error code.
     */
    static ObjectNode error(String message, String property, String code) {
        ObjectNode error = JSON.createObjectNode().put("message", message);
        if (property != null) {
            error.putArray("modelState").addObject().put("property", property).putArray("errors").add(code);
        }
        return error;
    }

    private ObjectNode status() {
        ObjectNode status = JSON.createObjectNode().put("isPinRequired", false).put("auditRequired", false)
                .put("sdcDateTime", now())
                .put("lastInvoiceNumber", state.path("lastInvoiceNumber").textValue())
                .put("protocolVersion", "3.0").put("secureElementVersion", "3.0")
                .put("hardwareVersion", "1.0").put("softwareVersion", "1.0")
                .put("deviceSerialNumber", state.get("uid").asText()).put("make", "Stand-in").put("model", "VSDC")
                .put("uid", state.get("uid").asText()).put("taxCoreApi", taxCore.url());
        status.putArray("mssc");
        status.putArray("gsc").add("0000");
        status.putArray("supportedLanguages").add("sr-Cyrl-RS").add("sr-Latn-RS").add("en-US");
        status.set("currentTaxRates", taxRates.get("currentTaxRates"));
        status.set("allTaxRates", taxRates.get("allTaxRates"));
        return status;
    }

    private ObjectNode environmentParameters() {
        ObjectNode parameters = JSON.createObjectNode().put("organizationName", "Stand-in Tax Authority")
                .put("serverTimeZone", "Central Europe Standard Time").put("street", "Main Street 1")
                .put("city", "Belgrade").put("country", "RS").put("environmentName", "Stand-in")
                .put("ntpServer", "");
        parameters.putObject("endpoints").put("taxpayerAdminPortal", taxCore.url()).put("taxCoreApi", taxCore.url())
                .put("vsdc", taxCore.url()).put("root", taxCore.url());
        parameters.putArray("supportedLanguages").add("sr-Cyrl-RS").add("sr-Latn-RS").add("en-US");
        return parameters;
    }

    /**
     * POST signs an invoice; GET /api/v3/invoices/{requestId} answers what was signed for that
     * request id.
     */
    private Object invoices(HttpExchange exchange, X509Certificate client) throws Exception {
        String rest = exchange.getRequestURI().getPath().substring("/api/v3/invoices".length());
        String requestId = exchange.getRequestHeaders().getFirst("RequestId");
        if ("POST".equals(exchange.getRequestMethod()) && rest.isEmpty()) {
            if (requestId != null && !requestId.matches("[a-zA-Z0-9]{1,32}")) {
                throw new Refusal(400, error("Bad Request", "RequestId", "2805"));
            }
            JsonNode request;
            try {
                request = JSON.readTree(exchange.getRequestBody());
            } catch (IOException e) {
                throw new Refusal(400, error("Bad Request", null, null));
            }
            ObjectNode response = new VsdcInvoice(this, request, client).sign();
            String number = response.get("invoiceNumber").asText();
            ObjectNode kept = JSON.createObjectNode().put("requestId", requestId);
            kept.set("request", request);
            kept.set("response", response);
            Files.write(invoices.resolve(number + ".json"), JSON.writeValueAsBytes(kept));
            if (requestId != null) {
                Files.write(invoices.resolve("request-" + requestId + ".json"), JSON.writeValueAsBytes(response));
            }
            state.put("lastInvoiceNumber", number);
            save();
            return response;
        }
        if ("GET".equals(exchange.getRequestMethod()) && rest.matches("/[a-zA-Z0-9]{1,32}")) {
            Path kept = invoices.resolve("request-" + rest.substring(1) + ".json");
            if (!Files.exists(kept)) {
                throw new Refusal(404, error("Not Found", null, null));
            }
            return JSON.readTree(kept.toFile());
        }
        throw new Refusal(405, null);
    }

    /**
     * The next value of a counter ("total", or one per counter extension), saved with the invoice
     * that takes it.
     */
    int next(String counter) {
        ObjectNode counters = (ObjectNode) state.get("counters");
        counters.put(counter, counters.path(counter).asInt() + 1);
        return counters.get(counter).asInt();
    }

    void save() throws IOException {
        Files.write(stateFile, JSON.writerWithDefaultPrettyPrinter().writeValueAsBytes(state));
    }

    static String now() {
        return ZonedDateTime.now(ZoneId.of("Europe/Belgrade")).format(DATE_TIME);
    }

    private static String random(String alphabet, int length) {
        SecureRandom random = new SecureRandom();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return text.toString();
    }
}
