package rs.sydador.esir.middleware.model.system;

/**
 * The installation the middleware runs in; it decides where data folders lie, e.g. when a backup
 * from one installation is restored on another.
 */
public enum Platform {
    /**
     * Each value fixes where the data folders lie, so a new value needs its own layout.
     */
    EsirPc,
    EsirAndroid,
    LpfrEsirAndroid,
    LpfrEsirPcWindows,
    LpfrEsirPcLinux
}
