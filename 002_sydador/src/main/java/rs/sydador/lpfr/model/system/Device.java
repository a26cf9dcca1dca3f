/*
 * Holds a device serial number in a single public string field.
 */
package rs.sydador.lpfr.model.system;

public class Device {
    public String serialNumber;
}
