/*
 * Part of the TaxCore stand-in (see TaxCoreServer): the routes a secure element's fiscal processor
 * (the LPFR) calls. Configuration points at this server; tax rates come from tax-rates.json. A
 * token is given only for a client certificate of the stand-in CA, for the UID in its
 * SERIALNUMBER; the other /api/v3/sdc routes take it in the TaxCoreAuthenticationToken header.
 * Commands for a UID wait in <folder>/taxcore/sdc/<UID>.json until confirmed; the first token
 * of a UID queues its verification URL, a test or a try may queue more (queueCommand, or a
 * command added to that file). Audit packages are decrypted with the audit key in
 * <folder>/card/audit.p12 and checked against the card's internal data and signature; a proof of
 * audit is the audit request signed with that key, queued as a command, as is a directive that
 * sets the card's limit (queueLimit). A medium brought from a fiscal processor for a local audit
 * is exchanged with exchangeMedium.
 */
package standin.taxcore;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import standin.StandInCa;

public final class TaxCoreSdc {
    private static final ObjectMapper MAPPER = new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
    private static final long TOKEN_LIFETIME = 3600 * 1000;

    private static final class Session {
        final String uid;
        final X509Certificate certificate;
        final long expiresAt = System.currentTimeMillis() + TOKEN_LIFETIME;

        Session(String uid, X509Certificate certificate) {
            this.uid = uid;
            this.certificate = certificate;
        }
    }

    private final TaxCoreServer taxCore;
    private final Path folder;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    TaxCoreSdc(TaxCoreServer taxCore) throws IOException {
        this.taxCore = taxCore;
        this.folder = Files.createDirectories(taxCore.folder.resolve("taxcore").resolve("sdc"));
        taxCore.server.createContext("/api/v3/configuration", exchange -> route(exchange, "GET", this::configuration));
        taxCore.server.createContext("/api/v3/tax-rates", exchange -> route(exchange, "GET", this::taxRates));
        taxCore.server.createContext("/api/v3/sdc/", exchange -> route(exchange, null, this::sdc));
    }

    private interface Route {
        void handle(HttpExchange exchange) throws Exception;
    }

    private static void route(HttpExchange exchange, String method, Route route) throws IOException {
        try (exchange) {
            if (method != null && !method.equals(exchange.getRequestMethod())) {
                send(exchange, 405, null);
                return;
            }
            route.handle(exchange);
        } catch (Exception e) {
            send(exchange, 500, MAPPER.createObjectNode().put("message", e.toString()));
        }
    }

    private static void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
    }

    private void configuration(HttpExchange exchange) throws IOException {
        // Every request gets these same fixed values, with all endpoints pointing back at this one
        // server, whereas TaxCore answers with the configuration of its own environment.
        ObjectNode configuration = MAPPER.createObjectNode().put("organizationName", "Stand-in Tax Administration")
                .put("serverTimeZone", "Central Europe Standard Time").put("street", "Main Street 2").put("city", "Beograd")
                .put("country", "RS").put("environmentName", "Stand-in");
        configuration.putObject("endpoints").put("taxpayerAdminPortal", taxCore.url()).put("taxCoreApi", taxCore.url())
                .put("vsdc", taxCore.url()).put("root", taxCore.url());
        configuration.putArray("supportedLanguages").add("sr-Cyrl-RS").add("en-US");
        send(exchange, 200, configuration);
    }

    private void taxRates(HttpExchange exchange) throws IOException {
        try (InputStream in = TaxCoreSdc.class.getResourceAsStream("/standin/taxcore/tax-rates.json")) {
            send(exchange, 200, MAPPER.readTree(in));
        }
    }

    private void sdc(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath().substring("/api/v3/sdc/".length());
        String method = exchange.getRequestMethod();
        if (path.equals("token") && method.equals("GET")) {
            token(exchange);
            return;
        }
        Session session = sessions.get(String.valueOf(exchange.getRequestHeaders().getFirst("TaxCoreAuthenticationToken")));
        if (session == null || session.expiresAt < System.currentTimeMillis()) {
            send(exchange, 401, null);
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        if ((path.equals("commands") && method.equals("GET")) || (path.equals("status") && method.equals("PUT"))) {
            send(exchange, 200, pendingCommands(session.uid));
        } else if (path.startsWith("commands/") && method.equals("PUT")) {
            send(exchange, confirm(session.uid, path.substring("commands/".length()), MAPPER.readTree(body).asBoolean()) ? 200 : 404, null);
        } else if (path.equals("audit") && method.equals("POST")) {
            boolean valid = checkAuditPackage(session, MAPPER.readTree(body));
            ObjectNode response = MAPPER.createObjectNode().put("status", valid ? 4 : 3);
            response.set("commands", pendingCommands(session.uid));
            send(exchange, 200, response);
        } else if (path.equals("audit-proof") && method.equals("POST")) {
            send(exchange, proveAudit(session.uid, MAPPER.readTree(body)) ? 200 : 400, null);
        } else {
            send(exchange, 404, null);
        }
    }

    private void token(HttpExchange exchange) throws IOException {
        X509Certificate certificate;
        try {
            certificate = (X509Certificate) ((HttpsExchange) exchange).getSSLSession().getPeerCertificates()[0];
        } catch (SSLPeerUnverifiedException e) {
            send(exchange, 401, null);
            return;
        }
        RDN[] serialNumbers = X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded()).getRDNs(BCStyle.SERIALNUMBER);
        if (serialNumbers.length == 0) {
            send(exchange, 401, null);
            return;
        }
        Session session = new Session(IETFUtils.valueToString(serialNumbers[0].getFirst().getValue()), certificate);
        String token = UUID.randomUUID().toString();
        sessions.put(token, session);
        synchronized (this) {
            if (!Files.exists(record(session.uid))) {
                queueCommand(session.uid, 2, taxCore.url() + "/v/?vl=");
            }
        }
        send(exchange, 200, MAPPER.createObjectNode().put("token", token).put("expiresAt", Instant.ofEpochMilli(session.expiresAt).toString()));
    }

    private Path record(String uid) {
        return folder.resolve(uid + ".json");
    }

    private ArrayNode commands(String uid) throws IOException {
        Path record = record(uid);
        return Files.exists(record) ? (ArrayNode) MAPPER.readTree(record.toFile()).get("commands") : MAPPER.createArrayNode();
    }

    private void save(String uid, ArrayNode commands) throws IOException {
        ObjectNode record = MAPPER.createObjectNode();
        record.set("commands", commands);
        MAPPER.writerWithDefaultPrettyPrinter().writeValue(record(uid).toFile(), record);
    }

    private synchronized ArrayNode pendingCommands(String uid) throws IOException {
        ArrayNode pending = MAPPER.createArrayNode();
        for (JsonNode command : commands(uid)) {
            if (!command.hasNonNull("success")) {
                pending.add(((ObjectNode) command.deepCopy()).without("success"));
            }
        }
        return pending;
    }

    /**
     * Queues a command for the secure element with the UID; returns its id.
     */
    public synchronized String queueCommand(String uid, int type, String payload) throws IOException {
        ArrayNode commands = commands(uid);
        String commandId = UUID.randomUUID().toString();
        commands.addObject().put("commandId", commandId).put("type", type).put("payload", payload).put("uid", uid).putNull("success");
        save(uid, commands);
        return commandId;
    }

    /**
     * Queues a secure element directive that sets the card's limit (in ten-thousandths): type 1
     * and the limit in 7 bytes, signed with the audit key.
     */
    public String queueLimit(String uid, long limit) throws IOException, GeneralSecurityException {
        byte[] directive = ByteBuffer.allocate(8).putLong(limit).put(0, (byte) 1).array();
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(auditKey());
        signature.update(directive);
        byte[] signed = ByteBuffer.allocate(8 + 256).put(directive).put(signature.sign()).array();
        return queueCommand(uid, 8, Base64.getEncoder().encodeToString(signed));
    }

    /**
     * What the fiscal processor confirmed for the command: true, false, or null while it is pending.
     */
    public synchronized Boolean commandResult(String uid, String commandId) throws IOException {
        for (JsonNode command : commands(uid)) {
            if (command.path("commandId").asText().equals(commandId)) {
                return command.get("success").isNull() ? null : command.get("success").asBoolean();
            }
        }
        return null;
    }

    private synchronized boolean confirm(String uid, String commandId, boolean success) throws IOException {
        ArrayNode commands = commands(uid);
        for (JsonNode command : commands) {
            if (command.path("commandId").asText().equals(commandId)) {
                ((ObjectNode) command).put("success", success);
                save(uid, commands);
                return true;
            }
        }
        return false;
    }

    private PrivateKey auditKey() throws IOException, GeneralSecurityException {
        return (PrivateKey) StandInCa.load(taxCore.folder.resolve("card").resolve("audit.p12")).getKey("audit", StandInCa.PASSWORD);
    }

    /**
     * The package is {key, iv, payload, invoiceNumber}: key and IV encrypted to the audit key,
     * the payload {request, result} under AES-256-CBC. The result must be the session's card's
     * invoice, its internal data must hold its counters and amount, and the card's signature must
     * cover its fields.
     */
    private boolean checkAuditPackage(Session session, JsonNode auditPackage) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, auditKey());
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(rsa.doFinal(base64(auditPackage.path("key"))), "AES"),
                new IvParameterSpec(rsa.doFinal(base64(auditPackage.path("iv")))));
        JsonNode audit = MAPPER.readTree(aes.doFinal(base64(auditPackage.path("payload"))));
        JsonNode result = audit.path("result");
        if (!session.uid.equals(result.path("requestedBy").asText())
                || !result.path("invoiceNumber").asText().equals(auditPackage.path("invoiceNumber").asText())) {
            return false;
        }
        byte[] encryptedInternalData = base64(result.path("encryptedInternalData"));
        ByteBuffer internalData = ByteBuffer.wrap(rsa.doFinal(encryptedInternalData));
        long amount = internalData.getLong(2 - 1) & 0xFFFFFFFFFFFFFFL;
        if (internalData.getInt(9) != result.path("transactionTypeCounter").asInt() || internalData.getInt(13) != result.path("totalCounter").asInt()
                || amount != result.path("totalAmount").decimalValue().movePointRight(4).longValue()) {
            return false;
        }
        JsonNode buyerId = audit.path("request").path("buyerId");
        ByteBuffer signed = ByteBuffer.allocate(65 + encryptedInternalData.length)
                .putLong(OffsetDateTime.parse(result.path("sdcDateTime").asText()).toInstant().toEpochMilli())
                .put(field(result.path("tin").asText())).put(field(buyerId.isNull() ? "" : buyerId.asText().trim()))
                .put(internalData.array(), 0, 9).putInt(internalData.getInt(9)).putInt(internalData.getInt(13)).put(encryptedInternalData);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(session.certificate);
        signature.update(signed.array());
        return signature.verify(base64(result.path("signature")));
    }

    /**
     * The audit request is the UID (8), sum (7), limit (7), total counter (4) and a nonce (16);
     * its UID, sum and limit must be those posted. The proof is the request signed with the
     * audit key.
     */
    private boolean proveAudit(String uid, JsonNode proofRequest) throws Exception {
        byte[] auditRequest = base64(proofRequest.path("auditRequestPayload"));
        if (auditRequest.length != 42 || !uid.equals(new String(auditRequest, 0, 8, StandardCharsets.US_ASCII))
                || (ByteBuffer.wrap(auditRequest).getLong(7) & 0xFFFFFFFFFFFFFFL) != proofRequest.path("sum").asLong()
                || (ByteBuffer.wrap(auditRequest).getLong(14) & 0xFFFFFFFFFFFFFFL) != proofRequest.path("limit").asLong()) {
            return false;
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(auditKey());
        signature.update(auditRequest);
        queueCommand(uid, 5, Base64.getEncoder().encodeToString(signature.sign()));
        return true;
    }

    /**
     * A local audit's medium (a folder): the UID's command results on it (<UID>.results) confirm
     * its commands, its audit request (<UID>/<UID>.arp, as posted to the audit-proof route) gets
     * its proof queued, and the UID's pending commands are written to <UID>.commands as
     * [{commandId, type, payload, uid}]. Returns how many commands were written.
     */
    public int exchangeMedium(Path medium, String uid) throws Exception {
        Path results = medium.resolve(uid + ".results");
        if (Files.exists(results)) {
            for (JsonNode result : MAPPER.readTree(results.toFile())) {
                confirm(uid, result.path("commandId").asText(), result.path("success").asBoolean());
            }
        }
        Path auditRequest = medium.resolve(uid).resolve(uid + ".arp");
        if (Files.exists(auditRequest) && !proveAudit(uid, MAPPER.readTree(auditRequest.toFile()))) {
            throw new IOException("Not an audit request of " + uid + ": " + auditRequest);
        }
        ArrayNode commands = pendingCommands(uid);
        MAPPER.writeValue(medium.resolve(uid + ".commands").toFile(), commands);
        return commands.size();
    }

    private static byte[] base64(JsonNode node) {
        return Base64.getDecoder().decode(node.asText());
    }

    /**
     * An id as the card receives it: right-aligned in 20 zero bytes.
     */
    private static byte[] field(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        byte[] field = new byte[20];
        System.arraycopy(bytes, 0, field, 20 - bytes.length, bytes.length);
        return field;
    }
}
