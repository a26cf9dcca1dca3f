/*
 * Plain mutable holder for device details. Each setter returns this so calls can be chained, e.g.
 * new Info().setFirmware(f).setCountryCode(c).
 */
package rs.sydador.esir.middleware.bnv;

import java.util.Map;

public class Info {
    private byte unitType;
    private String firmware;
    private String countryCode;
    private byte protocolVersion;
    /**
     * Null until setChannels is called. The map passed in is stored as is, so later changes to it
     * show through getChannels.
     */
    private Map<Integer, Channel> channels;

    public byte getUnitType() {
        return unitType;
    }

    public Info setUnitType(byte unitType) {
        this.unitType = unitType;
        return this;
    }

    public String getFirmware() {
        return firmware;
    }

    public Info setFirmware(String firmware) {
        this.firmware = firmware;
        return this;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public Info setCountryCode(String countryCode) {
        this.countryCode = countryCode;
        return this;
    }

    public byte getProtocolVersion() {
        return protocolVersion;
    }

    public Info setProtocolVersion(byte protocolVersion) {
        this.protocolVersion = protocolVersion;
        return this;
    }

    public Map<Integer, Channel> getChannels() {
        return channels;
    }

    public Info setChannels(Map<Integer, Channel> channels) {
        this.channels = channels;
        return this;
    }
}
