/*
 * Supplies the Serbian Cyrillic text for the application's user-visible strings through Java's
 * ResourceBundle mechanism: callers look up a fixed key and get the matching phrase. The keys
 * cover device and local audit status lines, notification menu entries, transaction, invoice and
 * payment type names with one-letter short forms, receipt labels, and backup and permission
 * dialogs. The JDK builds the lookup table from this class on first use and answers later lookups
 * from that cache, so the class keeps no state of its own.
 */
package rs.sydador.lpfr.localization;

import java.util.ListResourceBundle;

/**
 * ResourceBundle.getBundle finds this class by appending the locale's language, script and country
 * to the base name, so the class name must keep exactly this form to be chosen for a Locale such
 * as sr-Cyrl-RS. Loading also needs the implicit public no-argument constructor, so adding a
 * constructor with parameters alone would stop the bundle from loading.
 */
public class Resources_sr_Cyrl_RS extends ListResourceBundle {

    /**
     * ListResourceBundle calls this once, on the first lookup, and copies the pairs into a hash
     * map, so a key listed twice keeps its later value. A null key or a null value makes that load
     * throw NullPointerException.
     */
    @Override
    protected Object[][] getContents(){
        // Each row is a String key followed by its value. The _EXT entries hold one-letter short
        // forms of the full names under the same key without the suffix. The PERMISSIONS_DETAILS
        // and PERMISSIONS_DENIED_DETAILS values contain one %s placeholder, which String.format
        // fills from a single argument; printed without formatting, the %s would show literally. A
        // key absent from this array is looked up in the parent bundle, and getString throws
        // MissingResourceException if no bundle in the chain has it.
        return new Object[][]{

            {"STATUS_SMART_CARD_NOT_PRESENT","Безбедносни елемент није присутан"},
            {"STATUS_SMART_CARD_INITIALIZATION","Иницијализација безбедносног елемента"},
            {"STATUS_PIN_REQUIRED","Неопходан унос ПИН-а"},
            {"STATUS_RUNNING_OFFLINE","Спреман (без интернет конекције)"},
            {"STATUS_RUNNING_ONLINE","Спреман"},
            {"STATUS_RUNNING_OFFLINE_WARNINGS","Спреман (без интернет конекције) - Постоје упозорења, проверите статус"},
            {"STATUS_RUNNING_ONLINE_WARNINGS","Спреман - Постоје упозорења, проверите статус"},
            {"STATUS_RUNNING_OFFLINE_CRITICALS","Спреман (без интернет конекције), фискализација није могућа због критичних упозорења"},
            {"STATUS_RUNNING_ONLINE_CRITICALS","Спреман, фискализација није могућа због критичних упозорења"},
            {"STATUS_LOCAL_AUDIT_MEDIUM_PRESENT","Спољни диск је присутан"},
            {"STATUS_LOCAL_AUDIT_IN_PROGRESS","Локално ишчитавање је у току"},
            {"STATUS_LOCAL_AUDIT_COMPLETED","Локално ишчитавање завршено, можете уклонити спољни диск"},
            {"STATUS_LOCAL_AUDIT_COMPLETED_WITH_ERRORS","Грешка се десила током локалног ишчитавања, молимо Вас да покушате поново"},

            {"NOTIFICATION_MENU_ENTER_PIN","Унос ПИН-а"},
            {"NOTIFICATION_MENU_STATUS","Статус"},
            {"NOTIFICATION_MENU_USER_DOC","Упутство"},
            {"NOTIFICATION_MENU_SETTINGS","Подешавања"},
            {"NOTIFICATION_MENU_EXIT","Крај рада"},

            {"TRANSACTION_TYPE_SALE","Продаја"},
            {"TRANSACTION_TYPE_REFUND","Рефундација"},
            {"TRANSACTION_TYPE_SALE_EXT","П"},
            {"TRANSACTION_TYPE_REFUND_EXT","Р"},

            {"INVOICE_TYPE_NORMAL","Промет"},
            {"INVOICE_TYPE_PROFORMA","Предрачун"},
            {"INVOICE_TYPE_COPY","Копија"},
            {"INVOICE_TYPE_TRAINING","Обука"},
            {"INVOICE_TYPE_ADVANCE","Аванс"},
            {"INVOICE_TYPE_NORMAL_EXT","П"},
            {"INVOICE_TYPE_PROFORMA_EXT","Р"},
            {"INVOICE_TYPE_COPY_EXT","К"},
            {"INVOICE_TYPE_TRAINING_EXT","О"},
            {"INVOICE_TYPE_ADVANCE_EXT","А"},

            {"PAYMENT_TYPE_OTHER","Друго безготовинско плаћање"},
            {"PAYMENT_TYPE_CASH","Готовина"},
            {"PAYMENT_TYPE_CARD","Платна картица"},
            {"PAYMENT_TYPE_CHECK","Чек"},
            {"PAYMENT_TYPE_WIRE_TRANSFER","Пренос на рачун"},
            {"PAYMENT_TYPE_VOUCHER","Ваучер"},
            {"PAYMENT_TYPE_MOBILE_MONEY","Инстант плаћање"},

            {"FISKALNI_RACUN","ФИСКАЛНИ РАЧУН"},
            {"NIJE_FISKALNI_RACUN","ОВО НИЈЕ ФИСКАЛНИ РАЧУН"},
            {"PIB","ПИБ"},
            {"PREDUZECE","Предузеће"},
            {"MESTO_PRODAJE","Место продаје"},
            {"ADRESA","Адреса"},
            {"OPSTINA","Општина"},
            {"KUPAC","ИД купца"},
            {"MESTO_TROSKA_KUPCA","Опционо поље купца"},
            {"ESIR_BROJ","ЕСИР број"},
            {"ESIR_VREME","ЕСИР време"},
            {"REFERENTNI_DOKUMENT","Референтни број"},
            {"REFERENTNI_DATUM","Референтно време"},
            {"KASIR","Касир"},
            {"ARTIKLI","Артикли"},
            {"NAZIV","Назив"},
            {"CENA","Цена"},
            {"KOLICINA","Кол."},
            {"UKUPNO","Укупно"},
            {"UKUPAN_IZNOS","Укупан износ"},
            {"ZA_UPLATU","За уплату"},
            {"POVRACAJ","Повраћај"},
            {"OZNAKA","Ознака"},
            {"IME","Име"},
            {"STOPA","Стопа"},
            {"POREZ","Порез"},
            {"UKUPAN_IZNOS_POREZA","Укупан износ пореза"},
            {"PFR_VREME","ПФР време"},
            {"PFR_BROJ_RACUNA","ПФР бр.рач"},
            {"BROJAC_RACUNA","Бројач рачуна"},
            {"KRAJ_FISKALNOG_RACUNA","КРАЈ ФИСКАЛНОГ РАЧУНА"},

            {"LOCAL_AUDIT","Локално ишчитавање података"},
            {"LOCAL_AUDIT_CONFIRM","Да ли желите да пребаците податке на спољни диск за потребе локалног ишчитавања?"},
            {"LOCAL_AUDIT_DENIED","Приступ спољном диску није одобрен. Локално ишчитавање није обављено."},

            {"YES", "Да"},
            {"NO", "Не"},
            {"OK", "У реду"},
            {"SYDADOR", "Алфа"},
            {"GALEB", "Бета"},
            {"EFISKAL", "Гама"},
            {"USPESNO", "Успешно"},
            {"ERROR", "Грешка"},
            {"LPFR", "ЛПФР"},
            {"ESIR", "ЕСИР"},
            {"CONFIRMATION", "Потврда"},
            {"START_ERROR", "Проблем приликом покретања ЛПФР-а. Молимо Вас да проверите да други ЛПФР није већ стартован и да покушате поново."},
            {"BACKUP", "Направи резервну копија података"},
            {"BACKUP_PREPARING", "Припрема резервне копије података"},
            {"BACKUP_SUCCESS", "Резервна копија података је направљена."},
            {"BACKUP_ERROR", "Грешка током прављења резервне копије података."},

            {"PERMISSIONS", "Неопходна додатна права"},
            {"PERMISSIONS_DETAILS",
                    "Да би сте могли да користите све функционалности %s ЛПФР апликације неопходно је да дозволите додатна права " +
                    "на следећем екрану."},
            {"PERMISSIONS_DENIED", "Неопходна права нису дозвољена"},
            {"PERMISSIONS_DENIED_DETAILS",
                    "Нисте дозволили %s ЛПФР апликацији додатна права, неке функционалности апликације неће бити доступне. " +
                            "Да ли желите да доделите додатна права или да наставите са ограниченим функционалностима?"},
            {"PERMISSIONS_GRANT", "Додели права"},
            {"PROCEED", "Настави даље"},

            {"STATUS_PAGE", "Детаљне информације"},
            {"SVI_RACUNI_ISCITANI", "сви рачуни су ишчитани"},
            {"IZNOS_ZA_ISCITAVANJE", "за ишчитавање"},

        };
    }

}
