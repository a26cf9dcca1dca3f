package rs.sydador.esir.middleware.model.pos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * LPFR settings to change, posted as they are to the LPFR's POST /api/internal/settings. Every
 * field is boxed and null fields are left out, so only the settings given are changed. A client
 * may send back a whole retrieve response: unknown properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LpfrSettingsChangeRequest {
    public String language;
    public String applicationLanguage;
    public String smartCardReaderName;
    public String externalStorageFolder;
    /**
     * Boxed on purpose: a primitive is never null, so it would always be sent and would overwrite
     * the LPFR's value with false or 0.
     */
    public Boolean archiveAuditPackages;
    public Integer journalWidth;
    public Integer qrCodeWidth;
    public Integer qrCodeHeight;
}
