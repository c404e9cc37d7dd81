/*
 * A horizontal pager: children sit side by side, each as wide as the layout, and the layout's
 * horizontal scroll offset decides which one shows. A drag scrolls the content directly. On
 * release, a target screen is chosen by fling speed or by the nearest half, and snapToScreen
 * animates there with the Scroller. computeScroll drives each frame and reports progress to the
 * hosting ScrollActivity, if the context is one. mCurScreen holds the target screen, and onMeasure
 * re-aligns the offset to it.
 */
package com.obdavio.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.obdavio.android.ui.ScrollActivity;

public class ScrollLayout extends ViewGroup {

    private VelocityTracker mVelocityTracker;
    /**
     * Index of the screen last snapped to, or currently being snapped to; after construction only
     * snapToScreen changes it.
     */
    private int mCurScreen;
    private int mDefaultScreen = 0;

    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_SCROLLING = 1;

    /**
     * Fling speed in pixels per second, since velocity is computed over 1000 ms. A release faster
     * than this moves one screen regardless of position.
     */
    private static final int SNAP_VELOCITY = 600;

    private int mTouchState = TOUCH_STATE_REST;
    private int mTouchSlop;
    private float mLastMotionX;
    private ScrollActivity scrollActivity;

    private Scroller mScroller;

    public ScrollLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mScroller = new Scroller(context);
        mCurScreen = mDefaultScreen;
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        if (context instanceof ScrollActivity) {// 设置相关的监听
            scrollActivity = (ScrollActivity) context;
        }
    }

    public final void snapToScreen(int whichScreen) {
        // Clamps the screen into range; with no children, min gives -1 and max brings it back to
        // 0.
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        if (getScrollX() != (whichScreen * getWidth())) {

            final int delta = whichScreen * getWidth() - getScrollX();
            // The duration is twice the distance, in milliseconds: a width of 480, a scrollX of
            // 100 and screen 1 give a delta of 380 and 760 ms.
            mScroller.startScroll(getScrollX(), 0, delta, 0,
                    Math.abs(delta) * 2);

            mCurScreen = whichScreen;
            invalidate();
        }
    }

    /**
     * Called while drawing: each call moves to the Scroller's current position and posts another
     * invalidate until the scroll finishes, so the snap plays out frame by frame.
     */
    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());

            if (scrollActivity != null)

                scrollActivity.onScrolled(getWidth(), mScroller.getCurrX(),
                        mCurScreen);

            postInvalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        /*
         * 功能：触摸事件的处理回调方法：
         */

        // 当在屏幕上移动的时候，为了不让当前Activity的主界面View响应该事件
        // 所以这里return true，停止事件的传播
        final int action = ev.getAction();
        if ((action == MotionEvent.ACTION_MOVE)
                && (mTouchState != TOUCH_STATE_REST)) {
            return true;
        }

        final float x = ev.getX();

        switch (action) {
        // A down event during a running snap is claimed at once, so the finger can catch the
        // moving content.
        case MotionEvent.ACTION_DOWN:
            // mLastMotionX is not updated on later intercepted moves, so xDiff is measured from
            // the down point.
            mLastMotionX = x;
            // 判断mScroller滚动是否结束
            mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST
                    : TOUCH_STATE_SCROLLING;
            break;

        case MotionEvent.ACTION_MOVE:
            final int xDiff = (int) Math.abs(mLastMotionX - x);
            if (xDiff > mTouchSlop) {
                mTouchState = TOUCH_STATE_SCROLLING;
            }

            break;

        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            mTouchState = TOUCH_STATE_REST;
            break;
        }

        return mTouchState != TOUCH_STATE_REST;
    }

    /**
     * Children are laid out left to right at their measured widths, and GONE ones take no room.
     * Because onMeasure gives each child the layout's own size, screen i starts at i times the
     * width, which snapToScreen relies on.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int childLeft = 0;
        final int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            final View childView = getChildAt(i);
            if (childView.getVisibility() != View.GONE) {
                final int childWidth = childView.getMeasuredWidth();
                childView.layout(childLeft, 0, childLeft + childWidth,
                        childView.getMeasuredHeight());
                childLeft += childWidth;
            }
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int width = MeasureSpec.getSize(widthMeasureSpec);
        // 获取ScrollLayout的模式：精确模式
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        if (widthMode != MeasureSpec.EXACTLY) {// 因为ScrollLayout只有在这个模式下面才能正常运行
            throw new IllegalStateException(
                    "ScrollLayout only can run at EXACTLY mode!");
        }

        // 获取ScrollLayout的模式：精确模式
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode != MeasureSpec.EXACTLY) {// 因为ScrollLayout只有在这个模式下面才能正常运行
            throw new IllegalStateException(
                    "ScrollLayout only can run at EXACTLY mode!");
        }

        // The children are given the same width and height as the
        // scrollLayout遍历所有的子View调用View的measure()方法测量所有子View的尺寸，
        // 赋值给其宽和高
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }

        // 当mCurScreen不为0的时候，就是初始化第一屏不为0的时候
        scrollTo(mCurScreen * width, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ScrollLayout的onTouchEvent回调方法

        /**
         * 功能：手动的添加事件的追踪 Add a user's movement to the tracker. You should
         * call this for all of the user's MotionEvents.
         */
        if (mVelocityTracker == null) {
            // The tracker is obtained lazily and recycled on up or cancel, so each gesture
            // measures velocity with a fresh tracker.
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);

        final int action = event.getAction();
        final float x = event.getX();

        switch (action) {
        case MotionEvent.ACTION_DOWN:
            // 当Touch点down下来的时候，如果之前的事件还没处理完，我们就取消之前的事件
            if (!mScroller.isFinished()) {// 滚动没有结束
                // Stops the snap where it is, so the finger takes over from the current offset.
                mScroller.abortAnimation();
            }
            // 记录下x
            mLastMotionX = x;
            break;

        case MotionEvent.ACTION_MOVE:
            // A finger moving left gives a positive delta and scrolls toward the next screen.
            // Nothing bounds the offset here, so a drag can pass the first or last screen until
            // release snaps back. The first move after an intercept scrolls by the whole distance
            // since the down point.
            int deltaX = (int) (mLastMotionX - x);
            mLastMotionX = x;
            scrollBy(deltaX, 0);
            break;

        case MotionEvent.ACTION_UP:

            final VelocityTracker velocityTracker = mVelocityTracker;
            velocityTracker.computeCurrentVelocity(1000);
            // A positive velocity means the finger moved right, which goes to the previous screen;
            // a negative one goes to the next screen, each only if that screen exists.
            int velocityX = (int) velocityTracker.getXVelocity();

            // 功能：判断快速滑动的速度
            if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {// 往左边滑动
                // Fling enough to move left
                snapToScreen(mCurScreen - 1);
            } else if (velocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
                // Fling enough to move right
                snapToScreen(mCurScreen + 1);
            } else {
                // 简单对称的分割线判断
                int width = this.getWidth();
                // Rounds to the nearest screen: a width of 480 and a scrollX of 700 give 940 / 480
                // = 1, while a scrollX of 730 gives 970 / 480 = 2.
                int whichScreen = (getScrollX() + (width / 2)) / width;
                snapToScreen(whichScreen);
            }

            if (mVelocityTracker != null) {
                mVelocityTracker.recycle();
                mVelocityTracker = null;
            }

            mTouchState = TOUCH_STATE_REST;
            break;

        case MotionEvent.ACTION_CANCEL:
            // A cancelled drag settles on the nearest screen, as a slow release does.
            snapToScreen((getScrollX() + (getWidth() / 2)) / getWidth());
            if (mVelocityTracker != null) {
                mVelocityTracker.recycle();
                mVelocityTracker = null;
            }
            mTouchState = TOUCH_STATE_REST;
            break;
        }

        // Always returns true, so the layout keeps receiving the rest of the gesture.
        return true;
    }
}
