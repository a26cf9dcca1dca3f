/*
 * Produces the journal text for a proforma refund as one string, joined from section helpers
 * inherited from Journal. Labels are looked up in rb by ResourceKey constants, amounts pass
 * through decimalFormat and the sdcDateTime value through dateFormat. The request supplies the
 * title and the items; the response supplies the totals, the taxes and the invoice number and
 * counter.
 */
package rs.sydador.lpfr.journal;

import static rs.sydador.lpfr.localization.ResourceKey.*;

import java.util.Locale;

import rs.sydador.lpfr.model.esdc.InvoiceRequest;
import rs.sydador.lpfr.model.esdc.InvoiceResponse;

public class JournalProformaRefund extends Journal {

  /**
   * The item table is the only part that differs from JournalProformaSale, because itemsLines gets
   * an extra true argument here. No payment lines are added, and the total is printed under
   * ZA_UPLATU.
   */
  @Override
  public String generateJournal(InvoiceRequest invoiceRequest, InvoiceResponse invoiceResponse) {
    // The NIJE_FISKALNI_RACUN banner is printed three times: at the top, just before the tax table
    // and as the closing line.
    return ""
        + textCenterLine(rb.getString(NIJE_FISKALNI_RACUN), "=")
        + header(invoiceRequest, invoiceResponse)
        + textCenterLine(invoiceRequest.parseInvoiceType().getDisplayName(rb).toUpperCase(Locale.ROOT) + " " + invoiceRequest.parseTransactionType().getDisplayName(rb).toUpperCase(), "-")
        + keyValueLine(rb.getString(ARTIKLI), " ")
        + textCenterLine("", "=")
        + itemsLines(invoiceRequest, rb.getString(NAZIV), rb.getString(CENA), rb.getString(KOLICINA), rb.getString(UKUPNO), true)
        + textCenterLine("", "-")
        + keyValueLine(rb.getString(ZA_UPLATU) + ": ", decimalFormat.format(invoiceResponse.totalAmount))
        + textCenterLine("", "=")
        + textCenterLine(rb.getString(NIJE_FISKALNI_RACUN), "=")
        + textCenterLine("", "=")
        + taxLines(invoiceResponse, rb.getString(OZNAKA), rb.getString(IME), rb.getString(STOPA), rb.getString(POREZ))
        + textCenterLine("", "-")
        + keyValueLine(rb.getString(UKUPAN_IZNOS_POREZA) + ": ", decimalFormat.format(invoiceResponse.getTotalTaxAmountForDisplay()))
        + textCenterLine("", "=")
        + keyValueLine(rb.getString(PFR_VREME) + ": ", dateFormat.format(invoiceResponse.sdcDateTime))
        + keyValueLine(rb.getString(PFR_BROJ_RACUNA) + ": ", invoiceResponse.invoiceNumber)
        + keyValueLine(rb.getString(BROJAC_RACUNA) + ": ", invoiceResponse.invoiceCounter)
        + textCenterLine("", "=")
        + textCenterLine(rb.getString(NIJE_FISKALNI_RACUN), "=");
  }
}
