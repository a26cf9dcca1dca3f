/*
 * Supplies the Serbian text for the localization keys used by status messages, the notification
 * menu, fiscal receipt labels, local audit, backup, permission and alert dialogs. The class is a
 * ListResourceBundle, so callers do not invoke it directly. ResourceBundle.getBundle selects it
 * for the sr_RS locale, builds a key table from getContents and then serves lookups by key from
 * that table. Key names are shared with the zh_CN bundle, so the same key yields the matching text
 * in whichever locale is resolved.
 */
package rs.sydador.lpfr.localization;

import java.util.ListResourceBundle;

/**
 * The suffix after Resources follows the ResourceBundle naming convention. A lookup for base name
 * rs.sydador.lpfr.localization.Resources with language sr and country RS therefore resolves to
 * this class. Renaming the class or moving the package breaks that match, and lookups then fall
 * back to another bundle or fail with MissingResourceException.
 */
public class Resources_sr_RS extends ListResourceBundle {

	/**
	 * ListResourceBundle reads this array when it builds its key map. A null key or value makes
	 * that load throw NullPointerException. If a key were listed twice, the later pair would
	 * replace the earlier one because rows are put into the map in order.
	 */
	@Override
	protected Object[][] getContents() {
		// Each row is a two-element pair of key and display string; the grouping comments have no
		// effect on lookup. Three values contain a %s placeholder: EXIT_CONFIRMATION,
		// PERMISSIONS_DETAILS and PERMISSIONS_DENIED_DETAILS. Callers must pass these through a
		// java.util.Formatter call such as String.format with one argument. For example, with
		// Sydador as the argument, the denial text begins "Niste dozvolili Sydador LPFR
		// aplikaciji". The _EXT keys hold single letters (P, R, K, O, A) that are identical in the
		// zh_CN bundle, so those codes do not change with locale.
		return new Object[][] {
			
			// Status
			{ "STATUS_SMART_CARD_NOT_PRESENT", "Bezbednosni element nije prisutan" },
			{ "STATUS_SMART_CARD_INITIALIZATION", "Inicijalizacija bezbednosnog elementa" },
			{ "STATUS_PIN_REQUIRED", "Neophodan unos PIN-a" },
			{ "STATUS_RUNNING_OFFLINE", "Spreman (bez internet konekcije)" },
			{ "STATUS_RUNNING_ONLINE", "Spreman" },
			{ "STATUS_RUNNING_OFFLINE_WARNINGS", "Spreman (bez internet konekcije) - Postoje upozorenja, proverite status" },
			{ "STATUS_RUNNING_ONLINE_WARNINGS", "Spreman - Postoje upozorenja, proverite status" },
			{ "STATUS_RUNNING_OFFLINE_CRITICALS", "Spreman (bez internet konekcije), fiskalizacija nije moguća zbog kritičnih upozorenja" },
			{ "STATUS_RUNNING_ONLINE_CRITICALS", "Spreman, fiskalizacija nije moguća zbog kritičnih upozorenja" },
			{ "STATUS_LOCAL_AUDIT_MEDIUM_PRESENT", "Spoljni disk je prisutan" },
			{ "STATUS_LOCAL_AUDIT_IN_PROGRESS", "Lokalno iščitavanje je u toku" },
			{ "STATUS_LOCAL_AUDIT_COMPLETED", "Lokalno iščitavanje završeno" },
			{ "STATUS_LOCAL_AUDIT_COMPLETED_WITH_ERRORS", "Greška se desila tokom lokalnog iščitavanj\u0430, molimo Vas da pokušate ponovo" },		
					
			// Notification menu
			{ "NOTIFICATION_MENU_ENTER_PIN", "Unos PIN-a" },
			{ "NOTIFICATION_MENU_STATUS", "Status" },
			{ "NOTIFICATION_MENU_USER_DOC", "Uputstvo" },
			{ "NOTIFICATION_MENU_SETTINGS", "Podešavanja" },
			{ "NOTIFICATION_MENU_EXIT", "Kraj rada" },
			
			// Fiscal receipt
			{ "TRANSACTION_TYPE_SALE", "Prodaja" },
			{ "TRANSACTION_TYPE_REFUND", "Refundacija" },
			{ "TRANSACTION_TYPE_SALE_EXT", "P" },
			{ "TRANSACTION_TYPE_REFUND_EXT", "R" },
			{ "INVOICE_TYPE_NORMAL", "Promet" },
			{ "INVOICE_TYPE_PROFORMA", "Predračun" },
			{ "INVOICE_TYPE_COPY", "Kopija" },
			{ "INVOICE_TYPE_TRAINING", "Obuka" },
			{ "INVOICE_TYPE_ADVANCE", "Avans" },
			{ "INVOICE_TYPE_NORMAL_EXT", "P" },
			{ "INVOICE_TYPE_PROFORMA_EXT", "R" },
			{ "INVOICE_TYPE_COPY_EXT", "K" },
			{ "INVOICE_TYPE_TRAINING_EXT", "O" },
			{ "INVOICE_TYPE_ADVANCE_EXT", "A" },
			{ "PAYMENT_TYPE_OTHER", "Drugo bezgotovisnko plaćanje" },
			{ "PAYMENT_TYPE_CASH", "Gotovina" },
			{ "PAYMENT_TYPE_CARD", "Platna kartica" },
			{ "PAYMENT_TYPE_CHECK", "Ček" },
			{ "PAYMENT_TYPE_WIRE_TRANSFER", "Prenos na račun" },
			{ "PAYMENT_TYPE_VOUCHER", "Vaučer" },
			{ "PAYMENT_TYPE_MOBILE_MONEY", "Instant plaćanje" },
			{ "FISKALNI_RACUN", "FISKALNI RAČUN" },
			{ "NIJE_FISKALNI_RACUN", "OVO NIJE FISKALNI RAČUN" },
			{ "PIB", "PIB" },
			{ "PREDUZECE", "Preduzeće" },
			{ "MESTO_PRODAJE", "Mesto prodaje" },
			{ "ADRESA", "Adresa" },
			{ "OPSTINA", "Opština" },
			{ "KUPAC", "ID kupca" },
			{ "MESTO_TROSKA_KUPCA", "Opciono polje kupca" }, 
			{ "ESIR_BROJ", "ESIR broj" },
			{ "ESIR_VREME", "ESIR vreme" },
			{ "REFERENTNI_DOKUMENT", "Referentni broj" },
			{ "REFERENTNI_DATUM", "Referentno vreme" },
			{ "KASIR", "Kasir" },
			{ "ARTIKLI", "Artikli" },
			{ "NAZIV", "Naziv" },
			{ "CENA", "Cena" },
			{ "KOLICINA", "Kol." },
			{ "UKUPNO", "Ukupno" },
			{ "UKUPAN_IZNOS", "Ukupan iznos" },
			{ "ZA_UPLATU", "Za uplatu" },
			{ "POVRACAJ", "Povraćaj" },
			{ "OZNAKA", "Oznaka" },
			{ "IME", "Ime" },
			{ "STOPA", "Stopa" },
			{ "POREZ", "Porez" },
			{ "UKUPAN_IZNOS_POREZA", "Ukupan iznos poreza" },
			{ "PFR_VREME", "PFR vreme" },
			{ "PFR_BROJ_RACUNA", "PFR br.rač" },
			{ "BROJAC_RACUNA", "Brojač računa" },
			{ "KRAJ_FISKALNOG_RACUNA", "KRAJ FISKALNOG RAČUNA" },

			// Audit
			{ "LOCAL_AUDIT", "Lokalno iščitavanje podataka" },
			{ "LOCAL_AUDIT_CONFIRM", "Da li želite da prebacite podatke na spoljni disk za potrebe lokalnog iščitavanja?" },
			{ "LOCAL_AUDIT_DENIED", "Pristup spoljnom disku nije odobren. Lokalno iščitavanje nije obavljeno." },
			
			// Buttons
			{ "YES", "Da" },
			{ "NO", "Ne" },
			{ "OK", "U redu" }, 
			
			// Providers
			{ "SYDADOR", "Sydador" },
			{ "GALEB", "Galeb" }, 
			{ "EFISKAL", "eFiskal" },
			
			// Results
			{ "USPESNO", "Uspešno" },
			{ "ERROR", "Greška" },
			
			// LPFR
			{ "LPFR", "LPFR" },
			{ "ESIR", "ESIR" },
			
			// Alerts
			{ "CONFIRMATION", "Potvrda" },
			{ "START_ERROR", "Problem prilikom pokretanja LPFR-\u0430. Molimo Vas da proverite da drugi LPFR nije već startovan i da pokušate ponovo." },
			{ "EXIT_CONFIRMATION", "Да ли сте сигурни да желите да зауставите %s апликацију?" },
			
			// Backup
			{ "BACKUP", "Napravi rezervnu kopiju podataka" },
			{ "BACKUP_PREPARING", "Priprema rezervne kopije podataka" },
			{ "BACKUP_SUCCESS", "Rezervna kopija podataka je napravljena." },
			{ "BACKUP_ERROR", "Greška tokom pravljenja rezervne kopije podataka." },
			
			// Permissions
			{ "PERMISSIONS", "Neophodna dodatna prava" },
			{ "PERMISSIONS_DETAILS", "Da bi ste mogli da koristite sve funkcionalnosti %s LPFR aplikacije neophodno je da dozvolite dodatna prava na sledećem ekranu." },
			{ "PERMISSIONS_DENIED", "Neophodna prava nisu dozvoljena" },
			{ "PERMISSIONS_DENIED_DETAILS", "Niste dozvolili %s LPFR aplikaciji dodatna prava, neke funkcionalnosti aplikacije neće biti dostupne. Da li želite da dodelite dodatna prava ili da nastavite sa ograničenim funkcionalnostima?" },
			{ "PERMISSIONS_GRANT", "Dodeli prava" },
			{ "PROCEED", "Nastavi dalje" },
			
			// Status details
			{ "STATUS_PAGE", "Detaljne informacije" },
			
			// Local audit
			{ "SVI_RACUNI_ISCITANI", "svi računi su iščitani" },
			{ "IZNOS_ZA_ISCITAVANJE", "za iščitavanje" },
		
		};
	}
}
