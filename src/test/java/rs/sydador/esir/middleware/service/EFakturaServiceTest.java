package rs.sydador.esir.middleware.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import rs.sydador.Programs;
import rs.sydador.esir.middleware.EsirMw;
import rs.sydador.esir.middleware.model.efaktura.EFakturaException;
import rs.sydador.esir.middleware.model.efaktura.InvoiceDocument;
import rs.sydador.esir.middleware.model.efaktura.Party;
import rs.sydador.esir.middleware.model.efaktura.PurchaseInvoice;
import rs.sydador.esir.middleware.model.efaktura.PurchaseInvoicesFilter;
import rs.sydador.esir.middleware.model.efaktura.SalesInvoice;
import rs.sydador.esir.middleware.model.efaktura.SalesInvoicesFilter;
import rs.sydador.esir.middleware.model.efaktura.SefCompanyFilter;
import rs.sydador.esir.middleware.model.efaktura.sef.CreateSalesInvoiceRequest;
import rs.sydador.esir.middleware.model.efaktura.sef.PurchaseInvoiceStatus;
import rs.sydador.esir.middleware.model.efaktura.sef.SalesInvoiceStatus;
import rs.sydador.esir.middleware.model.efaktura.sef.SefCompany;
import rs.sydador.esir.middleware.model.pos.Business;
import rs.sydador.esir.middleware.model.pos.SefImportEntry;
import rs.sydador.esir.middleware.server.EsirMwServer;
import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.ESIRMW;
import standin.backend.BackendServer;
import standin.sef.SefServer;

/**
 * E-invoicing against the SEF stand-in. The backend grants no licence, so every /api/efaktura
 * route refuses; the work is run through the EFakturaService methods those routes call, with
 * settings.json pointing eFakturaUrl and eFakturaApiKey at the stand-in and fisUrl at the vendor
 * backend's stand-in, which mails the invoices. The purchase invoices are the three the stand-in
 * ships, sent to the first company of its register.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EFakturaServiceTest {

    /**
     * One folder for all ordered tests; each test builds on the databases the previous ones left.
     */
    @TempDir
    static Path root;
    static SefServer sef;
    static BackendServer backend;
    static Context context;
    static EFakturaService eFaktura;

    @BeforeAll
    static void start() throws Exception {
        sef = SefServer.start(root.resolve("standin"), 0);
        backend = BackendServer.start(root.resolve("standin"), 0, "http://127.0.0.1:10000/devstoreaccount1");
        // Written before the start so the first start reads these addresses and the key instead of
        // defaults.
        Programs.writeSettings(root.resolve("data"), "{\"eFakturaUrl\": \"" + sef.url() + "\", \"eFakturaApiKey\": \""
                + sef.apiKey() + "\", \"fisUrl\": \"" + backend.url() + "\"}");
        // The serial carries the current time, so each run has its own device record.
        context = EsirMw.start(root, Programs.trusting(root.resolve("standin"), Map.of("ESIR_SN", "EFAKTEST" + System.currentTimeMillis())));
        // Polls up to 50 × 100 ms = 5 s, as start can return before the state is Running.
        for (int i = 0; i < 50 && EsirMwServer.esirMwServer.getEsirMw().getState() != ESIRMW.State.Running; i++) {
            Thread.sleep(100);
        }
        assertEquals(ESIRMW.State.Running, EsirMwServer.esirMwServer.getEsirMw().getState());
        eFaktura = context.eFakturaService;
        // Disabled is what makes every /api/efaktura route refuse, so the tests call the service
        // directly.
        assertFalse(eFaktura.isEnabled(), "no e-invoicing without the licensed feature");
    }

    @AfterAll
    static void stop() {
        sef.stop();
        backend.stop();
    }

    /**
     * The refresh takes the three purchase invoices into the local database, unread; one is
     * approved, one rejected with its reason, one marked read and unread again, and one taken into
     * stock: its line with an article code becomes an article, the line without one is refused.
     */
    @Test
    @Order(1)
    void purchaseInvoicesRefreshedAnsweredAndImported() throws Exception {
        // Zero only holds on a fresh database, so this test must run first.
        assertEquals(0, eFaktura.getPurchaseInvoicesUnreadCount());

        assertTrue(eFaktura.syncAll());

        assertEquals(3, eFaktura.getPurchaseInvoicesUnreadCount());
        long milk = purchaseInvoice("Mlekara").invoiceId;
        long bread = purchaseInvoice("Pekara").invoiceId;
        long sugar = purchaseInvoice("Alfa").invoiceId;
        // compareTo, not equals: BigDecimal equals also compares scale, so 4356.0 would not equal
        // 4356.00.
        assertEquals(0, new BigDecimal("4356.00").compareTo(eFaktura.getPurchaseInvoice(milk).totalAmount));
        assertTrue(new String(eFaktura.getPurchaseInvoicePdf(milk), StandardCharsets.US_ASCII).startsWith("%PDF"));

        eFaktura.acceptPurchaseInvoice(bread, null);
        // An empty reason is refused, and the message must mention "reason".
        EFakturaException noReason = assertThrows(EFakturaException.class, () -> eFaktura.rejectPurchaseInvoice(sugar, ""));
        assertTrue(noReason.getMessage().contains("reason"), noReason.getMessage());
        eFaktura.rejectPurchaseInvoice(sugar, "Pogresna kolicina");
        // A rejected invoice can no longer be accepted.
        assertThrows(EFakturaException.class, () -> eFaktura.acceptPurchaseInvoice(sugar, null));
        // Statuses are checked only after each invoice is refreshed from SEF.
        eFaktura.refreshPurchaseInvoice(bread);
        eFaktura.refreshPurchaseInvoice(sugar);
        assertEquals(PurchaseInvoiceStatus.Approved, eFaktura.getPurchaseInvoice(bread).status);
        assertEquals(PurchaseInvoiceStatus.Rejected, eFaktura.getPurchaseInvoice(sugar).status);
        assertEquals("Pogresna kolicina", eFaktura.getPurchaseInvoice(sugar).comment);

        eFaktura.markPurchaseInvoiceAsRead(milk);
        assertEquals(2, eFaktura.getPurchaseInvoicesUnreadCount());
        PurchaseInvoicesFilter unread = new PurchaseInvoicesFilter();
        unread.unreadOnly = true;
        assertEquals(2, eFaktura.findPurchaseInvoices(unread).size());
        // Marking unread again brings the count back to all three.
        eFaktura.markPurchaseInvoiceAsUnread(milk);
        assertEquals(3, eFaktura.getPurchaseInvoicesUnreadCount());

        // Entries follow the invoice's lines in order: the line with an article code is created,
        // the one without fails.
        List<SefImportEntry> entries = eFaktura.importPurchaseInvoice(bread, false);
        assertEquals(List.of(SefImportEntry.Status.Created, SefImportEntry.Status.Error),
                entries.stream().map(entry -> entry.status).collect(Collectors.toList()));
        assertEquals("комад", entries.get(0).uom);
        // The created article carries the line's code PJ-1 and its quantity 30.
        assertTrue(context.uiDb.getArticlesInventory(true).stream()
                .anyMatch(article -> "PJ-1".equals(article.externalId) && new BigDecimal("30").compareTo(article.qty) == 0));
        assertTrue(eFaktura.getPurchaseInvoice(bread).imported);
        // A second import fails in the database with SQLException, not with EFakturaException.
        assertThrows(SQLException.class, () -> eFaktura.importPurchaseInvoice(bread, false), "imported twice");
    }

    /**
     * The refresh fetches and keeps the unit measures and the VAT exemption reasons; a wrong API
     * key is refused.
     */
    @Test
    @Order(2)
    void catalogues() throws Exception {
        // A second full refresh after the first test must still succeed.
        assertTrue(eFaktura.syncAll());

        assertEquals("комад", eFaktura.getUnitMeasures().stream().filter(unit -> "H87".equals(unit.code)).findFirst().orElseThrow().nameSrbCyr);
        // Six reasons in all; category "E" narrows them to these two keys, in this order.
        assertEquals(6, eFaktura.getVatExemptionReasons(null).size());
        assertEquals(List.of("PDV-RS-25-2-3", "PDV-RS-25-2-5"),
                eFaktura.getVatExemptionReasons("E").stream().map(reason -> reason.key).collect(Collectors.toList()));
        // The key is restored in finally so a failed assert does not leave the wrong key to later
        // tests.
        String apiKey = context.configService.getEFakturaApiKey();
        context.configService.setEFakturaApiKey("wrong");
        try {
            assertFalse(eFaktura.checkApiKey());
        } finally {
            context.configService.setEFakturaApiKey(apiKey);
        }
        assertTrue(eFaktura.checkApiKey());
    }

    /**
     * The register is downloaded into the local database and searched; "is registered" asks SEF.
     */
    @Test
    @Order(3)
    void companyRegister() throws Exception {
        eFaktura.syncCompanies(true);

        SefCompanyFilter filter = new SefCompanyFilter();
        filter.name = "Promet";
        // The name matches as a substring: "Promet" finds both companies, in this order.
        assertEquals(List.of("Beta Promet d.o.o.", "Gama Promet a.d."),
                eFaktura.searchCompanies(filter).stream().map(company -> company.name).collect(Collectors.toList()));
        filter.name = "Nepostojeca";
        assertTrue(eFaktura.searchCompanies(filter).isEmpty());
        filter = new SefCompanyFilter();
        filter.budgetId = "10701";
        SefCompany budgetUser = eFaktura.searchCompanies(filter).get(0);
        assertEquals("107000017", budgetUser.vatRegistrationCode);
        // Asks SEF directly rather than the downloaded register; 199999999 is also the draft
        // customer in salesInvoices.
        assertTrue(eFaktura.isCompanyRegistered("103000013"));
        assertFalse(eFaktura.isCompanyRegistered("199999999"));
    }

    /**
     * Two invoices are sent (one with an attachment) and read back with their PDFs; one is
     * cancelled, the other cancelled by storno; an invoice to a company not on SEF stays a draft
     * and is deleted. One is e-mailed through the backend with its PDF and its attachment.
     */
    @Test
    @Order(4)
    void salesInvoices() throws Exception {
        // Starts with "%PDF" and is compared byte for byte after the round trip through SEF.
        byte[] specification = "%PDF-1.4 specifikacija".getBytes(StandardCharsets.US_ASCII);
        // Ten units at 200 with 20% VAT: 10 × 200 = 2000, plus 400 tax, gives 2400.00.
        long first = eFaktura.createSalesInvoice(salesInvoice("F-1/2024", "2024-12-02", "103000013", "Beta Promet d.o.o.", specification)).salesInvoiceId;
        long second = eFaktura.createSalesInvoice(salesInvoice("F-2/2024", "2024-12-03", "106000016", "Gama Promet a.d.", null)).salesInvoiceId;
        // 199999999 is not registered on SEF, so this invoice is not sent and stays a draft.
        long draft = eFaktura.createSalesInvoice(salesInvoice("F-3/2024", "2024-12-01", "199999999", "Nepoznata firma", null)).salesInvoiceId;
        // Statuses below are read only after this sync.
        eFaktura.syncNewInvoices();

        SalesInvoice sent = eFaktura.getSalesInvoice(first);
        assertEquals(SalesInvoiceStatus.Sent, sent.status);
        assertEquals(0, new BigDecimal("2400.00").compareTo(sent.totalAmount));
        assertEquals(List.of("Specifikacija"), sent.attachments);
        assertTrue(new String(eFaktura.getSalesInvoicePdf(first), StandardCharsets.US_ASCII).startsWith("%PDF"));
        assertEquals(new String(specification, StandardCharsets.US_ASCII), new String(eFaktura.getSalesInvoiceAttachmentPdf(first, 0), StandardCharsets.US_ASCII));
        assertTrue(eFaktura.getSalesInvoiceXml(first).contains("F-1/2024"));
        // The draft is not kept locally, yet deleteSalesInvoice still reaches it on SEF.
        assertNull(eFaktura.getSalesInvoice(draft), "drafts are not kept");
        // The second invoice has the latest issue date of the kept ones, 2024-12-03.
        assertEquals(second, eFaktura.getLastSalesInvoice().invoiceId);
        SalesInvoicesFilter filter = new SalesInvoicesFilter();
        filter.customerName = "Promet";
        assertEquals(2, eFaktura.findSalesInvoices(filter).size());

        eFaktura.cancelSalesInvoice(first, "Pogresna cena");
        eFaktura.stornoSalesInvoice(second, "S-1", "Vracena roba");
        eFaktura.deleteSalesInvoice(draft);
        eFaktura.refreshSalesInvoice(first);
        eFaktura.refreshSalesInvoice(second);
        assertEquals(SalesInvoiceStatus.Cancelled, eFaktura.getSalesInvoice(first).status);
        assertEquals("Pogresna cena", eFaktura.getSalesInvoice(first).cancelComment);
        assertEquals(SalesInvoiceStatus.Storno, eFaktura.getSalesInvoice(second).status);
        // Deleting the same draft a second time gives InvalidInvoiceStatus rather than
        // InvoiceNotFound.
        assertEquals("InvalidInvoiceStatus", assertThrows(EFakturaException.class, () -> eFaktura.deleteSalesInvoice(draft)).getMessage());
        // 999_999 is no invoice id made here.
        assertEquals("InvoiceNotFound", assertThrows(EFakturaException.class, () -> eFaktura.cancelSalesInvoice(999_999, "x")).getMessage());

        Business business = new Business();
        business.businessName = "Primer Trgovina";
        context.storageService.persist(StorageService.BusinessObject, StorageService.FinancialScope, business);
        eFaktura.emailSalesInvoice(first, "kupac@beta-promet.example");
        List<Path> mails;
        try (var files = Files.list(backend.mailFolder())) {
            mails = files.toList();
        }
        // Exactly one mail, as this is the only mailing in this class and the backend's folder
        // starts empty.
        assertEquals(1, mails.size());
        // CRLF is removed because headers and base64 bodies are folded over several lines.
        String mail = Files.readString(mails.get(0)).replace("\r\n", "");
        assertTrue(mail.contains("To: kupac@beta-promet.example"), mail);
        assertTrue(mail.contains("Subject: " + word("ИЗЛАЗНА Е-ФАКТУРА F-1/2024")), mail);
        // The "/" in the invoice number becomes "_" in the file name: F-1/2024 gives F-1_2024.pdf.
        assertTrue(mail.contains("filename=\"" + word("ИЗЛАЗНА Е-ФАКТУРА F-1_2024.pdf") + "\"")
                && mail.contains(Base64.getEncoder().encodeToString(eFaktura.getSalesInvoicePdf(first))), mail);
        assertTrue(mail.contains("filename=\"Specifikacija.pdf\"") && mail.contains(Base64.getEncoder().encodeToString(specification)), mail);
    }

    /**
     * A mail header's text as an RFC 2047 encoded word (UTF-8, base64).
     */
    private static String word(String text) {
        // Matches only if the whole header text is encoded as one word; a mailer splitting it into
        // several words fails the checks.
        return "=?UTF-8?B?" + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)) + "?=";
    }

    private static PurchaseInvoice purchaseInvoice(String supplierName) throws Exception {
        PurchaseInvoicesFilter filter = new PurchaseInvoicesFilter();
        filter.supplierName = supplierName;
        List<PurchaseInvoice> found = eFaktura.findPurchaseInvoices(filter);
        // Each supplier name must match exactly one invoice; the name is the failure message.
        assertEquals(1, found.size(), supplierName);
        return found.get(0);
    }

    private static CreateSalesInvoiceRequest salesInvoice(String number, String issueDate, String customerTaxId, String customerName,
                                                          byte[] attachment) throws Exception {
        CreateSalesInvoiceRequest request = new CreateSalesInvoiceRequest();
        request.invoiceNumber = number;
        request.issueDate = java.sql.Date.valueOf(issueDate);
        // Due 15 days later: 15 × 24 × 3600 × 1000 = 1 296 000 000 ms, so 2024-12-02 is due
        // 2024-12-17.
        request.dueDate = new Date(request.issueDate.getTime() + 15L * 24 * 3600 * 1000);
        request.supplier = party("101000011", "20100001", "Primer Trgovina d.o.o.");
        request.customer = party(customerTaxId, "29999999", customerName);
        CreateSalesInvoiceRequest.Item item = new CreateSalesInvoiceRequest.Item();
        item.articleCode = "A-1";
        item.articleName = "Kafa 200 g";
        item.unitCode = "H87";
        item.quantity = new BigDecimal("10");
        item.unitPrice = new BigDecimal("200");
        item.taxCategory = "S";
        item.taxPercent = new BigDecimal("20");
        request.items = List.of(item);
        // null leaves attachments unset, so the invoice goes without one.
        if (attachment != null) {
            InvoiceDocument.Attachment document = new InvoiceDocument.Attachment();
            document.id = "Specifikacija";
            // The attachment travels as base64 text; its id is the name read back in
            // sent.attachments.
            document.data = Base64.getEncoder().encodeToString(attachment);
            request.attachments = List.of(document);
        }
        return request;
    }

    private static Party party(String taxId, String registrationId, String name) {
        Party party = new Party();
        party.taxId = taxId;
        party.registrationId = registrationId;
        party.name = name;
        party.city = "Beograd";
        return party;
    }
}
