/*
 * Static helpers shared by the parent screens: fixed duration choices, a bundled font lookup, MD5
 * hashing into hex, a token shape check, a string rearrangement and a case-insensitive lookup in a
 * fixed package list. The methods keep no mutable state and do not depend on each other, except
 * that build hashes through md5Hex.
 */
package com.pelrelio.parent;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import com.pelrelio.ontab.R;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DurationOptions {

    /**
     * Both arrays hold the same four values; the last, Integer.MAX_VALUE, sits far above the other
     * three.
     */
    public static final int[] durations = {10, 30, 60, Integer.MAX_VALUE};
    public static final int[] MINUTES = {10, 30, 60, Integer.MAX_VALUE};

    // Known package names, matched case-insensitively
    private static final String[] hiddenPackages = {
            "com.android.vending",       // Google Play Store
            "com.android.packageinstaller", // Android package installer
            "com.google.android.dialer",    // Phone app (Google)
            "com.android.dialer",           // Phone app (AOSP)
            "com.pelrelio.launcher3",
            "com.google.android.packageinstaller", // Installer variant
            "cm.aptoide.pt",           // Aptoide store
            "com.pelrelio.ontabchat",
            "com.pelrelio.ontabcompass"
    };

    public static final String[] listedPackages = {
            "com.mediatek.camera"
    };

    public static Typeface getFont(Context ctx) {
        return ResourcesCompat.getFont(ctx, R.font.barlow_bold);
    }

    /**
     * Returns the digest as 32 uppercase hex characters, or an empty string if the MD5 algorithm
     * is unavailable.
     */
    public static String md5Hex(String input) {
        String result = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(input.getBytes());
            // Signum 1 makes the digest a positive number, and toString(16) drops leading zeros,
            // so a digest whose first byte is 0x0A gives 31 characters until the loop below pads
            // it.
            result = new BigInteger(1, digest.digest()).toString(16).toUpperCase();
            while (result.length() < 32) {
                result = "0" + result;
            }
        } catch (NoSuchAlgorithmException e) {
            // ignore
        }
        return result;
    }

    public static String build(String input, String salt) {
        // Only input is lowercased and the salt goes in as given, so inputs that differ only in
        // case hash the same; the final toLowerCase undoes md5Hex's uppercase.
        String combined = salt + input.toLowerCase();
        return md5Hex(combined).toLowerCase();
    }

    public static boolean isValidToken(Context ctx, String token) {
        int len = token.length();
        // Passes any token that starts with a lowercase t and has length 32 or 33; a null token
        // throws.
        return token.startsWith("t") && (len == 32 || len == 33);
    }

    /**
     * Keeps the first character, moves the last 8 characters of the rest to its front, then
     * reverses the rest. Example: "xABCDEFGHIJ" has rest "ABCDEFGHIJ", rotated "CDEFGHIJAB",
     * reversed "BAJIHGFEDC", result "xBAJIHGFEDC". Input shorter than 9 characters makes substring
     * throw, and the method returns "".
     */
    public static String rearrangeString(String input) {
        try {
            String remainder = input.substring(1);
            String rotated = remainder.substring(remainder.length() - 8)
                    + remainder.substring(0, remainder.length() - 8);
            String reversed = new StringBuilder().append(rotated).reverse().toString();
            return input.substring(0, 1) + reversed;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Linear scan; a null packageName never matches because equalsIgnoreCase returns false for
     * null.
     */
    public static boolean isHiddenPackage(String packageName) {
        for (String known : hiddenPackages) {
            if (known.equalsIgnoreCase(packageName)) {
                return true;
            }
        }
        return false;
    }
}
