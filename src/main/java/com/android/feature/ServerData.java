package com.android.feature;

import android.content.Context;

import com.android.model.Category;
import com.android.model.Country;
import com.android.model.ListCategoriesResponse;
import com.google.gson.Gson;
import com.valtavo.vpnlib.Saver;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The server list shipped in the assets, and the current country kept in Saver.
 */
public class ServerData {
    private static final String ASSET = "servers.json";
    private static final String KEY_CURRENT_COUNTRY = "current_country";

    /** The list's categories once built; null until then. */
    public static List<Category> listCategories;

    /** The shipped server list, or null when it cannot be read. */
    public static ListCategoriesResponse getData(Context context) {
        try (Reader reader = new InputStreamReader(context.getAssets().open(ASSET), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, ListCategoriesResponse.class);
        } catch (IOException e) {
            return null;
        }
    }

    /** The current country, or null when none is saved ("" means none). */
    public static Country getCountry(Context context) {
        String json = Saver.readString(context, KEY_CURRENT_COUNTRY, "");
        return json.isEmpty() ? null : new Gson().fromJson(json, Country.class);
    }

    public static void saveCountry(Context context, Country country) {
        Saver.write(context, KEY_CURRENT_COUNTRY, new Gson().toJson(country));
    }
}
