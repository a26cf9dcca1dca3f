/*
 * Mutable holder that pairs an app id and name with an Update.Type and version string; the empty
 * constructor allows creating it first and filling fields afterwards.
 */
package rs.sydador.esir.middleware.model.fis;

public class App {

    public String id;
    public String app;
    public Update.Type type;
    public String version;

    public App() { }

    public App(String id, String app, Update.Type type, String version) {
        this.id = id;
        this.app = app;
        this.type = type;
        this.version = version;
    }

}
