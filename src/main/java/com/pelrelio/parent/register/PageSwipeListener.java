package com.pelrelio.parent.register;

/**
 * Told by CustomViewPager about a swipe of more than 100 px in a direction that paging blocks.
 */
public interface PageSwipeListener {

    /** The finger moved left: a forward swipe. */
    void onSwipeRight();

    /** The finger moved right: a backward swipe. */
    void onSwipeLeft();
}
