package rs.sydador.esir.middleware.api.endpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rs.sydador.Programs;
import rs.sydador.esir.middleware.EsirMw;
import rs.sydador.esir.middleware.model.pos.Company;
import rs.sydador.esir.middleware.model.pos.CompanyFilter;
import rs.sydador.esir.middleware.system.Context;
import standin.backend.BackendServer;
import standin.sef.SefServer;

/**
 * The company search merges the NBS register (the backend stand-in) with the SEF register (the
 * SEF stand-in, downloaded first). The route is refused without the licence and the Extra
 * feature, which the backend never grants; the search behind that check is called directly.
 */
class CompaniesTest {

    /**
     * This class does not extend EsirMw: the settings must be on disk before the middleware
     * starts, so it starts it itself.
     */
    @TempDir
    static Path root;
    static BackendServer backend;
    static SefServer sef;
    static Companies companies;

    @BeforeAll
    static void start() throws Exception {
        backend = BackendServer.start(root.resolve("standin"), 0, "http://127.0.0.1:10000/devstoreaccount1");
        sef = SefServer.start(root.resolve("standin"), 0);
        Programs.writeSettings(root.resolve("data"), "{\"fisUrl\": \"" + backend.url()
                + "\", \"eFakturaUrl\": \"" + sef.url() + "\", \"eFakturaApiKey\": \"" + sef.apiKey() + "\"}");
        Context context = EsirMw.start(root, Programs.trusting(root.resolve("standin"), Map.of("ESIR_SN", "COMPANIES1")));
        // The SEF register is downloaded before any search, so the merge can see it.
        context.eFakturaService.syncCompanies(true);
        // Built directly on the context, skipping the route's licence check.
        companies = new Companies();
        companies.context = context;
    }

    @AfterAll
    static void stop() {
        // Stopped in reverse order of start. The middleware thread runs on until the JVM ends.
        sef.stop();
        backend.stop();
    }

    @Test
    void refusedWithoutLicence() throws Exception {
        // The route stays refused because the backend never grants the licence or Extra.
        assertEquals(403, EsirMw.call("POST", "/api/companies", "{\"name\":\"primer\"}").code);
    }

    /**
     * By name: the active NBS companies and the SEF ones, one entry where both registers hold the
     * company (NBS's data with SEF's budget number), sorted by name; a company in liquidation is
     * left out. By bank account: the NBS account holder with SEF's budget number. A bank account
     * that is not "bank-number-control" is ignored, which leaves nothing to search.
     */
    @Test
    void mergesNbsAndSef() throws Exception {
        // Sorted by name. The NBS company in liquidation is not among them.
        assertEquals(List.of("Dom zdravlja Primer", "Primer Gradnja a.d. Novi Sad", "Primer Trgovina d.o.o.",
                "Primer Trgovina d.o.o. Beograd"), names(search(filter("primer", null))));

        List<Company> both = search(filter("Dom zdravlja", null));
        assertEquals(1, both.size());
        assertEquals("Dom zdravlja Kraljevo", both.get(0).name);
        assertEquals("Kraljevo", both.get(0).city);
        assertEquals("10701", both.get(0).budgetId);

        // The account in its dashed bank-number-control form.
        List<Company> byAccount = search(filter(null, "840-0009000000077-41"));
        assertEquals(1, byAccount.size());
        assertEquals("840-0009000000077-41", byAccount.get(0).bankAccount);
        assertEquals("10701", byAccount.get(0).budgetId);
        // A company found only in the NBS register has no budget number.
        assertNull(search(filter("Zlatni", null)).get(0).budgetId, "not on SEF");

        // The same digits without dashes are ignored, leaving no criterion. The result is then
        // empty rather than everything.
        assertTrue(search(filter(null, "8400009000000077")).isEmpty());
    }

    private static CompanyFilter filter(String name, String bankAccount) {
        CompanyFilter filter = new CompanyFilter();
        filter.name = name;
        filter.bankAccount = bankAccount;
        return filter;
    }

    @SuppressWarnings("unchecked")
    private static List<Company> search(CompanyFilter filter) throws Exception {
        // search is not public, so it is reached by reflection.
        Method search = Companies.class.getDeclaredMethod("search", CompanyFilter.class);
        search.setAccessible(true);
        return (List<Company>) search.invoke(companies, filter);
    }

    private static List<String> names(List<Company> list) {
        return list.stream().map(company -> company.name).collect(Collectors.toList());
    }
}
