package rs.sydador.esir.middleware.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rs.sydador.Programs.call;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import rs.sydador.Programs;
import rs.sydador.esir.middleware.EsirMw;
import rs.sydador.esir.middleware.model.fis.NbsCompanyAccountFilter;
import rs.sydador.esir.middleware.model.fis.NbsCompanyAccountResult;
import rs.sydador.esir.middleware.model.fis.NbsCompanyFilter;
import rs.sydador.esir.middleware.model.fis.NbsCompanyResult;
import rs.sydador.esir.middleware.model.pos.InvoicePrintRequest;
import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.Utils;
import standin.backend.BackendServer;

/**
 * The middleware's work that goes through the vendor backend, started as README says with fisUrl at
 * the backend stand-in and its backup credentials at Azurite (the one .ci/run starts, else one
 * started here). The backend grants no licence, so the gated NBS search is tried behind its check.
 */
class FisServiceTest {

    /**
     * Fixed port 3566; the middleware serves there.
     */
    private static final String ESIR = "http://127.0.0.1:3566";
    /**
     * The serial names the device folder on the backend, so each run gets a fresh one.
     */
    private static final String SERIAL = "FISTEST" + System.currentTimeMillis();
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @TempDir
    static Path root;
    static Process azurite;
    static BackendServer backend;
    static Context context;

    @BeforeAll
    static void start() throws Exception {
        // Azurite must answer on 10000 before the backend, which is given that blob address.
        startAzurite(root.resolve("azurite"));
        backend = BackendServer.start(root.resolve("standin"), 0, "http://127.0.0.1:10000/devstoreaccount1");
        Path esir = root.resolve("esir");
        // Only fisUrl is set; every other setting keeps its default.
        Programs.writeSettings(esir.resolve("data"), "{\"fisUrl\":\"" + backend.url() + "\"}");
        context = EsirMw.start(esir, Map.of("ESIR_SN", SERIAL));
    }

    @AfterAll
    static void stop() {
        backend.stop();
        // Only an Azurite started here is stopped; one that was already listening is left running.
        if (azurite != null) {
            azurite.destroy();
        }
    }

    /**
     * The backend keeps the device record the settings update; its token comes with no licence,
     * which the device routes pass on as 402.
     */
    @Test
    void deviceDataAndRefusedLicence() throws Exception {
        // 402 is the device route's answer to a token that carries no licence.
        assertEquals("402", call("GET", ESIR + "/api/device/token?forceFetch=true", null, null)[0]);
        assertEquals(FisService.LicenceStatus.NotValid, context.fisService.getLicenceStatus());
        assertFalse(context.fisService.isLicensed() || context.fisService.hasFeatureExtra());

        assertEquals("200", Programs.post(ESIR + "/api/settings", "{\"receiptHeaderTextLines\":[\"Prodavnica Primer\",\"Beograd\"]}")[0]);
        // The header lines arrive joined with "\n"; polled because the device record updates in
        // the background.
        JsonNode data = await(() -> {
            JsonNode answer = json(Programs.awaitGet(ESIR + "/api/device/data", 200, 10_000, null));
            return "Prodavnica Primer\nBeograd".equals(answer.path("headerText").asText()) ? answer : null;
        });
        assertEquals(SERIAL, data.get("serial").asText());
    }

    /**
     * What the middleware makes reaches the backend by itself and on send-all; what the backend
     * adds or deletes comes back, with sync only the changes since the last fetch; deletes made
     * here reach the backend.
     */
    @Test
    void catalogueSyncBothWays() throws Exception {
        String category = json(Programs.post(ESIR + "/api/articles/categories", "{\"categoryName\":\"Pića\",\"position\":1,\"color\":\"#ff0000\"}")[1]).get("uuid").asText();
        String coffee = article("Kafa", 101, category);
        String juice = article("Sok", 102, category);
        String client = json(Programs.post(ESIR + "/api/clients", "{\"clientName\":\"Primer Trgovina\",\"identificationNumber\":\"190000115\"}")[1]).get("uuid").asText();
        // Created locally, then polled until the backend lists them, as the push runs in the
        // background.
        await(() -> backendUuids("articles").containsAll(List.of(coffee, juice)) && backendUuids("clients").contains(client) ? true : null);

        assertEquals("200", Programs.post(ESIR + "/api/articles/send-all-to-server", "")[0]);
        // Count 2: the two articles made above.
        assertEquals(2, json(Programs.post(ESIR + "/api/articles/fetch-all-from-server", "")[1]).get("count").asInt());

        String tea = "5e1e0000-0000-4000-8000-000000000103";
        // Sent straight to the backend with the device's token, as if the change was made there.
        call("PUT", backend.url() + "/articles", "[{\"uuid\":\"" + tea + "\",\"name\":\"Čaj\",\"articleId\":103,\"price\":120,"
                + "\"taxGroups\":\"Ђ\",\"uom\":\"kom\",\"status\":1}]", token());
        call("DELETE", backend.url() + "/articles/" + juice, null, token());
        // With sync=true only changes since the last fetch count: tea added and juice deleted make
        // 2.
        assertEquals(2, json(Programs.post(ESIR + "/api/articles/fetch-all-from-server?sync=true", "")[1]).get("count").asInt());
        assertEquals("Čaj", json(call("GET", ESIR + "/api/articles/" + tea, null, null)[1]).get("name").asText());
        // An article deleted on the backend stays locally with status 0.
        assertEquals(0, json(call("GET", ESIR + "/api/articles/" + juice, null, null)[1]).get("status").asInt());
        // Right after, nothing has changed, so the count is 0.
        assertEquals(0, json(Programs.post(ESIR + "/api/articles/fetch-all-from-server?sync=true", "")[1]).get("count").asInt());

        assertEquals("200", call("DELETE", ESIR + "/api/articles/" + coffee, null, null)[0]);
        assertEquals("200", call("DELETE", ESIR + "/api/clients/" + client, null, null)[0]);
        assertEquals("404", call("DELETE", ESIR + "/api/articles/no-such-uuid", null, null)[0]);
        await(() -> !backendUuids("articles").contains(coffee) && !backendUuids("clients").contains(client) ? true : null);
        // Only tea is left on the backend: juice was deleted there, coffee here.
        assertEquals(List.of(tea), backendUuids("articles"));
    }

    /**
     * Turning receipt sync on tells the backend and sends the stored receipts; a receipt stored
     * and queued later follows; turning it off tells the backend.
     */
    @Test
    void receiptsSyncSetting() throws Exception {
        Path device = backend.mailFolder().resolveSibling("devices").resolve(SERIAL);
        // Stored before sync is turned on, so turning it on must send them.
        context.storageService.persistInvoice(invoice("RCPTTEST-RCPTTEST-1", 1));
        context.storageService.persistInvoice(invoice("RCPTTEST-RCPTTEST-2", 2));

        assertEquals("200", Programs.post(ESIR + "/api/settings", "{\"syncReceipts\":true}")[0]);
        await(() -> Files.exists(device.resolve("receipts").resolve("RCPTTEST-RCPTTEST-2.json")) ? true : null);
        // Checked once -2 is there; this assumes -1 never arrives after -2.
        assertTrue(Files.exists(device.resolve("receipts").resolve("RCPTTEST-RCPTTEST-1.json")));
        assertTrue(json(Files.readString(device.resolve("device.json"))).get("receiptsSync").asBoolean());

        InvoicePrintRequest third = invoice("RCPTTEST-RCPTTEST-3", 3);
        context.storageService.persistInvoice(third);
        // A receipt stored after turning sync on is sent once queued.
        context.syncService.queueFiscalInvoices(context.storageService.getPersistedInvoiceFilename(third));
        await(() -> Files.exists(device.resolve("receipts").resolve("RCPTTEST-RCPTTEST-3.json")) ? true : null);

        assertEquals("200", Programs.post(ESIR + "/api/settings", "{\"syncReceipts\":false}")[0]);
        // The ternary is reversed: it waits until receiptsSync is false.
        await(() -> json(Files.readString(device.resolve("device.json"))).get("receiptsSync").asBoolean() ? null : true);
    }

    /**
     * A financial report with an e-mail address arrives in the mail folder with the report
     * attached; an address the backend refuses fails the request with the e-mail error.
     */
    @Test
    void reportByEmail() throws Exception {
        // The suffix closes each JSON body; both dates carry a +01:00 offset.
        String period = ",\"fromDate\":\"2024-12-01T00:00:00.000+01:00\",\"toDate\":\"2024-12-12T00:00:00.000+01:00\"}";
        JsonNode png = json(Programs.post(ESIR + "/api/financial/report/summaryByTax",
                "{\"language\":\"sr-Latn-RS\",\"format\":\"png\",\"email\":\"vlasnik@primer.example\"" + period)[1]);
        JsonNode xlsx = json(Programs.post(ESIR + "/api/financial/report/summaryByArticles",
                "{\"language\":\"sr-Cyrl-RS\",\"format\":\"xlsx\",\"email\":\"racunovodja@primer.example\"" + period)[1]);

        List<String> mails = mails();
        // The mail folder is empty before this test, so only these two mails are in it; sorting by
        // file name must match send order.
        assertEquals(2, mails.size());
        assertTrue(mails.get(0).contains("To: vlasnik@primer.example") && mails.get(0).contains("Content-Type: image/png"));
        // CRLF is removed because the base64 attachment is wrapped over lines.
        assertTrue(mails.get(0).replace("\r\n", "").contains(png.get("reportImagePngBase64").asText()));
        assertTrue(mails.get(1).contains("To: racunovodja@primer.example"));
        assertTrue(mails.get(1).replace("\r\n", "").contains(xlsx.get("reportXlsxBase64").asText()));

        String[] refused = Programs.post(ESIR + "/api/financial/report/summaryByTax",
                "{\"language\":\"sr-Latn-RS\",\"format\":\"png\",\"email\":\"nije-adresa\"" + period);
        assertEquals("500", refused[0]);
        // statusCode 6 is checked as the e-mail error; the unchanged count shows a refused address
        // leaves no mail.
        assertEquals(6, json(refused[1]).get("statusCode").asInt(), "ERROR_EMAIL");
        assertEquals(2, mails().size());
    }

    /**
     * Two backups in the device's container, listed; a restore brings back what was deleted since;
     * the same name again and an unknown name are refused.
     */
    @Test
    void cloudBackupAndRestore() throws Exception {
        String client = json(Programs.post(ESIR + "/api/clients", "{\"clientName\":\"Kopija Klijent\"}")[1]).get("uuid").asText();
        assertEquals("200", Programs.post(ESIR + "/api/device/backup", "{\"cloud\":true,\"filename\":\"prva.dat\"}")[0]);
        assertEquals("200", Programs.post(ESIR + "/api/device/backup", "{\"cloud\":true,\"filename\":\"druga.dat\"}")[0]);
        // The same backup name again is refused with 500.
        assertEquals("500", Programs.post(ESIR + "/api/device/backup", "{\"cloud\":true,\"filename\":\"prva.dat\"}")[0]);
        // findValuesAsText collects every "name" field at any depth of the answer.
        List<String> names = json(Programs.awaitGet(ESIR + "/api/device/backup/cloud", 200, 10_000, null)).findValuesAsText("name");
        assertTrue(names.containsAll(List.of("prva.dat", "druga.dat")), names.toString());

        assertEquals("200", call("DELETE", ESIR + "/api/clients/" + client, null, null)[0]);
        assertEquals("404", call("GET", ESIR + "/api/clients/" + client, null, null)[0]);
        // The restore brings back the client under the same uuid it had when the backup was taken.
        assertEquals("200", Programs.post(ESIR + "/api/device/restore", "{\"cloud\":true,\"filename\":\"prva.dat\"}")[0]);
        assertEquals("Kopija Klijent", json(call("GET", ESIR + "/api/clients/" + client, null, null)[1]).get("clientName").asText());
        assertEquals("500", Programs.post(ESIR + "/api/device/restore", "{\"cloud\":true,\"filename\":\"nema.dat\"}")[0]);
    }

    /**
     * The NBS routes are refused without the Extra feature; the search behind that check finds
     * the backend's companies and accounts, and refuses an empty filter.
     */
    @Test
    void nbsSearchBehindTheCheck() throws Exception {
        // The route refuses with 403; the service methods below are called past that check.
        assertEquals("403", Programs.post(ESIR + "/api/nbs/companies", "{\"name\":\"primer\"}")[0]);

        NbsCompanyFilter filter = new NbsCompanyFilter();
        filter.name = "primer";
        NbsCompanyResult companies = context.fisService.nbsSearchCompany(filter);
        assertEquals(200, companies.status);
        // Three companies match "primer"; adding the city narrows to the Novi Sad one.
        assertEquals(3, companies.data.count);
        filter.city = "Novi Sad";
        assertEquals("Primer Gradnja a.d. Novi Sad", context.fisService.nbsSearchCompany(filter).data.companies.get(0).name);

        NbsCompanyAccountFilter accountFilter = new NbsCompanyAccountFilter();
        accountFilter.bankCode = "160";
        accountFilter.accountNumber = "1000000011";
        NbsCompanyAccountResult accounts = context.fisService.nbsSearchCompanyAccount(accountFilter);
        assertEquals(1, accounts.data.count);
        assertEquals("190000115", accounts.data.accounts.get(0).taxId);

        // An empty filter comes back as status 400 in the result, not as an exception.
        assertEquals(400, context.fisService.nbsSearchCompany(new NbsCompanyFilter()).status);
    }

    private static String article(String name, int id, String category) throws Exception {
        return json(Programs.post(ESIR + "/api/articles", "{\"name\":\"" + name + "\",\"articleId\":" + id
                + ",\"price\":150,\"taxGroups\":\"Ђ\",\"uom\":\"kom\",\"categoryUuid\":\"" + category + "\"}")[1]).get("uuid").asText();
    }

    private static InvoicePrintRequest invoice(String number, int counter) {
        return Utils.fromJson("{\"invoiceRequest\":{\"invoiceType\":\"Training\",\"transactionType\":\"Sale\"},"
                + "\"invoiceResponse\":{\"invoiceNumber\":\"" + number + "\",\"sdcDateTime\":\"2024-12-02T10:00:00.000+01:00\","
                + "\"totalCounter\":" + counter + ",\"totalAmount\":100}}", InvoicePrintRequest.class);
    }

    private static List<String> backendUuids(String kind) throws IOException {
        return json(call("GET", backend.url() + "/" + kind, null, token())[1]).get("data").findValuesAsText("uuid");
    }

    private static String token() throws IOException {
        // A fresh token on each call, asked for the same serial.
        return json(Programs.post(backend.url() + "/device/token", "{\"serialNumber\":\"" + SERIAL + "\"}")[1]).get("data").get("jwt").asText();
    }

    private static List<String> mails() throws IOException {
        try (Stream<Path> files = Files.list(backend.mailFolder())) {
            // Sorted by file name so the order is stable between calls.
            return files.sorted().map(file -> {
                try {
                    return Files.readString(file);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }).collect(Collectors.toList());
        }
    }

    private static JsonNode json(String text) throws IOException {
        return MAPPER.readTree(text);
    }

    /**
     * Polls until the check gives a value, for at most 20 seconds.
     */
    private static <T> T await(Callable<T> check) throws Exception {
        // Checks every 200 ms for 20 s; null means not yet, so a boolean check must answer null,
        // not false, since false would be returned at once.
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            T value = check.call();
            if (value != null) {
                return value;
            }
            // The check has run once more before the deadline is tested, so a late success still
            // counts.
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(200);
        }
    }

    /**
     * Uses the Azurite on port 10000 if one answers (.ci/run starts it), else starts one.
     */
    private static void startAzurite(Path folder) throws Exception {
        // Any listener on 10000 is taken as Azurite.
        if (listening()) {
            return;
        }
        Files.createDirectories(folder);
        // azurite-blob must be on the PATH; its output goes to out.txt in its folder.
        azurite = new ProcessBuilder("azurite-blob", "--blobHost", "127.0.0.1", "--blobPort", "10000", "--location", folder.toString(),
                "--skipApiVersionCheck", "--silent").redirectErrorStream(true).redirectOutput(folder.resolve("out.txt").toFile()).start();
        await(() -> listening() ? true : null);
    }

    private static boolean listening() {
        // Only opens and closes a connection to see whether the port answers.
        try (Socket socket = new Socket("127.0.0.1", 10000)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
