/*
 * Stand-in for the vendor backend behind both programs' FisService (not reachable here): device
 * tokens, the device record, catalogue and receipt sync, e-mail, backup credentials and the NBS
 * register search. An HTTP server on this machine; the programs reach it through their fisUrl
 * setting. It grants no licence and no feature, ever: every device gets a token and the answer
 * 402 with no active licence. Its state lives under <folder>/backend: the token key, a folder per
 * device (record, catalogue, receipts) and mail/, where each e-mail is written as a .eml file.
 * Backup credentials name a container in the Azurite blob store at the blob endpoint, which it
 * creates on first use. Start:
 * java -cp target/esir-lpfr.jar standin.backend.BackendServer [folder [port [blobEndpoint]]]
 * (defaults: standin, 8444, http://127.0.0.1:10000/devstoreaccount1).
 */
package standin.backend;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.azure.storage.blob.BlobContainerClientBuilder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class BackendServer {
    static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Azurite's built-in development account.
     */
    private static final String BLOB_ACCOUNT = "devstoreaccount1";
    private static final String BLOB_KEY = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";
    private static final long TOKEN_LIFETIME = 24 * 3600;
    private static final Pattern EMAIL = Pattern.compile("[^@\\s,;]+@[^@\\s,;]+\\.[^@\\s,;]+");

    final Path state;
    private final String blobEndpoint;
    private final byte[] tokenKey;
    private final HttpServer server;
    private final Catalogue catalogue;
    private final NbsRegister nbs;
    private final AtomicInteger mailCount = new AtomicInteger();

    private BackendServer(Path state, String blobEndpoint, byte[] tokenKey, HttpServer server) throws IOException {
        this.state = state;
        this.blobEndpoint = blobEndpoint.replaceAll("/+$", "");
        this.tokenKey = tokenKey;
        this.server = server;
        this.catalogue = new Catalogue(this);
        this.nbs = new NbsRegister();
    }

    /**
     * Starts the server on 127.0.0.1 and the port (0: any free one) with its state under
     * folder/backend; backup credentials point at the Azurite blob endpoint.
     */
    public static BackendServer start(Path folder, int port, String blobEndpoint) throws IOException {
        Path state = folder.resolve("backend");
        Files.createDirectories(state.resolve("mail"));
        Path keyFile = state.resolve("token.key");
        if (!Files.exists(keyFile)) {
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            Files.write(keyFile, key);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        BackendServer backend = new BackendServer(state, blobEndpoint, Files.readAllBytes(keyFile), server);
        server.createContext("/", backend::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return backend;
    }

    /**
     * The base URL, http://127.0.0.1:<port>, with no trailing slash: the programs' fisUrl.
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Where the e-mails are written, one .eml file each.
     */
    public Path mailFolder() {
        return state.resolve("mail");
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
            ObjectNode answer;
            try {
                byte[] request = exchange.getRequestBody().readAllBytes();
                JsonNode body = request.length > 0 ? MAPPER.readTree(request) : MAPPER.missingNode();
                if ("POST".equals(method) && "/device/token".equals(path)) {
                    answer = token(body);
                } else {
                    String device = device(exchange.getRequestHeaders().getFirst("Authorization"));
                    answer = device == null ? answer(401, "Invalid or missing device token")
                            : route(device, method, path, exchange.getRequestURI(), body);
                }
            } catch (IOException | RuntimeException e) {
                answer = answer(400, "Bad request: " + e.getMessage());
            }
            send(exchange, answer);
        }
    }

    private ObjectNode route(String device, String method, String path, URI uri, JsonNode body) throws IOException {
        String[] parts = path.split("/");
        String kind = parts.length > 1 ? parts[1] : "";
        boolean update = "PUT".equals(method) || "POST".equals(method);
        if (Catalogue.KINDS.contains(kind)) {
            if (parts.length == 2 && "GET".equals(method)) {
                return catalogue.get(device, kind, uri.getQuery() != null && uri.getQuery().contains("sync=true"));
            } else if (parts.length == 2 && update) {
                return catalogue.update(device, kind, body);
            } else if (parts.length == 3 && "DELETE".equals(method)) {
                return catalogue.delete(device, kind, parts[2]);
            }
        }
        switch (method + " " + path) {
            case "GET /device/data":
                return answer(200, "OK").set("data", deviceData(device));
            case "PUT /device/data":
                return updateDeviceData(device, body);
            case "PUT /device/settings/receipts_sync":
                return receiptsSync(device, body);
            case "GET /device/backup-credentials":
                return backupCredentials(device);
            case "POST /sync/confirm":
                return catalogue.confirm(device, body);
            case "POST /receipts":
                return catalogue.receipts(device, body);
            case "POST /email":
                return email(body);
            case "POST /email/invoice":
                return emailInvoice(body, uri.getQuery());
            case "POST /nbs/companies":
                return nbs.companies(body);
            case "POST /nbs/accounts":
                return nbs.accounts(body);
            default:
                return answer(404, "No route " + method + " " + path);
        }
    }

    // Token and device ----------------------------------------------------------------------------------------------

    /**
     * Every device with a serial number gets a token, and never a licence: 402, an empty licence
     * list and no active licence.
     */
    private ObjectNode token(JsonNode body) throws IOException {
        String serial = body.path("serialNumber").asText("");
        if (serial.isBlank()) {
            return answer(400, "serialNumber is required");
        }
        String device = deviceId(serial);
        ObjectNode record = deviceRecord(device);
        if (record.path("serial").isMissingNode()) {
            record.put("serial", serial);
            record.put("deviceName", serial);
            record.put("deviceModel", body.path("posId").asText(body.path("appId").asText(null)));
            saveDeviceRecord(device, record);
        }
        long now = Instant.now().getEpochSecond();
        ObjectNode payload = MAPPER.createObjectNode().put("sub", device).put("iat", now).put("exp", now + TOKEN_LIFETIME);
        String unsigned = base64Url(MAPPER.writeValueAsBytes(MAPPER.createObjectNode().put("alg", "HS256").put("typ", "JWT")))
                + "." + base64Url(MAPPER.writeValueAsBytes(payload));
        ObjectNode data = MAPPER.createObjectNode().put("jwt", unsigned + "." + base64Url(sign(unsigned)));
        data.putObject("profile").put("baseUrl", url()).put("companyName", record.path("companyName").asText(null))
                .put("deviceName", record.path("deviceName").asText(null)).put("deviceModel", record.path("deviceModel").asText(null));
        data.putArray("licences");
        data.putNull("activeLicence");
        ObjectNode answer = answer(402, "No active licence for this device");
        answer.set("data", data);
        return answer;
    }

    /**
     * The device the bearer token was issued to, or null if the token is missing, forged or
     * expired.
     */
    private String device(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        String[] jwt = authorization.substring(7).trim().split("\\.");
        try {
            if (jwt.length != 3 || !MessageDigest.isEqual(sign(jwt[0] + "." + jwt[1]), Base64.getUrlDecoder().decode(jwt[2]))) {
                return null;
            }
            JsonNode payload = MAPPER.readTree(Base64.getUrlDecoder().decode(jwt[1]));
            return payload.path("exp").asLong() > Instant.now().getEpochSecond() ? payload.path("sub").asText(null) : null;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    private byte[] sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(tokenKey, "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String deviceId(String serial) {
        return serial.replaceAll("[^A-Za-z0-9_-]", "_");
    }

    Path deviceFolder(String device) throws IOException {
        return Files.createDirectories(state.resolve("devices").resolve(device));
    }

    synchronized ObjectNode deviceRecord(String device) throws IOException {
        Path file = deviceFolder(device).resolve("device.json");
        return Files.exists(file) ? (ObjectNode) MAPPER.readTree(file.toFile()) : MAPPER.createObjectNode();
    }

    /**
     * Written beside and moved in place, so a reader of the folder never sees a half-written record.
     */
    synchronized void saveDeviceRecord(String device, ObjectNode record) throws IOException {
        Path file = deviceFolder(device).resolve("device.json");
        Path written = file.resolveSibling("device.json.tmp");
        MAPPER.writerWithDefaultPrettyPrinter().writeValue(written.toFile(), record);
        Files.move(written, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private ObjectNode deviceData(String device) throws IOException {
        ObjectNode data = deviceRecord(device);
        data.remove("receiptsSync");
        return data;
    }

    private synchronized ObjectNode updateDeviceData(String device, JsonNode body) throws IOException {
        ObjectNode record = deviceRecord(device);
        for (String field : new String[]{"headerText", "headerImage", "footerText", "footerImage", "memoImage"}) {
            if (body.hasNonNull(field)) {
                record.put(field, body.get(field).asText());
            }
        }
        saveDeviceRecord(device, record);
        return answer(200, "Device data updated");
    }

    private synchronized ObjectNode receiptsSync(String device, JsonNode body) throws IOException {
        if (!body.path("data").isBoolean()) {
            return answer(400, "data must be true or false");
        }
        ObjectNode record = deviceRecord(device);
        record.put("receiptsSync", body.get("data").asBoolean());
        saveDeviceRecord(device, record);
        return answer(200, "receipts_sync set to " + body.get("data").asBoolean());
    }

    /**
     * The device's own container in the blob store, created if it does not exist yet.
     */
    private ObjectNode backupCredentials(String device) {
        String connectionString = "DefaultEndpointsProtocol=http;AccountName=" + BLOB_ACCOUNT + ";AccountKey=" + BLOB_KEY
                + ";BlobEndpoint=" + blobEndpoint + ";";
        String container = "backup-" + device.toLowerCase().replaceAll("[^a-z0-9]", "");
        container = container.substring(0, Math.min(container.length(), 63));
        try {
            new BlobContainerClientBuilder().connectionString(connectionString).containerName(container).buildClient().createIfNotExists();
        } catch (RuntimeException e) {
            return answer(503, "Blob store unavailable: " + e.getMessage());
        }
        ObjectNode answer = answer(200, "OK");
        answer.putObject("data").put("containerName", container).put("connectionString", connectionString);
        return answer;
    }

    // E-mail --------------------------------------------------------------------------------------------------------

    private ObjectNode email(JsonNode body) throws IOException {
        ObjectNode validation = validateRecipient(body);
        for (JsonNode attachment : body.path("attachments")) {
            if (attachment.path("fileName").asText("").isBlank() || !isBase64(attachment.path("base64Content").asText(null))) {
                validation.put("attachments", "each attachment needs a fileName and base64Content");
            }
        }
        if (validation.size() > 0) {
            return invalid(validation);
        }
        writeMail(body.get("recipient").asText(), body.path("senderName").asText(null), body.path("subject").asText(""),
                body.path("body").asText(""), body.path("attachments"));
        return answer(200, "E-mail sent");
    }

    /**
     * The invoice image comes in base64 in the format the query names (png, pdf or html) and is
     * attached as the invoice's file; the body gives its verification URL.
     */
    private ObjectNode emailInvoice(JsonNode body, String query) throws IOException {
        String format = query != null && query.startsWith("format=") ? query.substring(7) : "png";
        ObjectNode validation = validateRecipient(body);
        if (!format.matches("png|pdf|html")) {
            validation.put("format", "must be png, pdf or html");
        }
        if (body.path("billNumber").asText("").isBlank()) {
            validation.put("billNumber", "is required");
        }
        if (!isBase64(body.path("base64Image").asText(null))) {
            validation.put("base64Image", "must be base64");
        }
        if (validation.size() > 0) {
            return invalid(validation);
        }
        String bill = body.get("billNumber").asText();
        ArrayNode attachments = MAPPER.createArrayNode();
        attachments.addObject().put("fileName", bill + "." + format).put("base64Content", body.get("base64Image").asText());
        writeMail(body.get("recipient").asText(), body.path("senderName").asText(null), "Invoice " + bill,
                "Invoice " + bill + "\r\nVerification: " + body.path("url").asText(""), attachments);
        return answer(200, "E-mail sent");
    }

    private static ObjectNode validateRecipient(JsonNode body) {
        ObjectNode validation = MAPPER.createObjectNode();
        String recipient = body.path("recipient").asText("");
        boolean valid = !recipient.isBlank();
        for (String address : recipient.split("[,;]")) {
            valid &= EMAIL.matcher(address.trim()).matches();
        }
        if (!valid) {
            validation.put("recipient", "must be one or more e-mail addresses");
        }
        return validation;
    }

    private static ObjectNode invalid(ObjectNode validation) {
        ObjectNode answer = answer(400, "Validation failed");
        answer.putObject("errors").set("validation", validation);
        return answer;
    }

    private static boolean isBase64(String text) {
        try {
            return text != null && !text.isEmpty() && Base64.getDecoder().decode(text.replaceAll("\\s", "")).length > 0;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Writes the message as a MIME file (multipart/mixed, base64 parts) into the mail folder.
     */
    private void writeMail(String to, String senderName, String subject, String text, JsonNode attachments) throws IOException {
        String boundary = "standin-" + Long.toHexString(new SecureRandom().nextLong());
        StringBuilder mail = new StringBuilder()
                .append("From: ").append(senderName != null ? encodeWord(senderName) + " " : "").append("<no-reply@backend.standin>\r\n")
                .append("To: ").append(to).append("\r\n")
                .append("Subject: ").append(encodeWord(subject)).append("\r\n")
                .append("Date: ").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now())).append("\r\n")
                .append("MIME-Version: 1.0\r\n")
                .append("Content-Type: multipart/mixed; boundary=\"").append(boundary).append("\"\r\n\r\n")
                .append("--").append(boundary).append("\r\n")
                .append("Content-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: base64\r\n\r\n")
                .append(mime(text.getBytes(StandardCharsets.UTF_8))).append("\r\n");
        for (JsonNode attachment : attachments) {
            String name = attachment.get("fileName").asText();
            String type = URLConnection.guessContentTypeFromName(name);
            mail.append("--").append(boundary).append("\r\n")
                    .append("Content-Type: ").append(type != null ? type : "application/octet-stream").append("\r\n")
                    .append("Content-Disposition: attachment; filename=\"").append(encodeWord(name)).append("\"\r\n")
                    .append("Content-Transfer-Encoding: base64\r\n\r\n")
                    .append(mime(Base64.getMimeDecoder().decode(attachment.get("base64Content").asText()))).append("\r\n");
        }
        mail.append("--").append(boundary).append("--\r\n");
        String name = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS").format(ZonedDateTime.now()) + "-" + mailCount.incrementAndGet() + ".eml";
        Files.writeString(mailFolder().resolve(name), mail, StandardCharsets.US_ASCII);
    }

    private static String mime(byte[] content) {
        return Base64.getMimeEncoder().encodeToString(content);
    }

    private static String encodeWord(String text) {
        return StandardCharsets.US_ASCII.newEncoder().canEncode(text) && !text.contains("\"")
                ? text : "=?UTF-8?B?" + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)) + "?=";
    }

    // HTTP ----------------------------------------------------------------------------------------------------------

    static ObjectNode answer(int status, String message) {
        return MAPPER.createObjectNode().put("status", status).put("message", message).put("timestamp", Instant.now().toString());
    }

    private static void send(HttpExchange exchange, ObjectNode answer) throws IOException {
        byte[] body = MAPPER.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(answer.get("status").asInt(), body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    public static void main(String[] args) throws Exception {
        BackendServer backend = start(Path.of(args.length > 0 ? args[0] : "standin"),
                args.length > 1 ? Integer.parseInt(args[1]) : 8444,
                args.length > 2 ? args[2] : "http://127.0.0.1:10000/" + BLOB_ACCOUNT);
        System.out.println("Vendor backend stand-in at " + backend.url());
    }
}
