/*
 * Plain holder for a login page address, the address that signals success, and an expiry in days,
 * which stays 0 until set.
 */
package app.browser;

public class LoginRequest {
    public String loginUrl=null;
    public String successUrl=null;
    public int  expirationDays=0;

}
