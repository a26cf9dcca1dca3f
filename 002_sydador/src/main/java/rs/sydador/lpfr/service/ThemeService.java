/*
 * Holds the current branding theme, which starts as Sydador, and turns it into display strings.
 * getBrand and getAppName read labels from the application resource bundle when ConfigService
 * supplies one, and otherwise fall back to built-in escaped literals. getBrandLatin returns fixed
 * Latin spellings. start and stop only log.
 */
package rs.sydador.lpfr.service;

import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.model.system.Theme;
import rs.sydador.lpfr.system.Context;

public class ThemeService {
    private static final Logger logger = LoggerFactory.getLogger(ThemeService.class);
    private static final Theme DEFAULT_THEME = Theme.Sydador;

    private final Context context;

    private Theme theme = DEFAULT_THEME;

    public ThemeService(Context context) {
        this.context = context;
    }

    public ThemeService start() {
        logger.info("Service started");
        return this;
    }

    public void stop() {
        logger.info("Service stopped");
    }

    public Theme getTheme() {
        return theme;
    }
    /**
     * A null argument is ignored, so theme never becomes null and the switches below always have a
     * value to branch on.
     */
    public void setTheme(Theme theme) {
        if (theme != null) {
            logger.info("Setting theme: {}", theme);
            this.theme = theme;
        }
    }

    /**
     * With a bundle present, a missing key makes getString throw MissingResourceException instead
     * of using the literal. Null is returned only for a theme constant this switch does not cover.
     */
    public String getBrand() {
        ResourceBundle rb = context.configService.getApplicationResourceBundle();
        switch (theme) {
            case Sydador: return rb != null ? rb.getString("SYDADOR") : "\u0422\u0435\u0440\u043e\u043d";
            case Galeb: return rb != null ? rb.getString("GALEB") : "\u0413\u0430\u043b\u0435\u0431";
            case eFiskal: return rb != null ? rb.getString("EFISKAL") : "\u0435\u0424\u0438\u0441\u043a\u0430\u043b";
        }

        return null;
    }

    public String getBrandLatin() {
        switch (theme) {
            case Sydador: return "Sydador";
            case Galeb: return "Galeb";
            case eFiskal: return "eFiskal";
        }

        return null;
    }

    /**
     * Joins the brand, a space, and the LPFR label from the same bundle, or its built-in literal
     * when there is no bundle.
     */
    public String getAppName() {
        ResourceBundle rb = context.configService.getApplicationResourceBundle();
        return getBrand() + " " + (rb != null ? rb.getString("LPFR") : "\u041b\u041f\u0424\u0420");
    }
}
