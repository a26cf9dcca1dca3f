package rs.sydador.esir.middleware.api.endpoint;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.api.Secured;
import rs.sydador.esir.middleware.bnv.Channel;
import rs.sydador.esir.middleware.bnv.Event;
import rs.sydador.esir.middleware.bnv.Info;
import rs.sydador.esir.middleware.bnv.RejectReason;
import rs.sydador.esir.middleware.model.pos.BnvWaitRequest;
import rs.sydador.esir.middleware.system.Utils;

/**
 * REST resource for the bill validator, delegating to bnvService.
 */
@Secured
@Path("/api/bnv")
public class Bnv {
	
	private static final Logger logger = LoggerFactory.getLogger(Bnv.class);
	
	@Context
	rs.sydador.esir.middleware.system.Context context;
	
	@GET
	@Path("/info")
	@Produces(MediaType.APPLICATION_JSON)
	public Info info() throws IOException {
		return context.bnvService.getInfo();
	}
	
	@GET
	@Path("/enable")
	@Produces(MediaType.APPLICATION_JSON)
	public Response enable() throws IOException {
		context.bnvService.enable();
		return Response.ok().build();
	}
	
	@GET
	@Path("/disable")
	@Produces(MediaType.APPLICATION_JSON)
	public Response disable() throws IOException {
		context.bnvService.disable();
		return Response.ok().build();
	}
	
	@GET
	@Path("/hold")
	@Produces(MediaType.APPLICATION_JSON)
	public Response hold() throws IOException {
		context.bnvService.hold();
		return Response.ok().build();
	}
	
	@GET
	@Path("/reject")
	@Produces(MediaType.APPLICATION_JSON)
	public Response reject() throws IOException {
		context.bnvService.reject();
		return Response.ok().build();
	}
	
	@GET
	@Path("/reset")
	@Produces(MediaType.APPLICATION_JSON)
	public Response reset() throws IOException {
		context.bnvService.reset();
		return Response.ok().build();
	}
	
	@GET
	@Path("/lastRejectReason")
	@Produces(MediaType.APPLICATION_JSON)
	public RejectReason getLastRejectReason() throws IOException {
		return context.bnvService.getLastRejectReason();
	}
	
	@GET
	@Path("/poll")
	@Produces(MediaType.APPLICATION_JSON)
	public List<EventResult> poll() throws IOException {
		List<Event> events = context.bnvService.poll();
		List<EventResult> result = new LinkedList<>();
		for (Event event : events) {
			EventResult er = new EventResult();
			er.event = event;
			// Value and banknote are filled only for events that carry a value; otherwise they
			// stay null and are left out of the JSON.
			if (event.getValueLength() > 0) {
				er.value = event.getValue();
				er.banknote = context.bnvService.getChannel(er.value);
			}
			result.add(er);
		}
		return result;
	}
	
	@POST
	@Path("/wait")
	@Produces(MediaType.APPLICATION_JSON)
	public Channel wait(BnvWaitRequest request) throws IOException, InterruptedException {
		logger.debug("Wait request: {}", Utils.toJson(request));
		// A missing, zero or negative timeout falls back to 30000, and a missing or non-positive
		// poll interval falls back to 500. The same limits apply when the whole body is missing.
		int timeout = request == null || request.timeout == null || request.timeout <= 0 ? 30000 : request.timeout;
		int pollInterval = request == null || request.pollInterval == null || request.pollInterval <= 0 ? 500 : request.pollInterval;
		// With no channel list, or an empty one, all channels are enabled before waiting.
		if (request == null || request.channels == null || request.channels.isEmpty())
			context.bnvService.setAvailableAllChannels();
		else
			context.bnvService.setAvailableChannels(request.channels);
		return context.bnvService.wait(timeout, pollInterval);
	}
	
	/**
	 * Null fields are omitted when serialized.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public static class EventResult {
		public Event event;
		public Integer value;
		public Channel banknote;
	}
	
}
