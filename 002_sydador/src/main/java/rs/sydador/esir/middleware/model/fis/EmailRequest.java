/*
 * Outgoing email with subject, body, recipient, sender name and a list of attachments. Each
 * Attachment is filled through its only constructor with a content string and a file name.
 */
package rs.sydador.esir.middleware.model.fis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EmailRequest {

    public static class Attachment {
        public String base64Content;
        public String fileName;

        /**
         * Both values are stored as given, and no encoding or name check happens here.
         */
        public Attachment(String base64Content, String fileName) {
            this.base64Content = base64Content;
            this.fileName = fileName;
        }
    }

    public String subject;
    public String body;
    public String recipient;
    public String senderName;
    public List<Attachment> attachments;

}
