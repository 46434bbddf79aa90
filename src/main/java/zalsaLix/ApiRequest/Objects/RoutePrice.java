/*
 * Price, distance and currency of a route.
 */
package zalsaLix.ApiRequest.Objects;

import java.io.Serializable;

public class RoutePrice implements Serializable
{
	private static final long		serialVersionUID	= 1L;

	public double 		Price;
	public double 		Distance;
	public Currency 	Currency;
}
