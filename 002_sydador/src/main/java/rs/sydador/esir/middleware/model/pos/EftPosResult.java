package rs.sydador.esir.middleware.model.pos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import rs.sydador.esir.middleware.eftpos.protocol.EftPosProtocol;

/**
 * Outcome of one EFT POS call. statusCode is a StatusCode value (OK or an ERROR_EFTPOS_* code).
 * transactionId and eftPosResponse are null when no transaction was started or answered; the
 * terminal's own verdict is in eftPosResponse.success. Null fields are omitted.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EftPosResult {
    /**
     * Primitive, so it is written even under NON_NULL. OK here does not mean the terminal approved
     * the transaction.
     */
    public int statusCode;
    public String statusMessage;
    public EftPosProtocol.TransactionType transactionType;
    /**
     * Boxed so NON_NULL can omit it when no transaction was started.
     */
    public Integer transactionId;
    public EftPosProtocol.Response eftPosResponse;
}
