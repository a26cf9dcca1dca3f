/*
 * Keeps the current theme in memory and derives the brand text, application name and icon file
 * name from it. Nothing is stored, so every new instance starts at the default theme.
 */
package rs.sydador.esir.middleware.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.model.system.Theme;
import rs.sydador.esir.middleware.system.Context;

public class ThemeService {
    private static final Logger logger = LoggerFactory.getLogger(ThemeService.class);

    private static final Theme DEFAULT_THEME = Theme.Sydador;

    private Theme theme = DEFAULT_THEME;

    public ThemeService(Context context) {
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
     * Null is ignored, so theme is never null and the switches below cannot fail on it.
     */
    public void setTheme(Theme theme) {
        if (theme != null) {
            logger.info("Setting theme: {}", theme);

            this.theme = theme;
        }
    }

    /**
     * Themes without a case here give null.
     */
    public String getBrand() {
        switch (theme) {
            case Sydador:
                return "Терон";
            case Galeb:
                return "Галеб";
            default:
                return null;
        }
    }

    public String getAppName() {
        return getBrand() + " ЕСИР";
    }

    public String getIconFilename() {
        switch (theme) {
            case Sydador:
                return "sydador-icon.png";
            case Galeb:
                return "galeb-icon.png";
            default:
                return null;
        }
    }

}
