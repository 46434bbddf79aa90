/*
 * Turns an ApiError into user-facing text. It prefers the local string for a known code, then the
 * server's own message, then a general service error string.
 */
package zalsaLix.driverbooker.error;

import android.content.Context;

import ee.zalsalix.core.ApiRequest.ApiError;

import zalsaLix.driver.R;

public class ErrorHandlingUtil {

    public static String localize(ApiError error, Context ctx) {
        if(error == null) {
            return ctx.getString(R.string.err_service_general);
        }

        if(error.getCode() != null) {
            Error serverError = Error.fromCode(error.getCode());
            // Example: "rate_not_found" yields err_rate_not_found, while
            // "not_localised_business_exception" skips to the server message.
            if (serverError != null && serverError.getMessageId() != 0) {
                return ctx.getString(serverError.getMessageId());
            }
        }

        return error.getMessage() != null ? error.getMessage() : ctx.getString(R.string.err_service_general);
    }
}
