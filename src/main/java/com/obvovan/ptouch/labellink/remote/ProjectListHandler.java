package com.obvovan.ptouch.labellink.remote;

import androidx.annotation.NonNull;

import com.android.volley.VolleyError;
import com.obvovan.ptouch.labellink.Common;
import com.obvovan.ptouch.labellink.ProjectList;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class ProjectListHandler {
    private final HttpRequest.ProjectListCallbacks mCallbacks;

    public ProjectListHandler(HttpRequest.ProjectListCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * Handles the response JSONObject of a project list request.
     */
    public int onResponse(JSONObject response, int httpCode, ProjectList projList,
                          boolean appendToProjList) throws Exception {
      // The project list is under the "items" key.
        if (httpCode == HttpURLConnection.HTTP_OK) {
            // A missing "items" array throws out of this method before any callback is made.
            JSONArray items = response.getJSONArray(Common.JA_ITEMS);
          // Parse items to the project data, adding new items to the given list.
            parseProjectData(items, projList);
            mCallbacks.getProjectListSuccessWithDataArray(projList, appendToProjList);
        }
        // The code is returned unchanged. Only 200 parses the list and calls the success callback,
        // and any other code returns with no callback.
        return httpCode;
    }

    public void onErrorResponse(@NonNull VolleyError error, int httpCode, boolean appendToProjList) {
      // Pass the error on to the callbacks.
        mCallbacks.getProjectListFailureWithError(error, httpCode, appendToProjList);
    }

    @NonNull
    private static void parseProjectData(@NonNull JSONArray items,
                                         @NonNull ProjectList projectList) {
        int szItems = items.length();
        for (int i=0; i < szItems; i++) {
            // A malformed item is skipped and parsing continues with the next.
            try {
                JSONObject project = items.getJSONObject(i);
                String href = Common.getString(project, Common.JF_HREF);
                String id = Common.getString(project, Common.JF_ID);
                String name = Common.getString(project, Common.JF_NAME);
                // -1 is the fallback when "num_children" is absent, and an empty string is the
                // fallback for "customer".
                int numChildren = Common.getInt(project, Common.JF_SUBCOUNT, -1);
                String customerName = Common.getString(project, Common.JF_CUSTOMER, "");
                projectList.add(href, id, name, customerName, numChildren);
            } catch (Exception e) {
              // Could not get project info, but we might as well keep going with
              //   the others.
            }
        }
    }
}
