/*
 * Level and message pair, both set through the only constructor; the fields stay public and
 * mutable afterwards.
 */
package rs.sydador.esir.middleware.model.fis;

public class LogToServerRequest {

    public String level;
    public String message;

    public LogToServerRequest(String level, String message) {
        this.level = level;
        this.message = message;
    }

}
