package rs.sydador.esir.middleware.api.endpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import rs.sydador.esir.middleware.EsirMw;

/**
 * GET and POST /api/settings on a started middleware.
 */
class SettingsTest extends EsirMw {

    /**
     * Changed settings are answered, saved to settings.json and applied: the application
     * language switches the bundles the tray and dialogs read. A field is taken on its own, with
     * no other of its group.
     */
    @Test
    void changesAreSavedAndApplied() throws Exception {
        EsirMw.ok("POST", "/api/settings", "{\"posName\":\"Kasa 1\",\"pinLength\":6,\"applicationLanguage\":\"sr-Latn-RS\",\"enableWebUi\":true,"
                + "\"eFakturaTest\":true,\"eFakturaCompanyAddress\":\"Ulica 1\"}");

        JsonNode settings = EsirMw.ok("GET", "/api/settings", null);
        assertEquals("Kasa 1", settings.get("posName").asText());
        assertEquals(6, settings.get("pinLength").asInt());
        assertTrue(settings.get("enableWebUi").asBoolean());
        // Two fields of the eFaktura group are checked in one assertion.
        assertEquals("true Ulica 1", settings.get("eFakturaTest").asText() + " " + settings.get("eFakturaCompanyAddress").asText());
        // The file on disk is checked as well, not only what GET answers.
        JsonNode saved = EsirMw.MAPPER.readTree(root.resolve("data").resolve("settings.json").toFile());
        assertEquals("Kasa 1", saved.get("posName").asText());
        assertEquals("sr-Latn-RS", saved.get("applicationLanguage").asText());
        // The sr-Latn-RS bundle names the exit item "Kraj rada".
        assertEquals("Kraj rada", context.configService.getApplicationResourceBundle().getString("EXIT"));
    }

    /**
     * A PIN length outside 4..10 is ignored, and a VPFR certificate that is no certificate is
     * refused and leaves VPFR off.
     */
    @Test
    void mistakesAreRefused() throws Exception {
        // The PIN length is read first, so the check does not depend on what the other test left.
        int pinLength = EsirMw.ok("GET", "/api/settings", null).get("pinLength").asInt();
        // 3 is below 4, so the value is ignored, yet the request still answers 200.
        EsirMw.ok("POST", "/api/settings", "{\"pinLength\":3}");

        // The base64 value decodes to bytes that are no certificate.
        EsirMw.Answer answer = EsirMw.call("POST", "/api/settings",
                "{\"vpfrEnabled\":true,\"vpfrClientCertificateBase64\":\"bm90IGEgY2VydGlmaWNhdGU=\",\"vpfrClientCertificatePassword\":\"x\",\"vpfrPac\":\"ABC123\"}");

        assertEquals(500, answer.code);
        assertTrue(answer.json().get("message").asText().contains("Invalid certificate"), answer.text());
        JsonNode settings = EsirMw.ok("GET", "/api/settings", null);
        // A refused certificate leaves VPFR off, even though the request asked to turn it on.
        assertFalse(settings.get("vpfrEnabled").asBoolean());
        assertEquals(pinLength, settings.get("pinLength").asInt());
    }
}
