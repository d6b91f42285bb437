/*
 * Robotium instrumentation test for ShopMyOrdersActivity that uses the same login setup as the
 * shop test: clear the SSO token, start login, tap past it. testInit waits for the user name, then
 * taps the three order tabs in turn, waiting up to 10 s each for an order status text. On the
 * third tab it taps the receipt-confirm button and waits for the success message.
 */
package com.dy.prta.test;

import android.annotation.SuppressLint;
import android.test.ActivityInstrumentationTestCase2;
import android.widget.TextView;

import com.dy.prta.R;
import com.dy.prta.activity.ShopMyOrdersActivity;
import com.dy.sso.bean.SSOHTTP;
import com.dy.sso.util.Dysso;
import com.dy.sso.view.SSOListener;
import com.robotium.solo.Solo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShopMyOrderActivityTest extends
        ActivityInstrumentationTestCase2<ShopMyOrdersActivity>
{

    private Solo solo;
    private Logger logger = LoggerFactory.getLogger(ShopMyOrderActivityTest.class);

    @SuppressLint("NewApi")
    public ShopMyOrderActivityTest() {
        super(ShopMyOrdersActivity.class);
    }

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        solo = new Solo(getInstrumentation(), getActivity());
        // Needs solo, so it must come after the Solo is built.
        setLogin();
    }

    @Override
    public void tearDown() throws Exception
    {
        solo.finishOpenedActivities();
        ((ShopMyOrdersActivity) getActivity()).finish();
        super.tearDown();
    }

    public void setLogin() {
        logger.info("setLogin");
        Dysso sso = Dysso.createInstance(getInstrumentation().getContext());
        sso.deleteToken();
        sso.login(this.getActivity(), new SSOListener() {

            @Override
            public void onComplete(SSOHTTP data) {
            }

            @Override
            public void onCancel() {
            }
        });
        // Leaves the login flow through the 随便看看 text so the orders page is shown.
        solo.clickOnView(solo.getText("随便看看"));
        if (!sso.isSessionValid()) {
        }
    }

    public void testInit() throws Exception {
        solo.waitForText("testuser");
        TextView tab1 = (TextView)solo.getView(R.id.shop_orders_center_text_1);
        TextView tab2 = (TextView)solo.getView(R.id.shop_orders_center_text_2);
        TextView tab3 = (TextView)solo.getView(R.id.shop_orders_center_text_3);
        // The first two tabs are expected to list unpaid orders (未付款) and the third paid ones
        // (已付款).
        solo.clickOnView(tab1);
        solo.waitForText("未付款",1,10000);
        solo.clickOnView(tab2);
        solo.waitForText("未付款",1,10000);
        solo.clickOnView(tab3);
        solo.waitForText("已付款",1,10000);
        // Confirms receipt on the first 确认收货 text found in the paid tab.
        solo.clickOnText("确认收货");
        solo.waitForText("确认订单成功",1,10000);
    }
}
