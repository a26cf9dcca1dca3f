/*
 * Describes a device's identity, hardware state, printer status and events, language and licences;
 * batteryLevel is an Integer, so it can be null, unlike the int and boolean fields.
 */
package rs.sydador.esir.middleware.model.pos;

import java.util.List;
import java.util.Set;

import rs.sydador.esir.middleware.printer.Printer;

public class DeviceResponse {
    public String serialNumber;
    public String posId;
    public int versionCode;
    public String branch;
    public PrinterStatus printerStatus;
    public Set<Printer.Event> printerEvents;
    public Integer batteryLevel;
    public boolean hasCamera;
    public boolean hasCustomerDisplay;
    public String info;
    public String applicationLanguage;
    public LicenceBasicInfo activeLicence;
    public List<LicenceBasicInfo> licences;
}
