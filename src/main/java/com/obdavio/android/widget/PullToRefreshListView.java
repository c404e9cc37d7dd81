/*
 * A ListView with a pull-down header that starts an update and a pull-up footer that starts
 * loading more. onScroll records whether the list sits at its top or bottom edge, and onTouchEvent
 * uses that to turn vertical drags into header top padding or footer bottom padding, tracking
 * progress in refreshState. On release, animateHeader or animateFooter starts a background runner
 * that slides the padding back and may then call updatable or refreshable. Those callers must
 * later call onRefreshComplete or onLoadMoreComplete. setActivity must be called before any
 * release, because the runners post to the UI thread through it.
 */
package com.obdavio.android.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdavio.android.R;

import java.util.Date;

public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {
    // implements the drag to refresh action (drag down will call updatable.update())

    public Refreshable refreshable;
    /**
     * Set once a header update has started; onRefreshComplete collapses the header only while this
     * is true.
     */
    boolean refreshPending = false;
    Activity activity;

    public Updatable updatable;

    private LayoutInflater inflater;
    LinearLayout headerView;

    private TextView lastUpdatedText;

    private TextView tipsText;
    private ProgressBar progressBar;
    private ImageView arrowImage;
    /**
     * The measured natural height of the header. A top padding of minus this value hides the
     * header, and a scaled pull of this many pixels arms a refresh.
     */
    int headerHeight;
    private int touchStartY;
    /**
     * Drag state: 3 is at rest, 1 is pulled less than the threshold, 0 is pulled past it so a
     * release acts, and 2 means a header refresh is running.
     */
    private int refreshState = 3;
    /**
     * arrowFlipped is true while the arrow points up after crossing the threshold. arrowTurned is
     * true once the arrow has been shown pointing down, and it makes the flip-up animation start
     * once per crossing rather than on every move.
     */
    private boolean arrowFlipped;
    private boolean arrowTurned;
    private boolean touchRecorded;

    private RotateAnimation flipUpAnimation;
    private RotateAnimation flipDownAnimation;

    private boolean atTop = false;
    /**
     * Holds the edge last reached. onScroll never sets it back to 0, so it keeps that edge even
     * after the list leaves it.
     */
    private int scrollMode = 0;
    private int MODE_TOP = 1;
    private int MODE_BOTTOM = 2;
    private boolean atBottom = false;

    LinearLayout footerView;
    private LinearLayout footerProgress;
    private TextView footerText;
    /**
     * The footer's natural height, which is the upward pull distance that arms loading the next
     * page.
     */
    private int footerHeight;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflater = LayoutInflater.from(context);
        headerView = (LinearLayout) inflater.inflate(
                R.layout.pull_to_refresh_head, null);

        arrowImage = (ImageView) headerView
                .findViewById(R.id.head_arrowImageView);
        arrowImage.setMinimumWidth(50);
        arrowImage.setMinimumHeight(50);
        progressBar = (ProgressBar) headerView
                .findViewById(R.id.head_progressBar);
        tipsText = (TextView) headerView.findViewById(R.id.head_tipsTextView);
        lastUpdatedText = (TextView) headerView
                .findViewById(R.id.head_lastUpdatedTextView);

        measureView(headerView);
        headerHeight = headerView.getMeasuredHeight();
        // A negative top padding equal to the header's height hides it above the first row until
        // the user pulls.
        headerView.setPadding(0, -1 * headerHeight, 0, 0);
        headerView.invalidate();

        addHeaderView(headerView);
        setOnScrollListener(this);

        // fillAfter keeps the arrow rotated after each 250 ms flip, so it stays pointing up until
        // flipDownAnimation or clearAnimation resets it.
        flipUpAnimation = new RotateAnimation(0, -180,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        flipUpAnimation.setInterpolator(new LinearInterpolator());
        flipUpAnimation.setDuration(250);
        flipUpAnimation.setFillAfter(true);
        flipDownAnimation = new RotateAnimation(-180, 0,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        flipDownAnimation.setInterpolator(new LinearInterpolator());
        flipDownAnimation.setDuration(250);
        flipDownAnimation.setFillAfter(true);

        footerView = (LinearLayout) inflater.inflate(R.layout.list_footer,
                null);
        measureView(footerView);
        footerHeight = footerView.getMeasuredHeight();
        footerView.setPadding(0, 0, 0, 0);
        footerView.invalidate();

        addFooterView(footerView);

        footerProgress = (LinearLayout) footerView
                .findViewById(R.id.progressbar_list_footer);
        footerText = (TextView) footerView
                .findViewById(R.id.textview_list_footer);

    }

    private void animateHeader(int durationInMillis, int fullPadding,
            boolean refreshAfter) {

        // Ticks are 10 ms apart, so 250 ms gives 25 steps. With a fullPadding of 80, each step is
        // 3 and the final reset tick covers the remaining 5. A durationInMillis under 10 gives 0
        // steps, and the division then throws ArithmeticException.
        int steps = durationInMillis / 10;
        int paddingStep = fullPadding / steps;
        HeaderLoadAnimator runner = new HeaderLoadAnimator(this, steps,
                refreshAfter, paddingStep);
        new Thread(runner).start();

    }

    /**
     * Measures a view that is not yet laid out. Its width is measured against an unspecified
     * parent spec. Its height is exact when the layout params give a positive height, and
     * otherwise unspecified, so the view reports its natural height.
     */
    private static void measureView(View child) {
        // simple util to measure a view to find out its height/width
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
                    MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0,
                    MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    private void animateFooter(boolean refreshAfter) {
        int steps = 30;
        // Each of the 30 ticks removes one thirtieth of the current bottom padding, rounded down,
        // and the last tick zeroes whatever is left.
        int paddingStep = footerView.getPaddingBottom() / steps;
        FooterLoadAnimator runner = new FooterLoadAnimator(this, refreshAfter,
                paddingStep);
        new Thread(runner).start();
    }

    public final void removeFooter() {
        this.removeFooterView(footerView);
    }

    public final void removeHeader() {
        this.removeHeaderView(headerView);
    }

    public final void setFooterVisible(boolean visible) {
        if (visible) {
            footerView.setVisibility(View.VISIBLE);
        } else {
            footerView.setVisibility(View.GONE);
        }
    }

    public final boolean isFooterShown() {
        return footerView.isShown();
    }

    public final void setActivity(Activity activity) {
        this.activity = activity;
    }

    public final void onRefreshComplete() {
        // at the end of the refresh(), the listener needs to call it

        refreshState = 3;
        Date d = new Date();
        int hours = d.getHours();
        int minutes = d.getMinutes();
        int seconds = d.getSeconds();
        // The time fields are not zero-padded, so 9:05:07 shows as 9:5:7.
        String date = hours + ":" + minutes + ":" + seconds;
        lastUpdatedText.setText("最近更新:" + date);
        if (refreshPending) {
            // Slides the header from a padding of 0 up by its full height over 200 ms (20 ticks),
            // ending hidden at minus headerHeight.
            animateHeader(200, headerHeight, false);
            refreshPending = false;
        }
    }

    /**
     * Only restores the footer's label and hides its progress view; the footer runner has already
     * zeroed the footer padding.
     */
    public final void onLoadMoreComplete() {

        refreshState = 3;
        footerText.setText("上拉加载更多");
        footerText.setVisibility(View.VISIBLE);
        footerProgress.setVisibility(View.GONE);

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {

        if (firstVisibleItem == 0) {
            atTop = true;
            scrollMode = MODE_TOP;
        } else {
            atTop = false;
        }

        // The last row is visible here. The all-zero call, which reports an empty list, is not
        // counted as reaching the bottom.
        if (firstVisibleItem + visibleItemCount == totalItemCount) {
            if (firstVisibleItem == 0 && visibleItemCount == 0
                    && totalItemCount == 0) {
                // no bottom reaching
            } else {
                atBottom = true;
                scrollMode = MODE_BOTTOM;
            }

        } else {
            atBottom = false;
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:

            // A touch that starts away from both edges records nothing; the move branch records
            // the start point instead if the list reaches an edge mid-drag.
            if (atTop || atBottom) {
                if (!isVerticalScrollBarEnabled()) {
                    setVerticalScrollBarEnabled(true);
                }

                if (!touchRecorded) {
                    touchStartY = (int) event.getY();
                    touchRecorded = true;
                }

            }
            break;

        case MotionEvent.ACTION_UP:

            if (atTop || atBottom) {
                atTop = false;
                atBottom = false;
                if (scrollMode == MODE_BOTTOM) {
                    if (refreshState == 0) {
                        // Released past the threshold: the footer slides back, then refreshable is
                        // called, and the label is swapped for the progress view until
                        // onLoadMoreComplete runs.
                        animateFooter(true);
                        footerText.setVisibility(View.GONE);
                        footerProgress.setVisibility(View.VISIBLE);
                    }

                    if (refreshState == 1) {
                        animateFooter(false);
                    }

                } else if (scrollMode == MODE_TOP) {

                    if (refreshState == 1) {

                        // Released short of the threshold: the header closes by its visible part,
                        // headerHeight + paddingNow. With a height of 80 and a padding of -50,
                        // that is 30 over 25 ticks of 1, reaching -75 before the reset tick sets
                        // -80.
                        refreshState = 3;

                        int paddingNow = headerView.getPaddingTop();

                        animateHeader(250, headerHeight + paddingNow, false);

                    }

                    // Released past the threshold: the header slides from its current non-negative
                    // padding down to 0 and stays open while updatable runs. For example, a
                    // padding of 40 gives 25 ticks of 1, and then the reset tick sets 0.
                    if (refreshState == 0) {
                        // shows progress
                        refreshState = 2;

                        progressBar.setVisibility(View.VISIBLE);
                        arrowImage.clearAnimation();
                        arrowImage.setVisibility(View.INVISIBLE);

                        int paddingNow = headerView.getPaddingTop();
                        // do the animated scroll, once finished, call
                        // updatable.update();

                        animateHeader(250, paddingNow, true);

                    }
                }

                // Resets the arrow state so the next drag starts with the arrow treated as
                // pointing down.
                arrowFlipped = false;
            }
            // Cleared on every release, so the next drag is measured from its own first touch.
            touchRecorded = false;
            break;

        case MotionEvent.ACTION_MOVE:
            if (atTop || atBottom) {
                if (isVerticalScrollBarEnabled()) {
                    setVerticalScrollBarEnabled(false);
                }

                int currentY = (int) event.getY();

                if (!touchRecorded) {
                    touchRecorded = true;
                    touchStartY = currentY;
                }

                // scale the drag distance
                int dY = (currentY - touchStartY) * 2 / 5;
                // Pulls are damped: dY is two fifths of the downward drag and bottomY is half the
                // upward drag. Dragging down 200 px gives a dY of 80, and dragging up 120 px gives
                // a footer padding of 60.
                int bottomY = (touchStartY - currentY) / 2;

                if (scrollMode == MODE_BOTTOM) {
                    // When dragged back past the start point, the footer returns to no padding and
                    // nothing is armed.
                    if (bottomY <= 0) {
                        refreshState = 3;
                        footerView.setPadding(0, 0, 0, 0);
                        footerView.invalidate();
                    } else {

                        // Beyond the footer's natural height, a release will load more; below it,
                        // a release only slides the footer back.
                        if (bottomY > footerHeight) {
                            refreshState = 0;
                            footerView.setPadding(0, 0, 0, bottomY);
                            footerView.invalidate();
                            footerText.setText("松手加载下一页");
                        } else {
                            refreshState = 1;
                            footerView.setPadding(0, 0, 0, bottomY);
                            footerView.invalidate();
                            footerText.setText("上拉加载更多");
                        }

                    }
                } else if (scrollMode == MODE_TOP) {

                    // Partly revealed: the header follows the drag with a top padding of
                    // -headerHeight + dY, and if the arrow had flipped up, it flips back down.
                    if (dY < headerHeight && dY > 0) {

                        refreshState = 1;

                        headerView.setPadding(0, -1 * headerHeight + dY, 0, 0);
                        headerView.invalidate();

                        progressBar.setVisibility(View.GONE);
                        tipsText.setVisibility(View.VISIBLE);
                        lastUpdatedText.setVisibility(View.VISIBLE);
                        arrowImage.clearAnimation();
                        arrowImage.setVisibility(View.VISIBLE);

                        arrowTurned = true;

                        if (arrowFlipped) {
                            arrowFlipped = false;
                            arrowImage.clearAnimation();
                            arrowImage.startAnimation(flipDownAnimation);
                            tipsText.setText("下拉刷新");
                        } else {
                            tipsText.setText("下拉刷新");
                        }
                    } else if (dY <= 0) {

                        refreshState = 3;
                        // 不执行刷新

                        headerView.setPadding(0, -1 * headerHeight, 0, 0);
                        headerView.invalidate();
                        progressBar.setVisibility(View.GONE);
                        arrowImage.clearAnimation();
                        arrowImage
                                .setImageResource(R.drawable.bg_pull_to_refresh_arrow);
                        tipsText.setText("下拉刷新");
                        lastUpdatedText.setVisibility(View.VISIBLE);
                    } else {
                        // dY is at least headerHeight here, so the header is fully out with extra
                        // top padding and a release will start the update. With a height of 80, a
                        // dY of 80 gives a padding of 0.
                        refreshState = 0;

                        headerView.setPadding(0, -1 * headerHeight + dY, 0, 0);
                        headerView.invalidate();

                        arrowImage.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        tipsText.setVisibility(View.VISIBLE);
                        lastUpdatedText.setVisibility(View.VISIBLE);

                        arrowFlipped = true;

                        if (arrowTurned) {
                            arrowImage.clearAnimation();
                            arrowImage.startAnimation(flipUpAnimation);
                            arrowTurned = false;
                        }

                        tipsText.setText("松开刷新");
                    }

                }

            }

        }

        // Every event is still passed on, so the list keeps its own scrolling alongside the
        // padding changes.
        return super.onTouchEvent(event);
    }

}
