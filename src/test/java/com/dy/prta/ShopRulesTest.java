/*
 * Checks the shop rules under Robolectric against the local server that StandInServer starts once
 * per class. It covers the sum and count labels of the selection, the refusal of an empty
 * selection, the PayTask result status leading either to a toast or to the bought-courses screen
 * and then the orders screen, and the exact mall URLs that Config builds. The sign-in,
 * shop-opening, row-tapping and waiting helpers come from ShopJobsTest, so each test signs in
 * before calling openShop. The PayTask result status is static state: it is set before each
 * purchase click and reset to null after every test.
 */
package com.dy.prta;

import static com.dy.prta.ShopJobsTest.openShop;
import static com.dy.prta.ShopJobsTest.signIn;
import static com.dy.prta.ShopJobsTest.tap;
import static com.dy.prta.ShopJobsTest.text;
import static com.dy.prta.ShopJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.dy.prta.activity.ShopActivity;
import com.dy.prta.activity.ShopHasBuyActivity;
import com.dy.prta.activity.ShopMyOrdersActivity;
import com.dy.prta.config.Config;
import com.dy.prta.pojo.ShopCoursePojo;
import com.dy.sso.util.Dysso;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The rules the shop jobs rest on: the price sum, the empty selection, the pay result, the URLs. */
@RunWith(RobolectricTestRunner.class)
public class ShopRulesTest {

    @BeforeClass
    public static void server() {
        StandInServer.start();
    }

    /**
     * The result status is static, so a status set in one test would otherwise reach a purchase
     * made in a later test.
     */
    @After
    public void notPaid() {
        PayTask.setResultStatus(null);
    }

    @Test
    public void selectionSumsPricesAndAnEmptyOneIsRefused() throws Exception {
        signIn("demo_guest", "DEMO_PASSWORD");
        ShopActivity shop = openShop();
        // With nothing chosen the label has two decimals, while sums after taps read ￥69.8, ￥39.9
        // and ￥0, so both formats are pinned here.
        assertEquals("￥0.00", text(shop, R.id.shop_page_price));
        // tap toggles a row's selection and returns its course; rows 0 and 1 together cost 69.8.
        tap(shop, 0);
        tap(shop, 1);
        assertEquals("￥69.8", text(shop, R.id.shop_page_price));
        assertEquals("已选：2件", text(shop, R.id.shop_page_choose));
        // Tapping row 0 again deselects it and leaves row 1's 39.9, so row 0 costs 69.8 - 39.9 =
        // 29.9.
        tap(shop, 0);
        assertEquals("￥39.9", text(shop, R.id.shop_page_price));
        tap(shop, 1);
        // Deselecting the last row brings the sum back to zero, now shown as ￥0 rather than the
        // first ￥0.00.
        assertEquals("￥0", text(shop, R.id.shop_page_price));
        assertEquals("已选：0件", text(shop, R.id.shop_page_choose));
        // With an empty selection, purchase must stop at the toast and start no activity.
        shop.findViewById(R.id.shop_page_purchase).performClick();
        assertEquals("请选择商品", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(shop).getNextStartedActivity());
    }

    @Test
    public void payResultPendingShowsAToastAndPaidOpensTheBoughtCourses() throws Exception {
        signIn("admin1", "123456");
        ShopActivity shop = openShop();
        // Row 8 of the admin1 account's shop is the one course bought in both purchase attempts.
        ShopCoursePojo course = tap(shop, 8);
        // Status 8000 must only toast and start nothing; the result arrives asynchronously, hence
        // waitFor instead of an immediate check.
        PayTask.setResultStatus("8000");
        shop.findViewById(R.id.shop_page_purchase).performClick();
        waitFor("the pending toast", () -> "支付结果确认中".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(shop).getNextStartedActivity());

        PayTask.setResultStatus("9000");
        shop.findViewById(R.id.shop_page_purchase).performClick();
        // A one-element array lets the lambda hand back the intent it found, since a lambda can
        // only capture effectively final locals.
        Intent[] started = new Intent[1];
        waitFor("the bought courses", () -> (started[0] = shadowOf(shop).getNextStartedActivity()) != null);
        assertEquals(ShopHasBuyActivity.class.getName(), started[0].getComponent().getClassName());
        // Only the tapped course travels in the SHOP_GOOD_LIST extra.
        List<ShopCoursePojo> bought = started[0].getParcelableArrayListExtra(ShopActivity.SHOP_GOOD_LIST);
        assertEquals(1, bought.size());
        assertEquals(course.getTitle(), bought.get(0).getTitle());

        // The bought-courses screen is built from the very intent the shop started, so its single
        // list row comes from that extra.
        ShopHasBuyActivity done = Robolectric.buildActivity(ShopHasBuyActivity.class, started[0]).setup().get();
        ListView list = done.findViewById(R.id.shop_page_order_list);
        assertEquals(1, list.getAdapter().getCount());
        done.findViewById(R.id.shop_page_order_bar_goorder).performClick();
        Intent toOrders = shadowOf(done).getNextStartedActivity();
        assertEquals(ShopMyOrdersActivity.class.getName(), toOrders.getComponent().getClassName());
        // The orders screen must open on ALL, passed as the int extra "type"; the -1 default makes
        // a missing extra fail.
        assertEquals(ShopMyOrdersActivity.OrderType.ALL, toOrders.getIntExtra("type", -1));
    }

    @Test
    public void configBuildsTheMallUrls() throws Exception {
        signIn("demo_guest", "DEMO_PASSWORD");
        // The token is read after sign-in, so each signed-in URL must end with the current session
        // token.
        String mall = "http://127.0.0.1:18080/mall/", token = "&token=" + Dysso.getToken();
        // A null name drops the name parameter, and category 822 is fixed in both list URLs.
        assertEquals(mall + "api/pub/resource_course/list?&category=822&pageNo=2&pageSize=10", Config.ListGoodsURL(null, 2, 10));
        assertEquals(mall + "api/pub/resource_course/list?&category=822&name=数学&pageNo=1&pageSize=50", Config.ListGoodsURL("数学", 1, 50));
        assertEquals(mall + "api/usr/makeOrder?&goods=[{\"res_id\":5,\"type\":1},{\"res_id\":7,\"type\":1}]" + token,
                Config.MakeOrderUrl(Arrays.asList(5, 7)));
        // Order numbers are joined by commas, and an empty price leaves out the price parameter.
        assertEquals(mall + "alipayMobile/rsaSign?&orderNos=a,b" + token, Config.AliPayRSASign(Arrays.asList("a", "b"), ""));
        assertEquals(mall + "alipayMobile/rsaSign?&orderNos=a&price=3.5" + token, Config.AliPayRSASign(Arrays.asList("a"), "3.5"));
        assertEquals(mall + "api/usr/orders/confirm?&itemIds=1,2" + token, Config.ConfirmOrderUrl(Arrays.asList("1", "2")));
        // An empty status gives "listorders?" followed directly by the token.
        assertEquals(mall + "api/usr/listorders?" + token, Config.OrderListURL(""));
        assertEquals(mall + "api/usr/listorders?&orderStatus=UNPAID" + token, Config.OrderListURL("UNPAID"));
        // Item 7, reason r, description d and price 10.5f appear as given, and the empty fourth
        // argument goes with ifTotal=-1 and count=1.
        assertEquals(mall + "api/usr/refund?&reason=r&description=d&itemId=7&price=10.5&ifTotal=-1&count=1" + token,
                Config.RefundURL(7, "r", "d", "", 10.5f));
    }
}
