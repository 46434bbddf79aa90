/*
 * Base for request bodies that carries a token and flags telling ApiCall whether to send token and
 * JSON headers.
 */
package ee.zalsalix.core.ApiRequest;

public abstract class ApiRequest {
	public String GetToken(){return AuthorizationToken;} ;
	public String AuthorizationToken = new String();
    public boolean IsTokenEnabled = true;
	public boolean IsJson = true;

	public void SetIsTokenEnabled(boolean isEnabled){IsTokenEnabled=isEnabled;}
	public void SetIsJson(boolean isEnabled){IsJson=isEnabled;}

}
