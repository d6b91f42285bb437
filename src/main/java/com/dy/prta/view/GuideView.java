/*
 * Builds a swipeable guide of full-screen images from an array resource named in XML, with a row
 * of dot indicators near the bottom and a tappable image on every page. initView creates one page
 * and one dot per array entry, hands the pages to a pager, and registers itself for page events;
 * onPageSelected then keeps exactly one dot highlighted. The host learns the guide is finished
 * through IOnClickListener, fired by the page buttons or by the scroll-state check on the last
 * page, so setGuideClickListener must be called before the user can interact.
 */
package com.dy.prta.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dy.prta.R;
import com.dy.prta.adapter.BasePagerAdapter;
import com.dy.prta.util.UnitConvert;

import java.util.ArrayList;
import java.util.List;

public class GuideView extends RelativeLayout implements ViewPagerCompat.OnPageChangeListener {
    private ViewPagerCompat pagerCompat;
    private BasePagerAdapter pagerAdapter;
    private IOnClickListener iOnClickListener;
    /**
     * Page views in order; the pager adapter is built from this list, so a list index is a page
     * position.
     */
    private List<View> dataList = new ArrayList<>();
    private LinearLayout pointLine;
    /**
     * Dot view ids by page index; the ids equal the indexes 0..n-1, so onPageSelected can find
     * each dot again.
     */
    private List<Integer> pointId = new ArrayList<>();
    private boolean misScrolled = false;

    public interface IOnClickListener{
        void onClick();
    }

    public GuideView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    public GuideView(Context context) {
        this(context, null);
    }
    public GuideView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initView(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.GuideView);
        // Attribute index 0 of the styleable is a reference to an array resource, and each entry
        // of that array is the drawable for one page.
        int imgRes = ta.getResourceId(0, 0);
        TypedArray resArr = getResources().obtainTypedArray(imgRes);
        pointLine = new LinearLayout(context);
        RelativeLayout.LayoutParams pointLine_lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        pointLine_lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Dots sit in a full-width, centred row 15dp above the bottom, and the row is added after
        // the pager so it draws over the pages.
        pointLine_lp.bottomMargin = UnitConvert.dp(context, 15);
        pointLine.setGravity(Gravity.CENTER);
        pointLine.setLayoutParams(pointLine_lp);
        for(int i = 0; i < resArr.length(); i++) {
            ImageView imageView = new ImageView(context);
            imageView.setBackgroundResource(resArr.getResourceId(i, 0));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            imageView.setLayoutParams(lp);
            RelativeLayout rl = new RelativeLayout(context);
            rl.addView(imageView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            // Both branches add the same button image, 120x40dp, centred horizontally and 35dp
            // above the bottom, which reports a click to the host listener.
            if(i == resArr.length() - 1) {
                ImageView start = new ImageView(context);
                start.setBackgroundResource(R.drawable.guide_experience);
                RelativeLayout.LayoutParams start_lp = new RelativeLayout.LayoutParams(
                        UnitConvert.dp(context, 120),
                        UnitConvert.dp(context, 40)
                );
                start_lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                start_lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                start_lp.bottomMargin = UnitConvert.dp(context, 35);
                start.setLayoutParams(start_lp);
                start.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        iOnClickListener.onClick();
                    }
                });
                rl.addView(start);
            } else {
                ImageView start = new ImageView(context);
                start.setBackgroundResource(R.drawable.guide_experience);
                RelativeLayout.LayoutParams start_lp = new RelativeLayout.LayoutParams(
                        UnitConvert.dp(context, 120),
                        UnitConvert.dp(context, 40)
                );
                start_lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                start_lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                start_lp.bottomMargin = UnitConvert.dp(context, 35);
                start.setLayoutParams(start_lp);
                start.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        iOnClickListener.onClick();
                    }
                });
                rl.addView(start);

            }
            dataList.add(rl);

            final ImageView point = new ImageView(context);
            // The dot's id doubles as its page index, which the click handler below passes to
            // setCurrentItem; for 3 pages the ids are 0, 1 and 2.
            point.setId(i);
            pointId.add(i, i);
            LinearLayout.LayoutParams point_lp = new LinearLayout.LayoutParams(
                    UnitConvert.dp(context, 10),
                    UnitConvert.dp(context, 10)
            );
            // Only the first dot starts highlighted; onPageSelected moves the highlight later.
            if(i == 0) {
                point.setBackgroundResource(R.drawable.guide_round_current);
            } else {
                point.setBackgroundResource(R.drawable.guide_round_default);
            }
            // A 5dp gap follows every dot except the last, so the centred row has no trailing
            // space.
            if(i != resArr.length() -1) {
                point_lp.rightMargin = UnitConvert.dp(context, 5);
            }

            point.setLayoutParams(point_lp);
            point.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View view) {
                    pagerCompat.setCurrentItem(point.getId());
                }
            });
            pointLine.addView(point);
        }

        pagerCompat = new ViewPagerCompat(context);
        pagerAdapter = new BasePagerAdapter(dataList);
        pagerCompat.setAdapter(pagerAdapter);
        pagerCompat.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        pagerCompat.setOnPageChangeListener(this);
        addView(pagerCompat);
        addView(pointLine);
        // Both typed arrays are recycled only after the loop, since resArr is read for every page.
        ta.recycle();
        resArr.recycle();
    }

    public void setGuideClickListener(IOnClickListener onclickListener) {
        this.iOnClickListener = onclickListener;
    }
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Looks each dot up by its stored id and highlights only the one at the new position.
        for(int i = 0; i < pointId.size(); i++) {
            ImageView imageView = (ImageView) this.findViewById(pointId.get(i));
            if(i == position) {
                imageView.setBackgroundResource(R.drawable.guide_round_current);
            } else {
                imageView.setBackgroundResource(R.drawable.guide_round_default);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Scroll state 1 clears misScrolled and state 2 sets it, so reaching state 0 with the flag
        // still clear means the drag ended with no state-2 phase in between. When that happens on
        // the last page, it counts as finishing the guide. Setting the flag afterwards stops the
        // same idle event from firing the listener again.
        switch(state) {
            case 2:
                misScrolled = true;
                break;
            case 0:
                if(pagerCompat.getCurrentItem() == pagerCompat.getAdapter().getCount() - 1 && !misScrolled) {
                    iOnClickListener.onClick();
                }
                misScrolled = true;
                break;
            case 1:
                misScrolled = false;
                break;
        }
    }

}
