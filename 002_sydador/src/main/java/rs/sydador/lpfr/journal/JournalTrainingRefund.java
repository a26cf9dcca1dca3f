/*
 * Produces the journal text for a training refund as one string joined from section helpers
 * inherited from Journal, with labels from rb, amounts through decimalFormat and the sdcDateTime
 * value through dateFormat. Unlike the proforma journals, it labels the total UKUPAN_IZNOS and
 * follows it with paymentsLines, which receives the request, the response and rb.
 */
package rs.sydador.lpfr.journal;

import static rs.sydador.lpfr.localization.ResourceKey.*;

import java.util.Locale;

import rs.sydador.lpfr.model.esdc.InvoiceRequest;
import rs.sydador.lpfr.model.esdc.InvoiceResponse;

public class JournalTrainingRefund extends Journal {

  /**
   * itemsLines gets the extra true argument that JournalTrainingSale leaves out. Every other
   * section matches that class line for line.
   */
  @Override
  public String generateJournal(InvoiceRequest invoiceRequest, InvoiceResponse invoiceResponse) {
    // The order of the chain is the print order: banner, header, dashed title, items, then the
    // total and payments. After that come a banner, the taxes and the tax total, then the time,
    // invoice number and counter, and finally the closing banner.
    return ""
        + textCenterLine(rb.getString(NIJE_FISKALNI_RACUN), "=")
        + header(invoiceRequest, invoiceResponse)
        + textCenterLine(invoiceRequest.parseInvoiceType().getDisplayName(rb).toUpperCase(Locale.ROOT) + " " + invoiceRequest.parseTransactionType().getDisplayName(rb).toUpperCase(), "-")
        + keyValueLine(rb.getString(ARTIKLI), " ")
        + textCenterLine("", "=")
        + itemsLines(invoiceRequest, rb.getString(NAZIV), rb.getString(CENA), rb.getString(KOLICINA), rb.getString(UKUPNO), true)
        + textCenterLine("", "-")
        + keyValueLine(rb.getString(UKUPAN_IZNOS) + ": ", decimalFormat.format(invoiceResponse.totalAmount))
        + paymentsLines(invoiceRequest, invoiceResponse, rb)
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
