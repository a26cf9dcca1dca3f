package rs.sydador.esir.middleware.model.pos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Times are in milliseconds. Boxed so that absent values fall back to the endpoint's defaults; an
 * absent or empty channel list enables all channels.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BnvWaitRequest {
    /**
     * Null falls back to the endpoint default. Values are milliseconds, so 5000 is five seconds.
     */
    public Integer timeout;
    public Integer pollInterval;
    public List<Integer> channels;
}
