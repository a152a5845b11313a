/*
 * Told whether a page's scrollable content is now scrolled to its end.
 */
package com.pelrelio.parent.register;

public interface BottomListener {

    void onBottomChanged(boolean isBottom);
}
