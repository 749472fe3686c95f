/*
 * Interprets the server's answer to an authentication request and passes the outcome to the
 * AuthenticationCallbacks given at construction. On HTTP_OK the persona array is parsed into
 * organization entries, and the number of entries decides whether a single user ID, a list of
 * organizations or an error code is reported. Error responses go straight to the failure callback.
 */
package com.obvovan.ptouch.labellink.remote;

import androidx.annotation.NonNull;

import com.android.volley.VolleyError;
import com.obvovan.ptouch.labellink.Common;
import com.obvovan.ptouch.labellink.OrganizationList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class AuthenticationHandler{
	
	private final HttpRequest.AuthenticationCallbacks mCallbacks;
	
	public AuthenticationHandler(HttpRequest.AuthenticationCallbacks callbacks){
		mCallbacks = callbacks;
	}
	
	/**
	 * Only HTTP_OK is inspected; other codes are returned unchanged. On HTTP_OK, no usable
	 * organization yields ERROR_NO_PERSONAS, ERROR_BAD_USERIDORTOKEN or ERROR_NO_ORGANIZATIONS by
	 * persona count; one calls the user ID callback and many call the list callback, both returning
	 * HTTP_OK. A missing "personas" array throws.
	 */
	public int onResponse(JSONObject res, int statusCode) throws Exception {
        switch (statusCode){
			case HttpURLConnection.HTTP_OK: {
				// 認証OK
				final JSONArray personas = res.getJSONArray(Common.JA_PERSONAE);
				// Malformed entries are dropped, so orgs can be shorter than personas. The inner
				// switch uses the raw persona count to tell the causes apart: for example, three
				// personas none of which parse give ERROR_NO_ORGANIZATIONS.
				OrganizationList orgs = parseOrgData(personas);
                switch (orgs.size()) {
                    case 0:
                        switch (personas.length()) {
                            case 0:
                                // 認証得られたがアカウントなし
                                statusCode = Common.ERROR_NO_PERSONAS;
                                break;
                            case 1:
                                // 認証得られたがorg id抽出に失敗
                                statusCode = Common.ERROR_BAD_USERIDORTOKEN;
                                break;
                            default:
                                // 認証得られたが複数orgあるのにorg idが抽出できなかった
                                statusCode = Common.ERROR_NO_ORGANIZATIONS;
                                break;
                        }
                        break;
                    case 1:
						// userIDとuser tokenを抽出
						OrganizationList.Item org = orgs.get(0);
						final String userID = org.getUserId();
						final String userToken = org.getUserToken();
						// The persona's id field is what the callback receives as the user ID.
						mCallbacks.authenticationSuccessWithUserID(userID, userToken);
                        break;
                    default:
						// 複数orgの場合はリストを通知
						mCallbacks.authenticationSuccessWithOrganizationList(orgs);
						break;
                }
				break;
			}
        }
		return statusCode;
	}
	
	public void onErrorResponse(@NonNull VolleyError error, int statusCode) {
		mCallbacks.authenticationFailureWithError(error, statusCode);
	}

	/**
	 * Each element must hold an organization object with a name, plus id and token strings on the
	 * element itself. An element missing any of these raises JSONException and is skipped; the
	 * others keep their order.
	 */
	private static OrganizationList parseOrgData(@NonNull JSONArray jsonArray){
		final int numElements = jsonArray.length();
		OrganizationList list = new OrganizationList();
		for(int i = 0; i < numElements; ++i){
			try{
				JSONObject obj = jsonArray.getJSONObject(i);
				final JSONObject orgObj = obj.getJSONObject(Common.JF_ORGANIZATION);
				final String name = orgObj.getString(Common.JF_NAME);
				final String id = obj.getString(Common.JF_ID);
				final String userToken = obj.getString(Common.JF_TOKEN);
				list.add(name, id, userToken);
			}catch (JSONException ex){
				// 不正な要素はスキップ
			}
		}
		return list;
	}
}
