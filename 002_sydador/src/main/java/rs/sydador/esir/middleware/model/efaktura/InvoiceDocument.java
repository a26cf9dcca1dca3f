package rs.sydador.esir.middleware.model.efaktura;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The content of an e-invoice document as SEF returns it: a UBL 2.1 Invoice or CreditNote,
 * usually wrapped in the SEF envelope (env:DocumentEnvelope) whose header carries the PDF SEF
 * rendered for the invoice. Only the parts the e-invoice screens, the database and the article
 * import need are read.
 */
public class InvoiceDocument {

    /**
     * CreateSalesInvoiceRequest uses these URIs to write UBL, so parsing and writing must agree on
     * them.
     */
    public static final String NS_ENVELOPE = "urn:eFaktura:MinFinrs:envelop:schema";
    public static final String NS_INVOICE = "urn:oasis:names:specification:ubl:schema:xsd:Invoice-2";
    public static final String NS_CREDIT_NOTE = "urn:oasis:names:specification:ubl:schema:xsd:CreditNote-2";
    public static final String NS_CAC = "urn:oasis:names:specification:ubl:schema:xsd:CommonAggregateComponents-2";
    public static final String NS_CBC = "urn:oasis:names:specification:ubl:schema:xsd:CommonBasicComponents-2";

    /**
     * Document kind, from the UBL root element and its type code: 380 invoice, 381 credit note,
     * 383 debit note, 386 advance (prepayment) invoice.
     */
    public enum Type {
        Invoice,
        CreditNote,
        DebitNote,
        AdvanceInvoice
    }

    /**
     * One invoice line.
     */
    public static class Item {
        public String articleCode; // seller's item identification, null when the line has none
        public String articleName;
        public String unitCode; // UN/ECE Rec 20 unit code, e.g. "H87"
        public BigDecimal quantity;
    }

    /**
     * A document attached to the invoice (cac:AdditionalDocumentReference with an attachment).
     * data is the base64 content, null when the document is only referenced.
     */
    public static class Attachment {
        public String id;
        public String data;
    }

    public Type type;
    public String invoiceNumber;
    public Date issueDate;
    public BigDecimal totalAmount; // amount due for payment
    public String currency;
    public Party supplier;
    public Party customer;
    public String invoicePdfBase64; // PDF from the SEF envelope, null without an envelope
    /**
     * Never null: the lists stay empty when the document has no embedded attachments or no lines.
     */
    public List<Attachment> attachments = new LinkedList<>();
    public List<Item> items = new LinkedList<>();

    /**
     * Ids in attachment order. An entry is null when its attachment had neither a cbc:ID nor a
     * filename.
     */
    public List<String> getAttachmentsIds() {
        return attachments.stream().map(attachment -> attachment.id).collect(Collectors.toList());
    }

    /**
     * Parses a SEF envelope or a bare UBL Invoice/CreditNote document.
     *
     * @throws SAXException when the text is not XML or holds no UBL Invoice or CreditNote
     * @throws ParseException when the issue date or an amount is missing or malformed
     */
    public static InvoiceDocument fromXml(String xml) throws ParserConfigurationException, IOException, SAXException, ParseException {
        // Null input is reported as SAXException, the same as text that is not XML.
        if (xml == null) {
            throw new SAXException("No invoice document");
        }
        // A byte order mark left in the text is not allowed before the XML declaration.
        if (xml.startsWith("\uFEFF")) {
            xml = xml.substring(1);
        }

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required: every lookup below matches by namespace URI and local
        // name.
        dbf.setNamespaceAware(true);
        // The document comes from outside: no DTDs, no external entities.
        dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        dbf.setXIncludeAware(false);
        dbf.setExpandEntityReferences(false);
        DocumentBuilder builder = dbf.newDocumentBuilder();
        // Parse errors are thrown to the caller instead of also being printed to stderr.
        builder.setErrorHandler(new DefaultHandler());
        Document document = builder.parse(new InputSource(new StringReader(xml)));

        InvoiceDocument result = new InvoiceDocument();

        // SEF envelope: the invoice sits in env:DocumentBody, the PDF in env:DocumentHeader.
        Element pdf = firstDescendant(document, NS_ENVELOPE, "DocumentPdf");
        // DocumentPdf is searched at any depth, so a bare UBL document leaves the PDF null.
        if (pdf != null) {
            result.invoicePdfBase64 = base64(pdf);
        }

        Element root = document.getDocumentElement();
        // A bare UBL document is its own root. Otherwise the first Invoice in document order is
        // used, and the first CreditNote only when there is no Invoice.
        if (!isUbl(root)) {
            root = firstDescendant(document, NS_INVOICE, "Invoice");
            if (root == null) {
                root = firstDescendant(document, NS_CREDIT_NOTE, "CreditNote");
            }
            if (root == null) {
                throw new SAXException("No UBL Invoice or CreditNote in document");
            }
        }
        // The namespace, not the type code, decides which UBL element names are read below.
        boolean creditNote = NS_CREDIT_NOTE.equals(root.getNamespaceURI());

        result.type = toType(creditNote, text(child(root, NS_CBC, creditNote ? "CreditNoteTypeCode" : "InvoiceTypeCode")));
        // invoiceNumber and currency may be null; only the issue date is required.
        result.invoiceNumber = text(child(root, NS_CBC, "ID"));
        result.issueDate = issueDate(child(root, NS_CBC, "IssueDate"));
        result.currency = text(child(root, NS_CBC, "DocumentCurrencyCode"));

        Element monetaryTotal = child(root, NS_CAC, "LegalMonetaryTotal");
        // Null when neither PayableAmount nor TaxInclusiveAmount is present. child() accepts a
        // null parent, so a missing LegalMonetaryTotal does not throw.
        result.totalAmount = decimal(child(monetaryTotal, NS_CBC, "PayableAmount"));
        if (result.totalAmount == null) {
            result.totalAmount = decimal(child(monetaryTotal, NS_CBC, "TaxInclusiveAmount"));
        }

        // A party is null when its cac:Party element is missing.
        result.supplier = toParty(child(child(root, NS_CAC, "AccountingSupplierParty"), NS_CAC, "Party"));
        result.customer = toParty(child(child(root, NS_CAC, "AccountingCustomerParty"), NS_CAC, "Party"));

        for (Element reference : children(root, NS_CAC, "AdditionalDocumentReference")) {
            // Only embedded documents are attachments here; a reference to an outside document
            // has no data to store.
            Element binary = child(child(reference, NS_CAC, "Attachment"), NS_CBC, "EmbeddedDocumentBinaryObject");
            if (binary == null) {
                continue;
            }
            Attachment attachment = new Attachment();
            attachment.id = text(child(reference, NS_CBC, "ID"));
            // getAttribute returns an empty string, not null, for a missing attribute, hence the
            // isEmpty check.
            if (attachment.id == null && !binary.getAttribute("filename").isEmpty()) {
                attachment.id = binary.getAttribute("filename");
            }
            attachment.data = base64(binary);
            result.attachments.add(attachment);
        }

        // Lines are kept even without a quantity, name or code; those fields are then null.
        for (Element line : children(root, NS_CAC, creditNote ? "CreditNoteLine" : "InvoiceLine")) {
            Element quantity = child(line, NS_CBC, creditNote ? "CreditedQuantity" : "InvoicedQuantity");
            Element lineItem = child(line, NS_CAC, "Item");
            Item item = new Item();
            item.articleCode = text(child(child(lineItem, NS_CAC, "SellersItemIdentification"), NS_CBC, "ID"));
            item.articleName = text(child(lineItem, NS_CBC, "Name"));
            // A missing unitCode attribute gives null, not an empty string.
            item.unitCode = (quantity != null && !quantity.getAttribute("unitCode").isEmpty()) ? quantity.getAttribute("unitCode").trim() : null;
            item.quantity = decimal(quantity);
            result.items.add(item);
        }

        return result;
    }

    private static boolean isUbl(Element element) {
        return (NS_INVOICE.equals(element.getNamespaceURI()) && "Invoice".equals(element.getLocalName())) ||
                (NS_CREDIT_NOTE.equals(element.getNamespaceURI()) && "CreditNote".equals(element.getLocalName()));
    }

    /**
     * The CreditNote namespace wins over any type code, and 381 inside an Invoice is also a credit
     * note. Any other code, including null, gives Invoice.
     */
    private static Type toType(boolean creditNote, String typeCode) {
        if (creditNote || "381".equals(typeCode)) {
            return Type.CreditNote;
        } else if ("383".equals(typeCode)) {
            return Type.DebitNote;
        } else if ("386".equals(typeCode)) {
            return Type.AdvanceInvoice;
        }
        return Type.Invoice;
    }

    /**
     * Reads a UBL cac:Party. The tax id is the VAT number without the "RS" country prefix, or
     * the PIB endpoint id (scheme 9948) when the party has no VAT number.
     */
    private static Party toParty(Element element) {
        if (element == null) {
            return null;
        }
        Party party = new Party();
        Element legalEntity = child(element, NS_CAC, "PartyLegalEntity");
        // PartyName comes first and the legal registration name is the fallback; name stays null
        // when both are missing.
        party.name = text(child(child(element, NS_CAC, "PartyName"), NS_CBC, "Name"));
        if (party.name == null) {
            party.name = text(child(legalEntity, NS_CBC, "RegistrationName"));
        }

        Element postalAddress = child(element, NS_CAC, "PostalAddress");
        String street = text(child(postalAddress, NS_CBC, "StreetName"));
        String buildingNumber = text(child(postalAddress, NS_CBC, "BuildingNumber"));
        // Street and number are joined, e.g. "Main" and "12" give "Main 12". A number without a
        // street is dropped, and AddressLine is used instead.
        if (street != null && buildingNumber != null) {
            street = street + " " + buildingNumber;
        }
        party.address = (street != null) ? street : text(child(child(postalAddress, NS_CAC, "AddressLine"), NS_CBC, "Line"));
        party.city = text(child(postalAddress, NS_CBC, "CityName"));
        party.country = text(child(child(postalAddress, NS_CAC, "Country"), NS_CBC, "IdentificationCode"));

        party.email = text(child(child(element, NS_CAC, "Contact"), NS_CBC, "ElectronicMail"));
        party.registrationId = text(child(legalEntity, NS_CBC, "CompanyID"));

        String vatNumber = text(child(child(element, NS_CAC, "PartyTaxScheme"), NS_CBC, "CompanyID"));
        if (vatNumber != null) {
            // For example, RS101234567 gives 101234567. Any other form is kept as it is.
            party.taxId = vatNumber.matches("RS\\d+") ? vatNumber.substring(2) : vatNumber;
        } else {
            Element endpoint = child(element, NS_CBC, "EndpointID");
            // An endpoint in any other scheme is not taken as the tax id.
            if (endpoint != null && "9948".equals(endpoint.getAttribute("schemeID"))) {
                party.taxId = text(endpoint);
            }
        }
        return party;
    }

    /**
     * Returns only the first matching direct child, not deeper descendants. A null parent gives
     * null, so lookups can be chained.
     */
    private static Element child(Element parent, String namespace, String localName) {
        if (parent != null) {
            for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element && namespace.equals(node.getNamespaceURI()) && localName.equals(node.getLocalName())) {
                    return (Element)node;
                }
            }
        }
        return null;
    }

    /**
     * Unlike child(), the parent must not be null.
     */
    private static List<Element> children(Element parent, String namespace, String localName) {
        List<Element> result = new LinkedList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && namespace.equals(node.getNamespaceURI()) && localName.equals(node.getLocalName())) {
                result.add((Element)node);
            }
        }
        return result;
    }

    /**
     * Matches at any depth and returns the first match in document order.
     */
    private static Element firstDescendant(Document document, String namespace, String localName) {
        NodeList nodes = document.getElementsByTagNameNS(namespace, localName);
        return (nodes.getLength() > 0) ? (Element)nodes.item(0) : null;
    }

    /**
     * Trimmed text content, null for a missing or empty element.
     */
    private static String text(Element element) {
        if (element == null) {
            return null;
        }
        // getTextContent concatenates all descendant text, so nested markup is flattened into one
        // string.
        String text = element.getTextContent().trim();
        return text.isEmpty() ? null : text;
    }

    /**
     * Base64 content with the line breaks removed, null when empty.
     */
    private static String base64(Element element) {
        String text = text(element);
        // Whitespace anywhere is removed, e.g. the line breaks of base64 wrapped at 76 characters.
        return (text != null) ? text.replaceAll("\\s+", "") : null;
    }

    private static BigDecimal decimal(Element element) throws ParseException {
        String text = text(element);
        if (text == null) {
            return null;
        }
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            // Error offset 0: the position within the text is not tracked.
            throw new ParseException("Invalid number in " + element.getLocalName() + ": " + text, 0);
        }
    }

    /**
     * The issue date is required; it is read as a calendar day in the local time zone, as the
     * database stores it.
     */
    private static Date issueDate(Element element) throws ParseException {
        String text = text(element);
        if (text == null) {
            throw new ParseException("Missing IssueDate", 0);
        }
        // A new formatter per call, because SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Non-lenient, so an impossible month or day is rejected instead of rolling over. Any text
        // after the day is ignored by parse.
        sdf.setLenient(false);
        return sdf.parse(text);
    }

}
