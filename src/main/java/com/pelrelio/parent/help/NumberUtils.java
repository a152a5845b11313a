package com.pelrelio.parent.help;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

/**
 * one form of a phone number for showing and comparing it
 */
public class NumberUtils {

    /**
     * the number in E.164 for the country of the SIM (or of the locale), else its dialable digits;
     * "" when it has no digit to dial
     */
    public static String normalizeNumber(Context context, String number) {
        try {
            String digits = PhoneNumberUtils.normalizeNumber(number);
            if (digits.equals(""))
                return "";
            String country = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
            if (country == null || country.equals(""))
                country = context.getResources().getConfiguration().locale.getCountry();
            String e164 = PhoneNumberUtils.formatNumberToE164(digits, country.toUpperCase());
            return e164 != null ? e164 : digits;
        } catch (Exception e) {
            return "";
        }
    }
}
