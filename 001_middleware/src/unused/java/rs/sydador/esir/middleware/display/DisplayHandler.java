/*
 * Base for display handlers: each is built with the middleware Context, as DisplayFactory's
 * reflection expects, and is passed events through processEvent.
 */
package rs.sydador.esir.middleware.display;

import rs.sydador.esir.middleware.model.pos.DisplayEvent;
import rs.sydador.esir.middleware.system.Context;

public abstract class DisplayHandler {

	/**
	 * @param context Middleware context
	 */
	public DisplayHandler(Context context) {
	}

	/**
	 * Display event
	 */
	public abstract void processEvent(DisplayEvent displayEvent);

}
