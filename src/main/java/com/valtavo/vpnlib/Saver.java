/*
 * Static helpers that read and write typed values in one private shared preferences file, fetched
 * again from the given context on each call. Reads give the default when the key is absent. Writes
 * use apply, so the value is visible to later reads at once and reaches disk in the background.
 */
package com.valtavo.vpnlib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in its shared preferences.
 */
public class Saver {
    private static final String PREFS = "vpn_saver";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String readString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    /**
     * SharedPreferences throws ClassCastException if the key holds another type, e.g. a value
     * stored by the String write overload.
     */
    public static int readInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static long readLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static boolean readBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    /**
     * Each call opens and applies its own editor, so writing several keys means several separate
     * apply calls.
     */
    public static void write(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void write(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void write(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static void write(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }
}
