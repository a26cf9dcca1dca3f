/*
 * Describes one protocol a display device accepts, with its options.
 */
package rs.sydador.esir.middleware.display;

public class DisplayProtocol {

    public String name;
    public boolean requiresSettingTextSize;
    public String[] availableCodePages;

}
