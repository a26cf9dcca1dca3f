package rs.sydador.esir.middleware.model.fis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An application release known to the backend: which app, of which kind, and its version. It has
 * the same identity fields as App, so an installed App can be compared with it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Update {

    /**
     * Kind of application a release (or an installed App) belongs to.
     */
    public enum Type {
        Esir,
        Lpfr,
        LpfrEsir
    }

    /**
     * id, app, type and version mirror the identity fields of App. Renaming one breaks the
     * comparison with installed apps.
     */
    public String id;
    public String app;
    public Type type;
    public String version;
}
