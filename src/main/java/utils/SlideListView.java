package utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A list whose rows slide left under a leftward swipe, showing the delete control that each row
 * lays out right of its content (the row's last child).
 */
public class SlideListView extends ListView {
    public static final int SLIDE_MODE = 1;
    private int slideMode;
    private float downX, downY;
    private ViewGroup touchedRow, openRow;
    private boolean sliding;

    public SlideListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSlideMode(int slideMode) {
        this.slideMode = slideMode;
    }

    /**
     * Slides the open row back over its delete control.
     */
    public void dismissMenu() {
        if (openRow != null) {
            openRow.scrollTo(0, 0);
            openRow = null;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (slideMode != SLIDE_MODE) {
            return super.dispatchTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            sliding = false;
            View row = getChildAt(pointToPosition((int) downX, (int) downY) - getFirstVisiblePosition());
            touchedRow = row instanceof ViewGroup ? (ViewGroup) row : null;
        } else if (sliding) {
            return true;
        } else if (touchedRow != null && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dx = event.getX() - downX;
            if (-dx > ViewConfiguration.get(getContext()).getScaledTouchSlop() && -dx > Math.abs(event.getY() - downY)) {
                dismissMenu();
                touchedRow.scrollTo(touchedRow.getChildAt(touchedRow.getChildCount() - 1).getWidth(), 0);
                openRow = touchedRow;
                sliding = true;
                // The swipe is no tap or scroll of the list: the list sees it cancelled.
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
