/*
 * Serializable stop in a route: an address plus its order number.
 */
package zalsaLix.ApiRequest.Objects;

import java.io.Serializable;

public class StopPoint implements Serializable {
    public Address StopAddress;
    public int StopOrder;

    public Address getStopAddress() {
        return StopAddress;
    }
}
