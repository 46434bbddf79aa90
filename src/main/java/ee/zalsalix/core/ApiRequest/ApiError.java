package ee.zalsalix.core.ApiRequest;

/**
 * Error body sent by the server. Code is one of the codes in zalsaLix.driverbooker.error.Error.
 */
public class ApiError {

    public String Code;

    public String Message;

    public String getCode() {
        return Code;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }
}
