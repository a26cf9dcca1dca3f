package rs.sydador.lpfr.model.system;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Unknown keys in stored settings are ignored, so older or newer setting files still load.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Settings {
    /**
     * Webserver address
     */
    public String webserverAddress = "http://0.0.0.0:3565/";

    /**
     * Archives audit packages
     */
    public boolean archiveAuditPackages = false;

    /**
     * Path to external storage folder, typically to an USB flash
     */
    public String externalStorageFolder = null;

    /**
     * Name of the smart card reader
     */
    public String smartCardReaderName;

    /**
     * Path to a PKCS#11 module for the card's TLS client key; unset means the built-in GIDS support
     */
    public String pkcs11Library = null;

    /**
     * Enables remote clients, from over the LAN, to access secured API endpoints
     */
    public boolean authorizeRemoteClients = false;

    /**
     * Enables or disables authorization for local clients
     */
    public boolean authorizeLocalClients = false;

    /**
     * Administrator username
     */
    public String username;

    /**
     * Administrator encoded password
     */
    public String password;

    /**
     * Administrator API key
     */
    public String apiKey = null;

    /**
     * Generated QR Code's width in pixels
     */
    public int qrCodeWidth = 388;

    /**
     * Generated QR Code's height in pixels
     */
    public int qrCodeHeight = 388;

    /**
     * Journal width in characters
     */
    public int journalWidth = 38;

    /**
     * Language code
     */
    public String language;

    public String applicationLanguage;

    public String secureElementUid;

    public String secureElementPin;

    /**
     * Vendor backend base URL (licences); unset means no backend, so nothing is licensed
     */
    public String fisUrl = null;
}
