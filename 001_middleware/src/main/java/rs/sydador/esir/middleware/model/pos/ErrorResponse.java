/*
 * Pairs a numeric status code with an error message, both set by the constructor.
 */
package rs.sydador.esir.middleware.model.pos;

public class ErrorResponse {
	
	public int statusCode;
	public String message;

	public ErrorResponse(int statusCode, String message) {
		this.statusCode = statusCode;
		this.message = message;
	}
}
