package rs.sydador.lpfr.model.se;

import java.math.BigDecimal;
import java.util.Date;

import rs.sydador.lpfr.model.esdc.InvoiceType;
import rs.sydador.lpfr.model.esdc.TransactionType;

/**
 * The secure element's answer to a sign request (commands 88 13 and 88 15), as read by
 * SecureElementService: the signed header fields at the request's offsets (date 0, taxpayer id 8,
 * buyer id 28, types 48 and 49, amount 50), transactionCounter at 57 and totalCounter at 61 (int32
 * big-endian), encryptedInternalData at 65 (256 bytes, or 512 on cards answering with more than
 * 578 bytes) and the 256-byte digitalSignature after it: 577 or 833 bytes in all.
 * verificationUrlPayload is built from these fields for the verification URL and QR code.
 */
public class SignInvoiceResponse {
    public Date dateTime;
    public String taxpayerId;
    public String buyerId;
    public InvoiceType invoiceType;
    public TransactionType transactionType;
    public BigDecimal invoiceAmount;
    /**
     * Both counters are int32 big-endian, at offsets 57 and 61.
     */
    public int transactionCounter;
    public int totalCounter;
    /**
     * The length decides the total: 65 + 256 + 256 = 577, or 65 + 512 + 256 = 833.
     */
    public byte[] encryptedInternalData;
    public byte[] digitalSignature;
    public byte[] verificationUrlPayload;
}
