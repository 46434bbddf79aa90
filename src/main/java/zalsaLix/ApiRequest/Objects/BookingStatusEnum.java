/*
 * Declares no constants, so the type has no values.
 */
package zalsaLix.ApiRequest.Objects;

public enum BookingStatusEnum {
;
}
