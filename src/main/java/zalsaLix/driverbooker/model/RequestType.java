/*
 * Integer codes 1 to 5 for request kinds, with separate urgent and preliminary codes for
 * client-created requests.
 */
package zalsaLix.driverbooker.model;

public final class RequestType {
    public static final int URGENT = 1;
    public static final int ON_STREET = 2;
    public static final int PRELIMINARY = 3;

    public static final int CLIENT_URGENT = 4;
    public static final int CLIENT_PRELIMINARY = 5;
}
