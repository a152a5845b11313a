package com.yarolegovich.lovelydialog;

import android.content.Context;

/**
 * Plain stand-in for LovelyProgressDialog of the LovelyDialog library (not served by the
 * registry): it keeps the settings it is given; the chat screens build these dialogs but never
 * show them.
 */
public class LovelyProgressDialog {
    private final Context context;
    private boolean cancelable = true;
    private int iconRes;
    private CharSequence title;
    private int topColorRes;

    public LovelyProgressDialog(Context context) {
        this.context = context;
    }

    public LovelyProgressDialog setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public LovelyProgressDialog setIcon(int iconRes) {
        this.iconRes = iconRes;
        return this;
    }

    public LovelyProgressDialog setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public LovelyProgressDialog setTopColorRes(int topColorRes) {
        this.topColorRes = topColorRes;
        return this;
    }
}
