/*
 * Holds the current brand theme, starting at Sydador, and maps it to display strings and an icon
 * filename. Display names come from the application resource bundle when one is available, and
 * from literals built into the code otherwise. The Latin brand name and the icon filename are
 * fixed strings per theme.
 */
package rs.sydador.esir.middleware.service;

import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.model.system.Theme;
import rs.sydador.esir.middleware.system.Context;

/**
 * <p>
 * Controls the overall look and feel of the application, which
 * ESIR software genre it makes (one of Sydador, Galeb, eFiskal).
 *
 */
public class ThemeService {
    private static final Logger logger = LoggerFactory.getLogger(ThemeService.class);

    private static final Theme DEFAULT_THEME = Theme.Sydador;

    private final Context context;
    private Theme theme = DEFAULT_THEME;

    public ThemeService(Context context) {
        this.context = context;
    }

    public void start() {
        logger.info("Service started");
    }

    public void stop() {
        logger.info("Service stopped");
    }

    public Theme getTheme() {
        return theme;
    }

    /**
     * A null argument is ignored, so the theme set at construction is never replaced by null.
     */
    public void setTheme(Theme theme) {
        if (theme != null) {
            logger.info("Setting theme: {}", theme);
            this.theme = theme;
        }
    }

    /**
     * Without a bundle the built-in literal is returned; if a bundle exists but lacks the key,
     * ResourceBundle.getString throws MissingResourceException instead of falling back.
     */
    public String getBrand() {
        ResourceBundle rb = context.configService.getApplicationResourceBundle();
        switch (theme) {
            case Sydador:
                return rb != null ? rb.getString("SYDADOR") : "\u0422\u0435\u0440\u043e\u043d";
            case Galeb:
                return rb != null ? rb.getString("GALEB") : "\u0413\u0430\u043b\u0435\u0431";
            case eFiskal:
                return rb != null ? rb.getString("EFISKAL") : "\u0435\u0424\u0438\u0441\u043a\u0430\u043b";
            default:
                return null;
        }
    }

    public String getBrandLatin() {
        switch (theme) {
            case Sydador:
                return "Sydador";
            case Galeb:
                return "Galeb";
            case eFiskal:
                return "eFiskal";
            default:
                return null;
        }
    }

    /**
     * Joins the brand and the bundle's ESIR entry, or its built-in literal, with one space; the
     * bundle is fetched here and again inside getBrand.
     */
    public String getAppName() {
        ResourceBundle rb = context.configService.getApplicationResourceBundle();
        return getBrand() + " " + (rb != null ? rb.getString("ESIR") : "\u0415\u0421\u0418\u0420");
    }

    /**
     * Returns a bare filename; resolving it to a resource is left to the caller.
     */
    public String getIconFilename() {
        switch (theme) {
            case Sydador:
                return "sydador-icon.png";
            case Galeb:
                return "galeb-icon.png";
            case eFiskal:
                return "efiskal-icon.png";
            default:
                return null;
        }
    }
}
