/*
 * Empty class, usable as the response type when no fields are read.
 */
package ee.zalsalix.core.ApiRequest;

public class DummyResponse {
}
