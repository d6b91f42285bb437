/*
 * Robotium instrumentation tests for ShopActivity. setUp launches the activity, wraps it in a Solo
 * driver and calls setLogin, which clears the stored SSO token, starts login and taps past the
 * login screen so every test begins from the same state. The tests then work on the goods list:
 * one drags it to start a refresh, and two tap rows and check the total price or the prompt shown
 * on purchase. tearDown closes every activity Solo opened and then the tested activity itself.
 */
package com.dy.prta.test;

import android.annotation.SuppressLint;
import android.test.ActivityInstrumentationTestCase2;
import android.view.View;
import android.widget.TextView;

import com.dy.prta.R;
import com.dy.prta.activity.ShopActivity;
import com.dy.sso.bean.SSOHTTP;
import com.dy.sso.util.Dysso;
import com.dy.sso.view.SSOListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.robotium.solo.Solo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShopActivityTest extends
        ActivityInstrumentationTestCase2<ShopActivity>
{

    private Solo solo;
    private Logger logger = LoggerFactory.getLogger(ShopActivityTest.class);

    @SuppressLint("NewApi")
    public ShopActivityTest() {
        super(ShopActivity.class);
    }

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        // getActivity launches ShopActivity on first call, and Solo needs that running activity to
        // find and click views.
        solo = new Solo(getInstrumentation(), getActivity());
        // Runs after Solo is built because setLogin clicks through Solo.
        setLogin();
    }

    @Override
    public void tearDown() throws Exception
    {
        solo.finishOpenedActivities();
        ((ShopActivity) getActivity()).finish();
        super.tearDown();
    }

    public void setLogin() {
        logger.info("setLogin");
        Dysso sso = Dysso.createInstance(getInstrumentation().getContext());
        // Clearing the token first means login always starts from a signed-out state, whatever an
        // earlier test left behind.
        sso.deleteToken();
        sso.login(this.getActivity(), new SSOListener() {

            @Override
            public void onComplete(SSOHTTP data) {
            }

            @Override
            public void onCancel() {
            }
        });
        // Taps the 随便看看 text to leave the login flow and return to the shop page.
        solo.clickOnView(solo.getText("随便看看"));
        // When the session is still not valid after login, the test still requires some token to
        // be stored.
        if (!sso.isSessionValid()) {
            assertNotNull(Dysso.getToken());
        }
    }

    public void testDarg() {
        PullToRefreshListView mRefreshListView = (PullToRefreshListView) solo.getView(R.id.shop_page_goods_listview);
        solo.waitForView(mRefreshListView);
        // The drag starts 200 px below the list's top and ends 900 px below it and 400 px to the
        // right, in 50 steps; with the list at x=0, y=100 it runs from (0, 300) to (400, 1000), a
        // downward pull.
        float fromX = mRefreshListView.getX();
        float toX = mRefreshListView.getX() + 400f;
        float fromY = mRefreshListView.getY() + 200f;
        float toY = mRefreshListView.getY() + 900f;
        solo.drag(fromX, toX, fromY, toY, 50);
        // Waits up to 1000 ms for the loading text, so the state check below does not run before
        // the pull takes effect.
        solo.waitForText("正在载入...", 1, 1000);
        assertEquals(mRefreshListView.getState(), PullToRefreshBase.State.REFRESHING);
    }

    public void testNoGoodSelect() {
        PullToRefreshListView mRefreshListView = (PullToRefreshListView) solo.getView(R.id.shop_page_goods_listview);
        solo.waitForView(mRefreshListView);
        // With nothing selected the total starts at ￥0.00.
        assertEquals("￥0.00", ((TextView)solo.getView(R.id.shop_page_price)).getText().toString());
        // getChildAt counts visible rows of the inner ListView. The test expects two taps on the
        // same row to leave no goods selected.
        solo.clickOnView(mRefreshListView.getRefreshableView().getChildAt(2));
        solo.clickOnView(mRefreshListView.getRefreshableView().getChildAt(2));
        View purchase = solo.getView(R.id.shop_page_purchase);
        solo.clickOnView(purchase);
        // Waits up to 10 s for the prompt before asserting on it.
        solo.waitForText("请选择商品", 1, 10000);
        assertTrue(solo.searchText("请选择商品", true));
    }

    public void testSelectGood() throws Exception {
        PullToRefreshListView mRefreshListView = (PullToRefreshListView) solo.getView(R.id.shop_page_goods_listview);
        solo.waitForView(mRefreshListView);
        TextView price = ((TextView)solo.getView(R.id.shop_page_price));
        assertEquals("￥0.00", price.getText().toString());
        // Tapping row 3 once and row 2 twice leaves at least row 3 selected, so the total must
        // differ from ￥0.00.
        solo.clickOnView(mRefreshListView.getRefreshableView().getChildAt(3));
        solo.clickOnView(mRefreshListView.getRefreshableView().getChildAt(2));
        solo.clickOnView(mRefreshListView.getRefreshableView().getChildAt(2));
        View purchase = solo.getView(R.id.shop_page_purchase);
        assertFalse("￥0.00".equals(price.getText().toString()));
        solo.clickOnView(purchase);
    }
}
