/*
 * A list that adds pull-to-refresh at the top and load-more at the bottom, each reported to the
 * host through a listener. The header is measured up front and hidden by a negative top padding of
 * its own height. Touch events drive a state machine (NONE, PULL, RELEASE, REFRESH) that shrinks
 * that padding as the finger moves and swaps the arrow, text and progress views. Scroll callbacks
 * record the visible range; when the last row is visible and scrolling stops, the footer appears
 * and a load is requested. Both requests are posted one second later, and the host ends them with
 * notifyRefreshComplete or notifyLoadComplete.
 */
package com.dy.prta.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dy.prta.R;

public class RefreshListView extends ListView implements AbsListView.OnScrollListener, View.OnTouchListener {
    /**
     * Refresh header states, moved forward by touch and reset by notifyRefreshComplete.
     */
    final int NONE = 0;
    final int PULL = 1;
    final int RELEASE = 2;
    final int REFRESH = 3;
    int state = 0;
    final int UP = 1;
    final int DOWN = 2;
    private View header;
    private int headerHeight;
    private int startY;
    /**
     * True only for a gesture that began while the first row was visible; onMove ignores every
     * other gesture.
     */
    private boolean isRemark;
    private int scrollState;
    /**
     * Starts at DOWN, so the first move into RELEASE flips the arrow up.
     */
    private int arrowState = 2;
    private int totalItem;
    private int firstVisibleItem;
    private int curLastItem;
    /**
     * Blocks another load request until notifyLoadComplete clears it.
     */
    private boolean isLoad = false;
    private IRefreshListener rListener;
    private ILoadListener lLoadListener;
    private View footer;
    private IScrollListener scrollListener;

    public void setRefreshListener(IRefreshListener listener) {
        this.rListener = listener;
    }

    public void setLoadListener(ILoadListener listener) {
        this.lLoadListener = listener;
    }

    public void setScrollListener(IScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public RefreshListView(Context context) {
        this(context, null);
    }

    public RefreshListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        initHeader(context, attrs);
        initFooter(context, attrs);
    }

    private void initHeader(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RefreshListView);
        // An optional custom layout from attribute index 0 is placed inside the header's
        // container; 0 means none was given.
        int headLayout = ta.getResourceId(0, 0);
        LayoutInflater inflater = LayoutInflater.from(context);
        header = inflater.inflate(R.layout.refresh_listview_header, null);
        if (headLayout != 0) {
            RelativeLayout fragment = (RelativeLayout) header.findViewById(R.id.refresh_listview_head_fragment);
            fragment.addView(inflater.inflate(headLayout, null), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // The header is measured before layout so its height is known. Only the inner head view's
        // height is used, and a top padding of minus that height pushes it out of sight.
        measureView(header);
        headerHeight = header.findViewById(R.id.refresh_listview_head).getMeasuredHeight();
        topPadding(-headerHeight);
        addHeaderView(header);
        setOnScrollListener(this);
        // The list listens to its own scroll and touch events, so a caller's setOnScrollListener
        // or setOnTouchListener would replace these and stop refresh and load-more. Use
        // setScrollListener for scroll callbacks.
        setOnTouchListener(this);
        ta.recycle();
    }

    private void initFooter(Context context, AttributeSet attrs) {
        footer = LayoutInflater.from(context).inflate(R.layout.refresh_listview_footer, null);
        this.addFooterView(footer);
        footer.findViewById(R.id.refresh_listview_footer).setVisibility(GONE);
    }

    private void topPadding(int topPadding) {
        header.setPadding(header.getPaddingLeft(), topPadding, header.getPaddingRight(), header.getPaddingBottom());
    }

    private void measureView(View view) {
        ViewGroup.LayoutParams p = view.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // The width spec comes from an unbounded parent, and a height is used exactly only when
        // the layout params give a positive size; otherwise it is measured without a limit.
        int width = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int height;
        int tempHeight = p.height;
        if (tempHeight > 0) {
            height = MeasureSpec.makeMeasureSpec(tempHeight, MeasureSpec.EXACTLY);
        } else {
            height = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        view.measure(width, height);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        this.scrollState = scrollState;
        // Load-more is checked only when the scroll state changes, using the range last stored by
        // onScroll.
        this.onScrollBottom();
        if(scrollListener != null) {
            scrollListener.onScroll(absListView, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.firstVisibleItem = firstVisibleItem;
        // One past the last visible position. For example, first 8 with 5 visible gives 13, which
        // equals totalItemCount once the final row, header and footer included, is on screen.
        this.curLastItem = firstVisibleItem + visibleItemCount;
        this.totalItem = totalItemCount;

    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        //touch down, move, up
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (firstVisibleItem == 0) {
                    isRemark = true;
                    startY = (int) motionEvent.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Letting go past the threshold starts a refresh; letting go earlier collapses the
                // header.
                if (state == RELEASE) {
                    state = REFRESH;
                    System.out.println("refresh");
                } else if (state == PULL) {
                    System.out.println("pull");
                    state = NONE;
                    isRemark = false;
                }
                refreshViewByState();
                break;
            case MotionEvent.ACTION_MOVE:
                onMove(motionEvent);
                break;
        }
        // Returning false leaves the event to the list's own touch handling, so scrolling still
        // works.
        return false;
    }

    //判断移动过程中的操作
    private void onMove(MotionEvent ev) {
        if (!isRemark) {
            return;
        }
        int tempY = (int) ev.getY();
        // Distance pulled down since the touch began; subtracting headerHeight gives the padding
        // that reveals that much of the header. With a 100px header, a 60px pull sets padding to
        // -40, showing 60px.
        int space = tempY - startY;
        int topPadding = space - headerHeight;

        switch (state) {
            case NONE:
                if (space > 0) {
                    state = PULL;
                    refreshViewByState();
                }
                break;
            case PULL:
                topPadding(topPadding);
                // RELEASE needs more than headerHeight + 30 pixels of pull while the list is being
                // touch-scrolled; with a 100px header that means over 130px.
                if (space > headerHeight + 30 && scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    state = RELEASE;
                    refreshViewByState();
                }
                break;
            case RELEASE:
                // Below headerHeight + 70 it drops back to PULL, so with a 100px header it leaves
                // RELEASE once the pull falls under 170px.
                if (space < headerHeight + 70) {
                    state = PULL;
                } else if (space == 0) {
                    state = NONE;
                    isRemark = false;
                }
                refreshViewByState();
                break;
            case REFRESH:
                break;
            default:
                break;
        }
    }

    private void refreshViewByState() {
        TextView textView = (TextView) findViewById(R.id.refresh_listview_head_tip);
        ImageView arrow = (ImageView) findViewById(R.id.refresh_listview_head_arrow);
        ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
        // Fresh animations are built on each call. Both rotate about the centre and keep their end
        // pose, turning the arrow up or back down.
        RotateAnimation animation_p = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        animation_p.setDuration(300);
        animation_p.setFillAfter(true);
        RotateAnimation animation_n = new RotateAnimation(180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        animation_n.setDuration(300);
        animation_n.setFillAfter(true);

        switch (state) {
            case NONE:
                clearAnimation();
                topPadding(-headerHeight);
                break;
            case PULL:
                arrow.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
                textView.setText(R.string.refresh_listview_head_tip);
                if (arrowState == UP) {
                    arrowState = DOWN;
                    arrow.clearAnimation();
                    arrow.startAnimation(animation_n);
                }
                break;
            case RELEASE:
                arrow.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
                textView.setText(R.string.refresh_listview_head_release);
                if (arrowState == DOWN) {
                    arrowState = UP;
                    arrow.clearAnimation();
                    arrow.startAnimation(animation_p);
                }
                break;
            case REFRESH:
                // Zero padding shows the whole header while loading, and refreshContent then asks
                // the host to refresh.
                topPadding(0);
                arrow.clearAnimation();
                arrow.setVisibility(View.GONE);
                textView.setText(R.string.refresh_listview_head_text);
                progress.setVisibility(View.VISIBLE);
                refreshContent();
                break;
        }
    }

    private void refreshContent() {
        Handler handler = new Handler();
        // The refresh listener is called one second later on the thread that created this Handler,
        // which is the thread running the touch handling.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rListener.refresh();
            }
        }, 1000);

    }

    public void notifyRefreshComplete() {
        state = NONE;
        isRemark = false;
        refreshViewByState();
    }

    private void onScrollBottom() {
        // Fires once per stop at the bottom: the footer is shown and the load listener is called a
        // second later. isLoad blocks repeats until notifyLoadComplete.
        if (curLastItem == totalItem && scrollState == SCROLL_STATE_IDLE && !isLoad) {
            isLoad = true;
            footer.findViewById(R.id.refresh_listview_footer).setVisibility(View.VISIBLE);
            //加载更多
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    lLoadListener.loading();
                }
            }, 1000);
        }
    }

    public void notifyLoadComplete() {
        isLoad = false;
        footer.findViewById(R.id.refresh_listview_footer).setVisibility(View.GONE);
    }

    public interface IRefreshListener {
        void refresh();
    }

    public interface ILoadListener {
        void loading();
    }

    public interface IScrollListener {
        void onScroll(AbsListView absListView, int scrollState);
    }
}
