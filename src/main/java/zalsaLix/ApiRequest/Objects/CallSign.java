/*
 * Holds a call sign's name.
 */
package zalsaLix.ApiRequest.Objects;

import java.io.Serializable;

public class CallSign implements Serializable {

    public String Name;
}
