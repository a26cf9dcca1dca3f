/*
 * Fallback display handler that ignores every event. Its static block registers it at
 * PRIORITY_LOW, so any handler registered with a smaller number is chosen instead.
 */
package rs.sydador.esir.middleware.display;

import rs.sydador.esir.middleware.model.pos.DisplayEvent;
import rs.sydador.esir.middleware.system.Context;

public class DisplayNull extends DisplayHandler {

	static {
		DisplayFactory.register(DisplayNull.class, DisplayFactory.PRIORITY_LOW);
	}

	public DisplayNull(Context context) {
		super(context);
	}

	@Override
	public void processEvent(DisplayEvent displayEvent) {
	}

}
