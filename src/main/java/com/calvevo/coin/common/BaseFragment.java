package com.calvevo.coin.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;

import com.runny.earn.R;

/**
 * Shared base of the app's fragments: the session values they read into fields, the info dialog,
 * the tab container swap and the padding helpers.
 */
public class BaseFragment extends Fragment {

    public String token;
    public String userNo;
    public String deviceId;
    public String email;
    public String referNo;
    public Context context;
    public ProgressDialog progressDialog;

    public void showDialog(String title, String message) {
        BaseActivity.showDialog(getActivity(), title, message);
    }

    /**
     * Shows the fragment in MainActivity's frame_container, without a back stack entry.
     */
    public void replaceFragment(Fragment fragment) {
        getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
    }

    public static String padWithSpaces(String text, int length, int left) { return BaseActivity.pad(text, length, left, ' '); }

    public static String padWithZeros(String text, int length, int left) { return BaseActivity.pad(text, length, left, '0'); }

    public static String padWithZerosTruncated(String text, int length, int left) { return BaseActivity.padWithZerosTruncated(text, length, left); }

    /**
     * Read from the application, so request parameters can be built after this fragment is
     * detached. Returns null if the package lookup fails.
     */
    public String getAppVersionName() {
        try {
            MyApplication app = MyApplication.getInstance();
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
