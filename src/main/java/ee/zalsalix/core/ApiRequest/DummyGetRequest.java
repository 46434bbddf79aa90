/*
 * Request with no fields of its own; the no-argument form turns off both the JSON and the token
 * headers.
 */
package ee.zalsalix.core.ApiRequest;

public class DummyGetRequest extends ApiRequest{

    public DummyGetRequest(){
        SetIsJson(false);
        SetIsTokenEnabled(false);
    }

    public DummyGetRequest(boolean isJson, boolean isTokenEnabled){
        SetIsJson(isJson);
        SetIsTokenEnabled(isTokenEnabled);
    }
}
