package com.pelrelio.familychat;

import android.content.Context;
import android.graphics.Typeface;

import c.h.e.c.f_2;

import com.pelrelio.ontab.R;

public class ChatConstants {

    public static String actionKey = "action";
    public static String usernameKey = "username";
    public static String passwordKey = "password";
    public static String roomIdKey = "roomid";

    /**
     * Returns the typeface for R.font.barlow_bold; MainChatActivity uses it for the custom toolbar
     * title.
     */
    public static Typeface getBoldTypeface(Context context) {
        return f_2.a(context, R.font.barlow_bold);
    }

}
