/*
 * Supplies the Russian text for receipts, reports, card-payment slips, backup and restore dialogs
 * and import messages as pairs of a fixed key and a display string. Java's ResourceBundle lookup
 * picks this class when asked for base name rs.sydador.esir.middleware.localization.Resources with
 * locale ru_RU, and callers then fetch each string by its key. The only state is the constant
 * table built by getContents, which the bundle turns into a lookup map on first use and then only
 * reads.
 */
package rs.sydador.esir.middleware.localization;

import java.util.ListResourceBundle;

/**
 * The suffix _ru_RU on the class name is what getBundle matches against the locale, so renaming
 * the class breaks the lookup. With the default loading rules the class also has to stay public
 * with a no-argument constructor, because getBundle creates it by reflection. A key missing here
 * is looked up in the parent bundles of the candidate chain, Resources_ru and then Resources, if
 * they exist. If no bundle has the key, getString throws MissingResourceException.
 */
public class Resources_ru_RU extends ListResourceBundle {

	/**
	 * ListResourceBundle calls this method once, on the first key lookup, and copies the rows into
	 * a hash map. A later row with the same key therefore replaces an earlier one:
	 * CARD_PAYMENT_DETAILS appears twice with identical text, so lookups return that text either
	 * way. A null key or null value in any row makes loading fail with NullPointerException.
	 */
	@Override
	protected Object[][] getContents() {
		// Each row is a two-element array holding the key and then its value. Values containing %s
		// or %d are java.util.Formatter patterns meant to be filled with String.format: STRANA_A4
		// formatted with 2 and 5 becomes "Страница 2 из 5", and EXIT_CONFIRMATION and
		// RESTORE_CONFIRMATION each take one string argument. The bracketed [POPUST] in
		// DEFAULT_GLOBAL_DISCOUNT_TEXT is not a Formatter specifier, so filling it in takes a
		// separate text replacement. Keys ending in _EXT hold single Latin letters rather than
		// Russian words. The transaction codes P and R reuse the letters of the normal and
		// proforma invoice codes, so a letter on its own does not show which group it belongs to.
		return new Object[][] {

				{ "TRANSACTION_TYPE", "Тип транзакции" },
				{ "TRANSACTION_TYPE_SALE", "Продажа" },
				{ "TRANSACTION_TYPE_REFUND", "Возврат" },
				{ "TRANSACTION_TYPE_SALE_EXT", "P" },
				{ "TRANSACTION_TYPE_REFUND_EXT", "R" },
				
				{ "INVOICE_TYPE", "Тип счета" },
				{ "INVOICE_TYPE_NORMAL", "Обычный" },
				{ "INVOICE_TYPE_PROFORMA", "Проформа" },
				{ "INVOICE_TYPE_COPY", "Копия" },
				{ "INVOICE_TYPE_TRAINING", "Обучение" },
				{ "INVOICE_TYPE_ADVANCE", "Аванс" },
				{ "INVOICE_TYPE_NORMAL_EXT", "P" },
				{ "INVOICE_TYPE_PROFORMA_EXT", "R" },
				{ "INVOICE_TYPE_COPY_EXT", "K" },
				{ "INVOICE_TYPE_TRAINING_EXT", "O" },
				{ "INVOICE_TYPE_ADVANCE_EXT", "A" },
				
				{ "PAYMENT_TYPE_OTHER", "Другое" },
				{ "PAYMENT_TYPE_CASH", "Наличные" },
				{ "PAYMENT_TYPE_CARD", "Карта" },
				{ "PAYMENT_TYPE_CHECK", "Чек" },
				{ "PAYMENT_TYPE_WIRE_TRANSFER", "Банковский перевод" },
				{ "PAYMENT_TYPE_VOUCHER", "Ваучер" },
				{ "PAYMENT_TYPE_MOBILE_MONEY", "Мобильные деньги" },
				
				
				{ "FISKALNI_RACUN", "ФИСКАЛЬНЫЙ ЧЕК" },
				{ "NIJE_FISKALNI_RACUN", "ЭТО НЕ ФИСКАЛЬНЫЙ ЧЕК" },
				{ "PIB", "ИНН компании" },
				{ "PREDUZECE", "Компания" },
				{ "MESTO_PRODAJE", "Магазин" },
				{ "ADRESA", "Адрес" },
				{ "OPSTINA", "Муниципалитет" },
				{ "KUPAC", "ИНН покупателя" },
				{ "MESTO_TROSKA_KUPCA", "Код затрат покупателя" },
				{ "REFERENTNI_DOKUMENT", "Справочный номер" },
				{ "REF_DOKUMENT", "Справ. номер" },
				{ "REFERENTNI_DATUM", "Справочное время" },
				{ "KASIR", "Кассир" },
				{ "KASA", "POS" },
				{ "ESIR_BROJ", "ID POS" },
				{ "ESIR_VREME", "Время POS" },
				{ "ARTIKLI", "Товар" },
				{ "NAZIV", "Название" },
				{ "CENA", "Цена" },
				{ "SIFRA", "Код" },
				{ "KATEGORIJA", "Категория" },
				{ "BEZ_KATEGORIJE", "без категории" },
				{ "BARKOD", "Штрих-код" },
				{ "JEDINICA_MERE", "Единица измерения" },
				{ "KOM", "шт" },
				{ "KOLICINA", "Кол." },
				{ "KOLICINA_DUGACKO", "Количество" },
				{ "UKUPNO", "Итого" },
				{ "UKUPAN_IZNOS", "Общая сумма" },
				{ "ZA_UPLATU", "К оплате" },
				{ "POVRACAJ", "Сдача" },
				{ "OZNAKA", "Метка" },
				{ "IME", "Имя" },
				{ "STOPA", "Налог" },
				{ "OSNOVICA", "Чистая сумма" },
				{ "POREZ", "Сумма налога" },
				{ "IZNOS", "Сумма" },
				{ "UKUPAN_IZNOS_POREZA", "Общая сумма налога" },
				{ "AVANS", "Аванс" },
				{ "PLACENO_AVANSOM", "Оплачено авансом" },
				{ "PDV_NA_AVANS", "НДС на авансовый платеж" },
				{ "POSLEDNJI_AVANSNI_RACUN", "Последний авансовый чек" },
				{ "PREOSTALO_ZA_PLACANJE", "Осталось оплатить" },
				{ "PFR_VREME", "Время SDC" },
				{ "PFR_BROJ_RACUNA", "Номер счета SDC" },
				{ "BROJAC_RACUNA", "Счетчик счетов" },
				{ "POTPIS_KUPCA", "Подпись" },
				{ "KRAJ_FISKALNOG_RACUNA", "КОНЕЦ ФИСКАЛЬНОГО ЧЕКА" },
				
				{ "REPORT_SUMMARY", "СВОДКА" },
				{ "REPORT_SUMMARY_BY_DAY", "ЕЖЕДНЕВНЫЙ ОТЧЕТ" },
				{ "REPORT_BY_TAX", "ПРОДАЖИ ПО НАЛОГОВЫМ СТАВКАМ" },
				{ "REPORT_BY_CASHIERS", "ПРОДАЖИ ПО КАССИРАМ" },
				{ "REPORT_BY_ARTICLES", "ПРОДАЖИ ПО ТОВАРАМ" },
				{ "REPORT_BY_ARTICLES_ADVANCE", "ПРОДАЖИ ПО ТОВАРАМ (АВАНС)" },
				{ "REPORT_BY_CATEGORY", "ПРОДАЖИ ПО КАТЕГОРИЯМ" },
				{ "REPORT_TRANSACTIONS", "ОТЧЕТ ПО ЧЕКАМ" },
				{ "REPORT_INVENTORY_ALL", "ИНВЕНТАРИЗАЦИЯ (ВСЕ ТОВАРЫ)" },
				{ "REPORT_INVENTORY_IN_STOCK", "ИНВЕНТАРИЗАЦИЯ (НА СКЛАДЕ)" },
				{ "REPORT_ADVANCE_RECEIPTS_OPEN", "ОТКРЫТЫЕ АВАНСОВЫЕ ЧЕКИ" },
				{ "REPORT_ADVANCE_RECEIPTS_CLOSED", "ЗАКРЫТЫЕ АВАНСОВЫЕ ЧЕКИ" },
				{ "KRAJ_IZVESTAJA", "КОНЕЦ ОТЧЕТА" },
				{ "VREME_IZVESTAJA", "Время отчета" },
				{ "VREME_PRESEKA", "Время начала" },
				{ "PROMET", "Сумма" },
				{ "UKUPAN_PROMET", "Общая сумма" },
				{ "UKUPAN_POREZ", "Общий налог" },
				{ "UKUPAN_PROMET_BEZ_POREZA", "Общая сумма без налога" },
				{ "IZNOS_POREZA_PO_STOPAMA", "Сумма налога по ставкам" },
				{ "PROMET_PO_PORESKIM_STOPAMA", "Сумма налога по ставкам" },
				{ "PROMET_PO_OPERATERIMA", "Сумма по кассирам" },
				{ "PROMET_PO_VRSTAMA_PLACANJA", "Сумма по типам оплаты" },
				{ "VRSTA_PLACANJA", "Тип оплаты" },
				{ "NACIN_PLACANJA", "Тип оплаты" },
				{ "ZA_PERIOD", "За период" },
				{ "ZA_DAN", "За день" },
				{ "STANJE_BLAGAJNE", "Баланс POS" },
				{ "REPORT_BY_TAX_TRANSACTION_TOTAL", "Итого по типу транзакции и налоговым ставкам:" },
				{ "REPORT_BY_TAX_TOTAL", "Итого по налоговым ставкам:" },

				{ "DEFAULT_GLOBAL_DISCOUNT_TEXT", "Применена скидка [POPUST]%." },
				{ "DEFAULT_ITEM_DISCOUNT_TEXT", "Список товаров с скидкой:" },
				{ "DISCOUNT", "Скидка" },
				{ "TOTAL_DISCOUNT", "Общая сумма скидки" },

				{ "CARD_PAYMENT_DETAILS", "ДЕТАЛИ ТРАНЗАКЦИИ ПО ПЛАТЕЖНОЙ КАРТЕ" },
				{ "SYDADOR", "Терон" },
				{ "GALEB", "Галеб" },
				{ "EFISKAL", "еФискал" },
				{ "ESIR", "POS" },
				{ "ERROR", "Ошибка" },
				{ "START_ERROR", "Ошибка при запуске приложения. Пожалуйста, убедитесь, что не запущен другой экземпляр того же приложения, и попробуйте снова." },
				{ "NO", "Нет" },
				{ "YES", "Да" },
				{ "OK", "ОК" },
				{ "READY", "Готово" },
				{ "CONFIRMATION", "Подтверждение" },
				{ "DOCUMENTATION", "Документация" },
				{ "EXIT", "Выход" },
				{ "EXIT_CONFIRMATION", "Вы уверены, что хотите остановить приложение %s?" },
				{ "BACKUP", "Резервное копирование" },
				{ "BACKUP_PREPARING", "Подготовка резервной копии" },
				{ "BACKUP_SUCCESS", "Файл резервной копии успешно создан." },
				{ "BACKUP_ERROR", "Произошла ошибка при подготовке файла резервной копии." },
				{ "RESTORE_CONFIRMATION", "Вы уверены, что хотите восстановить данные из файла резервной копии \"%s\"?" },
				{ "RESTORE_PREPARING", "Восстановление данных из файла резервной копии" },
				{ "RESTORE_SUCCESS", "Восстановление успешно завершено." },
				{ "RESTORE_ERROR", "Произошла ошибка при восстановлении данных из файла резервной копии." },
				
				{ "ESIR_STARTED", "POS запущен" },
				{ "VPFR_MODE", "Используется VSDC" },
				{ "TIP", "Тип" },
				{ "WELCOME", "Добро пожаловать" },
				{ "THANK_YOU", "Спасибо!" },
				{ "ORDER_FOR_KITCHEN", "ЗАКАЗ ДЛЯ КУХНИ" },
				{ "ORDER_FOR_BAR", "ЗАКАЗ ДЛЯ БАРА" },
				{ "POSITION", "Позиция" },
				{ "ORDER_TIME", "Время заказа" },
				
				{ "CARD_PAYMENT_DETAILS", "ДЕТАЛИ ТРАНЗАКЦИИ ПО ПЛАТЕЖНОЙ КАРТЕ" },
				{ "MERCHANT_ID", "ID продавца" },
				{ "TERMINAL_ID", "ID терминала" },
				{ "BATCH_ID", "Пакет" },
				{ "INVOICE_ID", "ID утверждения" },
				{ "CARD", "Карта" },
				{ "RRN", "RRN" },
				{ "TRANSACTION_ID", "ID транзакции" },
				{ "APPROVAL_NUMBER", "Номер утверждения" },
				{ "RESPONSE", "Ответ" },
				{ "APPLICATION_ID", "APN" },
				{ "AID", "AID" },
				{ "CHARGE", "ПРОДАЖА" },
				{ "REVERSAL", "АННУЛИРОВАНИЕ" },
				{ "REFUND", "ВОЗВРАТ" },
				{ "DECLINED", "ОТКЛОНЕНО" },
				{ "DATE", "Дата" },
				{ "TIME", "Время" },
				{ "STRANA_A4", "Страница %d из %d" },
				
				{ "SEF_IMPORT_NO_ARTICLE_ID", "Не содержит идентификатор статьи" },
				{ "SEF_IMPORT_MISSING_UOM", "Неизвестная единица измерения '%s'" },
				{ "SEF_IMPORT_INVALID_UOM", "Единица измерения отличается (статья: %s, счет: %s)" }
		};
	}
}
