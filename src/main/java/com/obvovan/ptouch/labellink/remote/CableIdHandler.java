/*
 * Turns one page of cable records from the server into entries of a CableIdList and reports the
 * list through CableIdCallbacks. The list given at construction is appended to and never cleared,
 * so it gathers entries over successive pages. The same list goes to both the success and the
 * failure callback, with nextPage passed through unchanged.
 */
package com.obvovan.ptouch.labellink.remote;

import androidx.annotation.NonNull;

import com.android.volley.VolleyError;
import com.obvovan.ptouch.labellink.CableIdList;
import com.obvovan.ptouch.labellink.Common;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class CableIdHandler{
	private final HttpRequest.CableIdCallbacks mCallbacks;
	private final CableIdList mCableIdList;

	public CableIdHandler(HttpRequest.CableIdCallbacks callbacks, CableIdList cableIdList){
		mCallbacks = callbacks;
		mCableIdList = cableIdList;
	}

	public int onResponse(JSONObject res, int statusCode, boolean nextPage) throws Exception {
		if(statusCode == HttpURLConnection.HTTP_OK) {
			// レスポンスのパース
			JSONArray cableIdArray = res.getJSONArray(Common.JA_ITEMS);
			// Entries are appended, so earlier pages stay in the list.
			parseCableData(cableIdArray, mCableIdList);
			// 通信の後処理
			mCallbacks.getCableIDSuccessWithDataArray(mCableIdList, nextPage);
		}
		return statusCode;
	}

	public void onErrorResponse(@NonNull VolleyError error, int statusCode, boolean nextPage) {
		mCallbacks.getCableIDFailureWithError(error, statusCode, mCableIdList, nextPage);
	}

	private static void parseCableData(@NonNull JSONArray jsonArray, @NonNull CableIdList cableIdList){
		final int numElements = jsonArray.length();
		for(int i = 0; i < numElements; ++i){
			JSONObject obj = Common.getObject(jsonArray, i);
			getCableIds(obj, cableIdList);
		}
	}

	/**
	 * Media, type and update time default to "" and are copied into every entry made from this
	 * record. Only label sets whose project ID equals the list's projectId count, and each named
	 * test info among them adds one entry. For example, two matching label sets with three named
	 * test infos each add six entries that all share one media value. Returns the number of
	 * entries added.
	 */
	private static int getCableIds(JSONObject jsonObject, CableIdList cableIdList){
		int nResult = 0;
		if(jsonObject != null && cableIdList != null) {
			JSONArray labelSetsArray = null;
			final String media = Common.getString(jsonObject, Common.JF_MEDIA, "");
			final String cable_type = Common.getString(jsonObject, Common.JF_TYPE, "");
			final String updated_at = Common.getString(jsonObject, Common.JF_UPDATE, "");
			final String project_id = cableIdList.projectId();
			labelSetsArray = Common.getArray(jsonObject, Common.JA_LABEL_SETS);
			final int numLabelSets = labelSetsArray != null ? labelSetsArray.length() : 0;
			for (int i = 0; i < numLabelSets; ++i) {
				// エントリ
				JSONObject obj = Common.getObject(labelSetsArray, i);
				if (obj != null && project_id.equals(Common.getString(obj, Common.JF_PROJECT_ID, ""))){
					// テスト情報の配列
					JSONArray testInfos = Common.getArray(obj, Common.JA_TEST_INFO);
					final int numTestInfos = testInfos != null ? testInfos.length() : 0;
					for (int j = 0; j < numTestInfos; ++j) {
						// テスト情報は名前のみ抽出
						JSONObject objTestInfo = Common.getObject(testInfos, j);
						if(objTestInfo != null) {
							final String key = Common.getString(objTestInfo, Common.JF_NAME);
							// Test infos whose name lookup gives null add nothing.
							if (key != null) {
								cableIdList.add(key, media, cable_type, updated_at);
								++nResult;
							}
						}
					}
				}
			}
		}
		return nResult;
	}

}
