/*
 * Lists redeemable coupons by department and opens RedeemDetailFragment2 for the one tapped.
 * onCreateView either reuses the static coupons list, when loadedDates marks today as loaded, or
 * calls fetchCoupons. The Volley response from fetchCoupons fills that list and then calls
 * populateList. populateList shows only the "prom" department, and the radio group listener
 * rebuilds the adapter for the chosen department, or for all of them under "all". coupons and
 * loadedDates are static, so every instance shares them, and returning from the detail screen
 * updates or removes an entry in that shared list.
 */
package com.calvevo.coin.fragment;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.calvevo.coin.materialripple.GoodsAdapter;
import com.calvevo.coin.materialripple.GoodsEntity;
import com.calvevo.coin.sweatcoin.MainActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class RedeemFragment extends BaseFragment {

    /**
     * Shared by all instances and kept between views. fetchCoupons adds only coupons whose
     * remaining quantity is above 0. The return path in onCreateView may later change an entry's
     * quantity or remove the entry.
     */
    public static ArrayList<GoodsEntity> coupons = new ArrayList<GoodsEntity>();
    private static final String TAG = RedeemFragment.class.getName();
    private View rootView;
    private TextView updatedText, emptyView;
    private RadioGroup deptGroup;
    private RadioButton allButton, promButton, cashButton, runButton, giveButton, eleButton;
    private String[] couponNames = {"屈臣氏現金券$50", "百佳現金券$100", "哈根达斯禮券$50", "一田百貨禮券$100", "百佳現金券$50"};
    private String[] couponPoints = {"300", "300", "200", "200", "100"};
    public RecyclerView recyclerView;
    private GoodsAdapter adapter;
    /**
     * Keyed by DateUtil.today(). A non-null entry for today means the coupons were already
     * loaded today, so onCreateView reuses the static list instead of fetching again. It is
     * emptied before each fetch, so at most one day's key is kept.
     */
    public static Map loadedDates;

    /**
     * Builds the first list the user sees: a new list holding only the coupons whose department
     * code, stored as couponName, is "prom". Its entries are the same objects as in coupons, not
     * copies. The empty-state text shows when no coupon matches.
     */
    private void populateList() {
        ArrayList<GoodsEntity> coupons2 = new ArrayList<GoodsEntity>();
        if (coupons != null) {
            for (int i = 0; i  < coupons.size(); i++) {
                GoodsEntity entity = coupons.get(i);
                if (entity.getCouponName() != null && entity.getCouponName().equals("prom")) {
                    coupons2.add(entity);
                }
            }
        }
        recyclerView = (RecyclerView) rootView.findViewById(R.id.collect_recyclerView);
        adapter = new GoodsAdapter(getActivity(), coupons2);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        if (coupons2.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
        // A tap replaces this fragment in frame_container with the detail screen for that coupon,
        // passed under the key RedeemDetailFragment2 reads.
        adapter.setOnGoodsClickListener(new GoodsAdapter.OnGoodsClickListener() {
            @Override
            public void onItemClick(View view, GoodsEntity data) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                RedeemDetailFragment2 redeemDetailFragment = new RedeemDetailFragment2();
                Bundle args = new Bundle();
                args.putSerializable("COUPON_ENTITY", data);
                redeemDetailFragment.setArguments(args);
                transaction.replace(R.id.frame_container, redeemDetailFragment);
                transaction.commit();
            }
        });
    }

    /**
     * Clears the shared list and today's mark before the request is sent. Until a successful
     * response arrives, nothing counts as loaded, so the next onCreateView fetches again.
     * getParams supplies the user number, token and device id, which Volley sends as form
     * parameters in the POST body.
     */
    private void fetchCoupons(final String userId, final String token, final String deviceId) {
        coupons.clear();
        if (loadedDates != null) {
            loadedDates.clear();
        } else {
            loadedDates = new HashMap();
        }
        StringRequest stringRequest = new StringRequest(Request.Method.POST, ApiConfig.getCouponUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            // Only responseCode "0000" fills the list. Any other code leaves it
                            // empty, shows no message and leaves today unmarked.
                            if ("0000".equals(jsonObj.getString("responseCode"))) {
                                JSONArray items = jsonObj.getJSONArray("itemList");
                                // Emptied again here, in case another fetch filled it meanwhile.
                                coupons.clear();
                                for (int i = 0; i < items.length(); i++) {
                                    JSONObject aItem = items.getJSONObject(i);
                                    GoodsEntity aCoupon = new GoodsEntity();
                                    // Server fields land in differently named GoodsEntity fields.
                                    // couponId becomes the image file name, which onCreateView
                                    // later uses to identify the coupon. buyBack becomes the
                                    // coupon code, and deptNo becomes the coupon name that the
                                    // department filters compare.
                                    aCoupon.setGoodsName((String) aItem.get("couponMsg"));
                                    // needPoints and promPoints are read as ints and stored as
                                    // strings, so promPrice is never null for fetched coupons.
                                    // When the two values match, the detail screen uses
                                    // needPoints.
                                    aCoupon.setGoodsPrice(String.valueOf(aItem.getInt("needPoints")));
                                    aCoupon.setPromPrice(String.valueOf(aItem.getInt("promPoints")));
                                    aCoupon.setImgPath(ApiConfig.server + "/rre" + (String)aItem.get("imgUrl"));
                                    aCoupon.setRemainQty(aItem.getInt("qty"));
                                    aCoupon.setImgFileName((String) aItem.get("couponId"));
                                    aCoupon.setCouponCode(String.valueOf(aItem.getInt("buyBack")));
                                    aCoupon.setCouponName((String)aItem.get("deptNo"));
                                    // Items with qty 0 or below are dropped, so they appear in no
                                    // department, not even under "all".
                                    if (aCoupon.getRemainQty() > 0) {
                                        coupons.add(aCoupon);
                                    }
                                }
                                // The list is shown before today is marked. If a JSONException is
                                // thrown partway through the items, neither step runs: the catch
                                // shows the format error and the next view fetches again.
                                populateList();
                                loadedDates.put(DateUtil.today(), DateUtil.today());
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
        // Volley can cancel all requests that share a tag in one call to the queue.
        stringRequest.setTag("MyApplication");
        MyApplication.getInstance().addToRequestQueue(stringRequest);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_redeem, container, false);
        updatedText = (TextView) rootView.findViewById(R.id.redeem_updated);
        deptGroup = (RadioGroup) rootView.findViewById(R.id.deptNoGroup);
        allButton = (RadioButton) rootView.findViewById(R.id.dept_all);
        promButton = (RadioButton) rootView.findViewById(R.id.dept_prom);
        cashButton = (RadioButton) rootView.findViewById(R.id.dept_cash);
        runButton = (RadioButton) rootView.findViewById(R.id.dept_run);
        giveButton = (RadioButton) rootView.findViewById(R.id.dept_give);
        eleButton = (RadioButton) rootView.findViewById(R.id.dept_ele);
        token = MainActivity.getStringPref(ApiConfig.userTokenKey, "");
        userNo = MainActivity.getStringPref(ApiConfig.userNoKey, "");
        deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

        progressDialog = new ProgressDialog(getActivity());
        if (isAdded()) {
            progressDialog.setMessage(getResources().getString(R.string.title_load) + "...");
        }
        progressDialog.setCancelable(false);
        // The pattern gives the full weekday name, two-digit day, short month name and four-digit
        // year in the default locale. It labels the current time, not the time the coupons were
        // fetched.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEEEEEEE, dd-MMM-yyyy");
        if (isAdded()) {
            updatedText.setText(getResources().getString(R.string.title_redeem_updated) + dateFormat.format(new Date()));
        }

        emptyView = (TextView) rootView.findViewById(R.id.title_no_record);
        if (loadedDates != null && loadedDates.get(DateUtil.today()) != null) {
            populateList();
        } else {
            // The fetch fills coupons only later, in its response, so the return-from-detail step
            // below may find the list still empty and change nothing.
            fetchCoupons(userNo, token, deviceId);
        }

        // When coming back from the detail screen, the updated item is found by its couponId,
        // stored as the image file name. Its remaining quantity is copied over, or the item is
        // removed once it reaches 0 or below, and the list already shown is built again without
        // it. The break right after remove stops the loop before it touches the shortened list.
        if (getArguments() != null) {
            // The returned coupon comes under COUPON_ENTITY_DETAIL, a different key from the one
            // this screen sends to the detail fragment.
            GoodsEntity coupon = (GoodsEntity) getArguments().getSerializable("COUPON_ENTITY_DETAIL");
            if (coupon != null && coupons != null) {
                for (int i = 0; i < coupons.size(); i++) {
                    GoodsEntity entity = coupons.get(i);
                    if (entity.getImgFileName().equals(coupon.getImgFileName())) {
                        // While the quantity stays above 0, only the shared entity is changed and
                        // the list is not rebuilt.
                        if (coupon.getRemainQty() > 0) {
                            entity.setRemainQty(coupon.getRemainQty());
                        } else {
                            coupons.remove(entity);
                            populateList();
                        }
                        break;
                    }
                }
            }
            // Clearing the arguments stops a later view re-creation on this instance from applying
            // the same update again.
            setArguments(null);
        }
        deptGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkId) {
                String deptNo = "";
                // Each branch checks its own button, paints it white and the other five black, and
                // picks the department code matched below. The prom branch also catches any id
                // other than the four later ones. A checkId of dept_cash fails its test and
                // reaches the cash branch, while -1, which RadioGroup reports when the selection
                // is cleared, selects prom.
                if (checkId == R.id.dept_all) {
                    // code all
                    allButton.setChecked(true);
                    allButton.setTextColor(Color.parseColor("#ffffff"));
                    promButton.setTextColor(Color.parseColor("#000000"));
                    cashButton.setTextColor(Color.parseColor("#000000"));
                    runButton.setTextColor(Color.parseColor("#000000"));
                    giveButton.setTextColor(Color.parseColor("#000000"));
                    eleButton.setTextColor(Color.parseColor("#000000"));
                    deptNo = "all";
                } else if (checkId == R.id.dept_prom || (checkId != R.id.dept_cash && checkId != R.id.dept_run
                        && checkId != R.id.dept_give && checkId != R.id.dept_ele)) {
                    // code prom, also used for any other id
                    promButton.setChecked(true);
                    allButton.setTextColor(Color.parseColor("#000000"));
                    promButton.setTextColor(Color.parseColor("#ffffff"));
                    cashButton.setTextColor(Color.parseColor("#000000"));
                    runButton.setTextColor(Color.parseColor("#000000"));
                    giveButton.setTextColor(Color.parseColor("#000000"));
                    eleButton.setTextColor(Color.parseColor("#000000"));
                    deptNo = "prom";
                } else if (checkId == R.id.dept_cash) {
                    // code cash
                    cashButton.setChecked(true);
                    allButton.setTextColor(Color.parseColor("#000000"));
                    promButton.setTextColor(Color.parseColor("#000000"));
                    cashButton.setTextColor(Color.parseColor("#ffffff"));
                    runButton.setTextColor(Color.parseColor("#000000"));
                    giveButton.setTextColor(Color.parseColor("#000000"));
                    eleButton.setTextColor(Color.parseColor("#000000"));
                    deptNo = "cash";
                } else if (checkId == R.id.dept_run) {
                    // code run
                    runButton.setChecked(true);
                    allButton.setTextColor(Color.parseColor("#000000"));
                    promButton.setTextColor(Color.parseColor("#000000"));
                    cashButton.setTextColor(Color.parseColor("#000000"));
                    runButton.setTextColor(Color.parseColor("#ffffff"));
                    giveButton.setTextColor(Color.parseColor("#000000"));
                    eleButton.setTextColor(Color.parseColor("#000000"));
                    deptNo = "run";
                } else if (checkId == R.id.dept_give) {
                    // code give
                    giveButton.setChecked(true);
                    allButton.setTextColor(Color.parseColor("#000000"));
                    promButton.setTextColor(Color.parseColor("#000000"));
                    cashButton.setTextColor(Color.parseColor("#000000"));
                    runButton.setTextColor(Color.parseColor("#000000"));
                    giveButton.setTextColor(Color.parseColor("#ffffff"));
                    eleButton.setTextColor(Color.parseColor("#000000"));
                    deptNo = "give";
                } else if (checkId == R.id.dept_ele) {
                    // code ele
                    eleButton.setChecked(true);
                    allButton.setTextColor(Color.parseColor("#000000"));
                    promButton.setTextColor(Color.parseColor("#000000"));
                    cashButton.setTextColor(Color.parseColor("#000000"));
                    runButton.setTextColor(Color.parseColor("#000000"));
                    giveButton.setTextColor(Color.parseColor("#000000"));
                    eleButton.setTextColor(Color.parseColor("#ffffff"));
                    deptNo = "ele";
                }
                // Coupons with a null couponName are skipped even under "all", so "all" shows
                // every coupon that has a department code. The same entity objects go into the new
                // list.
                ArrayList<GoodsEntity> newCoupons = new ArrayList();
                if (coupons != null) {
                    for (int i = 0; i < coupons.size(); i++) {
                        GoodsEntity coupon = coupons.get(i);
                        if (coupon.getCouponName() != null) {
                            if (coupon.getCouponName().equals(deptNo) || deptNo.equals("all")) {
                                newCoupons.add(coupon);
                            }
                        }
                    }
                }
                // Each selection replaces the adapter and the layout manager, and the tap listener
                // is wired again with the same navigation as populateList.
                adapter = new GoodsAdapter(getActivity(), newCoupons);
                recyclerView.setAdapter(adapter);
                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
                if (newCoupons.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
                adapter.setOnGoodsClickListener(new GoodsAdapter.OnGoodsClickListener() {
                    @Override
                    public void onItemClick(View view, GoodsEntity data) {
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        RedeemDetailFragment2 redeemDetailFragment = new RedeemDetailFragment2();
                        Bundle args = new Bundle();
                        args.putSerializable("COUPON_ENTITY", data);
                        redeemDetailFragment.setArguments(args);
                        transaction.replace(R.id.frame_container, redeemDetailFragment);
                        transaction.commit();
                    }
                });
            }
        });
        return rootView;
    }
}
