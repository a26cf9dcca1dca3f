/*
 * Bundles an app name, a severity and an error message, all set once in the constructor; unknown
 * JSON properties are ignored when read.
 */
package rs.sydador.esir.middleware.model.fis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LogMessageRequest {

	public String app;
	public String severity;
	public String errorMessage;

	public LogMessageRequest(String app, String severity, String errorMessage) {
		this.app = app;
		this.severity = severity;
		this.errorMessage = errorMessage;
	}
}
