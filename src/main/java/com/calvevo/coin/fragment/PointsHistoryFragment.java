/*
 * Shows the user's points history as a list of dated groups. On creation it either rebuilds the
 * list from the static groups kept from today's earlier load or posts to the history endpoint. In
 * the second case it groups the returned records by createTime and then builds the list. The
 * static loadedDates marker chooses the path, and PointsFragment nulls it after loading missions
 * so the history is fetched again.
 */
package com.calvevo.coin.fragment;

import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.runny.earn.R;
import com.calvevo.coin.common.ApiConfig;
import com.calvevo.coin.common.BaseFragment;
import com.calvevo.coin.common.MyApplication;
import com.calvevo.coin.compat.DateUtil;
import com.calvevo.coin.materialripple.PointsHistoryAdapter;
import com.calvevo.coin.materialripple.PointsHistoryEntity;
import com.calvevo.coin.materialripple.PointsItemEntity;
import com.calvevo.coin.sweatcoin.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 飛錢紀錄頁
public class PointsHistoryFragment extends BaseFragment {

    /**
     * Keyed by DateUtil.today(); a non-null entry for today means the static groups were loaded
     * today.
     */
    static public Map loadedDates;
    private View rootView;
    public RecyclerView historyList;

    private PointsHistoryAdapter historyAdapter;
    /**
     * Static, so the groups survive a recreated fragment and feed the cached path.
     */
    private static ArrayList<PointsHistoryEntity> historyGroups = new ArrayList<PointsHistoryEntity>();
    private static ArrayList<PointsItemEntity> historyItems = new ArrayList<PointsItemEntity>();
    private String[] sampleLabels = {"屈臣氏現金券$50", "百佳現金券$100", "哈根达斯禮券$50", "一田百貨禮券$100" ,"百佳現金券$50" };
    private int[] sampleAmounts = {100, -200, 200, 300, -100};
    private TextView emptyText;

    // 建立飛錢紀錄列表
    private void setupList() {

        // The adapter is built over the historyGroups list as it is now, so this must run after
        // historyGroups is reassigned.
        historyList =  (RecyclerView) rootView.findViewById(R.id.pointshis_recyclerView);
        emptyText = (TextView) rootView.findViewById(R.id.title_no_record);

        historyAdapter = new PointsHistoryAdapter(getActivity(), historyGroups);
        historyList.setAdapter(historyAdapter);
        historyList.setLayoutManager(new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false));
        //根據飛錢紀錄陣列長度決定顯示紀錄 or 無紀錄文字
        if(null != historyGroups && historyGroups.size() > 0) {
            emptyText.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    // 向後端讀取飛錢歷史紀錄
    private void loadHistory(final String userNo, final String userToken, final String unid) {

        // The groups and marker are cleared first. After a failure or a non-0000 code neither is
        // refilled and setupList does not run, so the next creation fetches again.
        historyGroups.clear();
        if (loadedDates != null) {
            loadedDates.clear();
        } else {
            loadedDates = new HashMap();
        }
        StringRequest request = new StringRequest(Request.Method.POST,
                ApiConfig.pointsHisUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String responseCode = jsonObject.getString("responseCode");
                            if ("0000".equals(responseCode)) {
                                JSONArray recordsArray = jsonObject.getJSONArray("itemList");
                                // 處理歷史紀錄

                                // 從 api 抓取每天的積分紀錄
                                // 給 item (每一筆項目記錄： 我們用 itemView)名稱跟積分就好
                                // 給 group 這一天所有項目的名稱跟當天日期

                                String curTitle = "";
                                ArrayList groupItems = new ArrayList();
                                ArrayList groups = new ArrayList();
                                // Records with equal createTime must arrive next to each other.
                                // For createTime values A, A, B, the first two share one item
                                // list. The third closes group A with two items, and, being last,
                                // also forms group B with one item. A date that reappears later
                                // forms a second group.
                                for (int i = 0; i < recordsArray.length(); i++) {

                                    JSONObject object = recordsArray.getJSONObject(i);
                                    // The empty curTitle on the first record keeps an empty group
                                    // from being closed.
                                    if (curTitle != null && !"".equals(curTitle) &&
                                            !curTitle.equals((String) object.get("createTime"))) {//create new group
                                        PointsHistoryEntity historyGroup = new PointsHistoryEntity();
                                        historyGroup.setTitle(curTitle);
                                        historyGroup.setItems(groupItems);
                                        groups.add(historyGroup);
                                        //clear
                                        groupItems = new ArrayList();

                                    }
                                    PointsItemEntity historyItem = new PointsItemEntity();
                                    historyItem.setName((String) object.get("pointsMsg"));
                                    historyItem.setPoints(object.getInt("points"));
                                    groupItems.add(historyItem);

                                    // The last record closes the group it was just added to, so
                                    // the final date is not lost.
                                    if (i == recordsArray.length() - 1) {
                                        // create
                                        PointsHistoryEntity historyGroup = new PointsHistoryEntity();
                                        historyGroup.setTitle((String) object.get("createTime"));
                                        historyGroup.setItems(groupItems);
                                        groups.add(historyGroup);
                                    }
                                    curTitle = (String) object.get("createTime");
                                }
                                // The groups replace the static list only after the whole array
                                // parses. An empty array leaves no groups, and setupList then
                                // shows the empty-state text.
                                historyGroups = groups;
                                loadedDates.put(DateUtil.today(), DateUtil.today());
                                setupList();
                            }
                        } catch (JSONException e) {
                            // A parse error leaves the static list empty, as cleared above, and
                            // sets no marker.
                            if (isAdded())
                                Toast.makeText(getActivity(), getResources().getString(R.string.error_msg_format), Toast.LENGTH_SHORT).show();
                        }
                    }
                    },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (isAdded())
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_msg_network), Toast.LENGTH_SHORT).show();
                    }
                }
        ){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userNo", userNo);
                params.put("userToken", userToken);
                params.put("unid", unid);
                params.put("curVersion", getAppVersionName());
                return params;
            }
        };
        request.setTag("MyApplication");
        MyApplication.getInstance().addToRequestQueue(request);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_pointshis, container, false);

        token = MainActivity.getStringPref(ApiConfig.userTokenKey, "");
        userNo = MainActivity.getStringPref(ApiConfig.userNoKey, "");
        deviceId = Settings.Secure.getString(getActivity().getContentResolver(),Settings.Secure.ANDROID_ID);
        progressDialog = new android.app.ProgressDialog(getActivity());
        if (isAdded())
            progressDialog.setMessage(getResources().getString(R.string.title_load) + "...");
        progressDialog.setCancelable(false);
        // 根據 最新 loadedDates字典  更新 飛錢紀錄
        if(loadedDates!=null && loadedDates.get(DateUtil.today())!=null) {
            setupList();
        } else {
            // 今天尚未讀取過，向後端重新讀取飛錢紀錄
            loadHistory(userNo,token,deviceId);
        }
        return rootView;
    }

}
