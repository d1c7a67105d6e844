/*
 * Drives the redeem tab through its screens under Robolectric: a new user logs in, the coupon list
 * is read from the laid-out RecyclerView rows, and taps move from the list to the quantity screen
 * (RedeemDetailFragment2), then to the order screen (RedeemDetailFragment) and its chain of
 * dialogs. Every view helper looks up ids in whatever fragment currently sits in frame_container,
 * so it only works once the screen it addresses is shown. The main field is set by openList, which
 * each test calls first. Results are checked both in the app's stored preferences and on the
 * server object inherited from AppTest, which holds points and coupon stock.
 */
package com.calvevo.coin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calvevo.coin.common.ApiConfig;
import com.calvevo.coin.compat.DateUtil;
import com.calvevo.coin.fragment.HomeFragment;
import com.calvevo.coin.fragment.RedeemDetailFragment;
import com.calvevo.coin.fragment.RedeemDetailFragment2;
import com.calvevo.coin.fragment.RedeemFragment;
import com.calvevo.coin.materialripple.GoodsEntity;
import com.calvevo.coin.sweatcoin.MainActivity;
import com.runny.earn.R;
import com.travijuu.numberpicker.library.NumberPicker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The coupon list, the quantity screen and the order screen. Tall screen: every row is laid out. */
@Config(qualifiers = "w360dp-h2000dp")
public class RedeemTest extends AppTest {

    /**
     * Shorthand for the positive button, which the order flow presses at each of its
     * confirmations.
     */
    private static final int OK = DialogInterface.BUTTON_POSITIVE;
    /**
     * Set by openList; current() and every view helper read through it.
     */
    private MainActivity main;

    /** Logs a new user in and opens the redeem tab; returns the email. */
    private String openList() throws Exception {
        // A fresh account each time, so every test starts from the same balance of 1000 points
        // that the checks below count from.
        String email = newUser("");
        main = logIn(email);
        // Waits until the home screen holds today's profile before the redeem tab is selected.
        waitFor(() -> HomeFragment.loadedProfiles != null && HomeFragment.loadedProfiles.get(DateUtil.today()) != null);
        click(main.findViewById(R.id.navigation_redeem));
        // names() stays empty until a RedeemFragment with a view is current and its list has rows,
        // so this waits for the first coupons to show.
        waitFor(() -> !names().isEmpty());
        return email;
    }

    /**
     * The fragment changes with each navigation, so callers fetch it again rather than keep a
     * reference.
     */
    private Fragment current() {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    private View view(int id) {
        return current().getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void type(int id, String value) {
        ((TextView) view(id)).setText(value);
    }

    /**
     * Collects the goods names of the list's laid-out children in screen order; the tall screen
     * qualifier lets every row be a child. When another fragment is current or its view is not
     * built yet, it returns an empty list, which lets waitFor poll it safely.
     */
    private List<String> names() {
        List<String> names = new ArrayList<String>();
        if (!(current() instanceof RedeemFragment) || current().getView() == null) return names;
        RecyclerView list = (RecyclerView) view(R.id.collect_recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.item_goods_name)).getText().toString());
        }
        return names;
    }

    private String rowText(String name, int id) {
        return ((TextView) row(name).findViewById(id)).getText().toString();
    }

    /**
     * Returns the first laid-out row whose goods name matches, or null when there is none.
     */
    private View row(String name) {
        RecyclerView list = (RecyclerView) view(R.id.collect_recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.item_goods_name)).getText().toString().equals(name)) return row;
        }
        return null;
    }

    private NumberPicker picker() {
        return (NumberPicker) view(R.id.number_picker);
    }

    /** From the list: picks the tab, taps the coupon, raises the quantity and continues to the order screen. */
    private void openOrder(int tab, String name, int qty) throws Exception {
        click(view(tab));
        click(row(name));
        // The picker starts at 1 (point_need first shows the price of one piece), so qty − 1
        // increments reach qty; for 3 that is two taps.
        for (int i = 1; i < qty; i++) click(picker().findViewById(R.id.increment));
        click(view(R.id.submit));
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);   // the interstitial shown on continuing
        assertTrue(current() instanceof RedeemDetailFragment);
    }

    /** Presses a button of the last dialog and returns the message of the next one. */
    private static String pressForDialog(int which) throws Exception {
        // Counting the dialogs first lets latestDialog(before) see only a dialog shown after the
        // press, not an earlier one still in the list.
        final int before = ShadowDialog.getShownDialogs().size();
        clickDialogButton(which);
        // The next dialog may come only after a server answer, so the helper polls for it.
        waitFor(() -> latestDialog(before) != null);
        return message(latestDialog(before));
    }

    /** Submits the order through both confirmations and clicks the ad; returns the server's answer message. */
    private String order() throws Exception {
        // Follows the app's order chain: confirm message, a second confirmation, the interstitial,
        // then the result dialog. Any press other than OK along the way ends the chain, as
        // orderChoicesAndContactChecks shows.
        assertEquals(string(R.string.msg_redeem_confirm), clickForDialog(view(R.id.submit)));
        assertEquals(string(R.string.titel_get_redeem_before), pressForDialog(OK));
        pressForDialog(OK);                  // the interstitial
        return pressForDialog(OK);           // clicked through: the order is sent
    }

    @Test
    public void listFollowsTabsSavesImagesOnceAndOpensQuantity() throws Exception {
        openList();
        // The opening tab lists three coupons, C001 to C003, in this order.
        assertEquals(Arrays.asList("屈臣氏現金券$50", "百佳現金券$100", "哈根达斯禮券$50"), names());
        // The first coupon has a promotion price, so both prices show; the second has none, so its
        // promotion field is empty.
        assertEquals("$250", rowText("屈臣氏現金券$50", R.id.item_prom_price));
        assertEquals("$300", rowText("屈臣氏現金券$50", R.id.item_goods_price));
        assertEquals("", rowText("百佳現金券$100", R.id.item_prom_price));
        // The remaining count shown matches the server's stock for C002.
        assertEquals(String.valueOf(server.couponQty("C002")), rowText("百佳現金券$100", R.id.remain_qty));

        // Coupon images are saved in the app's private Coupons directory as one PNG per coupon id.
        File dir = RuntimeEnvironment.getApplication().getDir("Coupons", Context.MODE_PRIVATE);
        waitFor(() -> new File(dir, "C001.png").length() > 0 && new File(dir, "C003.png").length() > 0
                && RedeemFragment.coupons.get(0).getImgUri() != null);
        // With C001's image URI already set, deleting its file shows later whether the app
        // downloads and writes it again.
        assertTrue(new File(dir, "C001.png").delete());

        // Each category tab filters the list down to its own coupons.
        click(view(R.id.dept_cash));
        assertEquals(Arrays.asList("一田百貨禮券$100", "百佳現金券$50"), names());
        click(view(R.id.dept_run));
        assertEquals(Arrays.asList("運動毛巾"), names());
        click(view(R.id.dept_give));
        assertEquals(Arrays.asList("慈善捐款$20"), names());
        click(view(R.id.dept_ele));
        assertEquals(Arrays.asList("藍牙耳機"), names());
        click(view(R.id.dept_all));
        // The all tab lists eight coupons, more than the opening tab's three.
        assertEquals(8, names().size());
        // The no-record label stays hidden while the list has rows.
        assertEquals(View.GONE, view(R.id.title_no_record).getVisibility());
        // the rows not seen yet fetch their images; the saved one is shown from its file, not fetched again
        waitFor(() -> new File(dir, "C004.png").exists() && new File(dir, "C008.png").length() > 0);
        // C001's row is shown from its known URI, so the deleted file is not created again.
        assertFalse(new File(dir, "C001.png").exists());

        // Tapping a row opens the quantity screen, whose item_name begins with the coupon's name.
        click(row("百佳現金券$100"));
        assertTrue(current() instanceof RedeemDetailFragment2);
        assertTrue(text(R.id.item_name).startsWith("百佳現金券$100"));
    }

    @Test
    public void quantityIsBoundedByPointsAtTheEffectivePrice() throws Exception {
        openList();
        click(row("屈臣氏現金券$50"));      // 300, promotion 250; the user has 1000 points
        // The maximum divides the points by the effective promotion price: 1000 / 250 = 4, not
        // 1000 / 300 = 3.
        assertEquals(4, picker().getMax());
        assertEquals("$250", text(R.id.point_need));
        // Four taps from 1 stop at the maximum of 4, so the need shows 4 × 250.
        for (int i = 0; i < 4; i++) click(picker().findViewById(R.id.increment));
        assertEquals(4, picker().getValue());
        assertEquals("$1000", text(R.id.point_need));
        // Two decrements bring the value to 2, so the need shows 2 × 250 = 500.
        click(picker().findViewById(R.id.decrement));
        click(picker().findViewById(R.id.decrement));
        assertEquals("$500", text(R.id.point_need));
        click(view(R.id.submit));
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(current() instanceof RedeemDetailFragment);
        // Continuing carries the chosen quantity over to the order screen's picker.
        assertEquals(2, picker().getValue());
        assertTrue(text(R.id.item_name).startsWith("屈臣氏現金券$50"));

        click(main.findViewById(R.id.navigation_redeem));
        waitFor(() -> !names().isEmpty());
        click(view(R.id.dept_ele));
        click(row("藍牙耳機"));               // 1800 points a piece
        // 1000 / 1800 rounds down to 0, so nothing can be picked; continuing shows the not-enough
        // message and stays on the quantity screen.
        assertEquals(0, picker().getMax());
        assertEquals(string(R.string.sd_notenough), clickForDialog(view(R.id.submit)));
        assertTrue(current() instanceof RedeemDetailFragment2);
    }

    @Test
    public void orderByMailSendsAfterTheAdAndDeductsPoints() throws Exception {
        String email = openList();
        // Stock is read before ordering so the drop of two can be checked afterwards.
        int left = server.couponQty("C005");
        openOrder(R.id.dept_cash, "百佳現金券$50", 2);   // 100 a piece
        assertEquals("$200", text(R.id.point_need));
        // Choosing express mail adds the delivery fee to the points shown.
        click(view(R.id.rb_smail));
        assertEquals("$700", text(R.id.point_need));       // + 500 delivery fee
        type(R.id.mailto_name, "陳大文");
        type(R.id.mailto_tel, "91234567");
        type(R.id.mailto_address, "香港中環1號");
        assertEquals(string(R.string.msg_redeem_success), order());
        // 1000 − 700 = 300, both in the app's stored total and at the server.
        assertEquals(300, MainActivity.getIntPref(ApiConfig.totalPointsKey, 0));
        assertEquals(300, server.pointsOf(email));
        assertEquals(left - 2, server.couponQty("C005"));
        // The address entered is stored, so a later order form starts with it filled in.
        assertEquals("香港中環1號", MainActivity.getStringPref(ApiConfig.userReceiverAddrKey, ""));

        // Dismissing the success dialog returns to the list, which shows the reduced stock.
        clickDialogButton(OK);
        assertTrue(current() instanceof RedeemFragment);
        click(view(R.id.dept_cash));
        assertEquals(String.valueOf(left - 2), rowText("百佳現金券$50", R.id.remain_qty));
    }

    @Test
    public void orderChoicesAndContactChecks() throws Exception {
        String email = openList();
        // Stored contact details fill the order form when it opens.
        MainActivity.putStringPref(ApiConfig.userReceiverKey, "李小明");
        MainActivity.putStringPref(ApiConfig.userTelKey, "98765432");
        MainActivity.putStringPref(ApiConfig.userReceiverAddrKey, "九龍1號");
        openOrder(R.id.dept_prom, "百佳現金券$100", 2);   // 300 a piece
        assertEquals("李小明", text(R.id.mailto_name));
        assertEquals("98765432", text(R.id.mailto_tel));
        assertEquals("九龍1號", text(R.id.mailto_address));
        assertEquals("$600", text(R.id.point_need));
        // 600 + 500 delivery fee is more than the 1000 points: back to plain mail
        assertEquals(string(R.string.sd_notenough), clickForDialog(view(R.id.rb_smail)));
        // After the refusal, plain mail is checked again and the need drops back to one fee-free
        // price.
        assertTrue(((RadioButton) view(R.id.rb_mail)).isChecked());
        assertEquals("$600", text(R.id.point_need));

        type(R.id.mailto_name, "");
        // Each mail field that is empty is reported with its own message.
        assertEquals(string(R.string.error_msg_null_mailreceiver), clickForDialog(view(R.id.submit)));
        type(R.id.mailto_name, "李小明");
        type(R.id.mailto_address, "");
        assertEquals(string(R.string.error_msg_null_mailaddress), clickForDialog(view(R.id.submit)));

        click(view(R.id.method_mail_2));                   // payment methods: the phone is needed, not the address
        // Switching to payment methods checks a default payment option and hides the address
        // field.
        assertTrue(((RadioButton) view(R.id.pay_payme)).isChecked());
        assertEquals(View.GONE, view(R.id.mailto_address).getVisibility());
        type(R.id.mailto_tel, "");
        assertEquals(string(R.string.error_msg_null_tel), clickForDialog(view(R.id.submit)));
        type(R.id.mailto_name, "");
        // With both name and phone empty, a combined contact message shows instead of the
        // single-field ones.
        assertEquals(string(R.string.error_msg_null_mailcontact), clickForDialog(view(R.id.submit)));

        click(view(R.id.pay_change));
        // Changing the payment option keeps the need at 600, with no delivery fee added.
        assertEquals("$600", text(R.id.point_need));
        type(R.id.mailto_name, "李小明");
        type(R.id.mailto_tel, "98765432");
        // cancelling the first confirmation sends nothing; closing the ad without clicking it neither
        clickForDialog(view(R.id.submit));
        // Cancelling the first confirmation ends the chain at once.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        clickForDialog(view(R.id.submit));
        pressForDialog(OK);
        pressForDialog(OK);
        // The negative button closes the interstitial without clicking it; the app shows the
        // failure title, and both balances stay at 1000.
        assertEquals(string(R.string.titel_get_redeem_fail), pressForDialog(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(1000, server.pointsOf(email));
        assertEquals(1000, MainActivity.getIntPref(ApiConfig.totalPointsKey, 0));
    }

    @Test
    public void refusalAnsweredAfterLeavingKeepsTheScreenOpenedMeanwhile() throws Exception {
        openList();
        // One piece more than C003's stock, so the server answers with a refusal.
        openOrder(R.id.dept_prom, "哈根达斯禮券$50", server.couponQty("C003") + 1);
        type(R.id.mailto_name, "王小二");
        type(R.id.mailto_address, "九龍1號");
        assertEquals(string(R.string.msg_redeem_confirm), clickForDialog(view(R.id.submit)));
        pressForDialog(OK);
        pressForDialog(OK);                  // the interstitial
        // Pressed directly, without waiting for the next dialog, so the answer is still pending
        // when the test navigates away.
        positive().performClick();           // clicked through: the order is sent
        // clickAtOnce opens the home tab before the order's answer is handled.
        clickAtOnce(main, main.findViewById(R.id.navigation_home));
        // Once the stored receiver name appears, the order handling has run; the home screen
        // opened meanwhile must still be current.
        waitFor(() -> "王小二".equals(MainActivity.getStringPref(ApiConfig.userReceiverKey, "")));
        assertTrue(current() instanceof HomeFragment);
    }

    /**
     * Maps a row back to its GoodsEntity in RedeemFragment.coupons by goods name, returning the
     * first match or null.
     */
    private static GoodsEntity coupon(View row) {
        String name = ((TextView) row.findViewById(R.id.item_goods_name)).getText().toString();
        for (GoodsEntity coupon : RedeemFragment.coupons) if (coupon.goodsName.equals(name)) return coupon;
        return null;
    }

    private static Drawable image(View row) {
        return ((ImageView) row.findViewById(R.id.item_goods_img)).getDrawable();
    }

    @Test
    public void recycledRowsShowOnlyTheirOwnImages() throws Exception {
        openList();
        // The first two coupons need image URIs so that the top rows have images to compare at the
        // end.
        waitFor(() -> RedeemFragment.coupons.get(0).getImgUri() != null && RedeemFragment.coupons.get(1).getImgUri() != null);
        // All eight in a list two rows high, scrolled with the downloads still on their way.
        view(R.id.dept_all).performClick();
        RecyclerView list = (RecyclerView) view(R.id.collect_recyclerView);
        // Forcing a 360×150 list leaves room for about two rows, so scrolling rebinds recycled
        // rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 150);
        for (int step = 0; step < 20; step++) {
            // After each 40-pixel step, a row whose coupon has no image URI yet must show no
            // drawable; an image left over from a row's earlier coupon fails here, with the
            // coupon's name as the message.
            list.scrollBy(0, 40);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (coupon(row).getImgUri() == null) assertNull(coupon(row).goodsName, image(row));
            }
        }
        // Scrolls back to the top, where the first two coupons with known images sit.
        list.scrollBy(0, -2000);
        Drawable[] saved = {image(list.getChildAt(0)), image(list.getChildAt(1))};
        assertNotNull(saved[0]);
        // Sleeping and then idling the main looper lets pending image loads finish; the top rows
        // must keep the very same Drawable objects, so no late load replaced them.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(saved[0], image(list.getChildAt(0)));
        assertSame(saved[1], image(list.getChildAt(1)));
    }

    @Test
    public void serverRefusalsShowTheirMessages() throws Exception {
        String email = openList();
        // 1011: more pieces than are left of a scarce coupon; back to the list without it
        int left = server.couponQty("C003");
        // One piece more than is left of C003.
        openOrder(R.id.dept_prom, "哈根达斯禮券$50", left + 1);
        type(R.id.mailto_name, "李小明");
        type(R.id.mailto_address, "九龍1號");
        // The app shows the coupon-deactivated message, returns to the list and drops that coupon
        // from the opening tab and the all tab; the server's stock stays unchanged.
        assertEquals(string(R.string.error_msg_coupon_deactive), order());
        waitFor(() -> current() instanceof RedeemFragment);
        assertFalse(names().contains("哈根达斯禮券$50"));
        click(view(R.id.dept_all));
        assertFalse(names().contains("哈根达斯禮券$50"));
        assertEquals(left, server.couponQty("C003"));

        // 1012: the app believes in more points than the server holds
        MainActivity.putIntPref(ApiConfig.totalPointsKey, 5000);
        openOrder(R.id.dept_run, "運動毛巾", 3);         // 1200 > 1000 at the server
        // The receiver name stored by the previous order fills the form.
        assertEquals("李小明", text(R.id.mailto_name));
        assertEquals(string(R.string.sd_notenough), order());

        // 1010: a token the server does not know
        click(main.findViewById(R.id.navigation_redeem));
        waitFor(() -> !names().isEmpty());
        // Replaces the stored token, so the server does not recognise the user.
        MainActivity.putStringPref(ApiConfig.userTokenKey, "unknown-token");
        openOrder(R.id.dept_give, "慈善捐款$20", 1);
        assertEquals(string(R.string.error_msg_user_active), order());
        // No refusal touches the server's balance, and the app keeps its raised 5000 because no
        // answer reported a new total.
        assertEquals(1000, server.pointsOf(email));
        assertEquals(5000, MainActivity.getIntPref(ApiConfig.totalPointsKey, 0));
    }
}
