/*
 * Part of the stand-in for SEF, the e-invoicing system (see SefServer): the e-invoices of the
 * company that owns the API key, the sales invoices it sent and the purchase invoices sent to it,
 * each with its status and its history of status changes (the "changes" lists), following SEF's
 * rules: a sales invoice to a company registered on SEF is sent at once, one to a company that is
 * not stays a draft; only a draft may be deleted; only a sent invoice the buyer has not answered
 * may be cancelled, and a sent or approved one cancelled by storno, each with a comment; a
 * purchase invoice is approved or rejected once, a rejection with its reason. Kept in the state
 * folder: state.json, and each invoice's UBL document as sales/<id>.xml or purchases/<id>.xml.
 */
package standin.sef;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.ObjectMapper;

final class SefInvoices {
    static final String SALES = "sales";
    static final String PURCHASES = "purchases";

    /**
     * An invoice's record, as GET sales-invoice and purchase-invoice answer it.
     */
    public static final class Invoice {
        public long invoiceId;
        public String globUniqId;
        public String requestId;
        public String created;
        public String status;
        public long version;
        public String lastModifiedUtc;
        public String comment;
        public String cancelComment;
        public String stornoNumber;
        public String stornoComment;
    }

    /**
     * One status change, as the changes lists answer it.
     */
    public static final class Change {
        public long eventId;
        public String date;
        public String newInvoiceStatus;
        public Long salesInvoiceId;
        public Long purchaseInvoiceId;
        public String comment;
    }

    public static final class State {
        public long lastId;
        public long lastEventId;
        public Map<String, TreeMap<Long, Invoice>> invoices = new TreeMap<>(Map.of(SALES, new TreeMap<>(), PURCHASES, new TreeMap<>()));
        public List<Change> changes = new ArrayList<>();
    }

    private final Path folder;
    private final ObjectMapper json;
    private final State state;

    /**
     * Loads the state from the folder; on first use, the purchase invoices given are delivered.
     */
    SefInvoices(Path folder, ObjectMapper json, List<String> purchaseInvoices) throws IOException {
        this.folder = folder;
        this.json = json;
        Path file = folder.resolve("state.json");
        if (Files.exists(file)) {
            state = json.readValue(file.toFile(), State.class);
        } else {
            state = new State();
            for (String ubl : purchaseInvoices) {
                add(PURCHASES, null, ubl, "New");
            }
            save();
        }
    }

    /**
     * Takes a new sales invoice. A request id already seen answers the invoice made for it again.
     */
    synchronized Invoice createSales(String requestId, SefUbl ubl, boolean buyerRegistered) throws IOException {
        if (requestId != null) {
            for (Invoice invoice : state.invoices.get(SALES).values()) {
                if (requestId.equals(invoice.requestId)) {
                    return invoice;
                }
            }
        }
        Invoice invoice = add(SALES, requestId, ubl.xml, buyerRegistered ? "Sent" : "Draft");
        save();
        return invoice;
    }

    private Invoice add(String kind, String requestId, String ubl, String status) throws IOException {
        Invoice invoice = new Invoice();
        invoice.invoiceId = ++state.lastId;
        invoice.globUniqId = UUID.randomUUID().toString();
        invoice.requestId = requestId;
        invoice.created = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString();
        Files.createDirectories(folder.resolve(kind));
        Files.writeString(folder.resolve(kind).resolve(invoice.invoiceId + ".xml"), ubl);
        state.invoices.get(kind).put(invoice.invoiceId, invoice);
        change(kind, invoice, status, null);
        return invoice;
    }

    synchronized Invoice get(String kind, long invoiceId) {
        Invoice invoice = state.invoices.get(kind).get(invoiceId);
        if (invoice == null) {
            throw new SefError(404, "InvoiceNotFound", "Invoice " + invoiceId + " not found", "invoiceId");
        }
        return invoice;
    }

    synchronized String xml(String kind, long invoiceId) throws IOException {
        return Files.readString(folder.resolve(kind).resolve(get(kind, invoiceId).invoiceId + ".xml"), StandardCharsets.UTF_8);
    }

    synchronized List<Long> ids(String kind) {
        return new ArrayList<>(state.invoices.get(kind).keySet());
    }

    /**
     * The changes of one day (yyyy-MM-dd, local time), oldest first.
     */
    synchronized List<Change> changes(String kind, String date) {
        try {
            LocalDate.parse(date);
        } catch (RuntimeException e) {
            throw new SefError(400, "ValidationError", "Invalid date: " + date, "date");
        }
        return state.changes.stream()
                .filter(change -> (SALES.equals(kind) ? change.salesInvoiceId : change.purchaseInvoiceId) != null)
                .filter(change -> change.date.startsWith(date))
                .collect(Collectors.toList());
    }

    synchronized Invoice cancel(long invoiceId, String comment) throws IOException {
        Invoice invoice = inStatus(SALES, invoiceId, Set.of("Sent"));
        requireComment(comment, "cancelComments");
        invoice.cancelComment = comment;
        return transition(SALES, invoice, "Cancelled", comment);
    }

    synchronized Invoice storno(long invoiceId, String stornoNumber, String comment) throws IOException {
        Invoice invoice = inStatus(SALES, invoiceId, Set.of("Sent", "Approved"));
        requireComment(comment, "stornoComment");
        invoice.stornoNumber = stornoNumber;
        invoice.stornoComment = comment;
        return transition(SALES, invoice, "Storno", comment);
    }

    /**
     * Deletes drafts only; nothing is deleted when one of the ids is no draft.
     */
    synchronized List<Long> delete(List<Long> invoiceIds) throws IOException {
        for (long invoiceId : invoiceIds) {
            inStatus(SALES, invoiceId, Set.of("Draft"));
        }
        for (long invoiceId : invoiceIds) {
            change(SALES, get(SALES, invoiceId), "Deleted", null);
        }
        save();
        return invoiceIds;
    }

    /**
     * Approves or rejects a purchase invoice; answers null, or why it was not done.
     */
    synchronized String acceptReject(long invoiceId, boolean accepted, String comment) throws IOException {
        Invoice invoice = get(PURCHASES, invoiceId);
        if (!Set.of("New", "Seen", "Reminded", "ReNotified").contains(invoice.status)) {
            return "Invoice " + invoiceId + " is " + invoice.status + " and can no longer be approved or rejected";
        }
        if (!accepted && (comment == null || comment.isBlank())) {
            return "A rejection needs its reason in the comment";
        }
        invoice.comment = comment;
        transition(PURCHASES, invoice, accepted ? "Approved" : "Rejected", comment);
        return null;
    }

    /**
     * The invoice, when its status allows the step (a 400 SEF error else).
     */
    private Invoice inStatus(String kind, long invoiceId, Set<String> statuses) {
        Invoice invoice = get(kind, invoiceId);
        if (!statuses.contains(invoice.status)) {
            throw new SefError(400, "InvalidInvoiceStatus", "Invoice " + invoiceId + " is " + invoice.status + ", not " + statuses, "invoiceId");
        }
        return invoice;
    }

    private static void requireComment(String comment, String field) {
        if (comment == null || comment.isBlank()) {
            throw new SefError(400, "ValidationError", "A comment is required", field);
        }
    }

    private Invoice transition(String kind, Invoice invoice, String status, String comment) throws IOException {
        change(kind, invoice, status, comment);
        save();
        return invoice;
    }

    private void change(String kind, Invoice invoice, String status, String comment) {
        invoice.status = status;
        invoice.version++;
        invoice.lastModifiedUtc = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
        Change change = new Change();
        change.eventId = ++state.lastEventId;
        change.date = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString();
        change.newInvoiceStatus = status;
        if (SALES.equals(kind)) {
            change.salesInvoiceId = invoice.invoiceId;
        } else {
            change.purchaseInvoiceId = invoice.invoiceId;
        }
        change.comment = comment;
        state.changes.add(change);
    }

    private void save() throws IOException {
        json.writeValue(folder.resolve("state.json").toFile(), state);
    }
}
