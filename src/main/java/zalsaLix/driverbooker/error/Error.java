/*
 * Maps error codes returned by the service to localized string resources. fromCode scans the
 * constants in order and returns the one whose code equals the argument. It returns null when none
 * matches, including for a null argument, because equals(null) is false. Two constants carry 0
 * instead of a resource id, which ErrorHandlingUtil takes to mean there is no local message.
 */
package zalsaLix.driverbooker.error;

import zalsaLix.driver.R;

public enum Error {
    INSUFFICIENT_FUNDS("insufficient_funds", R.string.err_insufficient_funds),
    DRIVER_ALREADY_INSIDE_ZONE("driver_already_inside_zone", R.string.err_driver_already_inside_zone),
    DRIVER_IS_OFFLINE("driver_is_offline", R.string.err_driver_is_offline),
    DRIVER_NOT_AVAILABLE("driver_not_available", R.string.err_driver_not_available),
    ESTIMATED_TIME_NOT_VALID("estimated_time_not_valid", R.string.err_estimated_time_not_valid),
    STATUS_IS_INVALID_FOR_REQUESTED_OPERATION("status_is_invalid_for_requested_operation", R.string.err_status_is_invalid_for_requested_operation),
    STATUS_IS_INVALID_FOR_CANCELLATION("status_is_invalid_for_cancellation", R.string.err_status_is_invalid_for_cancellation),
    RATE_NOT_FOUND("rate_not_found", R.string.err_rate_not_found),
    CLIENT_ALREADY_HAS_PENDING_REQUEST("client_already_has_pending_request", R.string.err_client_already_has_pending_request),
    REQUEST_ALREADY_TAKEN("request_already_taken", R.string.err_request_already_taken),
    REQUEST_NOT_AVAILABLE("request_not_available", R.string.err_request_not_available),
    ENTITY_NOT_FOUND("entity_not_found", R.string.err_entity_not_found),
    VALIDATION_ERROR("validation_error", R.string.err_validation_error),
    NOT_LOCALISED_BUSINESS_EXCEPTION("not_localised_business_exception", 0),
    NOT_LOCALISED_APPLICATION_EXCEPTION("not_localised_application_exception", 0);

    /**
     * Codes must be unique for fromCode to resolve to a single constant, and the match is
     * case-sensitive.
     */
    private String code;
    private int messageId;

    private Error(String code, int messageId) {
        this.code = code;
        this.messageId = messageId;
    }

    public static Error fromCode(String code) {
        for(Error error : Error.values()) {
            if(error.code.equals(code)) {
                return error;
            }
        }

        return null;
    }

    /**
     * Returns 0 for both NOT_LOCALISED constants. Android never issues 0 as a resource id.
     */
    public int getMessageId() {
        return messageId;
    }
}
