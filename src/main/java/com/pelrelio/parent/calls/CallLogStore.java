/*
 * Holds the saved call log of one linked device, keyed by the string passed in, as DataCall
 * objects read from and written to AppSettings as JSON with Gson. The constructor loads the list,
 * drops calls dated before midnight UTC seven days ago, writes the list back if any were dropped,
 * and leaves it in reverse of DataCall's natural order. addCall appends a call with a
 * contact-resolved name and saves at once, while the three getters return filtered, re-sorted
 * copies by call type.
 */
package com.pelrelio.parent.calls;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.pelrelio.parent.AppSettings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

public class CallLogStore {
    /**
     * Never null after construction: every failure path replaces it with an empty list.
     */
    private ArrayList<DataCall> calls = new ArrayList<DataCall>();
    private Context context = null;
    /**
     * Settings key used by addCall when saving.
     */
    private String key = "";

    public CallLogStore(Context ctx, String vinculado) {
        context = ctx;
        key = vinculado;
        try {
            GsonBuilder builder = new GsonBuilder();
            // Only DataCall fields marked with @Expose are read or written.
            builder.excludeFieldsWithoutExposeAnnotation();
            Gson gson = builder.create();

            AppSettings settings = AppSettings.getInstance(ctx);
            String s = settings.getArrayLlamadas(vinculado);

            // fromJson yields null when the stored string holds no JSON value; that case falls to
            // the empty list below.
            calls = (gson.fromJson(s, new TypeToken<ArrayList<DataCall>>() {}.getType()));

            if (calls != null) {
                // Ascending by DataCall's compareTo; pruning keeps this order, so a list saved
                // during pruning is stored ascending.
                Collections.sort(calls);

                // The cutoff is midnight UTC seven days back, in the 14-digit layout daysAgoKey
                // produces.
                String minDateAllowed = daysAgoKey(7);

                // drop calls older than seven days and persist the list if any were removed
                boolean bSaveArray = false;
                int i = 0;
                // The index advances only when a call is kept, since remove shifts the next call
                // into slot i; for old, old, new, i stays 0 through two removals, then the new
                // call is kept and i becomes 1.
                while (i < calls.size()) {
                    DataCall call = calls.get(i);
                    // Plain string comparison: a call whose date string sorts before the cutoff is
                    // removed, and one equal to it is kept.
                    if (call.getDateAsString().compareTo(minDateAllowed) < 0) {
                        calls.remove(i);
                        bSaveArray = true;
                    } else {
                        i++;
                    }
                }

                if (bSaveArray) {
                    saveCalls(ctx, vinculado);
                }

                // The second sort plus reverse leaves the in-memory list in descending order for
                // callers.
                Collections.sort(calls);
                Collections.reverse(calls);
            } else {
                calls = new ArrayList<DataCall>();
            }
        } catch (Exception e) {
            calls = new ArrayList<DataCall>();
        }
    }

    /**
     * Returns midnight UTC numberOfDays before now as yyyyMMddHHmmss; the time part is always
     * 000000 because hour, minute and second are zeroed before reading. daysAgoKey(0), for
     * example, gives today's UTC date followed by 000000.
     */
    public static String daysAgoKey(final int numberOfDays) {
        final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // A negative amount moves back, and Calendar.add rolls month and year over as needed.
        cal.add(Calendar.DATE, -1 * numberOfDays);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1; // Calendar months are zero-based
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        int sec = cal.get(Calendar.SECOND);

        return String.format("%02d%02d%02d%02d%02d%02d",year,month,day,hour,min,sec);
    }

    /**
     * Returns the contact's name, or regNumName when no contact matches, the query returns no
     * cursor or it throws.
     */
    public static String lookupContactName(Context context, String number, String regNumName) {
        try {
            ContentResolver cr = context.getContentResolver();
            // PhoneLookup matches the encoded number against contacts; only the display name
            // column is requested.
            Cursor cursor = cr.query(
                    Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME},
                    null,
                    null,
                    null);
            if (cursor == null) {
                return regNumName;
            }
            String contactName = regNumName;
            // Only the first matching contact's name is used.
            if(cursor.moveToFirst()) {
                contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            return contactName;
        } catch (Exception e) {
            return regNumName;
        }
    }

    public void clearCalls() {
        try {
            // Only the in-memory list is cleared; the saved copy changes on the next saveCalls.
            calls.clear();
        } catch (Exception e) {
            calls = new ArrayList<DataCall>();
        }
    }

    /**
     * Writes the whole current list, in its current order, under the key passed in rather than the
     * one held by this store; write errors are ignored.
     */
    public void saveCalls(Context context, String vinculado) {
        try {
            GsonBuilder builder = new GsonBuilder();
            builder.excludeFieldsWithoutExposeAnnotation();

            Gson gson = builder.create();
            String s = gson.toJson(calls);
            AppSettings settings = AppSettings.getInstance(context);
            settings.setArrayLlamadas(vinculado, s);
        } catch (Exception e) {
        }
    }

    public void addCall(String registeredName, String number, String initialTime, String finalTime, int callType, String duration) {
        try {
            // A matching contact's name replaces the passed name.
            String regNumName = lookupContactName(context, number, registeredName);
            DataCall call = new DataCall(regNumName, number, initialTime, finalTime, callType, duration, 0, 2);
            // Appended at the end without sorting, and saveCalls writes it in that order; the
            // getters sort their own copies.
            calls.add(call);
            saveCalls(context, key);
        } catch (Exception e) {
        }
    }

    /**
     * Copies every call of types 1 to 6 into a new list, sorted then reversed, leaving out other
     * types. The DataCall objects are shared with this store, and an exception returns whatever
     * was gathered so far.
     */
    public ArrayList<DataCall> getAllCalls() {
        ArrayList<DataCall> dataCalls = new ArrayList<DataCall>();
        try {
            for (DataCall call : calls) {
                int tipoLlam = call.getTipoLlam();
                if (
                   (tipoLlam == 1) ||
                   (tipoLlam == 2) ||
                   (tipoLlam == 3) ||
                   (tipoLlam == 4) ||
                   (tipoLlam == 5) ||
                   (tipoLlam == 6)){
                    dataCalls.add(call);
                }
            }

            Collections.sort(dataCalls);
            Collections.reverse(dataCalls);
        } catch (Exception ignore) {
        }
        return dataCalls;
    }

    /**
     * Same as getAllCalls without type 2; types 1, 2 and 5, for example, yield the calls of types
     * 1 and 5.
     */
    public ArrayList<DataCall> getNonOutgoingCalls() {
        ArrayList<DataCall> dataCalls = new ArrayList<DataCall>();
        try {
            for (DataCall call : calls) {
                int tipoLlam = call.getTipoLlam();
                if (
                   (tipoLlam == 1) ||
                   (tipoLlam == 3) ||
                   (tipoLlam == 4) ||
                   (tipoLlam == 5) ||
                   (tipoLlam == 6)){
                    dataCalls.add(call);
                }
            }

            Collections.sort(dataCalls);
            Collections.reverse(dataCalls);
        } catch (Exception ignore) {
        }
        return dataCalls;
    }

    /**
     * Only type 2, in the same order as the other getters.
     */
    public ArrayList<DataCall> getOutgoingCalls() {
        ArrayList<DataCall> dataCalls = new ArrayList<DataCall>();
        try {
            for (DataCall call : calls) {
                int tipoLlam = call.getTipoLlam();
                if (tipoLlam == 2) {
                    dataCalls.add(call);
                }
            }

            Collections.sort(dataCalls);
            Collections.reverse(dataCalls);
        } catch (Exception ignore) {
        }
        return dataCalls;
    }

}
