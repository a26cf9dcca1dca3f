/*
 * Defines the string keys that name localized texts, as public static final constants with no
 * behaviour or state of their own. Every value is spelled exactly as its field name, with one
 * exception: CARD_PAYMENT_TRANSACTION_DETAILS holds the same text as CARD_PAYMENT_DETAILS. The
 * keys are grouped by topic: transaction, invoice and payment kinds, receipt labels, report titles
 * and totals, application messages, card payment fields and import errors. Because each value is a
 * literal, callers may use these fields as switch labels or compare them by text, so any change to
 * a value changes the key that every caller sees.
 */
package rs.sydador.esir.middleware.localization;

/**
 * Lista svih kljuceva resursa
 */
public class ResourceKey {

    /**
     * These are constant variables, so Java copies their values into each class that uses them;
     * code built against an older value keeps it until that code is rebuilt too. TRANSACTION_TYPE
     * is the base key, followed by one key for sale and one for refund.
     */
    public static final String TRANSACTION_TYPE = "TRANSACTION_TYPE";
    public static final String TRANSACTION_TYPE_SALE = "TRANSACTION_TYPE_SALE";
    public static final String TRANSACTION_TYPE_REFUND = "TRANSACTION_TYPE_REFUND";
    /**
     * The _EXT keys are separate strings from the short sale and refund keys, so a text defined
     * under one form is never found under the other.
     */
    public static final String TRANSACTION_TYPE_SALE_EXT = "TRANSACTION_TYPE_SALE_EXT";
    public static final String TRANSACTION_TYPE_REFUND_EXT = "TRANSACTION_TYPE_REFUND_EXT";
    /**
     * Invoice kinds follow the same layout as transaction kinds: one base key, then five short
     * keys for normal, proforma, copy, training and advance.
     */
    public static final String INVOICE_TYPE = "INVOICE_TYPE";
    public static final String INVOICE_TYPE_NORMAL = "INVOICE_TYPE_NORMAL";
    public static final String INVOICE_TYPE_PROFORMA = "INVOICE_TYPE_PROFORMA";
    public static final String INVOICE_TYPE_COPY = "INVOICE_TYPE_COPY";
    public static final String INVOICE_TYPE_TRAINING = "INVOICE_TYPE_TRAINING";
    public static final String INVOICE_TYPE_ADVANCE = "INVOICE_TYPE_ADVANCE";
    /**
     * The _EXT keys list the five invoice kinds in the same order as the short keys above; keep
     * the two lists parallel when adding a kind.
     */
    public static final String INVOICE_TYPE_NORMAL_EXT = "INVOICE_TYPE_NORMAL_EXT";
    public static final String INVOICE_TYPE_PROFORMA_EXT = "INVOICE_TYPE_PROFORMA_EXT";
    public static final String INVOICE_TYPE_COPY_EXT = "INVOICE_TYPE_COPY_EXT";
    public static final String INVOICE_TYPE_TRAINING_EXT = "INVOICE_TYPE_TRAINING_EXT";
    public static final String INVOICE_TYPE_ADVANCE_EXT = "INVOICE_TYPE_ADVANCE_EXT";
    /**
     * Payment kinds, seven keys in all from other through mobile money; unlike the transaction and
     * invoice groups, this group has no base key and no _EXT form.
     */
    public static final String PAYMENT_TYPE_OTHER = "PAYMENT_TYPE_OTHER";
    public static final String PAYMENT_TYPE_CASH = "PAYMENT_TYPE_CASH";
    public static final String PAYMENT_TYPE_CARD = "PAYMENT_TYPE_CARD";
    public static final String PAYMENT_TYPE_CHECK = "PAYMENT_TYPE_CHECK";
    public static final String PAYMENT_TYPE_WIRE_TRANSFER = "PAYMENT_TYPE_WIRE_TRANSFER";
    public static final String PAYMENT_TYPE_VOUCHER = "PAYMENT_TYPE_VOUCHER";
    public static final String PAYMENT_TYPE_MOBILE_MONEY = "PAYMENT_TYPE_MOBILE_MONEY";
    /**
     * Receipt labels start here and run to KRAJ_FISKALNOG_RACUNA. They are named in Serbian,
     * unlike the English-named groups around them, and their values keep that exact spelling, so a
     * comparison or lookup must use the Serbian text.
     */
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
    public static final String REF_DOKUMENT = "REF_DOKUMENT";
    public static final String REFERENTNI_DATUM = "REFERENTNI_DATUM";
    public static final String KASIR = "KASIR";
    public static final String KASA = "KASA";
    public static final String ESIR_BROJ = "ESIR_BROJ";
    public static final String ESIR_VREME = "ESIR_VREME";
    public static final String ARTIKLI = "ARTIKLI";
    public static final String NAZIV = "NAZIV";
    public static final String CENA = "CENA";
    public static final String SIFRA = "SIFRA";
    public static final String KATEGORIJA = "KATEGORIJA";
    public static final String BEZ_KATEGORIJE = "BEZ_KATEGORIJE";
    public static final String BARKOD = "BARKOD";
    public static final String JEDINICA_MERE = "JEDINICA_MERE";
    public static final String KOM = "KOM";
    public static final String KOLICINA = "KOLICINA";
    /**
     * KOLICINA and KOLICINA_DUGACKO are two distinct keys, so each can carry its own text; neither
     * one stands in for the other here.
     */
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
    public static final String PLACENO_AVANSOM = "PLACENO_AVANSOM";
    public static final String AVANS = "AVANS";
    public static final String PDV_NA_AVANS = "PDV_NA_AVANS";
    public static final String PREOSTALO_ZA_PLACANJE = "PREOSTALO_ZA_PLACANJE";
    public static final String POSLEDNJI_AVANSNI_RACUN = "POSLEDNJI_AVANSNI_RACUN";
    public static final String PFR_VREME = "PFR_VREME";
    public static final String PFR_BROJ_RACUNA = "PFR_BROJ_RACUNA";
    public static final String BROJAC_RACUNA = "BROJAC_RACUNA";
    public static final String POTPIS_KUPCA = "POTPIS_KUPCA";
    public static final String KRAJ_FISKALNOG_RACUNA = "KRAJ_FISKALNOG_RACUNA";
    /**
     * Report keys with the REPORT_ prefix run from here to REPORT_INVENTORY_ALL. Serbian-named
     * keys follow them, and then two more REPORT_BY_TAX_ keys near DATUM.
     */
    public static final String REPORT_SUMMARY = "REPORT_SUMMARY";
    public static final String REPORT_SUMMARY_BY_DAY = "REPORT_SUMMARY_BY_DAY";
    public static final String REPORT_BY_TAX = "REPORT_BY_TAX";
    public static final String REPORT_BY_ARTICLES = "REPORT_BY_ARTICLES";
    public static final String REPORT_BY_ARTICLES_ADVANCE = "REPORT_BY_ARTICLES_ADVANCE";
    public static final String REPORT_BY_CATEGORY = "REPORT_BY_CATEGORY";
    public static final String REPORT_BY_CASHIERS = "REPORT_BY_CASHIERS";
    public static final String REPORT_BY_PAYMENT_TYPES = "REPORT_BY_PAYMENT_TYPES";
    public static final String REPORT_TRANSACTIONS = "REPORT_TRANSACTIONS";
    public static final String REPORT_ADVANCE_RECEIPTS_OPEN = "REPORT_ADVANCE_RECEIPTS_OPEN";
    public static final String REPORT_ADVANCE_RECEIPTS_CLOSED = "REPORT_ADVANCE_RECEIPTS_CLOSED";
    public static final String REPORT_INVENTORY_IN_STOCK = "REPORT_INVENTORY_IN_STOCK";
    public static final String REPORT_INVENTORY_ALL = "REPORT_INVENTORY_ALL";
    public static final String KRAJ_IZVESTAJA = "KRAJ_IZVESTAJA";
    public static final String VREME_IZVESTAJA = "VREME_IZVESTAJA";
    public static final String VREME_PRESEKA = "VREME_PRESEKA";
    public static final String PROMET = "PROMET";
    public static final String UKUPAN_PROMET = "UKUPAN_PROMET";
    public static final String UKUPAN_POREZ = "UKUPAN_POREZ";
    public static final String UKUPAN_PROMET_BEZ_POREZA = "UKUPAN_PROMET_BEZ_POREZA";
    public static final String IZNOS_POREZA_PO_STOPAMA = "IZNOS_POREZA_PO_STOPAMA";
    public static final String PROMET_PO_OPERATERIMA = "PROMET_PO_OPERATERIMA";
    public static final String PROMET_PO_VRSTAMA_PLACANJA = "PROMET_PO_VRSTAMA_PLACANJA";
    public static final String VRSTA_PLACANJA = "VRSTA_PLACANJA";
    public static final String ZA_PERIOD = "ZA_PERIOD";
    public static final String ZA_DAN = "ZA_DAN";
    public static final String STANJE_BLAGAJNE = "STANJE_BLAGAJNE";
    /**
     * These two REPORT_BY_TAX_ keys are separate strings from REPORT_BY_TAX above, so renaming the
     * base key's value leaves them unchanged.
     */
    public static final String REPORT_BY_TAX_TRANSACTION_TOTAL = "REPORT_BY_TAX_TRANSACTION_TOTAL";
    public static final String REPORT_BY_TAX_TOTAL = "REPORT_BY_TAX_TOTAL";
    public static final String DATUM = "DATUM";
    /**
     * The discount keys keep a default text for a global discount separate from one for a single
     * item, and DISCOUNT separate from TOTAL_DISCOUNT.
     */
    public static final String DEFAULT_GLOBAL_DISCOUNT_TEXT = "DEFAULT_GLOBAL_DISCOUNT_TEXT";
    public static final String DEFAULT_ITEM_DISCOUNT_TEXT = "DEFAULT_ITEM_DISCOUNT_TEXT";
    public static final String DISCOUNT = "DISCOUNT";
    public static final String TOTAL_DISCOUNT = "TOTAL_DISCOUNT";
    public static final String CARD_PAYMENT_DETAILS = "CARD_PAYMENT_DETAILS";
    public static final String SYDADOR = "SYDADOR";
    public static final String GALEB = "GALEB";
    public static final String EFISKAL = "EFISKAL";
    public static final String ESIR = "ESIR";
    /**
     * General application messages run from START_ERROR to VPFR_MODE and include the short NO, YES
     * and OK answers.
     */
    public static final String START_ERROR = "START_ERROR";
    public static final String ERROR = "ERROR";
    public static final String NO = "NO";
    public static final String YES = "YES";
    public static final String OK = "OK";
    public static final String READY = "READY";
    public static final String CONFIRMATION = "CONFIRMATION";
    public static final String DOCUMENTATION = "DOCUMENTATION";
    public static final String EXIT = "EXIT";
    public static final String EXIT_CONFIRMATION = "EXIT_CONFIRMATION";
    /**
     * Backup and restore keys form parallel sets for preparing, success and error. Restore adds a
     * confirmation key, while backup has the plain BACKUP key instead.
     */
    public static final String BACKUP = "BACKUP";
    public static final String BACKUP_PREPARING = "BACKUP_PREPARING";
    public static final String BACKUP_SUCCESS = "BACKUP_SUCCESS";
    public static final String BACKUP_ERROR = "BACKUP_ERROR";
    public static final String RESTORE_CONFIRMATION = "RESTORE_CONFIRMATION";
    public static final String RESTORE_PREPARING = "RESTORE_PREPARING";
    public static final String RESTORE_SUCCESS = "RESTORE_SUCCESS";
    public static final String RESTORE_ERROR = "RESTORE_ERROR";
    public static final String ESIR_STARTED = "ESIR_STARTED";
    public static final String VPFR_MODE = "VPFR_MODE";

    /**
     * After the blank line comes a group of seven keys, from TIP to ORDER_TIME, each valued as its
     * own name.
     */
    public static final String TIP = "TIP";
    public static final String WELCOME = "WELCOME";
    public static final String THANK_YOU = "THANK_YOU";
    public static final String ORDER_FOR_KITCHEN = "ORDER_FOR_KITCHEN";
    public static final String ORDER_FOR_BAR = "ORDER_FOR_BAR";
    public static final String POSITION = "POSITION";
    public static final String ORDER_TIME = "ORDER_TIME";

    /**
     * Its value is the text CARD_PAYMENT_DETAILS, the same as the CARD_PAYMENT_DETAILS field
     * above, so both fields name one key. As equal constants they cannot both label cases in one
     * switch, and changing either value would make them name different keys.
     */
    public static final String CARD_PAYMENT_TRANSACTION_DETAILS = "CARD_PAYMENT_DETAILS";
    /**
     * Card payment fields run from MERCHANT_ID to TIME. CHARGE, REVERSAL, REFUND and DECLINED sit
     * among them as their own keys, and REFUND here is a different string from
     * TRANSACTION_TYPE_REFUND.
     */
    public static final String MERCHANT_ID = "MERCHANT_ID";
    public static final String TERMINAL_ID = "TERMINAL_ID";
    public static final String BATCH_ID = "BATCH_ID";
    public static final String INVOICE_ID = "INVOICE_ID";
    public static final String CARD = "CARD";
    public static final String RRN = "RRN";
    public static final String TRANSACTION_ID = "TRANSACTION_ID";
    public static final String APPROVAL_NUMBER = "APPROVAL_NUMBER";
    public static final String RESPONSE = "RESPONSE";
    public static final String APPLICATION_ID = "APPLICATION_ID";
    public static final String AID = "AID";
    public static final String CHARGE = "CHARGE";
    public static final String REVERSAL = "REVERSAL";
    public static final String REFUND = "REFUND";
    public static final String DECLINED = "DECLINED";
    /**
     * DATE and TIME are distinct from the Serbian-named DATUM key above, so the card group and the
     * reports can carry different texts for a date.
     */
    public static final String DATE = "DATE";
    public static final String TIME = "TIME";

    public static final String STRANA_A4 = "STRANA_A4";

    /**
     * The import error keys share the SEF_IMPORT_ prefix: one for a missing article id and two for
     * UOM, one missing and one invalid.
     */
    public static final String SEF_IMPORT_NO_ARTICLE_ID = "SEF_IMPORT_NO_ARTICLE_ID";
    public static final String SEF_IMPORT_MISSING_UOM = "SEF_IMPORT_MISSING_UOM";
    public static final String SEF_IMPORT_INVALID_UOM = "SEF_IMPORT_INVALID_UOM";

}
