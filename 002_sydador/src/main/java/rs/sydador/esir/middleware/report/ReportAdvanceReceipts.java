/*
 * Collects invoice chains for the advance-receipt reports. `getData` walks the per-day summary
 * files backward from `toDate` to `fromDate`, reading each day's lines in reverse. For each
 * invoice id not yet covered, it loads the whole chain from storage and records the invoice
 * numbers of all its members, so later lines naming those numbers are skipped. The result keeps
 * only chains that contain an advance invoice with a response, ordered by their first entry's SDC
 * time. `Chain.getStatus` classifies a chain as open or closed, which the renderers use to filter.
 */
package rs.sydador.esir.middleware.report;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import rs.sydador.esir.middleware.model.financial.ReportAdvanceReceiptsRequest;
import rs.sydador.esir.middleware.model.pos.InvoicePrintRequest;
import rs.sydador.esir.middleware.model.pos.InvoiceType;
import rs.sydador.esir.middleware.model.pos.TransactionType;
import rs.sydador.esir.middleware.service.StorageService;
import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.Utils;

public class ReportAdvanceReceipts {

    /**
     * Bean-style holder so callers and templates can reach the chains through a getter.
     */
    public static class Data {
        public List<Chain> chains;

        public List<Chain> getChains() {
            return chains;
        }
    }

    public static class Chain {
        public List<InvoicePrintRequest> entries = new LinkedList<>();

        public List<InvoicePrintRequest> getEntries() {
            return entries;
        }

        /**
         * Closed only when the chain has at least three entries, the second-to-last is an advance
         * refund and the last is a normal sale. Example: [advance sale, advance refund, normal
         * sale] gives Closed. [advance sale, advance refund] stays Open because it has fewer than
         * three entries.
         */
        public ReportAdvanceReceiptsRequest.Status getStatus() {
            return entries.size() >= 3
                    && entries.get(entries.size() - 2).isType(InvoiceType.Advance, TransactionType.Refund)
                    && entries.get(entries.size() - 1).isType(InvoiceType.Normal, TransactionType.Sale)
                    ? ReportAdvanceReceiptsRequest.Status.Closed
                    : ReportAdvanceReceiptsRequest.Status.Open;
        }
    }


    private final StorageService storageService;

    public ReportAdvanceReceipts(Context context) {
        this.storageService = context.storageService;
    }

    /**
     * Both dates must be non-null because `compareTo` is called on them. If `fromDate` is after
     * `toDate`, the loop never runs and the result has no chains. Both ends of the range are
     * inclusive.
     */
    public Data getData(Date fromDate, Date toDate) throws IOException {
        Set<String> seenInvoices = new HashSet<>();
        List<Chain> chainedInvoices = new LinkedList<>();

        Date currentDate = toDate;

        while (currentDate.compareTo(fromDate) >= 0) {
            File summaryFile = storageService.getInvoicesByDateSummaryFile(currentDate);

            // Days with no summary file are skipped without error.
            if (!summaryFile.exists()) {
                currentDate = Utils.addDays(currentDate, -1);
                continue;
            }

            List<String> lines = Utils.readAllLines(summaryFile.getPath());

            // Reversing the lines processes each day's invoices last-to-first, matching the
            // backward walk over days.
            Collections.reverse(lines);

            for (String line : lines) {
                String[] parts = line.split(",");
                // Only the first comma-separated field is used as the invoice id; any other fields
                // are ignored.
                String invoiceId = parts[0];

                if (seenInvoices.contains(invoiceId)) {
                    continue;
                }

                Chain chain = new Chain();
                chain.entries = storageService.retrieveInvoicesChain(invoiceId);
                chainedInvoices.add(chain);

                // Entries without a response add nothing to the seen set, so they cannot suppress
                // later lines.
                for (InvoicePrintRequest chainInvoice : chain.entries) {
                    if (chainInvoice.invoiceResponse != null) {
                        seenInvoices.add(chainInvoice.invoiceResponse.invoiceNumber);
                    }
                }
            }

            currentDate = Utils.addDays(currentDate, -1);
        }

        Data data = new Data();
        data.chains = chainedInvoices.stream()
                .filter(chain -> {
                    for (InvoicePrintRequest chainInvoice : chain.entries) {
                        if (chainInvoice.invoiceResponse != null && chainInvoice.isInvoiceType(InvoiceType.Advance)) {
                            return true;
                        }
                    }

                    return false;
                })
                .sorted((chainA, chainB) -> {
                    InvoicePrintRequest invoiceA = chainA.entries.get(0);
                    InvoicePrintRequest invoiceB = chainB.entries.get(0);

                    if (invoiceA.invoiceResponse == null || invoiceB.invoiceResponse == null) {
                        return Boolean.compare(invoiceA.invoiceResponse == null, invoiceB.invoiceResponse == null);
                    }

                    // With both responses present, chains sort ascending by SDC time, oldest
                    // first.
                    return invoiceA.invoiceResponse.sdcDateTime.compareTo(invoiceB.invoiceResponse.sdcDateTime);
                })
                .collect(Collectors.toList());

        return data;
    }

}
