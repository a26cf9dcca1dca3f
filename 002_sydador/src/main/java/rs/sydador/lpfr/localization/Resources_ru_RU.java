/*
 * Supplies the Russian (ru_RU) display text for the application as a Java resource bundle. It maps
 * fixed string keys to labels for status messages, menu entries, transaction, invoice and payment
 * types, receipt preview captions, and the local audit, backup and permission dialogs.
 * ResourceBundle.getBundle finds the class from the locale suffix in its name, calls getContents
 * to build a key lookup, and answers getString or getObject from that lookup. A key missing here
 * is searched for in parent bundles, and if none has it, getString throws
 * MissingResourceException.
 */
package rs.sydador.lpfr.localization;

import java.util.ListResourceBundle;

/**
 * The class name must stay exactly the base name plus the _ru_RU suffix, and the class must keep a
 * public no-argument constructor (here the implicit one). ResourceBundle.getBundle finds and
 * instantiates it reflectively by that naming convention. Renaming the class or moving the package
 * makes lookups for this locale fall back to another bundle.
 */
public class Resources_ru_RU extends ListResourceBundle {

    /**
     * ListResourceBundle calls this itself, not application code, the first time a key is
     * requested. It copies the returned pairs into an internal map that serves every later lookup,
     * so the array is built once per bundle instance.
     */
    @Override
    protected Object[][] getContents() {
        // Each inner array is one {key, value} pair, and keys are matched case-sensitively. A null
        // key or value makes building the lookup throw NullPointerException, and a repeated key
        // would let the later pair replace the earlier one. Keys ending in _EXT hold one-letter
        // codes rather than full labels. The values of EXIT_CONFIRMATION, PERMISSIONS_DETAILS and
        // PERMISSIONS_DENIED_DETAILS each contain one %s, so String.format(value, name) puts name
        // in its place, and calling it without an argument throws MissingFormatArgumentException.
        // The trailing comma after the last pair is legal and adds no element.
        return new Object[][] {

                // Status Page
                {"STATUS_SMART_CARD_NOT_PRESENT", "Защищенный элемент отсутствует"},
                {"STATUS_SMART_CARD_INITIALIZATION", "Инициализация защищенного элемента"},
                {"STATUS_PIN_REQUIRED", "Требуется PIN"},
                {"STATUS_RUNNING_OFFLINE", "Готово (нет подключения к Интернету)"},
                {"STATUS_RUNNING_ONLINE", "Готово"},
                {"STATUS_RUNNING_OFFLINE_WARNINGS", "Готово (нет подключения к Интернету) - Есть предупреждения, проверьте статус"},
                {"STATUS_RUNNING_ONLINE_WARNINGS", "Готово - Есть предупреждения, проверьте статус"},
                {"STATUS_RUNNING_OFFLINE_CRITICALS", "Готово (нет подключения к Интернету), фискализация отключена из-за критических ошибок"},
                {"STATUS_RUNNING_ONLINE_CRITICALS", "Готово, фискализация отключена из-за критических ошибок"},
                {"STATUS_LOCAL_AUDIT_MEDIUM_PRESENT", "Обнаружено внешнее хранилище"},
                {"STATUS_LOCAL_AUDIT_IN_PROGRESS", "Локальный аудит выполняется"},
                {"STATUS_LOCAL_AUDIT_COMPLETED", "Локальный аудит завершен"},
                {"STATUS_LOCAL_AUDIT_COMPLETED_WITH_ERRORS", "Произошла ошибка во время локального аудита, попробуйте снова"},

                // Notification Menu
                {"NOTIFICATION_MENU_ENTER_PIN", "Введите PIN"},
                {"NOTIFICATION_MENU_STATUS", "Статус"},
                {"NOTIFICATION_MENU_USER_DOC", "Документация"},
                {"NOTIFICATION_MENU_SETTINGS", "Настройки"},
                {"NOTIFICATION_MENU_EXIT", "Выход"},

                // LPFR transaction types
                {"TRANSACTION_TYPE_SALE", "Продажа"},
                {"TRANSACTION_TYPE_REFUND", "Возврат"},
                {"TRANSACTION_TYPE_SALE_EXT", "P"},
                {"TRANSACTION_TYPE_REFUND_EXT", "R"},

                // LPFR invoice types
                {"INVOICE_TYPE_NORMAL", "Обычный"},
                {"INVOICE_TYPE_PROFORMA", "Проформа"},
                {"INVOICE_TYPE_COPY", "Копия"},
                {"INVOICE_TYPE_TRAINING", "Обучение"},
                {"INVOICE_TYPE_ADVANCE", "Аванс"},
                {"INVOICE_TYPE_NORMAL_EXT", "P"},
                {"INVOICE_TYPE_PROFORMA_EXT", "R"},
                {"INVOICE_TYPE_COPY_EXT", "K"},
                {"INVOICE_TYPE_TRAINING_EXT", "O"},
                {"INVOICE_TYPE_ADVANCE_EXT", "A"},

                // LPFR payment types
                {"PAYMENT_TYPE_OTHER", "Другое"},
                {"PAYMENT_TYPE_CASH", "Наличные"},
                {"PAYMENT_TYPE_CARD", "Карта"},
                {"PAYMENT_TYPE_CHECK", "Чек"},
                {"PAYMENT_TYPE_WIRE_TRANSFER", "Банковский перевод"},
                {"PAYMENT_TYPE_VOUCHER", "Ваучер"},
                {"PAYMENT_TYPE_MOBILE_MONEY", "Мобильные деньги"},

                // Print Preview
                {"FISKALNI_RACUN", "ФИСКАЛЬНЫЙ ЧЕК"},
                {"NIJE_FISKALNI_RACUN", "ЭТО НЕ ФИСКАЛЬНЫЙ ЧЕК"},
                {"PIB", "ИНН компании"},
                {"PREDUZECE", "Компания"},
                {"MESTO_PRODAJE", "Магазин"},
                {"ADRESA", "Адрес"},
                {"OPSTINA", "Муниципалитет"},
                {"KUPAC", "ИНН покупателя"},
                {"MESTO_TROSKA_KUPCA", "Код затрат покупателя"},
                {"ESIR_BROJ", "ID POS"},
                {"ESIR_VREME", "Время POS"},
                {"REFERENTNI_DOKUMENT", "Референсный номер"},
                {"REFERENTNI_DATUM", "Референсное время"},
                {"KASIR", "Кассир"},
                {"ARTIKLI", "Товар"},
                {"NAZIV", "Наименование"},
                {"CENA", "Цена"},
                {"KOLICINA", "Кол-во"},
                {"UKUPNO", "Итого"},
                {"UKUPAN_IZNOS", "Общая сумма"},
                {"ZA_UPLATU", "К оплате"},
                {"POVRACAJ", "Сдача"},
                {"OZNAKA", "Метка"},
                {"IME", "Имя"},
                {"STOPA", "Налог"},
                {"POREZ", "Сумма налога"},
                {"UKUPAN_IZNOS_POREZA", "Общая сумма налога"},
                {"PFR_VREME", "Время SDC"},
                {"PFR_BROJ_RACUNA", "Номер счета SDC"},
                {"BROJAC_RACUNA", "Счетчик счетов"},
                {"KRAJ_FISKALNOG_RACUNA", "КОНЕЦ ФИСКАЛЬНОГО ЧЕКА"},

                // Local Audit Details
                {"LOCAL_AUDIT", "Локальный аудит"},
                {"LOCAL_AUDIT_CONFIRM", "Вы уверены, что хотите перенести данные на внешнее хранилище для выполнения локального аудита?"},
                {"LOCAL_AUDIT_DENIED", "Доступ к внешнему хранилищу запрещен. Локальный аудит не выполнен."},

                // Generics
                {"YES", "Да"},
                {"NO", "Нет"},
                {"OK", "OK"},
                {"SYDADOR", "Альфатек"},
                {"GALEB", "Бетасофт"},
                {"EFISKAL", "eЧекер"},
                {"USPESNO", "Успешно"},
                {"ERROR", "Ошибка"},
                {"LPFR", "ЛПФР"},
                {"ESIR", "ЕСИР"},
                {"CONFIRMATION", "Подтверждение"},

                // Launch Errors
                {"START_ERROR", "Произошла ошибка при запуске приложения. Убедитесь, что другая копия приложения не запущена, и попробуйте снова."},
                {"EXIT_CONFIRMATION", "Вы уверены, что хотите остановить приложение %s?"},

                // Backup
                {"BACKUP", "Резервное копирование"},
                {"BACKUP_PREPARING", "Резервное копирование в процессе"},
                {"BACKUP_SUCCESS", "Резервная копия успешно создана."},
                {"BACKUP_ERROR", "Произошла ошибка при создании резервной копии."},

                // Permissions Dialog
                {"PERMISSIONS", "Необходимы дополнительные разрешения"},
                {"PERMISSIONS_DETAILS", "Для использования всех функций приложения %s LPFR, пожалуйста, разрешите дополнительные разрешения на следующем экране."},
                {"PERMISSIONS_DENIED", "Дополнительные разрешения для приложения отклонены"},
                {"PERMISSIONS_DENIED_DETAILS", "Вы отклонили дополнительные разрешения для приложения %s LPFR, некоторые функции будут отключены. Хотите предоставить разрешения или продолжить с ограниченными функциями?"},
                {"PERMISSIONS_GRANT", "Предоставить разрешения"},
                {"PROCEED", "Продолжить"},

                // UI
                {"STATUS_PAGE", "Страница статуса"},

                {"IZNOS_ZA_ISCITAVANJE", "Для аудита"},


        };
    }

}
