/*
 * Stand-in for SEF, the tax administration's e-invoicing system (its public API), and for the
 * download of the register of companies on SEF, neither reachable here: one HTTPS server on this
 * machine, its certificate from the stand-in CA (the one the TaxCore stand-in uses), serving the
 * routes the middleware's EFakturaService and SefDb call. /api/publicApi/... (sales and purchase
 * e-invoices, unit measures, VAT exemption reasons, "is this company registered") takes only the
 * API key in the ApiKey header, made on first start and kept in <folder>/sef/apikey;
 * /efaktura/companies.bz2 is the register as bzip2-compressed JSON. The data files beside this
 * class are made up: companies.json (the register), unit-measures.json,
 * vat-exemption-reasons.json and purchase-invoice-<n>.xml, UBL invoices other companies sent to
 * the first company of the register, the API key's owner, delivered on first start. The state
 * lives under <folder>/sef, the CA under <folder>/ca.
 * Start: java -cp target/esir-lpfr.jar standin.sef.SefServer [folder [port]] (defaults: standin, 8445).
 */
package standin.sef;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import standin.StandInCa;
import standin.StandInHttps;

public final class SefServer {
    private static final String API = "/api/publicApi";
    private static final String CONTENT_TYPE_JSON = "application/json; charset=utf-8";

    /**
     * SEF's JSON: property names in PascalCase, read in any case.
     */
    private static final ObjectMapper JSON = JsonMapper.builder()
            .propertyNamingStrategy(PropertyNamingStrategies.UPPER_CAMEL_CASE)
            .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .serializationInclusion(JsonInclude.Include.NON_NULL)
            .build();

    /**
     * The bodies the API routes take, all in one.
     */
    public static final class Request {
        public Long invoiceId;
        public Boolean accepted;
        public String comment;
        public String cancelComments;
        public String stornoNumber;
        public String stornoComment;
        public String vatNumber;
    }

    private final String apiKey;
    private final JsonNode register;
    private final byte[] registerBz2;
    private final SefInvoices invoices;
    private final HttpsServer server;

    private SefServer(String apiKey, byte[] register, SefInvoices invoices, HttpsServer server) throws IOException {
        this.apiKey = apiKey;
        this.register = JSON.readTree(register);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (BZip2CompressorOutputStream bzip2 = new BZip2CompressorOutputStream(out)) {
            bzip2.write(register);
        }
        this.registerBz2 = out.toByteArray();
        this.invoices = invoices;
        this.server = server;
    }

    /**
     * Starts the server on the port (0: any free one) with its state under folder/sef.
     */
    public static SefServer start(Path folder, int port) throws Exception {
        StandInCa ca = StandInCa.open(folder.resolve("ca"));
        Path state = folder.resolve("sef");
        Files.createDirectories(state);
        Path keyFile = state.resolve("apikey");
        if (!Files.exists(keyFile)) {
            Files.writeString(keyFile, UUID.randomUUID().toString());
        }
        List<String> purchaseInvoices = new LinkedList<>();
        for (int i = 1; SefServer.class.getResource("purchase-invoice-" + i + ".xml") != null; i++) {
            purchaseInvoices.add(new String(resource("purchase-invoice-" + i + ".xml"), StandardCharsets.UTF_8));
        }
        HttpsServer server = StandInHttps.create(ca, "sef", port, false);
        SefServer sef = new SefServer(Files.readString(keyFile).trim(), resource("companies.json"),
                new SefInvoices(state, JSON, purchaseInvoices), server);
        server.createContext(API + "/", sef::api);
        server.createContext("/efaktura/companies.bz2", exchange -> {
            try (exchange) {
                send(exchange, 200, "application/x-bzip2", sef.registerBz2);
            }
        });
        server.start();
        return sef;
    }

    /**
     * The base URL, https://localhost:<port>, with no trailing slash.
     */
    public String url() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    public String apiKey() {
        return apiKey;
    }

    public void stop() {
        server.stop(0);
    }

    private void api(HttpExchange exchange) throws IOException {
        try (exchange) {
            try {
                if (!apiKey.equals(exchange.getRequestHeaders().getFirst("ApiKey"))) {
                    throw new SefError(401, "Unauthorized", "Missing or invalid API key", "ApiKey");
                }
                Object answer = route(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring(API.length()).toLowerCase(),
                        query(exchange.getRequestURI().getRawQuery()), exchange.getRequestBody().readAllBytes());
                if (answer instanceof String) {
                    send(exchange, 200, "application/xml; charset=utf-8", ((String) answer).getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, CONTENT_TYPE_JSON, answer instanceof byte[] ? (byte[]) answer : JSON.writeValueAsBytes(answer));
                }
            } catch (SefError e) {
                Map<String, String> error = new HashMap<>();
                error.put("Message", e.getMessage());
                error.put("FieldName", e.fieldName);
                error.put("ErrorCode", e.errorCode);
                send(exchange, e.status, CONTENT_TYPE_JSON, JSON.writeValueAsBytes(error));
            }
        }
    }

    /**
     * Answers one API route: an object sent as JSON, JSON bytes, or an XML document.
     */
    private Object route(String route, Map<String, String> query, byte[] body) throws IOException {
        switch (route) {
            case "GET /get-unit-measures":
                return resource("unit-measures.json");
            case "GET /sales-invoice/getvalueaddedtaxexemptionreasonlist":
                return resource("vat-exemption-reasons.json");
            case "POST /company/checkifcompanyregisteredonefaktura":
                return Map.of("EFakturaRegisteredCompany", company(request(body).vatNumber) != null);
            case "POST /sales-invoice/ubl": {
                SefUbl ubl = new SefUbl(new String(body, StandardCharsets.UTF_8));
                ubl.required("ID");
                ubl.required("IssueDate");
                String buyer = ubl.required("AccountingCustomerParty/Party/EndpointID");
                SefInvoices.Invoice invoice = invoices.createSales(query.get("requestId"), ubl, company(buyer) != null);
                return Map.of("InvoiceId", invoice.invoiceId, "PurchaseInvoiceId", invoice.invoiceId, "SalesInvoiceId", invoice.invoiceId);
            }
            case "POST /sales-invoice/ids":
                return Map.of("SalesInvoiceIds", invoices.ids(SefInvoices.SALES));
            case "POST /purchase-invoice/ids":
                return Map.of("PurchaseInvoiceIds", invoices.ids(SefInvoices.PURCHASES));
            case "POST /sales-invoice/changes":
                return invoices.changes(SefInvoices.SALES, required(query, "date"));
            case "POST /purchase-invoice/changes":
                return invoices.changes(SefInvoices.PURCHASES, required(query, "date"));
            case "GET /sales-invoice":
                return invoices.get(SefInvoices.SALES, invoiceId(query));
            case "GET /purchase-invoice":
                return invoices.get(SefInvoices.PURCHASES, invoiceId(query));
            case "GET /sales-invoice/xml":
                return envelope(SefInvoices.SALES, invoiceId(query));
            case "GET /purchase-invoice/xml":
                return envelope(SefInvoices.PURCHASES, invoiceId(query));
            case "POST /sales-invoice/cancel": {
                Request request = request(body);
                return invoices.cancel(required(request.invoiceId), request.cancelComments);
            }
            case "POST /sales-invoice/storno": {
                Request request = request(body);
                return invoices.storno(required(request.invoiceId), request.stornoNumber, request.stornoComment);
            }
            case "DELETE /sales-invoice": {
                Long[] invoiceIds = JSON.readValue(body, Long[].class);
                return invoices.delete(List.of(invoiceIds != null ? invoiceIds : new Long[0]));
            }
            case "POST /purchase-invoice/acceptrejectpurchaseinvoice": {
                Request request = request(body);
                String refusal = invoices.acceptReject(required(request.invoiceId), Boolean.TRUE.equals(request.accepted), request.comment);
                return Map.of("Success", refusal == null, "Message", refusal == null ? "OK" : refusal);
            }
            default:
                throw new SefError(404, "NotFound", "No such route: " + route, null);
        }
    }

    private String envelope(String kind, long invoiceId) throws IOException {
        SefInvoices.Invoice invoice = invoices.get(kind, invoiceId);
        return new SefUbl(invoices.xml(kind, invoiceId)).envelope(invoice);
    }

    /**
     * The register entry with this tax id (PIB), null when the company is not on SEF.
     */
    private JsonNode company(String vatNumber) {
        for (JsonNode company : register) {
            if (company.path("VatRegistrationCode").asText().equals(vatNumber)) {
                return company;
            }
        }
        return null;
    }

    private static Request request(byte[] body) throws IOException {
        try {
            Request request = JSON.readValue(body, Request.class);
            if (request == null) {
                throw new SefError(400, "ValidationError", "The request has no body", null);
            }
            return request;
        } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
            throw new SefError(400, "ValidationError", "Invalid JSON: " + e.getOriginalMessage(), null);
        }
    }

    private static long required(Long invoiceId) {
        if (invoiceId == null) {
            throw new SefError(400, "ValidationError", "invoiceId is required", "invoiceId");
        }
        return invoiceId;
    }

    private static String required(Map<String, String> query, String name) {
        String value = query.get(name);
        if (value == null || value.isEmpty()) {
            throw new SefError(400, "ValidationError", name + " is required", name);
        }
        return value;
    }

    private static long invoiceId(Map<String, String> query) {
        try {
            return Long.parseLong(required(query, "invoiceId"));
        } catch (NumberFormatException e) {
            throw new SefError(400, "ValidationError", "invoiceId is no number", "invoiceId");
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = SefServer.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    public static void main(String[] args) throws Exception {
        SefServer sef = start(Path.of(args.length > 0 ? args[0] : "standin"), args.length > 1 ? Integer.parseInt(args[1]) : 8445);
        System.out.println("SEF stand-in at " + sef.url() + ", API key " + sef.apiKey());
    }
}
