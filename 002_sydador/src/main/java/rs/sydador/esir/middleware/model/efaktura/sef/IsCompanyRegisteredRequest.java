package rs.sydador.esir.middleware.model.efaktura.sef;

/**
 * Body of POST /api/publicApi/Company/CheckIfCompanyRegisteredOnEfaktura.
 */
public class IsCompanyRegisteredRequest {

    /**
     * Sent under the property name vatNumber, so renaming the field changes the request body.
     */
    public String vatNumber; // tax identification number (PIB)

}
