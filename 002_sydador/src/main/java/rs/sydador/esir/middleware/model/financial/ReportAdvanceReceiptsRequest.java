package rs.sydador.esir.middleware.model.financial;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Report of advance receipt chains, limited to the open ones (still to be settled by a final
 * invoice) or the closed ones.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReportAdvanceReceiptsRequest extends ReportRequest {

    public enum Status {
        Open,
        Closed
    }

    /**
     * Open means the chain still awaits its final invoice. Closed means a final invoice has
     * already settled it.
     */
    public Status status;
}
