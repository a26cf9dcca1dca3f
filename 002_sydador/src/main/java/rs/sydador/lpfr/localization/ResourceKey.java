/*
 * Holds the string keys used to look up localized text, as in rb.getString(ARTIKLI) in the journal
 * classes. Each constant's value is the text of its own name except NOTIFICATION_MENU_PIN, so the
 * resource entry must be named by the value. The keys are grouped by where the text is used:
 * device status, notification menu, transaction, invoice and payment types, receipt labels, local
 * audit and general dialog words.
 */
package rs.sydador.lpfr.localization;

/**
 * The fields are static final String constants with literal values, so Java inlines them into the
 * classes that use them, such as the journals through their static import. After a value changes,
 * those classes must be recompiled or they keep the old key.
 */
public class ResourceKey {

  /**
   * Status keys, one per state. The RUNNING keys come in OFFLINE and ONLINE pairs, each in a plain
   * form, a WARNINGS form and a CRITICALS form.
   */
  public static final String STATUS_SMART_CARD_NOT_PRESENT = "STATUS_SMART_CARD_NOT_PRESENT";
  public static final String STATUS_SMART_CARD_INITIALIZATION = "STATUS_SMART_CARD_INITIALIZATION";
  public static final String STATUS_PIN_REQUIRED = "STATUS_PIN_REQUIRED";
  public static final String STATUS_RUNNING_OFFLINE = "STATUS_RUNNING_OFFLINE";
  public static final String STATUS_RUNNING_ONLINE = "STATUS_RUNNING_ONLINE";
  public static final String STATUS_RUNNING_OFFLINE_WARNINGS = "STATUS_RUNNING_OFFLINE_WARNINGS";
  public static final String STATUS_RUNNING_ONLINE_WARNINGS = "STATUS_RUNNING_ONLINE_WARNINGS";
  public static final String STATUS_RUNNING_OFFLINE_CRITICALS = "STATUS_RUNNING_OFFLINE_CRITICALS";
  public static final String STATUS_RUNNING_ONLINE_CRITICALS = "STATUS_RUNNING_ONLINE_CRITICALS";
  /**
   * The LOCAL_AUDIT status keys cover a medium being present, an audit in progress, and completion
   * with or without errors.
   */
  public static final String STATUS_LOCAL_AUDIT_MEDIUM_PRESENT = "STATUS_LOCAL_AUDIT_MEDIUM_PRESENT";
  public static final String STATUS_LOCAL_AUDIT_IN_PROGRESS = "STATUS_LOCAL_AUDIT_IN_PROGRESS";
  public static final String STATUS_LOCAL_AUDIT_COMPLETED = "STATUS_LOCAL_AUDIT_COMPLETED";
  public static final String STATUS_LOCAL_AUDIT_COMPLETED_WITH_ERRORS = "STATUS_LOCAL_AUDIT_COMPLETED_WITH_ERRORS";

  public static final String NOTIFICATION_MENU_STATUS = "NOTIFICATION_MENU_STATUS";
  public static final String NOTIFICATION_MENU_USER_DOC = "NOTIFICATION_MENU_USER_DOC";
  /**
   * The value is NOTIFICATION_MENU_ENTER_PIN, not the field name, so the resource entry has to use
   * that value.
   */
  public static final String NOTIFICATION_MENU_PIN = "NOTIFICATION_MENU_ENTER_PIN";
  public static final String NOTIFICATION_MENU_SETTINGS = "NOTIFICATION_MENU_SETTINGS";
  public static final String NOTIFICATION_MENU_EXIT = "NOTIFICATION_MENU_EXIT";

  /**
   * Transaction type keys for SALE and REFUND, each with an _EXT partner key.
   */
  public static final String TRANSACTION_TYPE_SALE = "TRANSACTION_TYPE_SALE";
  public static final String TRANSACTION_TYPE_REFUND = "TRANSACTION_TYPE_REFUND";
  public static final String TRANSACTION_TYPE_SALE_EXT = "TRANSACTION_TYPE_SALE_EXT";
  public static final String TRANSACTION_TYPE_REFUND_EXT = "TRANSACTION_TYPE_REFUND_EXT";

  /**
   * Invoice type keys for the five types NORMAL, PROFORMA, COPY, TRAINING and ADVANCE, followed by
   * the same five with _EXT.
   */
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
   * Payment type keys, seven in all, one per payment kind from OTHER to MOBILE_MONEY.
   */
  public static final String PAYMENT_TYPE_OTHER = "PAYMENT_TYPE_OTHER";
  public static final String PAYMENT_TYPE_CASH = "PAYMENT_TYPE_CASH";
  public static final String PAYMENT_TYPE_CARD = "PAYMENT_TYPE_CARD";
  public static final String PAYMENT_TYPE_CHECK = "PAYMENT_TYPE_CHECK";
  public static final String PAYMENT_TYPE_WIRE_TRANSFER = "PAYMENT_TYPE_WIRE_TRANSFER";
  public static final String PAYMENT_TYPE_VOUCHER = "PAYMENT_TYPE_VOUCHER";
  public static final String PAYMENT_TYPE_MOBILE_MONEY = "PAYMENT_TYPE_MOBILE_MONEY";

  /**
   * Receipt and journal labels. The journal classes look up NIJE_FISKALNI_RACUN, ARTIKLI, NAZIV,
   * CENA, KOLICINA, UKUPNO, ZA_UPLATU or UKUPAN_IZNOS, OZNAKA, IME, STOPA, POREZ,
   * UKUPAN_IZNOS_POREZA, PFR_VREME, PFR_BROJ_RACUNA and BROJAC_RACUNA. That code appends ": "
   * itself after each label that is followed by a value.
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
  public static final String ESIR_BROJ = "ESIR_BROJ";
  public static final String ESIR_VREME = "ESIR_VREME";
  public static final String REFERENTNI_DOKUMENT = "REFERENTNI_DOKUMENT";
  public static final String REFERENTNI_DATUM = "REFERENTNI_DATUM";
  public static final String KASIR = "KASIR";
  public static final String ARTIKLI = "ARTIKLI";
  public static final String NAZIV = "NAZIV";
  public static final String CENA = "CENA";
  public static final String KOLICINA = "KOLICINA";
  public static final String UKUPNO = "UKUPNO";
  public static final String UKUPAN_IZNOS = "UKUPAN_IZNOS";
  public static final String ZA_UPLATU = "ZA_UPLATU";
  public static final String POVRACAJ = "POVRACAJ";
  public static final String OZNAKA = "OZNAKA";
  public static final String IME = "IME";
  public static final String STOPA = "STOPA";
  public static final String POREZ = "POREZ";
  public static final String UKUPAN_IZNOS_POREZA = "UKUPAN_IZNOS_POREZA";
  public static final String PFR_VREME = "PFR_VREME";
  public static final String PFR_BROJ_RACUNA = "PFR_BROJ_RACUNA";
  public static final String BROJAC_RACUNA = "BROJAC_RACUNA";
  public static final String KRAJ_FISKALNOG_RACUNA = "KRAJ_FISKALNOG_RACUNA";

  /**
   * Keys for local audit text: a base key plus CONFIRM and DENIED variants.
   */
  public static final String LOCAL_AUDIT = "LOCAL_AUDIT";
  public static final String LOCAL_AUDIT_CONFIRM = "LOCAL_AUDIT_CONFIRM";
  public static final String LOCAL_AUDIT_DENIED = "LOCAL_AUDIT_DENIED";

  /**
   * General keys: dialog answers, names, messages for start, exit, backup and permissions, and the
   * STATUS_PAGE, SVI_RACUNI_ISCITANI and IZNOS_ZA_ISCITAVANJE keys.
   */
  public static final String YES = "YES";
  public static final String NO = "NO";
  public static final String OK = "OK";
  public static final String SYDADOR = "SYDADOR";
  public static final String GALEB = "GALEB";
  public static final String EFISKAL = "EFISKAL";
  public static final String USPESNO = "USPESNO";
  public static final String ERROR = "ERROR";
  public static final String LPFR = "LPFR";
  public static final String ESIR = "ESIR";
  public static final String START_ERROR = "START_ERROR";
  public static final String CONFIRMATION = "CONFIRMATION";
  public static final String EXIT_CONFIRMATION = "EXIT_CONFIRMATION";
  /**
   * Backup keys cover the base text plus the preparing, success and error states.
   */
  public static final String BACKUP = "BACKUP";
  public static final String BACKUP_PREPARING = "BACKUP_PREPARING";
  public static final String BACKUP_SUCCESS = "BACKUP_SUCCESS";
  public static final String BACKUP_ERROR = "BACKUP_ERROR";
  /**
   * Permission keys come as a base pair and a DENIED pair, each with a DETAILS entry, plus a GRANT
   * key.
   */
  public static final String PERMISSIONS = "PERMISSIONS";
  public static final String PERMISSIONS_DETAILS = "PERMISSIONS_DETAILS";
  public static final String PERMISSIONS_DENIED = "PERMISSIONS_DENIED";
  public static final String PERMISSIONS_DENIED_DETAILS = "PERMISSIONS_DENIED_DETAILS";
  public static final String PERMISSIONS_GRANT = "PERMISSIONS_GRANT";
  public static final String PROCEED = "PROCEED";
  public static final String STATUS_PAGE = "STATUS_PAGE";
  public static final String SVI_RACUNI_ISCITANI = "SVI_RACUNI_ISCITANI";
  public static final String IZNOS_ZA_ISCITAVANJE = "IZNOS_ZA_ISCITAVANJE";
}
