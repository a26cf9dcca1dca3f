package rs.sydador.esir.middleware.api.endpoint;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.ObjectMapper;

import rs.sydador.Programs;
import rs.sydador.esir.middleware.EsirMw;
import rs.sydador.esir.middleware.model.inventory.Article;
import rs.sydador.esir.middleware.model.pos.OrderRequest;
import rs.sydador.esir.middleware.printer.Printer;
import rs.sydador.esir.middleware.printer.PrinterFactory;
import rs.sydador.esir.middleware.receipt.ReceiptOrder;
import rs.sydador.esir.middleware.system.Context;

/**
 * Printing through CUPS (started by .ci/run): the cups-pdf queue "PDF" writes each job as a PDF
 * under ~/PDF; a raw queue that this test adds sends an ESC/POS printer's bytes to a socket the
 * test listens on.
 */
class PrintingTest {

    private static final String BASE_URL = "http://127.0.0.1:3566";
    private static final String ESC_POS_QUEUE = "EsirTestEscPos";
    /**
     * cups-pdf writes its PDFs here; only files ending in .pdf are counted.
     */
    private static final Path PDFS = Path.of(System.getProperty("user.home"), "PDF");
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @TempDir
    static Path root;
    static ServerSocket escPosPrinter;
    static Context context;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 takes any free port, and the raw queue is pointed at whichever port was given.
        escPosPrinter = new ServerSocket(0);
        // accept() gives up after 30 s with a SocketTimeoutException, so a job that never arrives
        // fails the test instead of hanging it.
        escPosPrinter.setSoTimeout(30_000);
        // -E enables the queue and lets it accept jobs.
        lpadmin("-p", ESC_POS_QUEUE, "-E", "-v", "socket://127.0.0.1:" + escPosPrinter.getLocalPort());
        context = EsirMw.start(root);
    }

    @AfterAll
    static void stop() throws Exception {
        // The queue is removed before the socket it points at is closed.
        lpadmin("-x", ESC_POS_QUEUE);
        escPosPrinter.close();
    }

    /**
     * Two documents and a report printed on the PDF queue come out as PDFs; the drawer opens with
     * the ESC/POS printer's command; a USB printer that is not attached is reported.
     */
    @Test
    void printsDocumentsAndOpensTheDrawer() throws Exception {
        settings("{\"printerSettings\":{\"1\":{\"printerName\":\"PDF\",\"printerType\":\"System\"}}}");
        // The snapshot is taken before printing, so only the PDFs these calls produce are counted.
        Set<Path> before = pdfs();

        assertEquals("204", Programs.post(BASE_URL + "/api/device/print", "{\"textLines\":[\"Prva linija\",\"Друга линија\"]}")[0]);
        BufferedImage logo = new BufferedImage(200, 60, BufferedImage.TYPE_BYTE_GRAY);
        logo.getGraphics().fillRect(20, 10, 160, 40);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(logo, "png", png);
        assertEquals("204", Programs.post(BASE_URL + "/api/device/print",
                "{\"imagePngBase64\":\"" + Base64.getEncoder().encodeToString(png.toByteArray()) + "\"}")[0]);
        assertEquals("200", Programs.post(BASE_URL + "/api/financial/report/summaryByCashiers",
                "{\"format\":\"png\",\"print\":true,\"language\":\"sr-Latn-RS\"}")[0]);
        // Three PDFs: the two print calls and the report.
        awaitNewPdfs(before, 3);

        settings("{\"printerSettings\":{\"1\":{\"printerName\":\"" + ESC_POS_QUEUE + "\",\"printerType\":\"EscPos\"}}}");
        Programs.awaitGet(BASE_URL + "/api/device/drawer/open", 200, 10_000, null);
        try (Socket job = escPosPrinter.accept()) {
            // readAllBytes returns only when the job's connection closes, so the job must hold
            // exactly these bytes and nothing more.
            assertArrayEquals(new byte[]{27, 'p', 0, '\r', '\n'}, job.getInputStream().readAllBytes());
        }
        assertEquals(204, EsirMw.call("DELETE", "/api/device/print", null).code);

        // This entry has no printerType, and the named USB printer is not attached, so opening the
        // drawer answers 500.
        settings("{\"printerSettings\":{\"1\":{\"printerName\":\"USB: Missing printer\"}}}");
        String error = Programs.awaitGet(BASE_URL + "/api/device/drawer/open", 500, 10_000, null);
        assertEquals(-2, MAPPER.readTree(error).get("statusCode").asInt(), "ERROR_PRINTING_OTHER");
    }

    /**
     * Without the HORECA feature the route answers 404; behind that check the kitchen and the
     * bar order each print on the orders printer, and an order slip renders as a PNG.
     */
    @Test
    void printsKitchenAndBarOrders() throws Exception {
        // ordersPrinter 2 refers to the key "2" of printerSettings.
        settings("{\"ordersPrinter\":2,\"printerSettings\":{\"2\":{\"printerName\":\"PDF\",\"printerType\":\"System\"}}}");
        OrderRequest order = new OrderRequest();
        order.position = "Sto 4";
        order.cashier = "Ana";
        order.articlesForKitchen = List.of(article("Pljeskavica", "2"), article("Pomfrit", "1"));
        order.articlesForBar = List.of(article("Limunada", "3"));
        // The route answers 404 here because the HORECA feature is not granted.
        assertEquals("404", Programs.post(BASE_URL + "/api/orders", MAPPER.writeValueAsString(order))[0]);

        Set<Path> before = pdfs();
        Orders orders = new Orders();
        // The context field and printOrders are private; reflection reaches the printing that sits
        // behind the feature check.
        Field field = Orders.class.getDeclaredField("context");
        field.setAccessible(true);
        field.set(orders, context);
        Method printOrders = Orders.class.getDeclaredMethod("printOrders", OrderRequest.class);
        printOrders.setAccessible(true);
        printOrders.invoke(orders, order);
        // Two PDFs: the kitchen part and the bar part.
        awaitNewPdfs(before, 2);

        Printer printer = PrinterFactory.getInstanceForOrders(context, null);
        // With render only, the slip is kept as a PNG image instead of going to the queue.
        printer.setRenderOnly(true);
        new ReceiptOrder(context, printer).print(order, "ORDER_FOR_KITCHEN", order.articlesForKitchen);
        BufferedImage slip = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(printer.getImagePngBase64())));
        // The width is checked exactly and the height only from below, so a longer slip still
        // passes.
        assertEquals(386, slip.getWidth());
        assertTrue(slip.getHeight() > 200, "slip height " + slip.getHeight());
    }

    private static Article article(String name, String quantity) {
        Article article = new Article();
        article.name = name;
        article.quantity = new BigDecimal(quantity);
        return article;
    }

    private static void settings(String json) throws IOException {
        assertEquals("200", Programs.post(BASE_URL + "/api/settings", json)[0]);
    }

    private static void lpadmin(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("lpadmin"));
        command.addAll(List.of(args));
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor(), "lpadmin " + command);
    }

    private static Set<Path> pdfs() throws IOException {
        // cups-pdf may not have created the directory yet, which counts as no PDFs.
        if (!Files.isDirectory(PDFS)) {
            return Set.of();
        }
        try (Stream<Path> files = Files.list(PDFS)) {
            return files.filter(file -> file.toString().endsWith(".pdf")).collect(Collectors.toSet());
        }
    }

    /**
     * Waits until the given number of new PDFs appeared, checks each is one, and removes them.
     */
    private static void awaitNewPdfs(Set<Path> before, int count) throws Exception {
        // Polls every 250 ms for at most 60 s.
        long deadline = System.currentTimeMillis() + 60_000;
        Set<Path> created = Set.of();
        while (created.size() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(250);
            created = pdfs().stream().filter(file -> !before.contains(file)).collect(Collectors.toSet());
        }
        // The count must match exactly, so one PDF more than expected also fails.
        assertEquals(count, created.size(), "new PDFs in " + PDFS + ": " + created);
        // This gives the last file time to be written completely before its header is read.
        Thread.sleep(500);
        for (Path pdf : created) {
            // A file shorter than five bytes throws here instead of failing the assertion.
            assertTrue(new String(Files.readAllBytes(pdf), 0, 5).startsWith("%PDF-"), pdf.toString());
            // Deleting the PDFs keeps later snapshots small and stops the directory growing across
            // runs.
            Files.delete(pdf);
        }
    }
}
