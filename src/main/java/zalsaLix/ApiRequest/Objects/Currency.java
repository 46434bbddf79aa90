/*
 * Currency code, description, symbol and ISO code.
 */
package zalsaLix.ApiRequest.Objects;

import java.io.Serializable;

public class Currency implements Serializable {
	private static final long	serialVersionUID	= 1L;

	public String 	Code;

	public String 	Description;

    public String 	Symbol;

	public String 	IsoCode;

}
