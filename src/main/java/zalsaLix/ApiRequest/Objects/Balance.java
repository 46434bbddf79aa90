/*
 * Account balance and overdraft limit for a driver.
 */
package zalsaLix.ApiRequest.Objects;

import java.io.Serializable;

public class Balance implements Serializable {

    public double CurrentBalance;

    public double OverdraftLimit;

    public double getCurrentBalance() {
        return CurrentBalance;
    }
}
