package com.obvovan.ptouch.labellink.remote;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.obvovan.ptouch.labellink.Common;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclass of JsonRequest that returns a JSONObject.
 * Handles basic authentication headers.
 */
class JsonObjectAuthorizedRequest extends JsonRequest<JSONObject>
{
    private final String mAuthString;
    private int mStatusCode;

    /**
     * Constructor that handles posts and with JSON data,
     * returning results as JSONObjects (if the server and parser allow).
     * @param url Full URL string, including JSON arguments.
     * @param authorization Base64 string for the username and password
     * @param body JSON object to append to the request, may be null
     * @param responseListener Listener for success (registered to Volley)
     * @param errorListener Listener for errors (registered to Volley)
     */
    public JsonObjectAuthorizedRequest(@NonNull String url, @NonNull String authorization,
                                       @Nullable String body,
                                       @NonNull Response.Listener<JSONObject> responseListener,
                                       @NonNull Response.ErrorListener errorListener)
    {
        // A body makes the request a POST; without one it is a GET.
        super((body == null) ? Method.GET : Method.POST,
                url, body,
                responseListener,
                errorListener);
        mAuthString = authorization;
        // The status stays 0 until a response is parsed, the same value the callbacks treat as an
        // unknown response.
        mStatusCode = Common.NO_STATUS_CODE;
    }

    /**
     * Dummy for Constructor that handles posts and with JSON data,
     * returning results as JSONObjects (if the server and parser allow).
     * @param dummyErrorCode Status code
     */
    public JsonObjectAuthorizedRequest(int dummyErrorCode)
    {
        // Only the status code is meaningful here; there are no URL, body or listeners.
        super(Method.GET,
                null, null,
                null,
                null);
        mAuthString = null;
        mStatusCode = dummyErrorCode;
    }
    @Override
    public Map<String, String> getHeaders()
    {
        Map<String, String> headers = new HashMap<>(1);
        // The header value is sent exactly as given to the constructor.
        headers.put("Authorization", mAuthString);
        return headers;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // The status is recorded before parsing. A body that fails to parse still goes to the
        // error listener, which reads the code from the error instead.
        mStatusCode = response.statusCode;
        try {
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            // An empty or non-object body throws JSONException and is returned as a ParseError.
            return Response.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        String message = volleyError.getLocalizedMessage();
        // Only messages naming the production host are replaced with the CHECK_CONNECTION text.
        // The test host name does not contain this string.
        if(message != null && message.contains("api.cabletest.example")) {
            volleyError = new VolleyError(Common.CHECK_CONNECTION);
        }
        return volleyError;
    }

    protected int getStatusCode()
    {
        return mStatusCode;
    }
}
