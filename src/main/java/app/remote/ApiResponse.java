/*
 * Base shape of a server reply; JsonHttpClient builds its error exceptions from message.
 */
package app.remote;

public class ApiResponse {
    public String message;

}
