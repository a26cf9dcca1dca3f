/*
 * Supplies Serbian Cyrillic display text for fiscal receipts and reports as a ListResourceBundle,
 * where each string key, such as INVOICE_TYPE_COPY or KRAJ_IZVESTAJA, maps to the label printed
 * for it. The class keeps no state of its own. The Java resource bundle machinery calls
 * getContents, caches the pairs and answers getString lookups from them. Its keys largely match
 * those of the Latin-script Resources_sr_RS bundle, with a few differences in each direction.
 */
package rs.sydador.esir.middleware.localization;

import java.util.ListResourceBundle;

/**
 * ResourceBundle.getBundle finds this class by name: base name Resources plus the suffix for
 * language sr, script Cyrl and country RS. Renaming the class or moving its package therefore
 * breaks lookups for that locale, and getBundle creates the instance through the implicit public
 * no-argument constructor. This bundle does not answer keys that are absent here, such as
 * UKUPAN_POREZ. A lookup for one of them can fall back to a parent in the candidate chain, such as
 * the sr_RS bundle, before MissingResourceException is thrown.
 */
public class Resources_sr_Cyrl_RS extends ListResourceBundle {

    /**
     * ListResourceBundle reads this array on the first lookup and loads it into a map. Each inner
     * pair must therefore be a non-null key followed by a non-null value, and a repeated key would
     * keep only its last value. Every value is a String, so callers can use getString without a
     * ClassCastException.
     */
    @Override
    protected Object[][] getContents() {
        // The _EXT entries are one-letter codes, and different groups reuse the same letters.
        // TRANSACTION_TYPE_SALE_EXT and INVOICE_TYPE_NORMAL_EXT both give П, and
        // TRANSACTION_TYPE_REFUND_EXT and INVOICE_TYPE_PROFORMA_EXT both give Р, so a letter alone
        // does not show which group it came from. DEFAULT_DISCOUNT_TEXT keeps [POPUST] as literal
        // text that the bundle returns unchanged, so inserting the percentage is the caller's job.
        return new Object[][]{
                {"TRANSACTION_TYPE", "Тип трансакције"},
                {"TRANSACTION_TYPE_SALE", "Продаја"},
                {"TRANSACTION_TYPE_REFUND", "Рефундација"},
                {"TRANSACTION_TYPE_SALE_EXT", "П"},
                {"TRANSACTION_TYPE_REFUND_EXT", "Р"},
                {"INVOICE_TYPE", "Тип рачуна"},
                {"INVOICE_TYPE_NORMAL", "Промет"},
                {"INVOICE_TYPE_PROFORMA", "Предрачун"},
                {"INVOICE_TYPE_COPY", "Копија"},
                {"INVOICE_TYPE_TRAINING", "Обука"},
                {"INVOICE_TYPE_ADVANCE", "Аванс"},
                {"INVOICE_TYPE_NORMAL_EXT", "П"},
                {"INVOICE_TYPE_PROFORMA_EXT", "Р"},
                {"INVOICE_TYPE_COPY_EXT", "К"},
                {"INVOICE_TYPE_TRAINING_EXT", "О"},
                {"INVOICE_TYPE_ADVANCE_EXT", "А"},
                {"PAYMENT_TYPE_OTHER", "Друго безготовинско плаћање"},
                {"PAYMENT_TYPE_CASH", "Готовина"},
                {"PAYMENT_TYPE_CARD", "Платна картица"},
                {"PAYMENT_TYPE_CHECK", "Чек"},
                {"PAYMENT_TYPE_WIRE_TRANSFER", "Пренос на рачун"},
                {"PAYMENT_TYPE_VOUCHER", "Ваучер"},
                {"PAYMENT_TYPE_MOBILE_MONEY", "Инстант плаћање"},
                {"FISKALNI_RACUN", "ФИСКАЛНИ РАЧУН"},
                {"NIJE_FISKALNI_RACUN", "ОВО НИЈЕ ФИСКАЛНИ РАЧУН"},
                {"PIB", "ПИБ"},
                {"PREDUZECE", "Предузеће"},
                {"MESTO_PRODAJE", "Место продаје"},
                {"ADRESA", "Адреса"},
                {"OPSTINA", "Општина"},
                {"KUPAC", "ИД купца"},
                {"MESTO_TROSKA_KUPCA", "Опционо поље купца"},
                {"REFERENTNI_DOKUMENT", "Референтни број"},
                {"REFERENTNI_DATUM", "Референтно време"},
                {"KASIR", "Касир"},
                {"KASA", "Каса"},
                {"ESIR_BROJ", "ЕСИР број"},
                {"ESIR_VREME", "ЕСИР време"},
                {"ARTIKLI", "Артикли"},
                {"NAZIV", "Назив"},
                {"CENA", "Цена"},
                {"SIFRA", "Шифра"},
                {"BARKOD", "Баркод"},
                {"KOLICINA", "Кол."},
                {"KOLICINA_DUGACKO", "Количина"},
                {"UKUPNO", "Укупно"},
                {"UKUPAN_IZNOS", "Укупан износ"},
                {"ZA_UPLATU", "За уплату"},
                {"POVRACAJ", "Повраћај"},
                {"OZNAKA", "Ознака"},
                {"IME", "Име"},
                {"STOPA", "Стопа"},
                {"OSNOVICA", "Основица"},
                {"POREZ", "Порез"},
                {"IZNOS", "Износ"},
                {"UKUPAN_IZNOS_POREZA", "Укупан износ пореза"},
                {"AVANS", "Аванс"},
                {"PLACENO_AVANSOM", "Плаћено авансом"},
                {"PDV_NA_AVANS", "ПДВ на аванс"},
                {"POSLEDNJI_AVANSNI_RACUN", "Последњи авансни рачун"},
                {"PREOSTALO_ZA_PLACANJE", "Преостало за плаћање"},
                {"PFR_VREME", "ПФР време"},
                {"PFR_BROJ_RACUNA", "ПФР бр.рач"},
                {"BROJAC_RACUNA", "Бројач рачуна"},
                {"POTPIS_KUPCA", "Потпис купца"},
                {"KRAJ_FISKALNOG_RACUNA", "КРАЈ ФИСКАЛНОГ РАЧУНА"},
                {"REPORT_SUMMARY", "ПРЕСЕК СТАЊА"},
                {"REPORT_SUMMARY_BY_DAY", "ДНЕВНИ ИЗВЕШТАЈ"},
                {"REPORT_BY_TAX", "ИЗВЕШТАЈ ПО ПОРЕСКИМ СТОПАМА"},
                {"REPORT_BY_CASHIERS", "ИЗВЕШТАЈ ПО КАСИРИМА"},
                {"REPORT_BY_ARTICLES", "ИЗВЕШТАЈ ПО АРТИКЛИМА"},
                {"REPORT_BY_ARTICLES_ADVANCE", "ИЗВЕШТАЈ ПО АРТИКЛИМА (АВАНСНО)"},
                {"REPORT_TRANSACTIONS", "ИЗВЕШТАЈ ПО РАЧУНИМА"},
                {"KRAJ_IZVESTAJA", "КРАЈ ИЗВЕШТАЈА"},
                {"VREME_IZVESTAJA", "Време извештаја"},
                {"VREME_PRESEKA", "Време пресека"},
                {"PROMET", "Промет"},
                {"UKUPAN_PROMET", "Укупан промет"},
                {"UKUPAN_PROMET_BEZ_POREZA", "Ук. промет без пореза"},
                {"PROMET_PO_PORESKIM_STOPAMA", "Износ пореза по стопама"},
                {"PROMET_PO_OPERATERIMA", "Промет по касирима"},
                {"PROMET_PO_VRSTAMA_PLACANJA", "Промет по врстама плаћања"},
                {"NACIN_PLACANJA", "Врста плаћања"},
                {"ZA_PERIOD", "За период"},
                {"ZA_DAN", "За дан"},
                {"STANJE_BLAGAJNE", "Стање благајне"},
                {"REPORT_BY_TAX_TRANSACTION_TOTAL", "Укупно по врстама рачуна и пореским стопама:"},
                {"REPORT_BY_TAX_TOTAL", "Укупно по пореским стопама:"},
                {"DEFAULT_DISCOUNT_TEXT", "Остварили сте попуст од [POPUST]% на целокупан износ рачуна."}
        };
    }
}
