/*
 * Shows the user's redemption history as a numbered list. onCreateView reuses the static history
 * list when loadedDates has an entry for today; this map is separate from RedeemFragment's map of
 * the same name. Otherwise fetchHistory posts the user's credentials, and its response refills
 * history and calls setupRecycler. Both the list and the map are static, so every instance shares
 * the last result.
 */
package com.calvevo.coin.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DividerItemDecoration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.runny.earn.R;
import com.calvevo.coin.common.ApiConfig;
import com.calvevo.coin.common.BaseFragment;
import com.calvevo.coin.common.MyApplication;
import com.calvevo.coin.compat.DateUtil;
import com.calvevo.coin.materialripple.RankingsAdapter;
import com.calvevo.coin.materialripple.RankingsEntity;
import com.calvevo.coin.sweatcoin.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class RedeemHistoryFragment extends BaseFragment {

    private View rootView;
    private TextView emptyView;
    public RecyclerView recyclerView;
    private RankingsAdapter adapter;
    private String[] couponNames = {"屈臣氏現金券$50", "百佳現金券$100", "哈根达斯禮券$50", "一田百貨禮券$100", "百佳現金券$50"};
    private int[] couponQuantities = {1, 2, 2, 3, 1};
    /**
     * Filled only by fetchHistory's response, in the order the server lists the items.
     */
    private static ArrayList<RankingsEntity> history = new ArrayList();
    public static Map loadedDates;

    /**
     * Empties the shared list and today's mark before sending, so a failed or non-"0000" response
     * leaves nothing marked and the next view fetches again. The POST body carries the user
     * number, token and device id.
     */
    private void fetchHistory(final String userId, final String token, final String deviceId) {
        history.clear();
        if (loadedDates != null) {
            loadedDates.clear();
        } else {
            loadedDates = new HashMap();
        }
        StringRequest stringRequest = new StringRequest(Request.Method.POST, ApiConfig.redeemHisUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            if ("0000".equals(jsonObj.getString("responseCode"))) {
                                JSONArray items = jsonObj.getJSONArray("itemList");
                                // Emptied again here, in case another fetch filled it meanwhile.
                                history.clear();
                                for (int i = 0; i < items.length(); i++) {
                                    JSONObject aItem = items.getJSONObject(i);
                                    RankingsEntity aCoupon = new RankingsEntity();
                                    // No is the 1-based position in the server's list: the first
                                    // item gets 1, the third gets 3.
                                    aCoupon.setNo(i + 1);
                                    aCoupon.setName((String)aItem.get("couponMsg"));
                                    // msgCount from the server is stored as the row's redeem
                                    // total.
                                    aCoupon.setRedeemTotalPrice(aItem.getInt("msgCount"));
                                    history.add(aCoupon);
                                }
                                // Today is marked before the list is shown. Views opened later
                                // today go straight to setupRecycler. A fragment that has left
                                // shows nothing.
                                loadedDates.put(DateUtil.today(), DateUtil.today());
                                if (isAdded()) setupRecycler();
                            }
                        } catch (JSONException e) {
                            if (isAdded()) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.error_msg_format), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (isAdded()) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_msg_network), Toast.LENGTH_SHORT).show();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userNo", userId);
                params.put("userToken", token);
                params.put("unid", deviceId);
                return params;
            }
        };
        stringRequest.setTag("MyApplication");
        MyApplication.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Looks the views up again from rootView on each call, so it works on whichever view
     * onCreateView created last. Each call adds another divider decoration to the RecyclerView it
     * finds.
     */
    private void setupRecycler() {
        recyclerView = (RecyclerView)rootView.findViewById(R.id.ranking_recyclerView);
        emptyView = (TextView) rootView.findViewById(R.id.title_no_record);

        adapter = new RankingsAdapter(getActivity(), history);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(),  LinearLayoutManager.VERTICAL));
        // The empty-state text shows whenever the list has no entries, including when the server
        // returned an empty itemList.
        if (history == null || history.size() <= 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_redeemhis, container, false);
        token = MainActivity.getStringPref(ApiConfig.userTokenKey, "");
        userNo = MainActivity.getStringPref(ApiConfig.userNoKey, "");
        // The ANDROID_ID setting is sent to the server as the unid parameter.
        deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

        // Only prepared here: the message is set while the fragment is attached, and
        // setCancelable(false) stops the back key from dismissing the dialog.
        progressDialog = new ProgressDialog(getActivity());
        if (isAdded()) {
            progressDialog.setMessage(getResources().getString(R.string.title_load) + "...");
        }
        progressDialog.setCancelable(false);
        // Reuse depends on today's entry, which only a successful "0000" response adds.
        if (loadedDates != null && loadedDates.get(DateUtil.today()) != null) {
            setupRecycler();
        } else {
            fetchHistory(userNo, token, deviceId);
        }

        return rootView;
    }

}
