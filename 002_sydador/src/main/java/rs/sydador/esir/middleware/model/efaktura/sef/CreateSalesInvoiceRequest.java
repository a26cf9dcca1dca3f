package rs.sydador.esir.middleware.model.efaktura.sef;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import rs.sydador.esir.middleware.model.efaktura.InvoiceDocument;
import rs.sydador.esir.middleware.model.efaktura.Party;

/**
 * A new sales e-invoice, sent to SEF as a UBL 2.1 document (POST /api/publicApi/sales-invoice/ubl)
 * built by toUblXml() after the Serbian profile of EN 16931.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateSalesInvoiceRequest {

    private static final String CUSTOMIZATION_ID = "urn:cen.eu:en16931:2017#compliant#urn:mfin.gov.rs:srbdt:2022";
    /**
     * EndpointID scheme for the PIB. InvoiceDocument.toParty reads the tax id back only from this
     * scheme.
     */
    private static final String SCHEME_PIB = "9948";
    /**
     * Lines in this category get no Percent element and a VAT amount of 0.00.
     */
    private static final String CATEGORY_NOT_SUBJECT_TO_VAT = "O";

    /**
     * One invoice line. unitPrice is the price of one unit without VAT.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Item {
        public String articleCode; // seller's item identification
        public String articleName;
        public String unitCode; // SEF unit of measure code, e.g. "H87"
        public BigDecimal quantity;
        public BigDecimal unitPrice;
        /**
         * Must not be blank, because it is part of the VAT breakdown key.
         */
        public String taxCategory; // VAT category code: S, AE, Z, E, O, ...
        public BigDecimal taxPercent;
        public String taxReason; // VAT exemption reason key from the SEF list, for exempt categories
    }

    public InvoiceDocument.Type type; // null means Invoice
    public String invoiceNumber;
    public Date issueDate;
    public Date dueDate; // not written for credit notes, whose UBL has no due date
    public Date deliveryDate;
    /**
     * VAT point date code: "3" issue date, "35" delivery date, "432" payment date. Null means
     * "35" when a delivery date is given, else "3".
     */
    public String vatPointDateCode;
    public String currency; // null means RSD
    public String note;
    public String referenceInvoiceNumber; // credit and debit notes: the invoice they correct
    public Date referenceInvoiceIssueDate;
    public Party supplier;
    public Party customer;
    public String bankAccount; // supplier's account for the payment
    public String paymentReference; // payment reference (model and number)
    public List<Item> items;
    public List<InvoiceDocument.Attachment> attachments; // PDF documents embedded in the invoice
    /**
     * Whether SEF also sends the invoice to the central invoice register (public sector buyers).
     * Null lets SEF decide.
     */
    public Boolean sendToCir;

    /**
     * Builds the UBL document. Line amounts are quantity times unit price, rounded to 2 decimals;
     * VAT is computed per VAT category, rate and exemption reason on the sum of its lines.
     *
     * @throws IllegalArgumentException when a value the document requires is missing
     */
    public String toUblXml() throws ParserConfigurationException, TransformerException {
        // Header values are checked first; item fields are checked later, while the lines are
        // summed.
        if (isBlank(invoiceNumber) || issueDate == null) {
            throw new IllegalArgumentException("Invoice number and issue date are required");
        }
        if (supplier == null || customer == null) {
            throw new IllegalArgumentException("Supplier and customer are required");
        }
        if (items == null || items.isEmpty()) {
            throw new IllegalArgumentException("Invoice has no items");
        }

        InvoiceDocument.Type documentType = (type != null) ? type : InvoiceDocument.Type.Invoice;
        boolean creditNote = (documentType == InvoiceDocument.Type.CreditNote);
        String currencyCode = isBlank(currency) ? "RSD" : currency;

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document document = dbf.newDocumentBuilder().newDocument();
        // The UBL namespace is the default namespace, so the root is written without a prefix.
        Element root = document.createElementNS(creditNote ? InvoiceDocument.NS_CREDIT_NOTE : InvoiceDocument.NS_INVOICE,
                creditNote ? "CreditNote" : "Invoice");
        // The cac and cbc prefixes are declared once on the root, matching the qualified names
        // that cac() and cbc() create.
        root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:cac", InvoiceDocument.NS_CAC);
        root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:cbc", InvoiceDocument.NS_CBC);
        document.appendChild(root);

        // header, in the element order of the UBL schema
        cbc(root, "CustomizationID", CUSTOMIZATION_ID);
        cbc(root, "ID", invoiceNumber);
        cbc(root, "IssueDate", formatDate(issueDate));
        if (!creditNote && dueDate != null) {
            cbc(root, "DueDate", formatDate(dueDate));
        }
        cbc(root, creditNote ? "CreditNoteTypeCode" : "InvoiceTypeCode", typeCode(documentType));
        if (!isBlank(note)) {
            cbc(root, "Note", note);
        }
        cbc(root, "DocumentCurrencyCode", currencyCode);
        // For example, no code with a delivery date gives 35, and no code without one gives 3.
        String descriptionCode = !isBlank(vatPointDateCode) ? vatPointDateCode : (deliveryDate != null) ? "35" : "3";
        // InvoicePeriod is always written, even when it carries only this code.
        cbc(cac(root, "InvoicePeriod"), "DescriptionCode", descriptionCode);
        if (!isBlank(referenceInvoiceNumber)) {
            Element reference = cac(cac(root, "BillingReference"), "InvoiceDocumentReference");
            cbc(reference, "ID", referenceInvoiceNumber);
            if (referenceInvoiceIssueDate != null) {
                cbc(reference, "IssueDate", formatDate(referenceInvoiceIssueDate));
            }
        }

        // Each attachment is embedded as a PDF named after its id, e.g. id "order" becomes
        // "order.pdf". InvoiceDocument reads the id from cbc:ID first.
        if (attachments != null) {
            for (InvoiceDocument.Attachment attachment : attachments) {
                Element reference = cac(root, "AdditionalDocumentReference");
                cbc(reference, "ID", attachment.id);
                Element binary = cbc(cac(reference, "Attachment"), "EmbeddedDocumentBinaryObject", attachment.data);
                binary.setAttribute("mimeCode", "application/pdf");
                binary.setAttribute("filename", attachment.id + ".pdf");
            }
        }

        appendParty(cac(root, "AccountingSupplierParty"), supplier);
        appendParty(cac(root, "AccountingCustomerParty"), customer);

        if (deliveryDate != null) {
            cbc(cac(root, "Delivery"), "ActualDeliveryDate", formatDate(deliveryDate));
        }
        // PaymentMeans is written only with a bank account; a payment reference alone is not
        // written.
        if (!isBlank(bankAccount)) {
            Element paymentMeans = cac(root, "PaymentMeans");
            cbc(paymentMeans, "PaymentMeansCode", "30"); // credit transfer
            if (!isBlank(paymentReference)) {
                cbc(paymentMeans, "PaymentID", paymentReference);
            }
            cbc(cac(paymentMeans, "PayeeFinancialAccount"), "ID", bankAccount);
        }

        // line amounts and the VAT breakdown
        BigDecimal[] lineAmounts = new BigDecimal[items.size()];
        // Insertion-ordered, so TaxSubtotals follow the order in which each group first appears
        // among the items.
        Map<String, TaxGroup> taxGroups = new LinkedHashMap<>();
        BigDecimal lineTotal = BigDecimal.ZERO;
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            // Items are numbered from 1 in the message, matching the cbc:ID of the lines.
            if (item == null || isBlank(item.articleName) || isBlank(item.unitCode) || item.quantity == null || item.unitPrice == null || isBlank(item.taxCategory)) {
                throw new IllegalArgumentException("Item " + (i + 1) + ": name, unit code, quantity, unit price and tax category are required");
            }
            // Each line is rounded before summing, e.g. 3 × 19.999 = 59.997 becomes 60.00.
            lineAmounts[i] = round(item.quantity.multiply(item.unitPrice));
            lineTotal = lineTotal.add(lineAmounts[i]);
            BigDecimal percent = percent(item);
            // The rate is stripped of trailing zeros, so 20 and 20.00 form one group. A null rate
            // or reason appears as "null" in the key.
            String key = item.taxCategory + "|" + percent + "|" + item.taxReason;
            TaxGroup group = taxGroups.computeIfAbsent(key, k -> new TaxGroup(item.taxCategory, percent, item.taxReason));
            group.taxableAmount = group.taxableAmount.add(lineAmounts[i]);
        }
        BigDecimal taxTotal = BigDecimal.ZERO;
        for (TaxGroup group : taxGroups.values()) {
            // VAT is rounded once per group, not per line, e.g. 1234.56 at 20 gives 246.912,
            // rounded to 246.91. Division by 100 always terminates, so divide() without a
            // MathContext cannot throw. The zero has scale 2 so it prints as 0.00.
            group.taxAmount = (group.percent != null)
                    ? round(group.taxableAmount.multiply(group.percent).divide(BigDecimal.valueOf(100)))
                    : BigDecimal.ZERO.setScale(2);
            taxTotal = taxTotal.add(group.taxAmount);
        }

        // One TaxTotal holds the sum and one TaxSubtotal per group; the subtotal TaxAmounts add up
        // to TaxAmount.
        Element taxTotalElement = cac(root, "TaxTotal");
        amount(taxTotalElement, "TaxAmount", taxTotal, currencyCode);
        for (TaxGroup group : taxGroups.values()) {
            Element subtotal = cac(taxTotalElement, "TaxSubtotal");
            amount(subtotal, "TaxableAmount", group.taxableAmount, currencyCode);
            amount(subtotal, "TaxAmount", group.taxAmount, currencyCode);
            Element category = cac(subtotal, "TaxCategory");
            cbc(category, "ID", group.category);
            if (group.percent != null) {
                // toPlainString avoids exponent form: the stripped rate 20 prints as 2E+1 with
                // toString but as "20" here.
                cbc(category, "Percent", group.percent.toPlainString());
            }
            if (!isBlank(group.reason)) {
                cbc(category, "TaxExemptionReasonCode", group.reason);
            }
            cbc(cac(category, "TaxScheme"), "ID", "VAT");
        }

        // No allowances, charges or prepaid amounts are written. Tax-exclusive therefore equals
        // the line total, and payable equals tax-inclusive.
        Element monetaryTotal = cac(root, "LegalMonetaryTotal");
        amount(monetaryTotal, "LineExtensionAmount", lineTotal, currencyCode);
        amount(monetaryTotal, "TaxExclusiveAmount", lineTotal, currencyCode);
        amount(monetaryTotal, "TaxInclusiveAmount", lineTotal.add(taxTotal), currencyCode);
        amount(monetaryTotal, "PayableAmount", lineTotal.add(taxTotal), currencyCode);

        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            Element line = cac(root, creditNote ? "CreditNoteLine" : "InvoiceLine");
            // Line ids run 1, 2, 3… in item order.
            cbc(line, "ID", Integer.toString(i + 1));
            // The quantity is written unrounded, with as many decimals as it was given.
            Element quantity = cbc(line, creditNote ? "CreditedQuantity" : "InvoicedQuantity", item.quantity.toPlainString());
            quantity.setAttribute("unitCode", item.unitCode);
            amount(line, "LineExtensionAmount", lineAmounts[i], currencyCode);
            Element lineItem = cac(line, "Item");
            cbc(lineItem, "Name", item.articleName);
            if (!isBlank(item.articleCode)) {
                cbc(cac(lineItem, "SellersItemIdentification"), "ID", item.articleCode);
            }
            Element classifiedTaxCategory = cac(lineItem, "ClassifiedTaxCategory");
            cbc(classifiedTaxCategory, "ID", item.taxCategory);
            BigDecimal percent = percent(item);
            if (percent != null) {
                cbc(classifiedTaxCategory, "Percent", percent.toPlainString());
            }
            cbc(cac(classifiedTaxCategory, "TaxScheme"), "ID", "VAT");
            Element price = cac(line, "Price");
            // The unit price is written unrounded, so PriceAmount can carry more than 2 decimals
            // while LineExtensionAmount has exactly 2.
            Element priceAmount = cbc(price, "PriceAmount", item.unitPrice.toPlainString());
            priceAmount.setAttribute("currencyID", currencyCode);
        }

        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // The declaration says UTF-8, but the result is a Java String; it must be sent encoded as
        // UTF-8 to match.
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(writer));
        return writer.toString();
    }

    /**
     * Supplier or customer as a UBL cac:Party. The tax id is written as the PIB endpoint id and,
     * with the "RS" prefix, as the VAT number; a budget id as "JBKJS:" party identification.
     */
    private static void appendParty(Element parent, Party party) {
        Element element = cac(parent, "Party");
        // A tax id given with the RS prefix is accepted: RS101234567 and 101234567 both give PIB
        // 101234567.
        String pib = (party.taxId != null && party.taxId.matches("RS\\d+")) ? party.taxId.substring(2) : party.taxId;
        if (!isBlank(pib)) {
            Element endpoint = cbc(element, "EndpointID", pib);
            endpoint.setAttribute("schemeID", SCHEME_PIB);
        }
        if (!isBlank(party.budgetId)) {
            // Written as a single ID with the literal JBKJS: prefix before the number.
            cbc(cac(element, "PartyIdentification"), "ID", "JBKJS:" + party.budgetId);
        }
        // The same name is written as PartyName here and as RegistrationName below.
        cbc(cac(element, "PartyName"), "Name", party.name);
        Element postalAddress = cac(element, "PostalAddress");
        if (!isBlank(party.address)) {
            cbc(postalAddress, "StreetName", party.address);
        }
        if (!isBlank(party.city)) {
            cbc(postalAddress, "CityName", party.city);
        }
        // Country defaults to RS when not set.
        cbc(cac(postalAddress, "Country"), "IdentificationCode", isBlank(party.country) ? "RS" : party.country);
        if (!isBlank(pib)) {
            Element taxScheme = cac(element, "PartyTaxScheme");
            // The VAT number is the PIB with RS in front; InvoiceDocument.toParty strips it again.
            cbc(taxScheme, "CompanyID", "RS" + pib);
            cbc(cac(taxScheme, "TaxScheme"), "ID", "VAT");
        }
        Element legalEntity = cac(element, "PartyLegalEntity");
        cbc(legalEntity, "RegistrationName", party.name);
        if (!isBlank(party.registrationId)) {
            cbc(legalEntity, "CompanyID", party.registrationId);
        }
        if (!isBlank(party.email)) {
            cbc(cac(element, "Contact"), "ElectronicMail", party.email);
        }
    }

    private static String typeCode(InvoiceDocument.Type type) {
        switch (type) {
            case CreditNote:
                return "381";
            case DebitNote:
                return "383";
            case AdvanceInvoice:
                return "386";
            default:
                return "380";
        }
    }

    /**
     * The VAT rate of a line; none for items not subject to VAT, 0 when not given.
     */
    private static BigDecimal percent(Item item) {
        if (CATEGORY_NOT_SUBJECT_TO_VAT.equals(item.taxCategory)) {
            return null;
        }
        // A missing rate counts as 0. Trailing zeros are stripped so that equal rates group
        // together.
        return (item.taxPercent != null) ? item.taxPercent.stripTrailingZeros() : BigDecimal.ZERO;
    }

    private static BigDecimal round(BigDecimal value) {
        // HALF_UP rounds ties away from zero: 0.005 gives 0.01 and -0.005 gives -0.01.
        return value.setScale(2, RoundingMode.HALF_UP);
    }

    private static String formatDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Dates are written as Belgrade calendar days whatever the JVM time zone. A new formatter
        // is made per call because SimpleDateFormat is not thread-safe.
        sdf.setTimeZone(TimeZone.getTimeZone("Europe/Belgrade"));
        return sdf.format(date);
    }

    private static boolean isBlank(String value) {
        // Whitespace-only values count as missing.
        return value == null || value.isBlank();
    }

    private static Element cac(Element parent, String name) {
        Element element = parent.getOwnerDocument().createElementNS(InvoiceDocument.NS_CAC, "cac:" + name);
        parent.appendChild(element);
        return element;
    }

    private static Element cbc(Element parent, String name, String value) {
        Element element = parent.getOwnerDocument().createElementNS(InvoiceDocument.NS_CBC, "cbc:" + name);
        element.setTextContent(value);
        parent.appendChild(element);
        return element;
    }

    private static void amount(Element parent, String name, BigDecimal value, String currencyCode) {
        // Amounts are rounded again to 2 decimals; already-rounded values are unchanged.
        Element element = cbc(parent, name, round(value).toPlainString());
        element.setAttribute("currencyID", currencyCode);
    }

    /**
     * One VAT breakdown entry: all lines sharing a category, rate and exemption reason.
     */
    private static class TaxGroup {
        final String category;
        final BigDecimal percent;
        final String reason;
        BigDecimal taxableAmount = BigDecimal.ZERO;
        /**
         * Stays null until the second pass over the groups fills it.
         */
        BigDecimal taxAmount;

        TaxGroup(String category, BigDecimal percent, String reason) {
            this.category = category;
            this.percent = percent;
            this.reason = reason;
        }
    }

}
