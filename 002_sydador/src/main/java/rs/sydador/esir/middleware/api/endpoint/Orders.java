/*
 * Prints kitchen and bar order slips for a POST to /api/orders, but answers 404 when the fiscal
 * service reports no Horeca feature. Each non-empty article list gets its own printer from
 * PrinterFactory and its own ReceiptOrder with a separate template key. Each printer is set to
 * render only when the request's print flag is false, and to skip header and footer. The bar slip
 * waits for the printer's configured delay only after a kitchen slip was actually printed.
 */
package rs.sydador.esir.middleware.api.endpoint;

import javax.ws.rs.Consumes;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import rs.sydador.esir.middleware.api.Secured;
import rs.sydador.esir.middleware.model.pos.OrderRequest;
import rs.sydador.esir.middleware.model.pos.OrderResponse;
import rs.sydador.esir.middleware.printer.Printer;
import rs.sydador.esir.middleware.printer.PrinterException;
import rs.sydador.esir.middleware.printer.PrinterFactory;
import rs.sydador.esir.middleware.receipt.ReceiptOrder;

@Secured
@Path("/api/orders")
public class Orders {

	@Context rs.sydador.esir.middleware.system.Context context;

	@POST @Consumes(MediaType.APPLICATION_JSON) @Produces(MediaType.APPLICATION_JSON)
	public OrderResponse printOrder(OrderRequest orderRequest) throws PrinterException {

		if (!context.fisService.hasFeatureHoreca()) {
			throw new NotFoundException();
		}

		return printOrders(orderRequest);
	}

	private OrderResponse printOrders(OrderRequest orderRequest) throws PrinterException {
		// Records that a kitchen slip went out so the bar slip can be spaced from it; a request
		// with only bar articles never waits.
		boolean delay = false;

		if (orderRequest.articlesForKitchen != null && !orderRequest.articlesForKitchen.isEmpty()) {
			Printer printer = PrinterFactory.getInstanceForOrders(context, null);
			printer.setRenderOnly(!orderRequest.print);
			printer.setSkipHeaderAndFooter(true);
			new ReceiptOrder(context, printer).print(orderRequest, "ORDER_FOR_KITCHEN", orderRequest.articlesForKitchen);
			delay = true;
		}

		if (orderRequest.articlesForBar != null && !orderRequest.articlesForBar.isEmpty()) {
			Printer printer = PrinterFactory.getInstanceForOrders(context, null);
			// Example: receiptsDelay 3, print true and a kitchen slip already sent sleeps 3000 ms;
			// a null delay or a render-only request skips the wait, and an interrupt just ends it
			// early.
			if (delay && orderRequest.print && printer.getPrinterSettings().receiptsDelay != null)
				try { Thread.sleep(printer.getPrinterSettings().receiptsDelay*1000); } catch (InterruptedException e) {}
			printer.setRenderOnly(!orderRequest.print);
			printer.setSkipHeaderAndFooter(true);
			new ReceiptOrder(context, printer).print(orderRequest, "ORDER_FOR_BAR", orderRequest.articlesForBar);
		}

		// The response is always a fresh empty OrderResponse; nothing from the rendered slips is
		// put into it.
		return new OrderResponse();
	}
}
