package rs.sydador.esir.middleware.model.efaktura.sef;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A unit of measure from the SEF catalogue (GET /api/publicApi/get-unit-measures). code is the
 * UN/ECE Rec 20 code used as unitCode in UBL, e.g. "H87" for a piece.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonFormat(with = {JsonFormat.Feature.ACCEPT_CASE_INSENSITIVE_PROPERTIES})
public class UnitMeasure {

    public String code;
    public String symbol;
    public String nameEng;
    public String nameSrbLtn;
    public String nameSrbCyr;
    // Boxed Boolean: an absent flag stays null, so unboxing it without a check throws.
    public Boolean isOnShortList;

}
