/*
 * Holds a business's name, location, address, tin and district; the second constructor copies
 * those five fields from an InvoiceResponse, and the no-argument one leaves them null.
 */
package rs.sydador.esir.middleware.model.pos;

public class Business {
	public String businessName;
	public String locationName;
	public String address;
	public String tin;
	public String district;

	public Business() { }

	public Business(InvoiceResponse invoiceResponse) {
		this.businessName = invoiceResponse.businessName;
		this.locationName = invoiceResponse.locationName;
		this.address = invoiceResponse.address;
		this.tin = invoiceResponse.tin;
		this.district = invoiceResponse.district;
	}
}
