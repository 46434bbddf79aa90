/*
 * HTTP verbs for ApiCall.DoCall, which builds requests only for GET, POST and PUT.
 */
package ee.zalsalix.core.ApiRequest;

public enum HttpCallVerb {
    GET, POST, PUT, DELETE
}
