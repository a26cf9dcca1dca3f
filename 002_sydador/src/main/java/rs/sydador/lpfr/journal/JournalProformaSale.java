/*
 * Produces the journal text for a proforma sale as one string, joined from section helpers
 * inherited from Journal. Labels come from rb by ResourceKey constants, amounts pass through
 * decimalFormat and the sdcDateTime value through dateFormat. The request supplies the title and
 * the items; the response supplies the total to pay, the taxes and the invoice number and counter.
 */
package rs.sydador.lpfr.journal;

import static rs.sydador.lpfr.localization.ResourceKey.*;

import java.util.Locale;

import rs.sydador.lpfr.model.esdc.InvoiceRequest;
import rs.sydador.lpfr.model.esdc.InvoiceResponse;

public class JournalProformaSale extends Journal {

  /**
   * Uses the four-argument itemsLines, where the refund journals pass an extra true. The total is
   * printed under ZA_UPLATU, with no payment lines.
   */
  @Override
  public String generateJournal(InvoiceRequest invoiceRequest, InvoiceResponse invoiceResponse) {
    // The chain starts from an empty string so every part is concatenated as text, and the order
    // of the operands is the printed order.
    return ""
        + textCenterLine(rb.getString(NIJE_FISKALNI_RACUN), "=")
        + header(invoiceRequest, invoiceResponse)
        + textCenterLine(invoiceRequest.parseInvoiceType().getDisplayName(rb).toUpperCase(Locale.ROOT) + " " + invoiceRequest.parseTransactionType().getDisplayName(rb).toUpperCase(), "-")
        + keyValueLine(rb.getString(ARTIKLI), " ")
        + textCenterLine("", "=")
        + itemsLines(invoiceRequest, rb.getString(NAZIV), rb.getString(CENA), rb.getString(KOLICINA), rb.getString(UKUPNO))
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
