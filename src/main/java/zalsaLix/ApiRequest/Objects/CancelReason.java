/*
 * Links each cancellation reason to its integer code; CLIENT_DID_NOT_APPEAR is 1.
 */
package zalsaLix.ApiRequest.Objects;

public enum CancelReason {
    CLIENT_DID_NOT_APPEAR(1);

    private final int code;

    CancelReason(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
