/*
 * Carries an audit request payload together with long sum and limit values.
 */
package rs.sydador.lpfr.model.taxcore;

public class ProofOfAuditRequest {
    public String auditRequestPayload;
    public long sum;
    public long limit;
}
