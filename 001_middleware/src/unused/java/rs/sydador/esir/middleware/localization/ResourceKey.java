/*
 * Defines the string keys under which localized texts are looked up; ReportXlsx passes KASA,
 * KASIR, VREME_IZVESTAJA and VREME_PRESEKA to rb.getString for its header labels. The class holds
 * only constants and has no behavior. Every field is a compile-time constant, so its string is
 * copied into each caller's class file, and a changed value takes effect there only after that
 * caller is recompiled. A lookup always uses the string value and never the field name, so any
 * text entry must be keyed by the value.
 */
package rs.sydador.esir.middleware.localization;

public class ResourceKey {
    // Invoice
    public static final String TRANSACTION_TYPE = "TRANSACTION_TYPE";
    /**
     * In most fields the value equals the field name, so the name can be used directly as the key
     * in the texts.
     */
    public static final String TRANSACTION_TYPE_SALE = "TRANSACTION_TYPE_SALE";
    public static final String TRANSACTION_TYPE_REFUND = "TRANSACTION_TYPE_REFUND";
    /**
     * Each _EXT key is a separate entry beside its base key, with its own text, so both entries
     * are needed wherever both keys are looked up.
     */
    public static final String TRANSACTION_TYPE_SALE_EXT = "TRANSACTION_TYPE_SALE_EXT";
    public static final String TRANSACTION_TYPE_REFUND_EXT = "TRANSACTION_TYPE_REFUND_EXT";
    public static final String INVOICE_TYPE = "INVOICE_TYPE";
    public static final String INVOICE_TYPE_NORMAL = "INVOICE_TYPE_NORMAL";
    public static final String INVOICE_TYPE_PROFORMA = "INVOICE_TYPE_PROFORMA";
    public static final String INVOICE_TYPE_COPY = "INVOICE_TYPE_COPY";
    public static final String INVOICE_TYPE_TRAINING = "INVOICE_TYPE_TRAINING";
    public static final String INVOICE_TYPE_ADVANCE = "INVOICE_TYPE_ADVANCE";
    public static final String INVOICE_TYPE_NORMAL_EXT = "INVOICE_TYPE_NORMAL_EXT";
    public static final String INVOICE_TYPE_PROFORMA_EXT = "INVOICE_TYPE_PROFORMA_EXT";
    public static final String INVOICE_TYPE_COPY_EXT = "INVOICE_TYPE_COPY_EXT";
    public static final String INVOICE_TYPE_TRAINING_EXT = "INVOICE_TYPE_TRAINING_EXT";
    public static final String INVOICE_TYPE_ADVANCE_EXT = "INVOICE_TYPE_ADVANCE_EXT";
    /**
     * The payment type keys form one group; adding a key here does not create a matching text
     * entry.
     */
    public static final String PAYMENT_TYPE_OTHER = "PAYMENT_TYPE_OTHER";
    public static final String PAYMENT_TYPE_CASH = "PAYMENT_TYPE_CASH";
    public static final String PAYMENT_TYPE_CARD = "PAYMENT_TYPE_CARD";
    public static final String PAYMENT_TYPE_CHECK = "PAYMENT_TYPE_CHECK";
    public static final String PAYMENT_TYPE_WIRE_TRANSFER = "PAYMENT_TYPE_WIRE_TRANSFER";
    public static final String PAYMENT_TYPE_VOUCHER = "PAYMENT_TYPE_VOUCHER";
    public static final String PAYMENT_TYPE_MOBILE_MONEY = "PAYMENT_TYPE_MOBILE_MONEY";
    public static final String FISKALNI_RACUN = "FISKALNI_RACUN";
    public static final String NIJE_FISKALNI_RACUN = "NIJE_FISKALNI_RACUN";
    public static final String PIB = "PIB";
    public static final String PREDUZECE = "PREDUZECE";
    public static final String MESTO_PRODAJE = "MESTO_PRODAJE";
    public static final String ADRESA = "ADRESA";
    public static final String OPSTINA = "OPSTINA";
    public static final String KUPAC = "KUPAC";
    public static final String MESTO_TROSKA_KUPCA = "MESTO_TROSKA_KUPCA";
    public static final String REFERENTNI_DOKUMENT = "REFERENTNI_DOKUMENT";
    public static final String REFERENTNI_DATUM = "REFERENTNI_DATUM";
    /**
     * In ReportXlsx.printHeader, KASIR labels the row holding the cashier argument and KASA labels
     * the row holding configService.settings.posName.
     */
    public static final String KASIR = "KASIR";
    public static final String KASA = "KASA";
    public static final String ESIR_BROJ = "ESIR_BROJ";
    public static final String ESIR_VREME = "ESIR_VREME";
    public static final String ARTIKLI = "ARTIKLI";
    public static final String NAZIV = "NAZIV";
    public static final String CENA = "CENA";
    public static final String SIFRA = "SIFRA";
    public static final String BARKOD = "BARKOD";
    public static final String KOLICINA = "KOLICINA";
    public static final String KOLICINA_DUGACKO = "KOLICINA_DUGACKO";
    public static final String UKUPNO = "UKUPNO";
    public static final String UKUPAN_IZNOS = "UKUPAN_IZNOS";
    public static final String ZA_UPLATU = "ZA_UPLATU";
    public static final String POVRACAJ = "POVRACAJ";

    public static final String OZNAKA = "OZNAKA";
    public static final String IME = "IME";
    public static final String STOPA = "STOPA";
    public static final String OSNOVICA = "OSNOVICA";
    public static final String POREZ = "POREZ";
    public static final String IZNOS = "IZNOS";
    public static final String UKUPAN_IZNOS_POREZA = "UKUPAN_IZNOS_POREZA";
    public static final String PLACENO_AVANSOM ="PLACENO_AVANSOM";

    public static final String AVANS = "AVANS";
    public static final String PDV_NA_AVANS = "PDV_NA_AVANS";
    public static final String PREOSTALO_ZA_PLACANJE = "PREOSTALO_ZA_PLACANJE";
    public static final String POSLEDNJI_AVANSNI_RACUN = "POSLEDNJI_AVANSNI_RACUN";

    public static final String PFR_VREME = "PFR_VREME";
    public static final String PFR_BROJ_RACUNA = "PFR_BROJ_RACUNA";
    public static final String BROJAC_RACUNA = "BROJAC_RACUNA";
    public static final String POTPIS_KUPCA = "POTPIS_KUPCA";
    public static final String KRAJ_FISKALNOG_RACUNA = "KRAJ_FISKALNOG_RACUNA";

    // Summary
    public static final String REPORT_SUMMARY = "REPORT_SUMMARY";
    public static final String REPORT_SUMMARY_BY_DAY = "REPORT_SUMMARY_BY_DAY";
    public static final String REPORT_BY_TAX = "REPORT_BY_TAX";
    public static final String REPORT_BY_ARTICLES = "REPORT_BY_ARTICLES";
    public static final String REPORT_BY_ARTICLES_ADVANCE = "REPORT_BY_ARTICLES_ADVANCE";
    public static final String REPORT_BY_CASHIERS = "REPORT_BY_CASHIERS";
    /**
     * This value is spelled REPORT_TRANSACTIONS, and entries for this key use that spelling.
     */
    public static final String REPORT_TRANSATIONS = "REPORT_TRANSACTIONS";
    public static final String KRAJ_IZVESTAJA = "KRAJ_IZVESTAJA";
    /**
     * In ReportXlsx.printHeader, VREME_IZVESTAJA labels the row holding the time the report is
     * built, and VREME_PRESEKA labels the row holding summary.startOfPeriod for a report without
     * fromDate.
     */
    public static final String VREME_IZVESTAJA = "VREME_IZVESTAJA";
    public static final String VREME_PRESEKA = "VREME_PRESEKA";
    public static final String PROMET = "PROMET";
    public static final String UKUPAN_PROMET = "UKUPAN_PROMET";
    public static final String UKUPAN_POREZ = "UKUPAN_POREZ";
    public static final String UKUPAN_PROMET_BEZ_POREZA = "UKUPAN_PROMET_BEZ_POREZA";
    /**
     * The value here is PROMET_PO_PORESKIM_STOPAMA and not the field name, so code that refers to
     * the field gets the text stored under that value.
     */
    public static final String IZNOS_POREZA_PO_STOPAMA = "PROMET_PO_PORESKIM_STOPAMA";
    public static final String PROMET_PO_OPERATERIMA = "PROMET_PO_OPERATERIMA";
    public static final String PROMET_PO_VRSTAMA_PLACANJA = "PROMET_PO_VRSTAMA_PLACANJA";
    /**
     * Likewise, this field resolves to the key NACIN_PLACANJA.
     */
    public static final String VRSTA_PLACANJA = "NACIN_PLACANJA";
    public static final String ZA_PERIOD = "ZA_PERIOD";
    public static final String ZA_DAN = "ZA_DAN";
    public static final String STANJE_BLAGAJNE = "STANJE_BLAGAJNE";

    public static final String REPORT_BY_TAX_TRANSACTION_TOTAL = "REPORT_BY_TAX_TRANSACTION_TOTAL";
    public static final String REPORT_BY_TAX_TOTAL = "REPORT_BY_TAX_TOTAL";

    public static final String DEFAULT_DISCOUNT_TEXT = "DEFAULT_DISCOUNT_TEXT";
}
