/*
 * Supplies Serbian Cyrillic display text for printed fiscal receipts, reports, card-payment slips,
 * application dialogs and invoice-import messages, as a table of key/value string pairs.
 * ResourceBundle.getBundle picks this class when the requested locale has language sr, script Cyrl
 * and country RS, because the standard bundle name joins the base name, language, script and
 * country with underscores. Callers fetch text by key through the inherited ResourceBundle
 * methods, and ListResourceBundle answers them from the table that getContents returns. The class
 * keeps no state of its own besides that table.
 */
package rs.sydador.esir.middleware.localization;

import java.util.ListResourceBundle;

/**
 * The default ResourceBundle.Control creates the bundle by reflection, so this class has to stay
 * public and keep its implicit public no-argument constructor. Adding a constructor that takes
 * arguments, with no no-argument one beside it, would make getBundle skip this class for the
 * sr-Cyrl-RS locale. A key missing here is looked up along the locale's parent chain. If no bundle
 * in that chain has the key, getString throws MissingResourceException, so every key a caller asks
 * for must appear in this table or in a parent bundle.
 */
public class Resources_sr_Cyrl_RS extends ListResourceBundle {

    /**
     * ListResourceBundle calls this method itself when a key is first looked up, copies the rows
     * into an internal lookup map and answers later lookups from that map. Building a new array on
     * each call therefore costs little. A new key or translation takes effect only in bundle
     * instances loaded after the change, since getBundle caches the instances it creates.
     */
    @Override
    protected Object[][] getContents() {
        // Each row must hold exactly two elements: a String key first, then its value. Every value
        // here is a String, so getString works for all keys, while getStringArray would fail with
        // a ClassCastException. Values containing %s or %d are java.util.Formatter patterns, and a
        // translation must keep the same specifiers in the same order. For example, STRANA_A4 has
        // two %d, so "Страна %d од %d" formatted with 2 and 5 gives "Страна 2 од 5". The bracketed
        // [POPUST] marker in DEFAULT_GLOBAL_DISCOUNT_TEXT is not a Formatter specifier and passes
        // through formatting unchanged. The _EXT keys hold one-letter Cyrillic short forms of the
        // matching full type names.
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
                {"REF_DOKUMENT", "Реф. бр"},
                {"REFERENTNI_DATUM", "Референтно време"},
                {"KASIR", "Касир"},
                {"KASA", "Каса"},
                {"ESIR_BROJ", "ЕСИР број"},
                {"ESIR_VREME", "ЕСИР време"},

                {"ARTIKLI", "Артикли"},
                {"NAZIV", "Назив"},
                {"CENA", "Цена"},
                {"SIFRA", "Шифра"},
                {"KATEGORIJA", "Категорија"},
                {"BEZ_KATEGORIJE", "без категорије"},
                {"BARKOD", "Баркод"},
                {"JEDINICA_MERE", "ЈМ"},
                {"KOM", "ком"},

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
                {"REPORT_BY_PAYMENT_TYPES", "ИЗВЕШТАЈ ПО ВРСТАМА ПЛАЋАЊА"},
                {"REPORT_BY_ARTICLES", "ИЗВЕШТАЈ ПО АРТИКЛИМА"},
                {"REPORT_BY_ARTICLES_ADVANCE", "ИЗВЕШТАЈ ПО АРТИКЛИМА (АВАНСНО)"},
                {"REPORT_BY_CATEGORY", "ИЗВЕШТАЈ ПО КАТЕГОРИЈАМА"},
                {"REPORT_TRANSACTIONS", "ИЗВЕШТАЈ ПО РАЧУНИМА"},
                {"REPORT_INVENTORY_ALL", "ЛАГЕР ЛИСТА (СВИ АРТИКЛИ)"},
                {"REPORT_INVENTORY_IN_STOCK", "ЛАГЕР ЛИСТА (НА СТАЊУ)"},
                {"REPORT_ADVANCE_RECEIPTS_OPEN", "ОТВОРЕНИ АВАНСНИ РАЧУНИ"},
                {"REPORT_ADVANCE_RECEIPTS_CLOSED", "ЗАТВОРЕНИ АВАНСНИ РАЧУНИ"},
                {"KRAJ_IZVESTAJA", "КРАЈ ИЗВЕШТАЈА"},
                {"VREME_IZVESTAJA", "Време извештаја"},
                {"VREME_PRESEKA", "Време пресека"},
                {"PROMET", "Промет"},
                {"UKUPAN_PROMET", "Укупан промет"},
                {"UKUPAN_POREZ", "Укупан порез"},
                {"UKUPAN_PROMET_BEZ_POREZA", "Ук. промет без пореза"},
                {"IZNOS_POREZA_PO_STOPAMA", "Износ пореза по стопама"},
                {"PROMET_PO_PORESKIM_STOPAMA", "Износ пореза по стопама"},
                {"PROMET_PO_OPERATERIMA", "Промет по касирима"},
                {"PROMET_PO_VRSTAMA_PLACANJA", "Промет по врстама плаћања"},
                {"VRSTA_PLACANJA", "Врста плаћања"},
                {"NACIN_PLACANJA", "Врста плаћања"},
                {"ZA_PERIOD", "За период"},
                {"ZA_DAN", "За дан"},
                {"STANJE_BLAGAJNE", "Стање благајне"},
                {"REPORT_BY_TAX_TRANSACTION_TOTAL", "Укупно по врстама рачуна и пореским стопама:"},
                {"REPORT_BY_TAX_TOTAL", "Укупно по пореским стопама:"},

                {"DATUM", "Датум"},

                {"DEFAULT_GLOBAL_DISCOUNT_TEXT", "Остварили сте попуст од [POPUST]% на целокупан износ рачуна."},
                {"DEFAULT_ITEM_DISCOUNT_TEXT", "Остварили сте попуст на следеће ставке:"},
                {"DISCOUNT", "Попуст"},
                {"TOTAL_DISCOUNT", "Укупан износ попуста"},

                {"CARD_PAYMENT_DETAILS", "ДЕТАЉИ ПЛАЋАЊА КАРТИЦОМ"},

                {"SYDADOR", "Терон"},
                {"GALEB", "Галеб"},
                {"EFISKAL", "еФискал"},
                {"ESIR", "ЕСИР"},
                {"ERROR", "Грешка"},
                {"START_ERROR",
                        "Проблем приликом покретања ЕСИР-а. Молимо Вас да проверите да други ЕСИР није већ стартован и да покушате поново."},
                {"NO", "Не"},
                {"YES", "Да"},
                {"OK", "У реду"},
                {"READY", "Спреман"},

                {"CONFIRMATION", "Потврда"},
                {"DOCUMENTATION", "Упутство"},
                {"EXIT", "Крај рада"},
                {"EXIT_CONFIRMATION", "Да ли сте сигурни да желите да зауставите %s апликацију?"},
                {"BACKUP", "Направи резервну копија података"},
                {"BACKUP_PREPARING", "Припрема резервне копије података"},
                {"BACKUP_SUCCESS", "Резервна копија података је направљена."},
                {"BACKUP_ERROR", "Грешка током прављења резервне копије података."},
                {"RESTORE_CONFIRMATION", "Да ли сте сигурни да желите да повратите резервне податке из датотеке \"%s\"?"},
                {"RESTORE_PREPARING", "Враћање података из резервне копије"},
                {"RESTORE_SUCCESS", "Подаци су успешно враћени из резервне копије."},
                {"RESTORE_ERROR", "Грешка током враћања података."},
                {"ESIR_STARTED", "ЕСИР је покренут"},
                {"VPFR_MODE", "ВПФР у употреби"},
                {"TIP", "Тип"},
                {"WELCOME", "Добродошли"},
                {"THANK_YOU", "Хвала на посети!"},
                {"ORDER_FOR_KITCHEN", "НАЛОГ ЗА КУХИЊУ"},
                {"ORDER_FOR_BAR", "НАЛОГ ЗА БАР"},
                {"POSITION", "Позиција"},
                {"ORDER_TIME", "Време налога"},

                {"CARD_PAYMENT_DETAILS", "ДЕТАЉИ ПЛАТНЕ ТРАНСАКЦИЈЕ"},
                {"MERCHANT_ID", "Број трговца"},
                {"TERMINAL_ID", "Број терминала"},
                {"BATCH_ID", "Batch (промет)"},
                {"INVOICE_ID", "Број потврде"},
                {"CARD", "Картица"},
                {"RRN", "RRN"},
                {"TRANSACTION_ID", "Број промета"},
                {"APPROVAL_NUMBER", "Број одобрења"},
                {"RESPONSE", "Одговор"},
                {"APPLICATION_ID", "APN"},
                {"AID", "AID"},

                {"CHARGE", "ПРОДАЈА"},
                {"REVERSAL", "СТОРНО"},
                {"REFUND", "РЕФУНДАЦИЈА"},
                {"DECLINED", "ОДБИЈЕНО"},

                {"DATE", "Датум"},
                {"TIME", "Време"},
                {"STRANA_A4", "Страна %d од %d"},

                {"SEF_IMPORT_NO_ARTICLE_ID", "Не садржи шифру артикла"},
                {"SEF_IMPORT_MISSING_UOM", "Непозната јединица мере '%s'"},
                {"SEF_IMPORT_INVALID_UOM", "Јединица мере се разликује (artikl: %s, faktura: %s)"},
        };
    }
}
