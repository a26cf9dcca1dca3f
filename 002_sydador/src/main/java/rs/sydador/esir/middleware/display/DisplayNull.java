/*
 * No-op display handler that the factory returns when no real display handler is configured or can
 * be built; it lists no devices and ignores every event.
 */
package rs.sydador.esir.middleware.display;

import java.util.LinkedList;
import java.util.List;

import rs.sydador.esir.middleware.model.pos.DisplayEvent;
import rs.sydador.esir.middleware.system.Context;

public class DisplayNull extends DisplayHandler {

    public DisplayNull(Context context) {
        super(context);
    }

    @Override
    public List<DisplayDevice> getAvailableDevices() {
        return new LinkedList<>();
    }

    @Override
    public void processEvent(DisplayEvent displayEvent) {
        // do nothing
    }

    @Override
    public void close() {
        // do nothing
    }

}
