package rs.sydador.esir.middleware.model.pos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The LPFR's settings as its GET /api/internal/settings returns them, relayed inside the
 * middleware's settings. The names are those of the LPFR's own settings. Fields are boxed, so a
 * value the LPFR leaves out stays null; unknown ones are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LpfrSettingsRetrieveResponse {
    /**
     * Same fields as LpfrSettingsChangeRequest; a field added here must be added there too before
     * it can be changed.
     */
    public String language;
    public String applicationLanguage;
    public String smartCardReaderName;
    public String externalStorageFolder;
    public Boolean archiveAuditPackages;
    public Integer journalWidth;
    public Integer qrCodeWidth;
    public Integer qrCodeHeight;
}
