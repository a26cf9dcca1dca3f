/*
 * Supplies Serbian Latin-script display text for fiscal receipts and reports as a
 * ListResourceBundle, mapping string keys such as FISKALNI_RACUN or REPORT_BY_CASHIERS to printed
 * labels. The class holds no state. The resource bundle machinery calls getContents once, caches
 * the pairs and serves getString lookups from that cache. Its keys mostly mirror the Cyrillic
 * Resources_sr_Cyrl_RS bundle, differing in a few entries.
 */
package rs.sydador.esir.middleware.localization;

import java.util.ListResourceBundle;

/**
 * getBundle locates this class through the base name Resources plus the sr_RS suffix, so its name
 * and package must stay as they are. Because sr_RS appears in the candidate chain for Serbian
 * locales that add a script, this bundle can also answer keys that a script-specific bundle lacks.
 * Lookups of keys absent here, such as SIFRA, BARKOD or KOLICINA_DUGACKO, continue to the sr and
 * root candidates. If none of those holds the key, MissingResourceException is thrown.
 */
public class Resources_sr_RS extends ListResourceBundle {

    /**
     * On first use, ListResourceBundle copies this array into a map. A null key or value would
     * fail that load, and a duplicated key would keep only its later value. Every value here is a
     * String, so getString works for each key.
     */
    @Override
    protected Object[][] getContents() {
        // The one-letter _EXT codes overlap across groups. P serves both TRANSACTION_TYPE_SALE_EXT
        // and INVOICE_TYPE_NORMAL_EXT, and R serves both TRANSACTION_TYPE_REFUND_EXT and
        // INVOICE_TYPE_PROFORMA_EXT, so printed codes need their context to be read. The [POPUST]
        // token in DEFAULT_DISCOUNT_TEXT comes back unchanged from the bundle, and the caller
        // replaces it. Because it is not MessageFormat syntax, a MessageFormat would not fill it
        // in.
        return new Object[][]{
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
                {"REFERENTNI_DATUM", "Referentno vreme"},
                {"KASIR", "Kasir"},
                {"KASA", "Kasa"},
                {"ESIR_BROJ", "ESIR broj"},
                {"ESIR_VREME", "ESIR vreme"},
                {"ARTIKLI", "Artikli"},
                {"NAZIV", "Naziv"},
                {"CENA", "Cena"},
                {"KOLICINA", "Kol."},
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
                {"REPORT_SUMMARY", "PRESEK STANJA"},
                {"REPORT_SUMMARY_BY_DAY", "DNEVNI IZVEŠTAJ"},
                {"REPORT_BY_TAX", "IZVEŠTAJ PO PORESKIM STOPAMA"},
                {"REPORT_BY_CASHIERS", "IZVEŠTAJ PO KASIRIMA"},
                {"REPORT_BY_ARTICLES", "IZVEŠTAJ PO ARTIKLIMA"},
                {"REPORT_BY_ARTICLES_ADVANCE", "IZVEŠTAJ PO ARTIKLIMA (AVANSNO)"},
                {"REPORT_TRANSACTIONS", "IZVEŠTAJ PO RAČUNIMA"},
                {"KRAJ_IZVESTAJA", "KRAJ IZVEŠTAJA"},
                {"VREME_IZVESTAJA", "Vreme izveštaja"},
                {"VREME_PRESEKA", "Vreme preseka"},
                {"PROMET", "Promet"},
                {"UKUPAN_PROMET", "Ukupan promet"},
                {"UKUPAN_POREZ", "Ukupan porez"},
                {"UKUPAN_PROMET_BEZ_POREZA", "Uk. promet bez poreza"},
                {"PROMET_PO_PORESKIM_STOPAMA", "Iznos poreza po stopama"},
                {"PROMET_PO_OPERATERIMA", "Promet po kasirima"},
                {"PROMET_PO_VRSTAMA_PLACANJA", "Promet po vrstama plaćanja"},
                {"NACIN_PLACANJA", "Vrsta plaćanja"},
                {"ZA_PERIOD", "Za period"},
                {"ZA_DAN", "Za dan"},
                {"STANJE_BLAGAJNE", "Stanje blagajne"},
                {"REPORT_BY_TAX_TRANSACTION_TOTAL", "Ukupno po vrstama računa i poreskim stopama:"},
                {"REPORT_BY_TAX_TOTAL", "Ukupno po poreskim stopama:"},
                {"DEFAULT_DISCOUNT_TEXT", "Ostvarili ste popust od [POPUST]% na celokupan iznos računa."}
        };
    }
}
