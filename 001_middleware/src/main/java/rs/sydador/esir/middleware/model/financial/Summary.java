/*
 * Accumulates sales totals for a period that starts at startOfPeriod: an overall total, a cash
 * total, and per-tax, per-cashier, per-payment-type and per-article lists. Each list holds an
 * Entry subclass. Its equals matches on key fields and ignores amount, so lookups such as indexOf
 * or contains find the entry for a key whatever it holds. Its compareTo gives the sort order.
 * initialize is what fills the totals and lists; the bare constructor leaves them null.
 */
package rs.sydador.esir.middleware.model.financial;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import rs.sydador.esir.middleware.model.pos.PaymentType;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Summary {

    /**
     * Serialized as a string with milliseconds and a UTC offset, in the Europe/Belgrade time zone.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", timezone = "Europe/Belgrade")
    public Date startOfPeriod;
    /**
     * Both totals start at zero after initialize; a Summary made with the bare constructor leaves
     * them and every list null.
     */
    public BigDecimal total;
    public BigDecimal totalCash;
    public List<TaxEntry> totalByTax;
    public List<CashierEntry> totalByCashier;
    public List<PaymentEntry> totalByPaymentType;
    public List<ArticleEntry> totalByArticle;
    public List<ArticleEntry> totalByArticleAdvance;

    /**
     * Base of every per-key entry: subclasses compare and order by their key fields, amount holds
     * the summed value, and copy returns a new entry of the same subclass.
     */
    public static abstract class Entry {
        public BigDecimal amount;

        abstract public Entry copy();
    }

    public static class TaxEntry extends Entry implements Comparable<TaxEntry> {
        public String category;
        public String label;
        public BigDecimal rate;

        public TaxEntry() {
        }

        public TaxEntry(String category, String label, BigDecimal rate, BigDecimal amount) {
            this.category = category;
            this.label = label;
            this.rate = rate;
            this.amount = amount;
        }

        public TaxEntry(TaxEntry e) {
            this.category = e.category;
            this.label = e.label;
            this.rate = e.rate;
            this.amount = e.amount;
        }

        @Override
        public TaxEntry copy() {
            return new TaxEntry(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof TaxEntry))
                return false;
            TaxEntry b = (TaxEntry) o;
            // Amount is left out, so entries with the same category, label and rate are equal
            // whatever they hold. Rate uses BigDecimal.equals, where 20 and 20.00 differ. All
            // three fields must be non-null on this entry.
            return category.equals(b.category) && label.equals(b.label) && rate.equals(b.rate);
        }

        @Override
        public int compareTo(TaxEntry o) {
            // Larger amounts sort first because the result is negated, e.g. 500 comes before 120;
            // ties fall back to label, then to rate.
            int n1 = -amount.compareTo(o.amount);
            if (n1 != 0)
                return n1;

            int n2 = label.compareTo(o.label);
            if (n2 != 0)
                return n2;

            return rate.compareTo(o.rate);
        }
    }

    public static class CashierEntry extends Entry implements Comparable<CashierEntry> {
        public String name;

        public CashierEntry() {
        }

        public CashierEntry(String name, BigDecimal amount) {
            this.name = name;
            this.amount = amount;
        }

        public CashierEntry(CashierEntry e) {
            this.name = e.name;
            this.amount = e.amount;
        }

        @Override
        public CashierEntry copy() {
            return new CashierEntry(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof CashierEntry))
                return false;
            CashierEntry b = (CashierEntry) o;
            // Cashiers match and sort by name alone, in ascending order; name must be non-null.
            return name.equals(b.name);
        }

        @Override
        public int compareTo(CashierEntry o) {
            return name.compareTo(o.name);
        }
    }

    public static class PaymentEntry extends Entry implements Comparable<PaymentEntry> {
        public PaymentType paymentType;

        public PaymentEntry() {
        }

        public PaymentEntry(PaymentType paymentType, BigDecimal amount) {
            this.paymentType = paymentType;
            this.amount = amount;
        }

        public PaymentEntry(PaymentEntry e) {
            this.paymentType = e.paymentType;
            this.amount = e.amount;
        }

        @Override
        public PaymentEntry copy() {
            return new PaymentEntry(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof PaymentEntry))
                return false;
            PaymentEntry b = (PaymentEntry) o;
            // Enum identity decides equality, and compareTo follows the PaymentType declaration
            // order; compareTo needs a non-null paymentType.
            return paymentType == b.paymentType;
        }

        @Override
        public int compareTo(PaymentEntry o) {
            return paymentType.compareTo(o.paymentType);
        }
    }

    public static class ArticleEntry extends Entry implements Comparable<ArticleEntry> {
        public String articleName;
        public String gtin;
        public String plu;
        public String taxLabel;
        public BigDecimal quantity;

        public ArticleEntry() {
        }

        public ArticleEntry(String articleName, String gtin, String plu, String taxLabel, BigDecimal amount) {
            this.articleName = articleName;
            this.gtin = gtin;
            this.plu = plu;
            this.taxLabel = taxLabel;
            this.amount = amount;
            this.quantity = BigDecimal.ZERO;
        }

        public ArticleEntry(ArticleEntry e) {
            this.articleName = e.articleName;
            this.gtin = e.gtin;
            this.plu = e.plu;
            this.taxLabel = e.taxLabel;
            this.amount = e.amount;
            // Unlike the other copy constructors, quantity is not taken from e but reset to zero,
            // so copy() yields the same key and amount with no quantity.
            this.quantity = BigDecimal.ZERO;
        }

        @Override
        public ArticleEntry copy() {
            return new ArticleEntry(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ArticleEntry))
                return false;
            ArticleEntry b = (ArticleEntry) o;
            // A null gtin or plu counts as an empty string, so null and "" are the same key;
            // articleName and taxLabel must be non-null.
            final String gtinA = gtin != null ? gtin : "";
            final String gtinB = b.gtin != null ? b.gtin : "";
            final String pluA = plu != null ? plu : "";
            final String pluB = b.plu != null ? b.plu : "";
            return articleName.equals(b.articleName) && gtinA.equals(gtinB)
                    && pluA.equals(pluB) && taxLabel.equals(b.taxLabel);
        }

        @Override
        public int compareTo(ArticleEntry o) {
            // The sort key joins plu, gtin and name, with nulls as empty strings; e.g. plu "12",
            // gtin null and name "Milk" give "12Milk". Equal keys fall back to taxLabel.
            final String nameA = (plu != null ? plu : "") + (gtin != null ? gtin : "") + articleName;
            final String nameB = (o.plu != null ? o.plu : "") + (o.gtin != null ? o.gtin : "") + o.articleName;

            int n1 = nameA.compareTo(nameB);
            if (n1 != 0)
                return n1;

            int n2 = taxLabel.compareTo(o.taxLabel);
            return n2;
        }
    }

    public static Summary initialize(Date startOfPeriod) {
        Summary summary = new Summary();
        // A null startOfPeriod falls back to the current time; totals start at zero and each list
        // is a new, empty LinkedList.
        summary.startOfPeriod = (startOfPeriod != null) ? startOfPeriod : new Date();
        summary.total = BigDecimal.ZERO;
        summary.totalByTax = new LinkedList<>();
        summary.totalByCashier = new LinkedList<>();
        summary.totalByPaymentType = new LinkedList<>();
        summary.totalByArticle = new LinkedList<>();
        summary.totalByArticleAdvance = new LinkedList<>();
        summary.totalCash = BigDecimal.ZERO;
        return summary;
    }
}
