/*
 * Reads a weight from a scale device, building the device and its protocol lazily from the current
 * configuration on each getWeight call. The device and the protocol are each rebuilt only when the
 * configured name differs from the one they were built for. On any failure the device is closed
 * and its name forgotten, so the next call opens it afresh, while the protocol is kept.
 */
package rs.sydador.esir.middleware.service;

import java.math.BigDecimal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.scale.Scale;
import rs.sydador.esir.middleware.scale.ScaleFactory;
import rs.sydador.esir.middleware.scale.protocol.ScaleProtocol;
import rs.sydador.esir.middleware.scale.protocol.ScaleProtocolFactory;
import rs.sydador.esir.middleware.system.Context;

public class ScaleService {
    private static final Logger logger = LoggerFactory.getLogger(ScaleService.class);

    private final Context context;
    private Scale scale;
    private ScaleProtocol scaleProtocol;
    private String scaleDeviceName;
    private String scaleProtocolName;

    public ScaleService(Context context) {
        this.context = context;
    }

    public ScaleService start() {
        logger.info("Service started");
        return this;
    }

    public void stop() {
        logger.info("Service stopped");
    }

    /**
     * Returns null instead of throwing when initialization, flushing or reading fails.
     */
    public BigDecimal getWeight() {
        try {
            initialize();
            scale.flush();
            return scaleProtocol.getWeight(scale);
        } catch (Exception e) {
            logger.warn("Exception", e);
            if (scale != null) {
                scale.close();
            }
            // Clearing the name makes initialize create a new device on the next call even if the
            // setting is unchanged.
            scale = null;
            scaleDeviceName = null;
            return null;
        }
    }

    private void initialize() {
        // Compares against settings on every call, so a changed device name takes effect on the
        // next read; a null stored name means no device is open.
        if (scaleDeviceName == null || !scaleDeviceName.equals(context.configService.settings.scaleDeviceName)) {
            if (scale != null) {
                scale.close();
                scale = null;
                scaleDeviceName = null;
            }
            logger.info("Initializing scale device {}", context.configService.settings.scaleDeviceName);
            scale = ScaleFactory.getInstance(context);
            scaleDeviceName = context.configService.settings.scaleDeviceName;
        }
        // The protocol is tracked separately, so changing only the protocol setting keeps the open
        // device.
        if (scaleProtocolName == null || !scaleProtocolName.equals(context.configService.settings.scaleProtocol)) {
            logger.info("Initializing scale protocol {}", context.configService.settings.scaleProtocol);
            scaleProtocol = ScaleProtocolFactory.getInstance(context);
            scaleProtocolName = context.configService.settings.scaleProtocol;
        }
    }
}
