/*
 * A ViewPager that lets horizontal drags through only in directions enabled by a bit mask, and
 * reports blocked drags to a PageSwipeListener instead. onInterceptTouchEvent and onTouchEvent run
 * the same steps: ACTION_DOWN records the start X and goes to ViewPager, then each move or release
 * is measured against that start. A drag past 100 pixels is passed on when its direction's bit is
 * set, or else reported as onSwipeRight or onSwipeLeft. setPagingEnabled replaces the mask, and
 * FLAG_NO_PAGING blocks both directions.
 */
package com.pelrelio.parent.register;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {


    /**
     * Bit flags that can be combined; 3 enables both directions.
     */
    public static final int FLAG_NO_PAGING = 0;
    public static final int FLAG_PAGING_TO_RIGHT_ENABLED = 1;
    public static final int FLAG_PAGING_TO_LEFT_ENABLED = 2;

    private PageSwipeListener listener = null;

    private int pagingFlags = 0;

    /**
     * Set only by ACTION_DOWN, so every later distance is measured from where the finger went
     * down.
     */
    private float touchStartX = 0f;


    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        pagingFlags = FLAG_NO_PAGING;
    }


    private boolean handleDown(final MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchStartX = event.getX();
            return true;
        }
        return false;
    }

    /**
     * True when the finger has moved over 100 pixels toward smaller x: start 300 and end 150 give
     * 300 - 150 = 150, which passes.
     */
    private boolean handleRightSwipe(final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float touchEnd = event.getX();
                float distance = Math.abs(touchStartX - touchEnd);
                if (touchStartX - touchEnd > 0 && distance > 100) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * The mirror case: the finger has moved over 100 pixels toward larger x since the down event.
     */
    private boolean handleLeftSwipe(final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float touchEnd = event.getX();
                float distance = Math.abs(touchStartX - touchEnd);
                if (touchStartX - touchEnd < 0 && distance > 100) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }


    @Override
    public void setCurrentItem(int i, boolean smoothScroll) {
        super.setCurrentItem(i, smoothScroll);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {

            // Down always reaches ViewPager so it can begin tracking a drag that later turns out
            // to be allowed.
            if (handleDown(event)) {
                return super.onInterceptTouchEvent(event);
            }


            if (handleRightSwipe(event)) {
                if ((pagingFlags & FLAG_PAGING_TO_RIGHT_ENABLED) != 0) {
                    return super.onInterceptTouchEvent(event);
                } else {
                    // A blocked drag reports on every move event past the threshold, so one drag
                    // can fire the listener several times.
                    if (listener != null)
                        listener.onSwipeRight();
                }
            }

            if (handleLeftSwipe(event)) {
                if ((pagingFlags & FLAG_PAGING_TO_LEFT_ENABLED) != 0) {
                    return super.onInterceptTouchEvent(event);
                } else {
                    if (listener != null)
                        listener.onSwipeLeft();
                }
            }
        } catch (Exception e) {

        }

        // Not intercepting leaves the event with the child views unless an enabled direction was
        // matched above.
        return false;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        try {
            if (handleDown(event)) {
                return super.onTouchEvent(event);
            }

            if (handleRightSwipe(event)) {
                if ((pagingFlags & FLAG_PAGING_TO_RIGHT_ENABLED) != 0) {
                    return super.onTouchEvent(event);
                } else {
                    if (listener != null)
                        listener.onSwipeRight();
                }
            }

            if (handleLeftSwipe(event)) {
                if ((pagingFlags & FLAG_PAGING_TO_LEFT_ENABLED) != 0) {
                    return super.onTouchEvent(event);
                } else {
                    if (listener != null)
                        listener.onSwipeLeft();
                }
            }
        } catch (Exception e) {

        }
        // Release and cancel always reach ViewPager, so a drag it began settles on a page.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            return super.onTouchEvent(event);
        }
        // Not passing a move on means ViewPager never scrolls in a disabled direction.
        return false;
    }


    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    public void setListener(PageSwipeListener listener) {
        this.listener = listener;
    }

    /**
     * Takes the whole mask, e.g. FLAG_PAGING_TO_RIGHT_ENABLED | FLAG_PAGING_TO_LEFT_ENABLED; it
     * replaces, not adds to, the current flags.
     */
    public void setPagingEnabled(int pagingFlags) {
        this.pagingFlags = pagingFlags;
    }
}
