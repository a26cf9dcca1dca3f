package rs.sydador.esir.middleware.eftpos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rs.sydador.Programs;
import rs.sydador.esir.middleware.EsirMw;
import rs.sydador.esir.middleware.eftpos.protocol.EftPosProtocol;
import rs.sydador.esir.middleware.model.pos.EftPosResult;
import rs.sydador.esir.middleware.model.pos.StatusCode;
import rs.sydador.esir.middleware.service.EftPosService;
import standin.devices.EftPosStandIn;

/**
 * The EFT POS terminal, on the Payten terminal stand-in linked at /dev/ttyEsirEftPos. The backend grants
 * no payment terminal feature, so the /api/eftpos routes refuse; behind that check, the test
 * calls EftPosService as those routes and invoices do.
 */
class EftPosTest extends EsirMw {

    static EftPosStandIn terminal;
    static EftPosService eftPosService;

    @BeforeAll
    static void standIn() throws Exception {
        // The card holds 1000.00.
        terminal = new EftPosStandIn(new BigDecimal("1000.00"));
        terminal.open("/dev/ttyEsirEftPos");
        Programs.post(URL + "/api/settings", "{\"eftPosDeviceName\":\"PTY Device\",\"eftPosProtocol\":\"Payten\"}");
        eftPosService = context.eftPosService;
    }

    @AfterAll
    static void stop() throws Exception {
        terminal.close();
    }

    /**
     * A card sale is approved within the card's balance and declined beyond it; a refund and a
     * reversal of approved sales give the money back.
     */
    @Test
    void cardSalesRefundAndReversal() throws Exception {
        // Without the payment terminal feature, the routes answer 403.
        Programs.awaitGet(URL + "/api/eftpos/ping", 403, 10_000, null);
        assertEquals("403", Programs.post(URL + "/api/eftpos/refund", "{\"invoiceNumber\":\"000001\",\"amount\":1}")[0]);

        // The service is called directly, past the feature check.
        EftPosProtocol.Response ping = complete(eftPosService.ping());
        assertEquals("05", ping.statusCode);

        EftPosProtocol.Response sale = complete(eftPosService.charge(new BigDecimal("250.50")));
        assertTrue(sale.success);
        // compareTo ignores scale, so only the amount itself is compared.
        assertEquals(0, new BigDecimal("250.50").compareTo(sale.amount));
        assertEquals("VISA DEBIT", sale.applicationName);
        assertEquals("A0000000031010", sale.applicationId);
        EftPosProtocol.Response second = complete(eftPosService.charge(new BigDecimal("100")));
        assertTrue(second.success);
        // 1000.00 - 250.50 - 100 = 649.50. BigDecimal.equals also compares scale, so the balance
        // must carry two decimals.
        assertEquals(new BigDecimal("649.50"), terminal.getBalance());

        // 700 is more than the 649.50 left, so the sale is declined and the balance stays.
        EftPosProtocol.Response declined = complete(eftPosService.charge(new BigDecimal("700")));
        assertFalse(declined.success);
        assertEquals("04", declined.statusCode);
        assertEquals(new BigDecimal("649.50"), terminal.getBalance());

        assertTrue(complete(eftPosService.refund(sale.invoiceNumber, new BigDecimal("50.50"))).success);
        // 250.50 - 50.50 leaves 200.00 to refund, and 200.01 is one cent more.
        assertFalse(complete(eftPosService.refund(sale.invoiceNumber, new BigDecimal("200.01"))).success);
        assertTrue(complete(eftPosService.reversal(second.invoiceNumber, new BigDecimal("100"))).success);
        // 649.50 + 50.50 + 100 = 800.00.
        assertEquals(new BigDecimal("800.00"), terminal.getBalance());
    }

    /**
     * Only one transaction runs at a time; cancel drops it, after which nothing is in progress.
     */
    @Test
    void cancelEndsTheTransactionInProgress() {
        // The service is restarted so that no transaction left by the other test blocks this one.
        eftPosService.restart();
        assertEquals(StatusCode.ERROR_EFTPOS_NO_TRANSACTION_IN_PROGRESS, eftPosService.cancel().statusCode);
        // This ping is started and never awaited, so it stays in progress.
        assertEquals(StatusCode.OK, eftPosService.ping().statusCode);
        assertEquals(StatusCode.ERROR_EFTPOS_TRANSACTION_IN_PROGRESS, eftPosService.charge(BigDecimal.TEN).statusCode);

        // Cancel drops the pending ping, after which result finds nothing.
        assertEquals(StatusCode.OK, eftPosService.cancel().statusCode);
        assertEquals(StatusCode.ERROR_EFTPOS_NO_TRANSACTION_IN_PROGRESS, eftPosService.result().statusCode);
    }

    /**
     * Waits for the terminal's answer to a started request, as invoices do.
     */
    private static EftPosProtocol.Response complete(EftPosResult started) {
        // Starting only reports that the request was accepted; result then waits up to 10 s for
        // the terminal's answer.
        assertEquals(StatusCode.OK, started.statusCode, started.statusMessage);
        EftPosResult result = eftPosService.result(10_000);
        assertEquals(StatusCode.OK, result.statusCode, result.statusMessage);
        return result.eftPosResponse;
    }
}
