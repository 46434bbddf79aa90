package ee.zalsalix.driver.api;

import ee.zalsalix.core.ApiRequest.ApiError;

/**
 * The server's error body as Volley receives it, the same body ApiCall reads as ApiError.
 */
public class ErrorResponse extends ApiError {
}
