/*
 * Holds shared keys for intent and bundle extras, and loads the app's bold font from resources.
 */
package com.pelrelio.familychat;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import com.pelrelio.ontab.R;

public class ChatConstants {

    public static String actionKey = "action";
    public static String usernameKey = "username";
    public static String passwordKey = "password";
    public static String roomIdKey = "roomid";

    /**
     * Loads the font again on each call, using the Context that callers such as the toolbar setup
     * pass in.
     */
    public static Typeface getBoldTypeface(Context context) {
        return ResourcesCompat.getFont(context, R.font.barlow_bold);
    }

}
