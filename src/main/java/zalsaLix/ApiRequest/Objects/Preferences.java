/*
 * Request filter distance, in kilometres.
 */
package zalsaLix.ApiRequest.Objects;

import java.io.Serializable;

public class Preferences implements Serializable {

	public int RequestsFilterDistanceKm;
}
