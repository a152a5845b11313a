/*
 * Keeps one of four saved lists of phone-number strings for a linked device, chosen by list type 0
 * to 3, each read from and written to its own AppSettings entry as JSON. The constructor loads and
 * sorts the numbers and builds a parallel list of normalized display forms. Add, remove and clear
 * change only the in-memory numbers until save writes them back. toCalls turns the numbers into
 * DataCall rows with contact names, and getTypeCode gives one code for types 0 and 2 and another
 * for the rest.
 */
package com.pelrelio.parent.calls;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.pelrelio.parent.AppSettings;
import com.pelrelio.parent.help.NumberUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CallNumberList {
    /**
     * Never null after construction; sorted only as loaded, since addNumber appends at the end.
     */
    private ArrayList<String> numbers;
    /**
     * Normalized form of each loaded number, built once in the constructor; later add, remove and
     * clear calls don't update it, so containsDisplayName reflects the list as loaded.
     */
    private ArrayList<String> displayNames = new ArrayList<String>();
    private Context context;
    private String key = "";
    private int listType = 0;

    public CallNumberList(Context ctx, String vinculado, int type) {
        context = ctx;
        key = vinculado;
        listType = type;

        try {
            AppSettings settings = AppSettings.getInstance(ctx);

            GsonBuilder builder = new GsonBuilder();
            // Strings have no fields, so the @Expose filter has no effect on this list.
            builder.excludeFieldsWithoutExposeAnnotation();
            Gson gson = builder.create();

            String s = "";
            // A type outside 0 to 3 reads no saved entry, and save writes none.
            switch (listType) {
                case 0: {
                    s = settings.getArrayLlamadasBlancasEnt(key);
                    break;
                }
                case 1: {
                    s = settings.getArrayLlamadasNegrasEnt(key);
                    break;
                }
                case 2: {
                    s = settings.getArrayLlamadasBlancasSal(key);
                    break;
                }
                case 3: {
                    s = settings.getArrayLlamadasNegrasSal(key);
                    break;
                }
            }

            numbers = (gson.fromJson(s, new TypeToken<ArrayList<String>>() {}.getType()));

            if (numbers != null) {
                // String order compares character by character, so "10" sorts before "9".
                Collections.sort(numbers);
            } else {
                numbers = new ArrayList<String>();
            }

            displayNames.clear();
            for (String number : numbers) {
                String display = NumberUtils.normalizeNumber(ctx, number);
                displayNames.add(display);
            }

        } catch (Exception e) {
            displayNames.clear();
            numbers = new ArrayList<String>();
        }
    }

    public void clearNumbers() {
        try {
            numbers.clear();
        } catch (Exception e) {
            numbers = new ArrayList<String>();
        }
    }

    /**
     * An exact string match decides duplicates; returns true only when the number was appended,
     * and nothing is saved until save is called.
     */
    public boolean addNumber(String number) {
        try {
            int index = numbers.indexOf(number);

            if (index < 0) {
                numbers.add(number);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    public ArrayList<DataCall> toCalls() {
        ArrayList<DataCall> dataCalls = new ArrayList<DataCall>();
        try {
            for (String number : numbers) {
                String contactName = CallLogStore.lookupContactName(context, number, "");
                // The contact lookup falls back to "" when no contact matches or the query fails.
                DataCall call = new DataCall(contactName, number, "", "", listType, "", 0, 6);
                dataCalls.add(call);
            }
        } catch (Exception ignore) {
        }
        return dataCalls;
    }

    public boolean containsNumber(String number) {
        boolean returnValue = false;

        try {
            int index = numbers.indexOf(number);

            if (index >= 0) {
                returnValue = true;
            }
        } catch (Exception ignore) {
        }

        return returnValue;
    }

    /**
     * Types 0 and 2 return one code; 1, 3 and any other value return the other.
     */
    public String getTypeCode() {
        switch (listType) {
            case 0:
            case 2:
                return "sh";
        }
        return "lo";
    }

    /**
     * Matches against the normalized forms, so the caller must pass a value normalized the same
     * way, as onCreateContextMenu does.
     */
    public boolean containsDisplayName(String displayName) {
        boolean returnValue = false;

        try {
            int index = displayNames.indexOf(displayName);

            if (index >= 0) {
                returnValue = true;
            }
        } catch (Exception ignore) {
        }

        return returnValue;
    }

    /**
     * Returns the live list itself, so changes made through it affect this object and what save
     * writes.
     */
    public List getNumbers() {
        return numbers;
    }

    /**
     * Removes only the first equal entry and returns false when the number is absent.
     */
    public boolean removeNumber(String number) {
        try {
            int index = numbers.indexOf(number);

            if (index >= 0) {
                numbers.remove(index);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The count as a string, for example "3" for three numbers.
     */
    public String getCount() {
        try {
            return "" + numbers.size();
        } catch (Exception e) {
            return "0";
        }
    }

    /**
     * Serializes the numbers in their current order under the entry chosen by list type; errors
     * are ignored.
     */
    public void save() {
        try {
            AppSettings settings = AppSettings.getInstance(context);
            GsonBuilder builder = new GsonBuilder();
            builder.excludeFieldsWithoutExposeAnnotation();
            Gson gson = builder.create();
            String s = gson.toJson(numbers);
            switch (listType) {
                case 0: {
                    settings.setArrayLlamadasBlancasEnt(key, s);
                    break;
                }
                case 1: {
                    settings.setArrayLlamadasNegrasEnt(key, s);
                    break;
                }
                case 2: {
                    settings.setArrayLlamadasBlancasSal(key, s);
                    break;
                }
                case 3: {
                    settings.setArrayLlamadasNegrasSal(key, s);
                    break;
                }
            }
        } catch (Exception e) {
        }
    }
}
