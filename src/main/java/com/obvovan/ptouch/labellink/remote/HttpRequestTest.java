package com.obvovan.ptouch.labellink.remote;

import android.os.Handler;
import android.util.Log;

import androidx.annotation.Nullable;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fake HTTP responses with synthetic JSON data, used in test mode.
 * No network access is made.
 */
@SuppressWarnings("SpellCheckingInspection")
public class HttpRequestTest
{
    private static final String LOGTAG = "HttpRequestTest";

    /**
     * Chooses the fake outcome: 1 gives an error with a network response, 2 gives an error with
     * only a message, and any other value gives success.
     */
    private static int mFakeResultSelector = 0;

    public static void makeFakeAuthRequest(Response.Listener<JSONObject> onSuccess,
                                           Response.ErrorListener onError,
                                           LinkedList<JsonObjectAuthorizedRequest> queue)
    {
        makeFakeRequest(onSuccess, onError, DummyJSON3Org(), queue);
    }

    public static void makeFakeProjRequest(Response.Listener<JSONObject> onSuccess,
                                           Response.ErrorListener onError,
                                           LinkedList<JsonObjectAuthorizedRequest> queue)
    {
        makeFakeRequest(onSuccess, onError, DummyJSON3Proj(), queue);
    }

    public static void makeFakeCidRequest(Response.Listener<JSONObject> onSuccess,
                                          Response.ErrorListener onError,
                                          LinkedList<JsonObjectAuthorizedRequest> queue)
    {
        makeFakeRequest(onSuccess, onError, DummyJSON3Cable(), queue);
    }

    /**
     * Queue a fake request and post the selected fake result after one second.
     *
     * @param onSuccess Listener called with the fake data on success
     * @param onError Listener called with a fake error
     * @param jsonData Fake response data
     * @param queue Local request queue to add the fake request to
     */
    private static void makeFakeRequest(Response.Listener<JSONObject> onSuccess,
                                        Response.ErrorListener onError,
                                        JSONObject jsonData,
                                        LinkedList<JsonObjectAuthorizedRequest> queue)
    {
        // This placeholder only carries status 200 for the listener to read through getStatusCode.
        // It has no URL, listeners or authorization, and is placed only in the local list.
        JsonObjectAuthorizedRequest fakeRequest = new JsonObjectAuthorizedRequest(
                HttpURLConnection.HTTP_OK);

        // It must be queued before the delayed result runs, because the listener removes the list
        // head.
        queue.add(fakeRequest);
        Runnable fakeSuccess = new Runnable()
        {
            @Override
            public void run()
            {
                Log.d(LOGTAG, "#makeFakeRequest#fakeSuccess");
                onSuccess.onResponse(jsonData);
            }
        };
        Runnable fakeErrorCode = new Runnable()
        {
            @Override
            public void run()
            {
                Log.d(LOGTAG, "#makeFakeRequest#fakeErrorCode");
                // A non-null network response makes the error listener report this response's
                // status code instead of 0.
                NetworkResponse networkResponse = new NetworkResponse(
                        100,
                        null,
                        false,
                        999L,
                        null
                );
                VolleyError volleyError = new VolleyError(networkResponse);
                onError.onErrorResponse(volleyError);
            }
        };
        Runnable fakeErrorMessage = new Runnable()
        {
            @Override
            public void run()
            {
                Log.d(LOGTAG, "#makeFakeRequest#fakeErrorMessage");
                // With no network response attached, the error listener reports status 0.
                VolleyError volleyError = new VolleyError("Fake error message");
                onError.onErrorResponse(volleyError);

            }
        };
        Runnable fakeResult;

        switch (mFakeResultSelector)
        {
            case 1:
                fakeResult = fakeErrorCode;
                break;
            case 2:
                fakeResult = fakeErrorMessage;
                break;
            default:
                fakeResult = fakeSuccess;
                break;
        }
        mFakeResultSelector = (mFakeResultSelector + 1) & 3;
        // Handler() binds to the calling thread's Looper, so this method must run on a thread that
        // has one. The result runs on that same thread 1000 ms later.
        Handler handler = new Handler();

        handler.postDelayed(fakeResult,1000);
    }
    /**
     * Create a JSON object holding the list of JSON objects as an array
     *
     * @param tag key of the array
     * @param objects list of JSON objects to be converted to JSON array
     */
    @SuppressWarnings({"SameParameterValue"})
    private static JSONObject makeJSONArrayObject(String tag, JSONObject... objects)
    {
        // Result shape: tag "items" with objects A and B gives {"items":[A,B]}.
        ArrayList<JSONObject> objectArray = new ArrayList<>(Arrays.asList(objects));
        JSONArray mainArray = new JSONArray(objectArray);
        Map<String, JSONArray> mainMap = new LinkedHashMap<>(1);
        mainMap.put(tag, mainArray);
        return new JSONObject(mainMap);
    }

    /**
     * Ensure that the order of objects doesn't always follow the input
     * Could be within makeJSONArrayObject(), but leaving separate may be handy.
     * @param objects JSONObjects to be potentially reordered in this function only
     * @return Input parameters in random order from the original input.
     */
    private static JSONObject[] shuffle(JSONObject... objects)
    {
        // Arrays.asList is a view of the array, so the shuffle also reorders the caller's array.
        // toArray then writes into that same array and returns it.
        List<JSONObject> shuffled = Arrays.asList(objects);
        Collections.shuffle(shuffled);
        return shuffled.toArray(objects);
    }

    /**
     * Compose a JSONObject of the persona data
     */
    @SuppressWarnings({"SameParameterValue", "WeakerAccess"})
    private static JSONObject makePersona(String remember, String id, String orgId, String orgName)
    {
        // The map is reused. JSONObject copies its entries, so clearing the map afterwards leaves
        // org intact.
        Map<String, Object> mapObject = new LinkedHashMap<>(3);

        // A null argument leaves its key out entirely rather than writing a JSON null.
        if(orgId != null) mapObject.put("id", orgId);
        if(orgName != null) mapObject.put("name", orgName);
        JSONObject org = new JSONObject(mapObject);
        mapObject.clear();
        if(remember != null) mapObject.put("remember_token", remember);
        if(id != null) mapObject.put("id", id);
        // "organization" is always present, even as {} when both org fields are null. Example:
        // {"remember_token":"t","id":"i","organization":{"id":"o","name":"n"}}.
        mapObject.put("organization", org);
        return new JSONObject(mapObject);
    }

    public static JSONObject DummyJSONEmpty()
    {
        JSONObject object;

        try
        {
            // Parsing "{}" does not fail, but JSONException is checked and must be caught.
            object = new JSONObject("{}");
        }
        catch (JSONException e)
        {
            Log.e(LOGTAG, "#DummyJSONEmpty: failed to create JSONObject");
            object = null;
        }
        return object;
    }

    @SuppressWarnings("WeakerAccess")
    public static JSONObject DummyJSONEmptyArray(String tag)
    {
        // This yields {"tag":[{}]}, an array holding one empty object rather than an empty array.
        return makeJSONArrayObject(tag, DummyJSONEmpty());
    }
    /**
     * Compose the JSONObject with only 1 persona and no organization data.
     */
    public static JSONObject DummyJSON1Pers0Org()
    {
        // This persona has no token or ID, and its "organization" is {}.
        return makeJSONArrayObject("personas", makePersona(null, null, null, null));
    }

    /**
     * Compose the JSONObject with only 1 persona, one organization.
     */
    public static JSONObject DummyJSON1Org()
    {
        return makeJSONArrayObject("personas",
                                makePersona("long_hex_token1", "long_hex_id1",
                                            "org1-ffffffffffff", "My organization"));
    }

    /**
     * Compose the JSONObject with 3 organizations in random order.
     * JSON key value for the array is fixed.
     */
    public static JSONObject DummyJSON3Org()
    {
        return makeJSONArrayObject("personas",
                shuffle(makePersona("long_hex_token1", "long_hex_id1",
                                    "org1-ffffffffffff", "My organization"),
                        makePersona("long_hex_token2", "long_hex_id2",
                                    "org2-ffffffffffff", "My other organization"),
                        makePersona("long_hex_token3", "long_hex_id3",
                                    "org3-ffffffffffff", "Disorganization")));
    }

    /**
     * Compose a JSONObject of the project data.
     */
    private static JSONObject makeProject(String href, String id, String name, String customer, int num_children)
    {
        Map<String, Object> mapObject = new LinkedHashMap<>(5);

        if(href != null) mapObject.put("href", href);
        if(id != null) mapObject.put("id", id);
        if(name != null) mapObject.put("name", name);
        if(customer != null) mapObject.put("customer", customer);
        // A negative count leaves the key out, while 0 is still written.
        if(num_children >= 0) mapObject.put("num_children", num_children);

        return new JSONObject(mapObject);
    }

    public static JSONObject DummyJSON1ProjEmpty()
    {
        // This yields {"items":[{}]}.
        return makeJSONArrayObject("items", makeProject(null,null,null,null,-1));
    }

    /**
     * Compose the JSONObject with only 1 project.
     */
    public static JSONObject DummyJSON1Proj()
    {
        return makeJSONArrayObject("items",
                                makeProject("https://something.com","long_hex_id1", "project_1",
                                        "Customer #1", 0));
    }

    /**
     * Compose the JSONObject with 3 projects in random order.
     * JSON key value for the array is fixed.
     */
    public static JSONObject DummyJSON3Proj()
    {
        // Project 2 has no "customer" key and project 3 has no "num_children" key. The order
        // differs between calls.
        return makeJSONArrayObject("items",
                shuffle(makeProject("https://something1.com", "long_hex_id1",
                                            "project_1", "Customer #1", 5),
                        makeProject("https://something2.com", "long_hex_id2",
                                            "project_2", null, 0),
                        makeProject("https://something3.com", "long_hex_id3",
                                            "project_3", "Customer #3", -1)));
    }


    /**
     * Compose a JSONObject of the cable test setup data.
     */
    private static JSONObject makeCable(@Nullable String media, @Nullable String cableType,
                                        @Nullable String timeStamp, @Nullable String cableId)
    {
        Map<String, Object> mapObject = new LinkedHashMap<>(4);
        List<JSONObject> testInfos = new ArrayList<>(1);

        if(cableId != null) mapObject.put("name", cableId);
        // The cable ID sits two arrays deep: label_sets[0].test_infos[0].name.
        testInfos.add(makeJSONArrayObject("test_infos", new JSONObject(mapObject)));
        JSONArray labelSets = new JSONArray(testInfos);
        mapObject.clear();
        if(media != null) mapObject.put("media", media);
        if(cableType != null) mapObject.put("cable_type", cableType);
        if(timeStamp != null) mapObject.put("updated_at", timeStamp);
        // Example: {"media":"copper","cable_type":"Cat
        // 6A","updated_at":"timestamp1","label_sets":[{"test_infos":[{"name":"1A-001"}]}]}.
        mapObject.put("label_sets", labelSets);

        return new JSONObject(mapObject);
    }

    public static JSONObject DummyJSON1CableEmpty()
    {
        // This yields a cable with no media, type or timestamp, and a name-less entry {} inside
        // test_infos.
        return makeJSONArrayObject("items",
                                    makeCable(null,null,null,null));
    }
    /**
     * Compose the JSONObject with only 1 cable.
     */
    public static JSONObject DummyJSON1Cable()
    {
        return makeJSONArrayObject("items",
                makeCable("copper", "Cat 6A", "timestamp1", "1A-001"));
    }

    /**
     * Compose the JSONObject with 3 cables in random order.
     * JSON key value for the array is fixed.
     */
    public static JSONObject DummyJSON3Cable()
    {
        // The order of the three cables differs between calls.
        return makeJSONArrayObject("items",
                shuffle(makeCable("copper", "Cat 6A", "timestamp1", "1A-001"),
                        makeCable("glass", "Dog 9Z", "timestamp2", "2B-002"),
                        makeCable("unobtanium", "Unlikely", "timestamp3", "3C-003")));
    }

}
