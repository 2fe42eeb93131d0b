/*
 * Performs blocking HTTP GETs with URL-encoded query parameters and maps the JSON body with
 * Jackson. A 2xx body becomes the requested type, while any other status is parsed as ApiResponse
 * and its message is thrown. Network and parse failures both surface as a plain Exception whose
 * text holds the request address or the raw body. Each client instance reuses one ObjectMapper
 * across its calls.
 */
package app.remote;

import android.util.Pair;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class JsonHttpClient<T> {
    public ObjectMapper mapper;

    public JsonHttpClient() {
        mapper = new ObjectMapper();
    }

    /**
     * The url "X" with pairs (a,"1 2") and (b,"c") gives "X?a=1+2&b=c", since URLEncoder turns
     * spaces into '+'. A null list returns url unchanged, and a null key or value makes encode
     * throw NullPointerException.
     */
    public final String buildUrl(String url, List<Pair<String, String>> inputParams) {
        String requestUrl = url;
        try {
            if (inputParams != null) {
                char sep = '?';
                for (Pair<String,String> param:inputParams) {
                    requestUrl = requestUrl + sep + URLEncoder.encode(param.first, "UTF-8")
                            + "=" + URLEncoder.encode(param.second, "UTF-8");
                    sep = '&';
                }
            }
        }
        catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this line only turns the checked exception into an
            // unchecked one.
            throw new RuntimeException(e);
        }

        return requestUrl;

    }

    public T getJson(String baseUrl, List<Pair<String,String>> inputParams, Class returnType)
            throws Exception {
        T result;
        String url = baseUrl;
        String response;
        int statusCode;

        try {
            url = buildUrl(baseUrl, inputParams);
            URL urlObj = new URL(url);
            HttpURLConnection conn;
            conn = (HttpURLConnection) urlObj.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setDoInput(true);
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            statusCode = conn.getResponseCode();
            // For status 400 and above the body is on the error stream; calling getInputStream
            // there would throw.
            InputStream in = statusCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
            try {
                // getErrorStream can return null, which is read as an empty body; the finally
                // block disconnects even if reading fails.
                response = in == null ? "" : org.apache.commons.io.IOUtils.toString(in, "UTF-8");
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            // Transport failures are wrapped with the final address, including its query string.
            throw (new Exception("Error communicating with server, " + url, e));
        }

        // Turn off FAIL_ON_UNKNOWN_PROPERTIES in the mapper's deserialization config
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Any status outside 200–299, including a 3xx that was not followed, takes the error path.
        if ((statusCode >= 200) && (statusCode < 300)) {
            try {
                result = (T) mapper.readValue(response, returnType);
            }
            catch (IOException e) {
                throw (new Exception("Cannot parse result " + response + ":" + statusCode));
            }
            return (result);
        } else {
            ApiResponse errorResult;
            try {
                errorResult = mapper.readValue(response, ApiResponse.class);
            }
            catch (IOException e) {
                throw (new Exception("Cannot parse result " + response + ":" + statusCode));
            }
            // A 404 with body {"message":"x"} throws "x:404"; an empty body fails to parse and
            // throws "Cannot parse result :404" instead.
            throw( new Exception(errorResult.message +":"+statusCode ));
        }
    }

}
