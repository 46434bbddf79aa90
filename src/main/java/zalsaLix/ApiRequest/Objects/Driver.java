/*
 * Identifies a driver by user id.
 */
package zalsaLix.ApiRequest.Objects;

import java.io.Serializable;

public class Driver implements Serializable {

	public  int 	UserId;

    public int getUserId() {
        return UserId;
    }
}
