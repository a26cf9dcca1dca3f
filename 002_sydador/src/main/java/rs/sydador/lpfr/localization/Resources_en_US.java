/*
 * Supplies the US English texts for the rs.sydador.lpfr.localization.Resources bundle family as
 * fixed key and value pairs. These cover status lines, notification menu entries, transaction,
 * invoice and payment type labels with their one-letter codes, receipt labels, local audit and
 * backup texts, and dialog strings. ListResourceBundle calls getContents when it first needs a
 * value and builds its lookup table from the returned rows. After that, getString and getObject
 * answer from that table by key. A key missing here is looked up in parent bundles, and if no
 * bundle has it, MissingResourceException is thrown.
 */
package rs.sydador.lpfr.localization;

import java.util.ListResourceBundle;

/**
 * The class name drives lookup. ResourceBundle.getBundle finds this bundle for base name
 * rs.sydador.lpfr.localization.Resources and locale en_US by the _en_US suffix, so renaming or
 * moving it makes lookups fall back to a parent bundle or fail with MissingResourceException. Any
 * key missing here is also looked up in parent bundles of the same base name.
 */
public class Resources_en_US extends ListResourceBundle
{
    /**
     * ListResourceBundle calls this method when it loads its lookup table, the first time a value
     * is asked for. After that the bundle answers lookups from the table, not from a fresh array.
     * Every key and value must be non-null, because ListResourceBundle rejects null entries while
     * building the table. If a key appeared twice, the table would keep only one of its values, so
     * each key should occur once.
     */
    @Override
    protected Object[][] getContents()
    {
        return new Object[][] {
            // status strings
            { "STATUS_SMART_CARD_NOT_PRESENT", "Secure element is not present" },
            { "STATUS_SMART_CARD_INITIALIZATION", "Initializing secure element" },
            { "STATUS_PIN_REQUIRED", "PIN required" },
            { "STATUS_RUNNING_OFFLINE", "Ready (no Internet connection)" },
            { "STATUS_RUNNING_ONLINE", "Ready" },
            { "STATUS_RUNNING_OFFLINE_WARNINGS", "Ready (no Internet connection) - Warnings present, check status" },
            { "STATUS_RUNNING_ONLINE_WARNINGS", "Ready - Warnings present, check status" },
            { "STATUS_RUNNING_OFFLINE_CRITICALS", "Ready (no Internet connection), fiscalization disabled due to critical errors" },
            { "STATUS_RUNNING_ONLINE_CRITICALS", "Ready, fiscalization disabled due to critical errors" },
            { "STATUS_LOCAL_AUDIT_MEDIUM_PRESENT", "External storage detected" },
            { "STATUS_LOCAL_AUDIT_IN_PROGRESS", "Local audit in progress" },
            { "STATUS_LOCAL_AUDIT_COMPLETED", "Local audit completed" },
            { "STATUS_LOCAL_AUDIT_COMPLETED_WITH_ERRORS", "Error occurred during local audit, please try again" },

            // notification area menu strings
            { "NOTIFICATION_MENU_ENTER_PIN", "Enter PIN" },
            { "NOTIFICATION_MENU_STATUS", "Status" },
            { "NOTIFICATION_MENU_USER_DOC", "Documentation" },
            { "NOTIFICATION_MENU_SETTINGS", "Settings" },
            { "NOTIFICATION_MENU_EXIT", "Quit" },

            // transaction type descriptions
            { "TRANSACTION_TYPE_SALE", "Sale" },
            { "TRANSACTION_TYPE_REFUND", "Refund" },
            // transaction type extensions
            { "TRANSACTION_TYPE_SALE_EXT", "P" },
            { "TRANSACTION_TYPE_REFUND_EXT", "R" },

            // invoice type descriptions
            { "INVOICE_TYPE_NORMAL", "Normal" },
            { "INVOICE_TYPE_PROFORMA", "Proforma" },
            { "INVOICE_TYPE_COPY", "Copy" },
            { "INVOICE_TYPE_TRAINING", "Training" },
            { "INVOICE_TYPE_ADVANCE", "Advance" },
            // invoice type extensions
            { "INVOICE_TYPE_NORMAL_EXT", "P" },
            { "INVOICE_TYPE_PROFORMA_EXT", "R" },
            { "INVOICE_TYPE_COPY_EXT", "K" },
            { "INVOICE_TYPE_TRAINING_EXT", "O" },
            { "INVOICE_TYPE_ADVANCE_EXT", "A" },

            // payment type descriptions
            { "PAYMENT_TYPE_OTHER", "Other" },
            { "PAYMENT_TYPE_CASH", "Cash" },
            { "PAYMENT_TYPE_CARD", "Card" },
            { "PAYMENT_TYPE_CHECK", "Check" },
            { "PAYMENT_TYPE_WIRE_TRANSFER", "Wire transfer" },
            { "PAYMENT_TYPE_VOUCHER", "Voucher" },
            { "PAYMENT_TYPE_MOBILE_MONEY", "Mobile money" },

            // fiscal receipt labels
            { "FISKALNI_RACUN", "FISCAL RECEIPT" },
            { "NIJE_FISKALNI_RACUN", "THIS IS NOT FISCAL RECEIPT" },
            { "PIB", "Company ID" },
            { "PREDUZECE", "Company" },
            { "MESTO_PRODAJE", "Shop" },
            { "ADRESA", "Address" },
            { "OPSTINA", "Municipality" },
            { "KUPAC", "Buyer ID" },
            { "MESTO_TROSKA_KUPCA", "Buyer cost code" },
            { "ESIR_BROJ", "POS ID" },
            { "ESIR_VREME", "POS Time" },
            { "REFERENTNI_DOKUMENT", "Referent number" },
            { "REFERENTNI_DATUM", "Referent time" },
            { "KASIR", "Cashier" },
            { "ARTIKLI", "Article" },
            { "NAZIV", "Name" },
            { "CENA", "Price" },
            { "KOLICINA", "Qty." },
            { "UKUPNO", "Total" },
            { "UKUPAN_IZNOS", "Total amount" },
            { "ZA_UPLATU", "For payment" },
            { "POVRACAJ", "Change" },
            { "OZNAKA", "Label" },
            { "IME", "Name" },
            { "STOPA", "Tax" },
            { "POREZ", "Tax amount" },
            { "UKUPAN_IZNOS_POREZA", "Total tax amount" },
            { "PFR_VREME", "SDC time" },
            { "PFR_BROJ_RACUNA", "SDC invoice no." },
            { "BROJAC_RACUNA", "Invoice counter" },
            { "KRAJ_FISKALNOG_RACUNA", "END OF FISCAL RECEIPT" },

            // local audit labels
            { "LOCAL_AUDIT", "Local audit" },
            { "LOCAL_AUDIT_CONFIRM", "Are you sure that you want to transfer data to external storage for the purpose of local audit?" },
            { "LOCAL_AUDIT_DENIED", "Access to external storage is not allowed. Local audit is not performed." },
 
            // some common dialog strings
            { "YES", "Yes" },
            { "NO", "No" },
            { "OK", "OK" },

            // vendor and software product names
            { "SYDADOR", "Acmevend" },
            { "GALEB", "Harborline" },
            { "EFISKAL", "Ledgerly" },

            // other common strings
            { "USPESNO", "Success" },
            { "ERROR", "Error" },
            { "LPFR", "ESDC" },
            { "ESIR", "POS" },
            { "CONFIRMATION", "Confirmation" },
            { "START_ERROR", "Error occurred while starting application. Please make sure that no other instance of same application is already running and try again." },
            { "EXIT_CONFIRMATION", "Are you sure that you want to stop %s application?" },
            { "BACKUP", "Backup" },
            { "BACKUP_PREPARING", "Backup in progress" },
            { "BACKUP_SUCCESS", "Backup file created successfully." },
            { "BACKUP_ERROR", "Error occurred while preparing backup file." },
            { "PERMISSIONS", "Additional permissions needed" },
            { "PERMISSIONS_DETAILS", "In order to be able to use all functionalities of %s LPFR application please allow additional application permissions on next screen." },
            { "PERMISSIONS_DENIED", "Additional application permissions are denied" },
            { "PERMISSIONS_DENIED_DETAILS", "You have denied %s LPFR additional application permissions, some functionalities will be disabled. Do you want to grant additional application permissions or to proceed with limited functionalities?" },
            { "PERMISSIONS_GRANT", "Grant permissions" },
            { "PROCEED", "Proceed" },
            { "STATUS_PAGE", "Status page" },
            { "IZNOS_ZA_ISCITAVANJE", "For audit" },
        };
    }
}
