/*
 * Runs the course shop's jobs from its screens under Robolectric against a local server started
 * once for the class. Network and pay work run on real threads, so waitFor interleaves idling the
 * main looper with real 10 ms sleeps until a condition holds or 10 seconds pass. signIn logs in
 * over HTTP and hands the session to Dysso, mall reads server state back with that token, and the
 * tests check both the screens and what the server recorded. The list helpers unwrap header
 * adapters and find the pager fragments by tab index, so rows and counts refer to the data rows
 * only.
 */
package com.dy.prta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.dy.prta.activity.RefundActivity;
import com.dy.prta.activity.RefundListActivity;
import com.dy.prta.activity.ShopActivity;
import com.dy.prta.activity.ShopMyOrdersActivity;
import com.dy.prta.activity.ShopOrdersCenterActivity;
import com.dy.prta.pojo.ShopCoursePojo;
import com.dy.prta.view.fragment.ShopMyOrdersAllFragment;
import com.dy.sso.activity.LoginActivity;
import com.dy.sso.bean.SSOHTTP;
import com.dy.sso.util.Dysso;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.MallApi;
import standin.StandInServer;

/** Jobs 16-23: the course shop, run from its screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ShopJobsTest {

    @BeforeClass
    public static void server() {
        StandInServer.start();
    }

    @Before
    public void signInClosed() {
        // Clears the static sign-in flag before each test, so a state left by an earlier test
        // cannot carry over.
        Dysso.isShowing = false;
    }

    @After
    public void notPaid() {
        // The pay result status is static, so it is cleared after each test to keep it from
        // reaching the next one.
        PayTask.setResultStatus(null);
    }

    static void waitFor(String what, BooleanSupplier done) {
        // Each round idles the main looper and then sleeps 10 ms of real time. If the condition
        // still fails after 10 seconds, the test fails with a message naming what was awaited.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            pause();
        }
    }

    /** Real time for the HTTP and pay threads (SystemClock.sleep only moves Robolectric's clock). */
    static void pause() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Signs in at the stand-in SSO and hands the session to Dysso as the sign-in screen does. */
    static SSOHTTP signIn(String usr, String pwd) throws Exception {
        // Credentials go into the query unencoded, so they must not contain URL-reserved
        // characters.
        String body = get("http://127.0.0.1:18080/sso/api/login?usr=" + usr + "&pwd=" + pwd);
        // The "data" object of the login reply is mapped to SSOHTTP and passed to Dysso, which
        // stores the token that mall and the screens then use.
        SSOHTTP session = new Gson().fromJson(JsonParser.parseString(body).getAsJsonObject().get("data"), SSOHTTP.class);
        Dysso.createInstance(RuntimeEnvironment.getApplication());
        Dysso.HandleListener(session);
        return session;
    }

    /** A GET of the mall stand-in with the signed-in token, as plain text. */
    static String mall(String path) throws Exception {
        // The token is appended with '&', so path must already contain a '?';
        // "api/usr/listorders?" becomes "api/usr/listorders?&token=...".
        return get("http://127.0.0.1:18080/mall/" + path + "&token=" + Dysso.getToken());
    }

    static ListAdapter rows(ListView lv) {
        ListAdapter a = lv.getAdapter();
        // The refresh view wraps the list in a HeaderViewListAdapter; unwrapping it makes counts
        // and item indexes cover the data rows only.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    static int count(ListView lv) {
        // Returns -1 while no adapter is set, so a wait for a count keeps polling instead of
        // failing.
        return rows(lv) == null ? -1 : rows(lv).getCount();
    }

    static ShopActivity openShop() {
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
        // A freshly opened shop holds one page of 50 courses.
        waitFor("the course list", () -> count(list(shop)) == 50);
        return shop;
    }

    static ListView list(ShopActivity shop) {
        return ((PullToRefreshListView) shop.findViewById(R.id.shop_page_goods_listview)).getRefreshableView();
    }

    /** Taps the course at this index of the list (below the refresh header and the search bar). */
    static ShopCoursePojo tap(ShopActivity shop, int index) {
        ListView lv = list(shop);
        // Position index + 2 skips the two header rows, the refresh header and the search bar; the
        // id passed is the data index.
        lv.performItemClick(null, index + 2, index);
        return (ShopCoursePojo) rows(lv).getItem(index);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void job16_browseSearchRefreshAndNextPage() {
        ShopActivity shop = openShop();
        PullToRefreshListView ptr = shop.findViewById(R.id.shop_page_goods_listview);
        ListView lv = ptr.getRefreshableView();
        assertTrue(((ShopCoursePojo) rows(lv).getItem(0)).getTitle().contains("同步课"));

        // First visible 40 plus 13 visible reaches the total of 50 + 3 rows, which is the list
        // end; the idle scroll state then loads the next page, bringing the count to 52.
        ptr.onScroll(lv, 40, 13, count(lv) + 3);
        ptr.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor("the next page", () -> count(lv) == 52);

        long t = SystemClock.uptimeMillis();
        // A drag from y = 50 down to 800 in 60-pixel steps, then lifted, is a pull-down that
        // reloads the first page, so the count drops back to 50.
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 80; y <= 800; y += 60) ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 800, 0));
        waitFor("the refreshed first page", () -> count(lv) == 50);

        ((EditText) shop.findViewById(R.id.search_bar_search_word)).setText(" 数学 ");
        shop.findViewById(R.id.search_bar_search).performClick();
        waitFor("the search result", () -> count(lv) == 4);
        for (int i = 0; i < 4; i++) assertTrue(((ShopCoursePojo) rows(lv).getItem(i)).getTitle().contains("数学"));
    }

    @Test
    public void job17_purchaseSignsInMakesTheOrderAndStaysUnpaid() throws Exception {
        // The token is removed first, so purchasing has to go through the sign-in screen.
        Dysso.createInstance(RuntimeEnvironment.getApplication()).deleteToken();
        ShopActivity shop = openShop();
        // Two courses are tapped before purchase, and both end up in the order.
        tap(shop, 0);
        tap(shop, 1);
        shop.findViewById(R.id.shop_page_purchase).performClick();
        Intent toLogin = shadowOf(shop).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        // Signing in here stands in for finishing the sign-in screen; the order is then made
        // without another tap, which is why the server is polled for it.
        signIn("demo_guest", "DEMO_PASSWORD");
        waitFor("the order on the server", () -> {
            try {
                return mall("api/usr/listorders?&orderStatus=UNPAID").contains("一年级数学同步课");
            } catch (Exception e) {
                return false;
            }
        });
        // Gives the pay thread time to answer. No further screen opens, and the order is not in
        // DISPATCH, so it stays unpaid.
        idleAWhile();
        assertNull(shadowOf(shop).getNextStartedActivity());
        assertTrue(mall("api/usr/listorders?").contains("一年级语文同步课"));
        assertFalse(mall("api/usr/listorders?&orderStatus=DISPATCH").contains("一年级数学同步课"));
    }

    /** Lets the pay thread answer and its message reach the main thread. */
    static void idleAWhile() {
        // Thirty rounds of idle plus a 10 ms sleep, so at least 300 ms of real time.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            pause();
        }
    }

    @Test
    public void job18_orderCentreShowsTheUserAndOpensTheTabs() throws Exception {
        signIn("10002", "123456");
        ShopOrdersCenterActivity centre = Robolectric.buildActivity(ShopOrdersCenterActivity.class).setup().get();
        // The order centre shows the signed-in user's name as soon as it is set up.
        assertEquals("李家长", text(centre, R.id.shop_orders_center_username));
        centre.findViewById(R.id.shop_orders_unpay).performClick();
        Intent i = shadowOf(centre).getNextStartedActivity();
        assertEquals(ShopMyOrdersActivity.class.getName(), i.getComponent().getClassName());
        // The unpaid button opens the order list with the type extra set to UNPAY.
        assertEquals(ShopMyOrdersActivity.OrderType.UNPAY, i.getIntExtra("type", -1));
    }

    static ShopMyOrdersActivity openOrders(int type) {
        // The tab to open is passed in the "type" extra.
        Intent i = new Intent().putExtra("type", type);
        return Robolectric.buildActivity(ShopMyOrdersActivity.class, i).setup().get();
    }

    /** The order list of this tab (0 all, 1 unpaid, 2 to dispatch) once the pager has made it. */
    static ListView ordersOf(ShopMyOrdersActivity a, int page) {
        // Returns null until the pager has created the fragment for this tab and its view, so
        // waits test for null before counting.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof ShopMyOrdersAllFragment && ((ShopMyOrdersAllFragment) f).page == page && f.getView() != null) {
                return (ListView) f.getView().findViewById(R.id.shop_my_orders_1_listview);
            }
        }
        return null;
    }

    static View row(ShopMyOrdersActivity a, int page, int index) {
        ListView lv = ordersOf(a, page);
        // Builds a new row view from the adapter with no convertView, rather than reading an
        // on-screen child, so it works even if the list was never laid out.
        return rows(lv).getView(index, null, lv);
    }

    @Test
    public void job19_myOrdersByTab() throws Exception {
        signIn("10002", "123456");
        ShopMyOrdersActivity orders = openOrders(ShopMyOrdersActivity.OrderType.ALL);
        // This account has three orders in all and one of them unpaid; the unpaid row shows a
        // visible pay button.
        waitFor("all orders", () -> ordersOf(orders, 0) != null && count(ordersOf(orders, 0)) == 3);
        waitFor("unpaid orders", () -> ordersOf(orders, 1) != null && count(ordersOf(orders, 1)) == 1);
        View unpaid = row(orders, 1, 0);
        assertEquals("未付款", ((TextView) unpaid.findViewById(R.id.shop_my_orders_item_payStatus)).getText().toString());
        assertEquals(View.VISIBLE, unpaid.findViewById(R.id.shop_my_orders_item_pay).getVisibility());
        // Tapping the third header tab makes the pager create page 2, the orders to dispatch.
        orders.findViewById(R.id.shop_orders_center_text_3).performClick();
        waitFor("orders to dispatch", () -> ordersOf(orders, 2) != null && count(ordersOf(orders, 2)) == 1);
        View toDispatch = row(orders, 2, 0);
        assertEquals("已付款", ((TextView) toDispatch.findViewById(R.id.shop_my_orders_item_payStatus)).getText().toString());
        assertEquals("卖家：赵老师", ((TextView) toDispatch.findViewById(R.id.shop_my_orders_item_sellerName)).getText().toString());
    }

    @Test
    public void job20_payingAnUnpaidOrderLeavesItUnpaid() throws Exception {
        signIn("10002", "123456");
        ShopMyOrdersActivity orders = openOrders(ShopMyOrdersActivity.OrderType.UNPAY);
        waitFor("unpaid orders", () -> ordersOf(orders, 1) != null && count(ordersOf(orders, 1)) == 1);
        ListAdapter before = ordersOf(orders, 1).getAdapter();
        row(orders, 1, 0).findViewById(R.id.shop_my_orders_item_pay).performClick();
        // A reload installs a new adapter, so the identity check tells when the list has been
        // refreshed. The server still lists the order as unpaid.
        waitFor("the reloaded list", () -> ordersOf(orders, 1).getAdapter() != before);
        assertTrue(mall("api/usr/listorders?&orderStatus=UNPAID").contains("S1000002"));
    }

    @Test
    public void job21_confirmReceipt() throws Exception {
        signIn("13900001111", "123456");
        ShopMyOrdersActivity orders = openOrders(ShopMyOrdersActivity.OrderType.DISPATCH);
        waitFor("orders to dispatch", () -> ordersOf(orders, 2) != null && count(ordersOf(orders, 2)) == 1);
        Button confirm = row(orders, 2, 0).findViewById(R.id.shop_my_orders_item_confirm);
        assertEquals("确认收货", confirm.getText().toString());
        confirm.performClick();
        // The toast text is compared exactly, surrounding spaces included.
        waitFor("the confirmation", () -> " 确认订单成功 ".equals(ShadowToast.getTextOfLatestToast()));
        // After confirmation, the server lists the order under SUCCESS.
        assertTrue(mall("api/usr/listorders?&orderStatus=SUCCESS").contains("S1000004"));
    }

    @Test
    public void job22_refundSendsTypeReasonAndTypedAmount() throws Exception {
        signIn("teacher1", "123456");
        // itemId is an int extra and price a string. The price drives the tip showing the most
        // that can be refunded.
        Intent i = new Intent().putExtra("itemId", 7).putExtra("price", "19.9");
        RefundActivity refund = Robolectric.buildActivity(RefundActivity.class, i).setup().get();
        assertEquals("(最多19.9元)", text(refund, R.id.refund_price_tips));
        ((Spinner) refund.findViewById(R.id.refund_type_spinner)).setSelection(1);
        ((Spinner) refund.findViewById(R.id.refund_reason_spinner)).setSelection(2);
        ((EditText) refund.findViewById(R.id.refund_price_editText)).setText("10.5");
        // Idling lets the spinner selections and text changes reach their listeners before apply
        // is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        // The size before the tap is the index of the new entry, so older refunds recorded by the
        // server are not read.
        int before = MallApi.REFUNDS.size();
        refund.findViewById(R.id.refund_apply_view).performClick();
        waitFor("the refund answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(" 申请退款成功 ", ShadowToast.getTextOfLatestToast());
        // All fields arrive as strings: the typed amount rather than the full price, and the texts
        // chosen at spinner positions 2 and 1 as reason and description.
        Map<String, String> sent = MallApi.REFUNDS.get(before);
        assertEquals("7", sent.get("itemId"));
        assertEquals("10.5", sent.get("price"));
        assertEquals("重复购买", sent.get("reason"));
        assertEquals("退货退款", sent.get("description"));
    }

    @Test
    public void job23_refundListOpens() {
        // The refund list opens without sign-in, and its list view is checked only for its type.
        RefundListActivity list = Robolectric.buildActivity(RefundListActivity.class).setup().get();
        assertTrue(list.findViewById(R.id.refund_list_listview) instanceof ListView);
    }
}
