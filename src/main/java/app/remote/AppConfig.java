/*
 * Server configuration reply, adding service addresses and a support email to the inherited
 * message.
 */
package app.remote;

public class AppConfig extends ApiResponse {
    public String serverUrl;
    public String privacyUrl;
    public String termsUrl;
    public String supportEmail;

}
