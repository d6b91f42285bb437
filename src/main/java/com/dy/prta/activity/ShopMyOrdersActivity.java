/*
 * Shows the user's orders in three swipeable pages (all, unpaid, awaiting dispatch), with three
 * tab labels and a sliding cursor view under them. onCreate reads the starting page from the
 * "type" intent extra. It then builds the pager and its fragments in initViewPager and sizes the
 * cursor in initTabView. The page-change listener moves the cursor while swiping and recolors the
 * selected label. Fragments are held in a static list so the static handler can reach them: a
 * REFRESH_FLAG message whose obj is a page index makes that page reload its data.
 */
package com.dy.prta.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dy.prta.R;
import com.dy.prta.view.fragment.ShopMyOrdersAllFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 订单一级界面
 */
public class ShopMyOrdersActivity extends FragmentActivity {

    /**
     * Message code handled by mHandler; its obj must be the Integer index of the page to reload.
     */
    public static final int REFRESH_FLAG = 1;
    public static final int PAY_FLAG = 2;
    public static final int PAY_SUCCESS_FLAG = 3;


    private ViewPager mPager;//页卡内容
    /**
     * Static so the static mHandler can look pages up by index; it is replaced with new fragment
     * instances on every initViewPager call.
     */
    private static List<ShopMyOrdersAllFragment> fragmentList;// Tab页面列表
    private TextView textView1;
    private TextView textView2;
    private TextView textView3;
    private TextView textView4;
    private View cursorView;// 动画图片
    /**
     * Cursor geometry in pixels, computed in initTabView and read by onPageScrolled while swiping.
     */
    private int cursorWidth;//动画图片宽度
    private int margin1Dp;
    private int tabWidth;//切卡宽度
    private DisplayMetrics dm;// 获取分辨率

    private ImageView backIV;//返回按钮

    //默认显示的页卡  0--全部 1--未付款 2--待发货
    private int defaultpage = 0;

    //订单的类型
    public static class OrderType {
        /**
         * ALL, UNPAY and DISPATCH equal the index of their page in fragmentList, so a value passed
         * as the "type" extra selects the opening page.
         */
        public static int ALL = 0;
        public static int UNPAY = 1;
        public static int DISPATCH = 2;
        public static int REFUND = 3;
    }

    /**
     * Reloads one order page on request by calling initData on the fragment at the given index;
     * messages with other codes, or with a null obj, are ignored.
     */
    public static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_FLAG:
                    if (null != msg.obj) {
                        int page = (Integer) msg.obj;
                        ShopMyOrdersAllFragment fragment = fragmentList.get(page);
                        fragment.initData();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shop_my_orders_page);
        // Defaults to the first page (all orders) when the caller passes no type.
        defaultpage = getIntent().getIntExtra("type", 0);
        cursorView = findViewById(R.id.shop_my_orders_page_tab);
        mPager = (ViewPager) findViewById(R.id.shop_my_orders_view_pager);
        textView1 = (TextView) findViewById(R.id.shop_orders_center_text_1);
        textView2 = (TextView) findViewById(R.id.shop_orders_center_text_2);
        textView3 = (TextView) findViewById(R.id.shop_orders_center_text_3);
        backIV = (ImageView) findViewById(R.id.shop_my_orders_back);
        backIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        dm = getResources().getDisplayMetrics();

        // One dp in pixels, used as the unit for the cursor's 10 dp inset on each side of a tab.
        margin1Dp = getResources().getDimensionPixelSize(R.dimen.margin_1_dp);

        // The pager is set up before the cursor is sized; both rely on the views found above.
        initViewPager();
        initTabView();
    }

    /**
     * 初始化动画
     */
    public void initTabView() {

        LinearLayout.LayoutParams lps = (LinearLayout.LayoutParams) cursorView
                .getLayoutParams();

        // Each of the three tabs takes a third of the screen width, and the cursor is that width
        // minus 10 dp on each side. For example, at 1080 px wide and 3 px per dp, tabWidth is 360
        // and cursorWidth is 360 - 60 = 300.
        tabWidth = dm.widthPixels / 3;

        cursorWidth = dm.widthPixels / 3 - margin1Dp * 10 * 2;
        lps.width = cursorWidth;

        cursorView.setLayoutParams(lps);

    }

    /**
     * 初始化ViewPager
     */
    public void initViewPager() {

        // Fragment order fixes the page indices: 0 all, 1 unpaid, 2 awaiting dispatch, matching
        // OrderType and the three tab labels.
        fragmentList = new ArrayList<ShopMyOrdersAllFragment>();

        ShopMyOrdersAllFragment fragment1 = new ShopMyOrdersAllFragment("", OrderType.ALL);
        ShopMyOrdersAllFragment fragment2 = new ShopMyOrdersAllFragment("UNPAID", OrderType.UNPAY);
        ShopMyOrdersAllFragment fragment3 = new ShopMyOrdersAllFragment("DISPATCH", OrderType.DISPATCH);

        fragmentList.add(fragment1);
        fragmentList.add(fragment2);
        fragmentList.add(fragment3);

        // The adapter is handed this same list, so the list order is the pager's page order.
        mPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentList));

        mPager.setCurrentItem(defaultpage);
        mPager.setOnPageChangeListener(new MyOnPageChangeListener());

        // Tapping a label jumps to its page; the page-change listener then moves the cursor and
        // recolors the labels.
        textView1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mPager.setCurrentItem(0);
            }
        });

        textView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mPager.setCurrentItem(1);
            }
        });
        textView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mPager.setCurrentItem(2);
            }
        });
    }


    /**
     * 定义适配器
     */
    class MyFragmentPagerAdapter extends FragmentPagerAdapter {
        /**
         * Prebuilt fragments shown by the pager; getItem returns them by position instead of
         * creating new ones.
         */
        List<ShopMyOrdersAllFragment> list;

        public MyFragmentPagerAdapter(FragmentManager fm, List<ShopMyOrdersAllFragment> list) {
            super(fm);
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Fragment getItem(int arg0) {
            return list.get(arg0);
        }

    }

    /* 切换页卡 */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {

            LinearLayout.LayoutParams lps = (LinearLayout.LayoutParams) cursorView
                    .getLayoutParams();

            // Left margin = whole pages passed plus the fraction of the current swipe, shifted by
            // the 10 dp inset so the cursor sits centred in its tab. With tabWidth 360, inset 30,
            // position 0 and offset 0.5, the margin is 0 + 180 + 30 = 210.
            lps.setMargins((tabWidth * position) + (int) (tabWidth * positionOffset) + margin1Dp * 10, 0, 0, 0);

            cursorView.setLayoutParams(lps);

        }

        @Override
        public void onPageSelected(int arg0) {

            // Highlights the selected page's label in blue and greys the other two; positions
            // outside 0 to 2 change nothing.
            if (arg0 == 0) {

                textView1.setTextColor(getResources().getColor(R.color.blue));
                textView2.setTextColor(getResources().getColor(R.color.font_gray));
                textView3.setTextColor(getResources().getColor(R.color.font_gray));

            }
            if (arg0 == 1) {
                textView2.setTextColor(getResources().getColor(R.color.blue));
                textView1.setTextColor(getResources().getColor(R.color.font_gray));
                textView3.setTextColor(getResources().getColor(R.color.font_gray));
            }
            if (arg0 == 2) {
                textView3.setTextColor(getResources().getColor(R.color.blue));
                textView1.setTextColor(getResources().getColor(R.color.font_gray));
                textView2.setTextColor(getResources().getColor(R.color.font_gray));
            }

        }

    }

}
