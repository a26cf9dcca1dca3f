package rs.sydador.esir.middleware;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import rs.sydador.Programs;
import rs.sydador.esir.middleware.server.EsirMwServer;
import rs.sydador.esir.middleware.system.Context;

/**
 * The middleware started in this JVM with README's folders under one root, and its HTTP API. A
 * test class that extends it has the middleware started once, under its own temporary root.
 */
public class EsirMw {

    /**
     * A fixed address. Only one middleware can listen here per JVM.
     */
    public static final String URL = "http://127.0.0.1:3566";
    public static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Static, so there is one folder per test class, shared by all its tests; data from one test
     * is still there in the next.
     */
    @TempDir
    protected static Path root;
    protected static Context context;

    protected EsirMw() {
    }

    @BeforeAll
    protected static void startInRoot() throws Exception {
        // JUnit runs this before a subclass's own @BeforeAll, so those can already call the API.
        context = start(root);
    }

    public static Context start(Path root, Map<String, String> properties) throws Exception {
        Map<String, String> all = Programs.folders("ESIR", root);
        // Added after the folders, so given properties override them.
        all.putAll(properties);
        Programs.startInProcess(EsirMwServer.class, all);
        // Ready once /api/settings answers 200, within 60 s. No process is given because the
        // program runs in this JVM.
        Programs.awaitGet(URL + "/api/settings", 200, 60_000, null);
        // Read only after readiness, when main has set the static server field.
        return EsirMwServer.esirMwServer.getEsirMw().getContext();
    }

    public static Context start(Path root) throws Exception {
        return start(root, Map.of());
    }

    /**
     * One request with an optional JSON body; the answer's status code and body.
     */
    public static Answer call(String method, String path, String json) throws IOException {
        HttpURLConnection connection = Programs.send(method, URL + path, json, null);
        return new Answer(connection.getResponseCode(), Programs.body(connection));
    }

    public static JsonNode ok(String method, String path, String json) throws IOException {
        Answer answer = call(method, path, json);
        // Any 2xx is accepted, for example 200 or 204.
        if (answer.code / 100 != 2) {
            throw new AssertionError(method + " " + path + " answered " + answer.code + ": " + answer.text());
        }
        return answer.json();
    }

    /**
     * An invoice as the LPFR would have signed it: one cash payment, one item of the given
     * article at the given amount, tax Ђ 20%.
     */
    public static String signedInvoice(String number, int counter, String sdcDateTime, String article, String cashier, String amount) {
        // Article and cashier are inserted unescaped, so they must hold no quote or backslash. The
        // amount must be a decimal literal because BigDecimal parses it. The tax is the 20% part
        // of a gross amount, amount / 6 to 4 places: 250 gives 41.6667.
        return "{\"language\":\"sr-Cyrl-RS\",\"invoiceRequest\":{\"invoiceType\":\"Normal\",\"transactionType\":\"Sale\","
                + "\"cashier\":\"" + cashier + "\",\"payment\":[{\"amount\":" + amount + ",\"paymentType\":\"Cash\"}],"
                + "\"items\":[{\"name\":\"" + article + "\",\"gtin\":\"86012345\",\"quantity\":1,\"unitPrice\":" + amount
                + ",\"labels\":[\"Ђ\"],\"totalAmount\":" + amount + "}]},"
                + "\"invoiceResponse\":{\"requestedBy\":\"ABCD1234\",\"signedBy\":\"ABCD1234\",\"sdcDateTime\":\"" + sdcDateTime + "\","
                + "\"invoiceCounter\":\"" + counter + "/" + counter + "ПП\",\"invoiceCounterExtension\":\"ПП\",\"invoiceNumber\":\"" + number + "\","
                + "\"verificationUrl\":\"http://127.0.0.1/v?" + number + "\",\"totalCounter\":" + counter + ",\"transactionTypeCounter\":" + counter + ","
                + "\"totalAmount\":" + amount + ",\"taxItems\":[{\"label\":\"Ђ\",\"categoryName\":\"ECAL\",\"categoryType\":0,\"rate\":20,"
                + "\"amount\":" + new java.math.BigDecimal(amount).divide(java.math.BigDecimal.valueOf(6), 4, java.math.RoundingMode.HALF_UP) + "}],"
                + "\"businessName\":\"Test d.o.o.\",\"locationName\":\"Prodavnica\",\"address\":\"Glavna 1\",\"tin\":\"100000001\",\"district\":\"Beograd\"}}";
    }

    public static final class Answer {
        public final int code;
        public final byte[] body;

        Answer(int code, byte[] body) {
            this.code = code;
            this.body = body;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public JsonNode json() throws IOException {
            // An empty body reads as a JSON null node instead of failing in the parser.
            return body.length == 0 ? MAPPER.nullNode() : MAPPER.readTree(body);
        }
    }
}
