package rs.sydador.lpfr.model.taxcore;

/**
 * Command types sent by TaxCore, in the command list, with audit responses or in external
 * storage command files. Read from JSON by name or by ordinal, so the order must not change.
 */
public enum Command {
    SetTaxRates,
    SetTimeServerUrl,
    SetVerificationUrl,
    ForwardProofOfAudit,
    SetTaxCoreConfiguration,
    ForwardSecureElementDirective,
}
