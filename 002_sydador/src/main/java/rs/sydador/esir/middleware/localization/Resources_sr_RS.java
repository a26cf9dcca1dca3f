/*
 * Supplies the Serbian text for the sr_RS locale as a fixed table of key and value pairs that
 * java.util.ResourceBundle serves through getString and getObject lookups. The keys cover
 * transaction, invoice and payment type labels, captions for fiscal receipts and reports, user
 * dialog messages, kitchen and bar order slips, card payment slip fields and import error
 * messages. Some keys are English constants and some are Serbian words, and both kinds are looked
 * up by their exact, case-sensitive spelling. A few values are java.util.Formatter patterns, so
 * whoever reads them must supply the matching arguments.
 */
package rs.sydador.esir.middleware.localization;

import java.util.ListResourceBundle;

/**
 * ResourceBundle.getBundle finds this class by its name, which is the base name Resources in this
 * package followed by the language sr and the country RS. The class must stay public and keep its
 * implicit public no-argument constructor, because the default ResourceBundle.Control creates it
 * by reflection. A key missing here is looked up next in the parent bundles for the same base
 * name. If no bundle in that chain has the key, getString throws MissingResourceException.
 */
public class Resources_sr_RS extends ListResourceBundle {

    /**
     * ListResourceBundle calls this method the first time any key is looked up. It copies each
     * pair into an internal map keyed by the first element and answers every later lookup from
     * that map. Because getBundle also caches the bundle, a changed table is seen only after the
     * bundle is loaded again. Each row must hold exactly a String key and a non-null value. A null
     * in either position makes the map building fail with a NullPointerException.
     */
    @Override
    protected Object[][] getContents() {
        // Entries whose key ends in _EXT hold one-letter codes paired with the full label under
        // the same stem, such as INVOICE_TYPE_COPY with "Kopija" and INVOICE_TYPE_COPY_EXT with
        // "K". Values with Formatter specifiers need their arguments in order. For example,
        // STRANA_A4 formatted with 2 and 5 gives "Strana 2 od 5", and SEF_IMPORT_INVALID_UOM takes
        // the article unit first and the invoice unit second. EXIT_CONFIRMATION and
        // RESTORE_CONFIRMATION each take a single %s. The [POPUST] token in
        // DEFAULT_GLOBAL_DISCOUNT_TEXT is not a Formatter specifier, so String.format leaves it as
        // written, and only an explicit text replacement fills it. The trailing comma after the
        // last row is allowed in a Java array initializer and adds no empty row.
        return new Object[][]{
                // interface entities

                {"TRANSACTION_TYPE", "Tip transakcije"},
                {"TRANSACTION_TYPE_SALE", "Prodaja"},
                {"TRANSACTION_TYPE_REFUND", "Refundacija"},
                {"TRANSACTION_TYPE_SALE_EXT", "P"},
                {"TRANSACTION_TYPE_REFUND_EXT", "R"},

                {"INVOICE_TYPE", "Tip računa"},
                {"INVOICE_TYPE_NORMAL", "Promet"},
                {"INVOICE_TYPE_PROFORMA", "Predračun"},
                {"INVOICE_TYPE_COPY", "Kopija"},
                {"INVOICE_TYPE_TRAINING", "Obuka"},
                {"INVOICE_TYPE_ADVANCE", "Avans"},
                {"INVOICE_TYPE_NORMAL_EXT", "P"},
                {"INVOICE_TYPE_PROFORMA_EXT", "R"},
                {"INVOICE_TYPE_COPY_EXT", "K"},
                {"INVOICE_TYPE_TRAINING_EXT", "O"},
                {"INVOICE_TYPE_ADVANCE_EXT", "A"},

                {"PAYMENT_TYPE_OTHER", "Drugo bezgotovisnko plaćanje"},
                {"PAYMENT_TYPE_CASH", "Gotovina"},
                {"PAYMENT_TYPE_CARD", "Platna kartica"},
                {"PAYMENT_TYPE_CHECK", "Ček"},
                {"PAYMENT_TYPE_WIRE_TRANSFER", "Prenos na račun"},
                {"PAYMENT_TYPE_VOUCHER", "Vaučer"},
                {"PAYMENT_TYPE_MOBILE_MONEY", "Instant plaćanje"},

                // receipts, reports, etc.

                {"FISKALNI_RACUN", "FISKALNI RAČUN"},
                {"NIJE_FISKALNI_RACUN", "OVO NIJE FISKALNI RAČUN"},
                {"PIB", "PIB"},
                {"PREDUZECE", "Preduzeće"},
                {"MESTO_PRODAJE", "Mesto prodaje"},
                {"ADRESA", "Adresa"},
                {"OPSTINA", "Opština"},
                {"KUPAC", "ID kupca"},
                {"MESTO_TROSKA_KUPCA", "Opciono polje kupca"},
                {"REFERENTNI_DOKUMENT", "Referentni broj"},
                {"REF_DOKUMENT", "Ref. br"},
                {"REFERENTNI_DATUM", "Referentno vreme"},
                {"KASIR", "Kasir"},
                {"KASA", "Kasa"},
                {"ESIR_BROJ", "ESIR broj"},
                {"ESIR_VREME", "ESIR vreme"},
                {"ARTIKLI", "Artikli"},
                {"NAZIV", "Naziv"},
                {"CENA", "Cena"},
                {"SIFRA", "Šifra"},
                {"KATEGORIJA", "Kategorija"},
                {"BEZ_KATEGORIJE", "bez kategorije"},
                {"BARKOD", "Barkod"},
                {"JEDINICA_MERE", "JM"},
                {"KOM", "kom"},
                {"KOLICINA", "Kol."},
                {"KOLICINA_DUGACKO", "Količina"},
                {"UKUPNO", "Ukupno"},
                {"UKUPAN_IZNOS", "Ukupan iznos"},
                {"ZA_UPLATU", "Za uplatu"},
                {"POVRACAJ", "Povraćaj"},
                {"OZNAKA", "Oznaka"},
                {"IME", "Ime"},
                {"STOPA", "Stopa"},
                {"OSNOVICA", "Osnovica"},
                {"POREZ", "Porez"},
                {"IZNOS", "Iznos"},
                {"UKUPAN_IZNOS_POREZA", "Ukupan iznos poreza"},
                {"AVANS", "Avans"},
                {"PLACENO_AVANSOM", "Plaćeno avansom"},
                {"PDV_NA_AVANS", "PDV na avans"},
                {"POSLEDNJI_AVANSNI_RACUN", "Poslednji avansni račun"},
                {"PREOSTALO_ZA_PLACANJE", "Preostalo za plaćanje"},
                {"PFR_VREME", "PFR vreme"},
                {"PFR_BROJ_RACUNA", "PFR br.rač"},
                {"BROJAC_RACUNA", "Brojač računa"},
                {"POTPIS_KUPCA", "Potpis kupca"},
                {"KRAJ_FISKALNOG_RACUNA", "KRAJ FISKALNOG RAČUNA"},

                // user interface text

                {"REPORT_SUMMARY", "PRESEK STANJA"},
                {"REPORT_SUMMARY_BY_DAY", "DNEVNI IZVEŠTAJ"},
                {"REPORT_BY_TAX", "IZVEŠTAJ PO PORESKIM STOPAMA"},
                {"REPORT_BY_CASHIERS", "IZVEŠTAJ PO KASIRIMA"},
                {"REPORT_BY_PAYMENT_TYPES", "IZVEŠTAJ PO VRSTAMA PLAĆANJA"},
                {"REPORT_BY_ARTICLES", "IZVEŠTAJ PO ARTIKLIMA"},
                {"REPORT_BY_ARTICLES_ADVANCE", "IZVEŠTAJ PO ARTIKLIMA (AVANSNO)"},
                {"REPORT_BY_CATEGORY", "IZVEŠTAJ PO KATEGORIJAMA"},
                {"REPORT_TRANSACTIONS", "IZVEŠTAJ PO RAČUNIMA"},
                {"REPORT_INVENTORY_ALL", "LAGER LISTA (SVI ARTIKLI)"},
                {"REPORT_INVENTORY_IN_STOCK", "LAGER LISTA (NA STANJU)"},
                {"REPORT_ADVANCE_RECEIPTS_OPEN", "OTVORENI AVANSNI RAČUNI"},
                {"REPORT_ADVANCE_RECEIPTS_CLOSED", "ZATVORENI AVANSNI RAČUNI"},
                {"KRAJ_IZVESTAJA", "KRAJ IZVEŠTAJA"},

                {"VREME_IZVESTAJA", "Vreme izveštaja"},
                {"VREME_PRESEKA", "Vreme preseka"},
                {"PROMET", "Promet"},
                {"UKUPAN_PROMET", "Ukupan promet"},
                {"UKUPAN_POREZ", "Ukupan porez"},
                {"UKUPAN_PROMET_BEZ_POREZA", "Uk. promet bez poreza"},
                {"IZNOS_POREZA_PO_STOPAMA", "Iznos poreza po stopama"},
                {"PROMET_PO_PORESKIM_STOPAMA", "Iznos poreza po stopama"},
                {"PROMET_PO_OPERATERIMA", "Promet po kasirima"},
                {"PROMET_PO_VRSTAMA_PLACANJA", "Promet po vrstama plaćanja"},
                {"VRSTA_PLACANJA", "Vrsta plaćanja"},
                {"NACIN_PLACANJA", "Vrsta plaćanja"},
                {"ZA_PERIOD", "Za period"},
                {"ZA_DAN", "Za dan"},
                {"STANJE_BLAGAJNE", "Stanje blagajne"},

                {"REPORT_BY_TAX_TRANSACTION_TOTAL", "Ukupno po vrstama računa i poreskim stopama:"},
                {"REPORT_BY_TAX_TOTAL", "Ukupno po poreskim stopama:"},
                {"DATUM", "Datum"},

                {"DEFAULT_GLOBAL_DISCOUNT_TEXT", "Ostvarili ste popust od [POPUST]% na celokupan iznos računa."},
                {"DEFAULT_ITEM_DISCOUNT_TEXT", "Ostvarili ste popust na sledeće stavke:"},

                {"DISCOUNT", "Popust"},

                {"TOTAL_DISCOUNT", "Ukupan iznos popusta"},

                {"CARD_PAYMENT_DETAILS", "DETALJI PLAĆANJA KARTICOM"},

                // POS producers

                {"SYDADOR", "Norvel"},
                {"GALEB", "Galeb"},
                {"EFISKAL", "eFiskal"},

                // messages to users

                {"ESIR", "ESIR"},
                {"ERROR", "Greška"},
                {"START_ERROR", "Problem prilikom pokretanja ESIR-a. Molimo Vas da proverite da drugi ESIR nije već startovan i da pokušate ponovo."},
                {"NO", "Ne"},
                {"YES", "Da"},
                {"OK", "U redu"},
                {"READY", "Spreman"},
                {"CONFIRMATION", "Potvrda"},
                {"DOCUMENTATION", "Uputstvo"},
                {"EXIT", "Kraj rada"},
                {"EXIT_CONFIRMATION", "Da li ste sigurni da želite da zaustavite %s aplikaciju?"},
                {"BACKUP", "Napravi rezervnu kopiju podataka"},
                {"BACKUP_PREPARING", "Priprema rezervne kopije podataka"},
                {"BACKUP_SUCCESS", "Rezervna kopija podataka je napravljena."},
                {"BACKUP_ERROR", "Greška tokom pravljenja rezervne kopije podataka."},
                {"RESTORE_CONFIRMATION", "Da li ste sigurni da želite da povratite rezervne podatke iz datateke \"%s\"?"},
                {"RESTORE_PREPARING", "Vraćanje podataka iz rezervne kopije"},
                {"RESTORE_SUCCESS", "Podaci su uspešno vraćeni iz rezervne kopije."},
                {"RESTORE_ERROR", "Greška tokom vraćanja podataka."},

                {"ESIR_STARTED", "ESIR je pokrenut"},
                {"VPFR_MODE", "VPFR u upotrebi"},

                {"TIP", "Tip"},

                {"WELCOME", "Dobrodošli"},
                {"THANK_YOU", "Hvala na poseti!"},

                {"ORDER_FOR_KITCHEN", "NALOG ZA KUHINJU"},
                {"ORDER_FOR_BAR", "NALOG ZA BAR"},
                {"POSITION", "Pozicija"},
                {"ORDER_TIME", "Vreme naloga"},

                {"CARD_PAYMENT_DETAILS", "DETALJI PLATNE TRANSAKCIJE"},
                {"MERCHANT_ID", "Broj trgovca"},
                {"TERMINAL_ID", "Broj terminala"},
                {"BATCH_ID", "Batch (promet)"},
                {"INVOICE_ID", "Broj potvrde"},
                {"CARD", "Kartica"},
                {"RRN", "RRN"},
                {"TRANSACTION_ID", "Broj prometa"},
                {"APPROVAL_NUMBER", "Broj odobrenja"},
                {"RESPONSE", "Odgovor"},
                {"APPLICATION_ID", "APN"},
                {"AID", "AID"},
                {"CHARGE", "PRODAJA"},
                {"REVERSAL", "STORNO"},
                {"REFUND", "REFUNDACIJA"},
                {"DECLINED", "ODBIJENO"},

                {"DATE", "Datum"},
                {"TIME", "Vreme"},

                {"STRANA_A4", "Strana %d od %d"},

                // SEF
                {"SEF_IMPORT_NO_ARTICLE_ID", "Ne sadrži šifru artikla"},
                {"SEF_IMPORT_MISSING_UOM", "Nepoznata jedinica mere '%s'"},
                {"SEF_IMPORT_INVALID_UOM", "Jedinica mere se razlikuje (artikl: %s, faktura: %s)"},
        };
    }
}
