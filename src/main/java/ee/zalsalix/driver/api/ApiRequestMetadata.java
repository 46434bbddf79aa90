/*
 * The values ApiRequest needs to build, send and parse one API call.
 */
package ee.zalsalix.driver.api;

public interface ApiRequestMetadata {

    public int getMethod();

    public String getPath();

    public Class getResponseClass();

    public boolean isArray();

}
