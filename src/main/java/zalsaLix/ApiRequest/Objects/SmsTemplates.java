/*
 * Serializable holder for one SMS template string, exposed through a getter.
 */
package zalsaLix.ApiRequest.Objects;

import java.io.Serializable;

public class SmsTemplates implements Serializable {

    public String AcceptClientTemplate;

    public String getAcceptClientTemplate() {
        return AcceptClientTemplate;
    }
}
