/*
 * Part of the stand-in for SEF, the e-invoicing system (see SefServer): a refused request, sent
 * back with its HTTP status and SEF's error body (Message, FieldName, ErrorCode).
 */
package standin.sef;

final class SefError extends RuntimeException {
    final int status;
    final String errorCode;
    final String fieldName;

    SefError(int status, String errorCode, String message, String fieldName) {
        super(message);
        this.status = status;
        this.errorCode = errorCode;
        this.fieldName = fieldName;
    }
}
