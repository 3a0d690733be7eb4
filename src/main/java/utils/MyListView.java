/*
 * Calls a listener when a list at its top is pulled down. The down event records where the touch
 * began and whether the list was at its top. A later move past the touch slop fires the listener
 * and sets refreshing. That blocks further calls until finishRefresh clears it.
 */
package utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A list that refreshes when it is pulled down from its top. One pull calls the listener once;
 * finishRefresh lets the next pull refresh again.
 */
public class MyListView extends ListView {

    public interface RefreshListener {
        void onRefresh();
    }

    private RefreshListener refreshListener;
    /**
     * Where the current touch began.
     */
    private float downY;
    /**
     * Fixed at the down event for the whole gesture.
     */
    private boolean atTop;
    /**
     * Set when the listener fires and cleared only by finishRefresh.
     */
    private boolean refreshing;

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setonRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    public void finishRefresh() {
        refreshing = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
            // At the top when the first item is shown with its top no higher than the padding; an
            // empty list also counts as at the top.
            atTop = getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && atTop && !refreshing && refreshListener != null
                && event.getY() - downY > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            refreshing = true;
            refreshListener.onRefresh();
        }
        // Every event still goes to ListView, so scrolling and taps work as usual.
        return super.onTouchEvent(event);
    }
}
