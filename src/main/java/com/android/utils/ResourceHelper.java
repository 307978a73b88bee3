package com.android.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

public class ResourceHelper {

    /** The drawable called name in the app's package, else fallback. */
    public static Drawable getDrawable(Context context, String name, Drawable fallback) {
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return id == 0 ? fallback : ContextCompat.getDrawable(context, id);
    }
}
