// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh:SmartRefreshLayout, not served): a
// vertical layout around one content view with a header above it. Pulling down while the content
// is at its top, or autoRefresh, shows the header and calls the refresh listener; finishRefresh
// hides the header again. Load more is not offered.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends LinearLayout implements RefreshLayout {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final int mTouchSlop;
    /** A pull longer than this (half the finger's travel) refreshes on release. */
    private final int mRefreshDistance;
    private RefreshHeader mHeader;
    private OnRefreshListener mListener;
    private boolean mRefreshing;
    private float mDownY;
    private boolean mPulling;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mRefreshDistance = (int) (60 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void setRefreshHeader(RefreshHeader header) {
        if (mHeader != null) {
            removeView(mHeader.getView());
        }
        mHeader = header;
        header.getView().setVisibility(mRefreshing ? VISIBLE : GONE);
        addView(header.getView(), 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    /** Starts a refresh on a later turn of the main loop, unless one is already running. */
    @Override
    public void autoRefresh() {
        mHandler.post(this::startRefresh);
    }

    @Override
    public void finishRefresh(boolean success) {
        // The header is hidden at once here, whereas SmartRefreshLayout first shows the header's
        // finish state and then animates it out of view.
        mRefreshing = false;
        if (mHeader != null) {
            mHeader.onFinish(success);
            mHeader.getView().setVisibility(GONE);
        }
    }

    @Override
    public void finishLoadMore(boolean success) {
        // No load-more footer: nothing is loading.
    }

    @Override
    public void resetNoMoreData() {
        // No load-more footer: there is no no-more-data state to clear.
    }

    private void startRefresh() {
        if (mRefreshing) {
            return;
        }
        mRefreshing = true;
        if (mHeader != null) {
            mHeader.onPull(-1);
            mHeader.getView().setVisibility(VISIBLE);
        }
        if (mListener != null) {
            mListener.onRefresh(this);
        }
    }

    /** The content is the last child (the header, when set, is the first). */
    private boolean contentAtTop() {
        View content = getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
        return content == null || !content.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = event.getY();
            mPulling = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !mRefreshing
                && event.getY() - mDownY > mTouchSlop && contentAtTop()) {
            mPulling = true;
        }
        return mPulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float pulled = (event.getY() - mDownY) / 2;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mPulling && !mRefreshing && pulled * 2 > mTouchSlop && contentAtTop()) {
                    mPulling = true;
                }
                // Only the header's visibility follows the pull and the content stays where it is,
                // whereas SmartRefreshLayout moves the header and content down with the finger.
                if (mPulling && mHeader != null) {
                    mHeader.onPull(pulled / mRefreshDistance);
                    mHeader.getView().setVisibility(pulled > 0 ? VISIBLE : GONE);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPulling) {
                    mPulling = false;
                    if (event.getActionMasked() == MotionEvent.ACTION_UP && pulled >= mRefreshDistance) {
                        startRefresh();
                    } else if (mHeader != null && !mRefreshing) {
                        mHeader.getView().setVisibility(GONE);
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
