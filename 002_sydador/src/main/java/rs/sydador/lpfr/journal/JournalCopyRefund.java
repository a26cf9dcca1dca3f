/*
 * Lays out a copy of a refund with negated item totals. The NIJE_FISKALNI_RACUN text opens the
 * journal, appears again between the payments and the tax table, and closes it. The other sections
 * follow the same order as the normal layouts. getInstance returns it for InvoiceType.Copy with
 * TransactionType.Refund.
 */
package rs.sydador.lpfr.journal;

import java.util.Locale;

import rs.sydador.lpfr.model.esdc.InvoiceRequest;
import rs.sydador.lpfr.model.esdc.InvoiceResponse;

public class JournalCopyRefund extends Journal {
    @Override
    public String generateJournal(InvoiceRequest ir, InvoiceResponse ires) {
        // The true argument to itemsLines negates only the item totals. The overall total is
        // printed as the response gives it.
        return ""
                + textCenterLine(rb.getString("NIJE_FISKALNI_RACUN"), "=")
                + header(ir, ires)
                + textCenterLine(ir.parseInvoiceType().getDisplayName(rb).toUpperCase(Locale.ROOT) + " " + ir.parseTransactionType().getDisplayName(rb).toUpperCase(), "-")
                + keyValueLine(rb.getString("ARTIKLI"), " ")
                + textCenterLine("", "=")
                + itemsLines(ir, rb.getString("NAZIV"), rb.getString("CENA"), rb.getString("KOLICINA"), rb.getString("UKUPNO"), true)
                + textCenterLine("", "-")
                + keyValueLine(rb.getString("UKUPAN_IZNOS") + ": ", decimalFormat.format(ires.totalAmount))
                + paymentsLines(ir, ires, rb)
                + textCenterLine("", "=")
                + textCenterLine(rb.getString("NIJE_FISKALNI_RACUN"), "=")
                + textCenterLine("", "=")
                + taxLines(ires, rb.getString("OZNAKA"), rb.getString("IME"), rb.getString("STOPA"), rb.getString("POREZ"))
                + textCenterLine("", "-")
                + keyValueLine(rb.getString("UKUPAN_IZNOS_POREZA") + ": ", decimalFormat.format(ires.getTotalTaxAmountForDisplay()))
                + textCenterLine("", "=")
                + keyValueLine(rb.getString("PFR_VREME") + ": ", dateFormat.format(ires.sdcDateTime))
                + keyValueLine(rb.getString("PFR_BROJ_RACUNA") + ": ", ires.invoiceNumber)
                + keyValueLine(rb.getString("BROJAC_RACUNA") + ": ", ires.invoiceCounter)
                + textCenterLine("", "=")
                + textCenterLine(rb.getString("NIJE_FISKALNI_RACUN"), "=");
    }
}
