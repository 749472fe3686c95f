package com.obvovan.ptouch.labellink.remote;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.obvovan.ptouch.labellink.CableIdList;
import com.obvovan.ptouch.labellink.Common;
import com.obvovan.ptouch.labellink.MainActivity;
import com.obvovan.ptouch.labellink.OrganizationList;
import com.obvovan.ptouch.labellink.ProjectList;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

import org.json.JSONObject;

/**
 * Send HTTP requests to authenticate and to get the organizations, projects and cable IDs.
 */
public class HttpRequest
{
    /**
     * The key and password authorize only the login request; project and cable requests are
     * authorized with an ID and token passed in by the caller instead.
     */
    private static final String API_KEY = "YOUR_API_KEY";
    private static final String API_PWD = "YOUR_API_PASSWORD";
    /**
     * In test mode every request is routed to HttpRequestTest, so this class never contacts the
     * test host.
     */
    private static final String SERVER_URL = MainActivity.TESTMODE
            ? "api-test.cabletest.example"
            : "api.cabletest.example";
    /**
     * The system property labellink.url_base, when set, replaces the whole base URL, for example
     * with a label service on this machine.
     */
    private static final String URL_BASE = System.getProperty("labellink.url_base", "https://" + SERVER_URL + "/v1/");
    /**
     * Callbacks to be overridden by the user to receive status
     */
    public interface AuthenticationCallbacks
    {
        /**
         * Called if the server indicates that the credentials have been validated
         *
         * @param userId The user ID as returned from the server
         * @param authToken The authentication token as returned from the server
         */
        public void authenticationSuccessWithUserID(String userId, String authToken);
        /**
         * Called if the server indicates that the credentials have been validated
         *
         * @param data The organization information as returned from the server
         */
        public void authenticationSuccessWithOrganizationList(OrganizationList data);

        /**
         * Called if an error occurs when attempting to authenticate the credentials
         * @param exception The exception thrown in the missing/improper responses,
         *                  or null if there is no exception.
         * @param httpCode The HTTP result code from the server.
         *                 Zero indicates that the server returned an
         *                 unknown and/or improper response.
         */
        public void authenticationFailureWithError(@Nullable Exception exception, int httpCode);
    }

    /**
     * Callbacks to be overridden by the user to receive status
     */
    public interface ProjectListCallbacks
    {
        /**
         * Called when the project list has been received from the server
         *
         * @param data List of projects retrieved from the user's organization
         * @param hasMoreRequests True if more server requests are queued
         */
        public void getProjectListSuccessWithDataArray(ProjectList data, boolean hasMoreRequests);

        /**
         * Called if an error occurs when attempting to fetch the project list
         * @param exception The exception thrown in the missing/improper responses,
         *                  or null if there is no exception.
         * @param httpCode The HTTP result code from the server.
         *                 Zero indicates that the server returned an
         *                 unknown and/or improper response.
         * @param hasMoreRequests True if more server requests are queued
         */
        public void getProjectListFailureWithError(Exception exception, int httpCode,
                                                   boolean hasMoreRequests);
    }

    /**
     * Callbacks to be overridden by the user to receive status
     */
    public interface CableIdCallbacks
    {
        /**
         * Called if the server response to the test setups request is received
         *
         * @param data List of cable IDs retrieved from the user's organization
         * @param hasMoreRequests True if more server requests are queued
         */
        public void getCableIDSuccessWithDataArray(@NonNull CableIdList data,
                                                   boolean hasMoreRequests);

        /**
         * Called if an error occurs when attempting to fetch the cable IDs
         * @param exception The exception thrown in the missing/improper responses,
         *                  or null if there is no exception.
         * @param httpCode The HTTP result code from the server.
         *                 Zero indicates that the server returned an
         *                 unknown and/or improper response.
         * @param inData The list of cable IDs of the request
         * @param hasMoreRequests True if more server requests are queued
         */
        void getCableIDFailureWithError(@Nullable Exception exception, int httpCode,
                                        @NonNull CableIdList inData, boolean hasMoreRequests);
    }

    private final Context mContext;
    /**
     * Created on the first real request. In test mode it stays null, and queueNext then only
     * reports whether requests remain.
     */
    private RequestQueue mVolleyRequestQueue;
    /**
     * Rule: the head of this list is the request in flight (sent to Volley, or a fake waiting for
     * its posted result), and the rest wait behind it. Requests therefore run one at a time, in
     * the order they were made. Each listener relies on its own request being the head when it
     * runs.
     */
    private LinkedList<JsonObjectAuthorizedRequest> mLocalRequestQueue;

    /**
     * Base constructor
     *
     * @param context App context to append to volley
     */
    public HttpRequest(@NonNull Context context)
    {
        mLocalRequestQueue = new LinkedList<>();
        mContext = context;
    }

    /**
     * Encode strings to sending to the HTTP server.
     * @param part1 String to precede the colon
     * @param part2 String to follow the colon
     * @return Encoded string ready to send to the server
     */
    private static String encode(String part1, String part2)
    {
        // NO_WRAP keeps line breaks out of the output, because one would corrupt the header or
        // JSON value. Example: "a" and "b" encode "a:b" to "YTpi".
        return Base64.encodeToString(
                (part1 + ":" + part2).getBytes(StandardCharsets.UTF_8),
                Base64.NO_WRAP);
    }

    /**
     * Convenience function for turning common arguments into a request
     *
     * @param url URL for volley to access
     * @param authString Base-64 encoded authentication user:password
     * @param jsonObject appended JSON data
     * @param responseListener listener in case of success
     * @param errorListener listener in case of failure
     */
    private void makeRequest(@NonNull String url, @NonNull String authString, @Nullable String jsonObject,
                             @NonNull Response.Listener<JSONObject> responseListener,
                             @NonNull Response.ErrorListener errorListener)
    {
        JsonObjectAuthorizedRequest request = new JsonObjectAuthorizedRequest(url, authString,
                jsonObject, responseListener, errorListener);

        // The Volley queue is created here rather than in the constructor.
        if(mVolleyRequestQueue == null)
        {
            mVolleyRequestQueue = Volley.newRequestQueue(mContext);
        }
        mLocalRequestQueue.add(request);
        // Only hand the request to Volley if nothing was queued before it. Otherwise it waits
        // until the listener of the request ahead calls queueNext.
        if(mLocalRequestQueue.size() == 1)
        {
            mVolleyRequestQueue.add(request);
        }
    }

    /**
     * Continue to the next request in the queue.
     *
     * @return True if more in queue
     */
    private boolean queueNext()
    {
        // This runs after the finished request has been removed, so true means another request is
        // already waiting. Callers pass this on as hasMoreRequests.
        boolean availableNext = !mLocalRequestQueue.isEmpty();

        // Test mode fills the list without ever creating the Volley queue.
        if(availableNext && mVolleyRequestQueue != null)
        {
            // peekFirst leaves the request at the head; its own listener removes it when it
            // completes.
            mVolleyRequestQueue.add(mLocalRequestQueue.peekFirst());
        }
        return availableNext;
    }

    /**
     * Use the HTTP server to authenticate credentials.
     * @param authCallbacks The object that needs to be notified of the results
     * @param username The username to be validated
     * @param password The password to be validated
     * @return Always true
     */
    public boolean getAuthentication(@NonNull AuthenticationCallbacks authCallbacks,
                                     @NonNull String username, @NonNull String password)
    {
        String url = URL_BASE + "users/login";
        String expectedAuthStr = encode(API_KEY, API_PWD);
        // Base64 output holds only letters, digits, '+', '/' and '=', so it needs no escaping
        // inside the JSON string.
        String jsonString = String.format("{\"type\":\"basic\",\"value\":\"%s\"}",
                encode(username, password));

        final AuthenticationHandler authHandler = new AuthenticationHandler(authCallbacks);
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject jsonObject)
            {
                // parseNetworkResponse recorded the status when the body arrived. It must be read
                // from the request before the request is dropped.
                int statusCode = mLocalRequestQueue.removeFirst()
                        .getStatusCode();

                // The next request starts before this response is handled, so it is sent even if
                // handling fails.
                queueNext();
                try
                {
                    // The handler may replace the status. Any result other than 200 is reported as
                    // a failure with a null exception.
                    statusCode = authHandler.onResponse(jsonObject, statusCode);
                }
                catch (Exception e)
                {
                    // An exception from the handler is reported with the HTTP status, which can
                    // still be 200.
                    authCallbacks.authenticationFailureWithError(e, statusCode);
                    return;
                }
                if(statusCode != HttpURLConnection.HTTP_OK)
                {
                    authCallbacks.authenticationFailureWithError(null, statusCode);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(@NonNull VolleyError error)
            {
                // A missing networkResponse means there is no usable HTTP reply (for example a
                // timeout, no connection, or a parse error). The callbacks receive 0.
                int statusCode = error.networkResponse != null
                        ? error.networkResponse.statusCode : Common.NO_STATUS_CODE;

                // The failed request must still leave the head, or no later request would ever be
                // sent.
                mLocalRequestQueue.removeFirst();
                queueNext();
                authHandler.onErrorResponse(error, statusCode);
            }
        };
        if(MainActivity.TESTMODE)
        {
            // TESTING
            HttpRequestTest.makeFakeAuthRequest(responseListener, errorListener,
                    mLocalRequestQueue);
        }
        else
        {
            // Not testing
            makeRequest(url, expectedAuthStr, jsonString, responseListener, errorListener);
        }

        return true;
    }

    /**
     * Use the HTTP server to download project list for given organization.
     * @param projCallbacks The object that needs to be notified of the results
     * @param path The path from base
     * @param projList The list of projects to use during processing.
     * @return Always true
     */
    public boolean getProjectList(@NonNull ProjectListCallbacks projCallbacks,
                                  @NonNull String path, @NonNull ProjectList projList)
    {
        String url = URL_BASE + path;
        // Example: authId "42" with token "t" encodes "brother-42:t".
        String expectedAuthStr = encode("brother" + "-" + projList.getAuthId(), projList.getToken());

        final ProjectListHandler projectHandler =
                new ProjectListHandler(projCallbacks);
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject jsonObject)
            {
                // A false hasMoreRequests below means this was the last pending response.
                int statusCode = mLocalRequestQueue.removeFirst()
                        .getStatusCode();
                boolean hasMoreRequests = queueNext(); // Continue, checking for the end
                try
                {
                    statusCode = projectHandler.onResponse(jsonObject, statusCode, projList,
                                                            hasMoreRequests);
                }
                catch (Exception e)
                {
                    projCallbacks.getProjectListFailureWithError(e, statusCode, hasMoreRequests);
                    return;
                }
                if(statusCode != HttpURLConnection.HTTP_OK)
                {
                    projCallbacks.getProjectListFailureWithError(null, statusCode, hasMoreRequests);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(@NonNull VolleyError error)
            {
                int statusCode = error.networkResponse != null
                                    ? error.networkResponse.statusCode : Common.NO_STATUS_CODE;

                mLocalRequestQueue.removeFirst();
                boolean hasMoreRequests = queueNext();
                projectHandler.onErrorResponse(error, statusCode, hasMoreRequests);
            }
        };
        if(MainActivity.TESTMODE)
        {
            // TESTING
            HttpRequestTest.makeFakeProjRequest(responseListener, errorListener,
                                                mLocalRequestQueue);
        }
        else
        {
            // Not testing
            makeRequest(url, expectedAuthStr, null, responseListener, errorListener);
        }

        return true;
    }

    /**
     * Use the HTTP server to download cable ID list for given organization and project.
     * @param cableCallbacks The object that needs to be notified of the results
     * @param authId The authentication ID as received upon authentication
     * @param token The authentication token as received upon authentication
     * @param cableIdList The list of cable IDs in the project to be updated
     * @return Always true
     */
    public boolean getCableIDs(@NonNull CableIdCallbacks cableCallbacks,
                               @NonNull String authId, @NonNull String token,
                               @NonNull CableIdList cableIdList)
    {
        // The project ID is appended without URL encoding. For example, "p1" gives
        // ".../v1/testsetups?project_id=p1&projx=true".
        String url = URL_BASE + "testsetups?project_id="
                                 + cableIdList.projectId() + "&projx=true";
        String expectedAuthStr = encode("brother" + "-" + authId, token);

        final CableIdHandler cableIdHandler =
                new CableIdHandler(cableCallbacks, cableIdList);
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject jsonObject)
            {
                int statusCode = mLocalRequestQueue.removeFirst()
                        .getStatusCode();
                boolean hasMoreRequests = queueNext(); // Continue, checking for the end
                try
                {
                    statusCode = cableIdHandler.onResponse(jsonObject, statusCode, hasMoreRequests);
                }
                catch (Exception e)
                {
                    // cableIdList is passed back so the caller can tell which project's request
                    // failed.
                    cableCallbacks.getCableIDFailureWithError(e, statusCode, cableIdList, hasMoreRequests);
                    return;
                }
                if(statusCode != HttpURLConnection.HTTP_OK)
                {
                    cableCallbacks.getCableIDFailureWithError(null, statusCode, cableIdList,
                            hasMoreRequests);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(@NonNull VolleyError error)
            {
                int statusCode = error.networkResponse != null
                        ? error.networkResponse.statusCode : Common.NO_STATUS_CODE;

                mLocalRequestQueue.removeFirst();
                boolean hasMoreRequests = queueNext();
                cableIdHandler.onErrorResponse(error, statusCode, hasMoreRequests);
            }
        };
        if(MainActivity.TESTMODE)
        {
            // TESTING
            HttpRequestTest.makeFakeCidRequest(responseListener, errorListener, mLocalRequestQueue);
        }
        else
        {
            // Not testing
            makeRequest(url, expectedAuthStr, null, responseListener, errorListener);
        }

        return true;
    }
}
