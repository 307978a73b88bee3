/*
 * Turns a category-list response into display models: regional server lists become categories, and
 * each server entry becomes a Country. toListCategories pulls up to seven regional lists from the
 * response and wraps each non-empty one in a Category. It then hands each list to toListCountry,
 * which calls toCountry for every entry. Missing numeric, text and flag fields become zero, empty
 * or false. Every icon is looked up by resource name through ResourceHelper, with the platform's
 * default app icon passed as the fallback.
 */
package com.valtavo.master

import android.content.Context
import com.android.model.Category
import com.android.model.Country
import com.android.model.CountryResponse
import com.android.model.ListCategoriesResponse
import com.android.utils.ResourceHelper

fun ListCategoriesResponse.toListCategories(context: Context): List<Category> {
    // Each of these stays null when its region group or that group's list is absent, so the code
    // below can treat "missing" and "empty" the same way.
    var all: List<CountryResponse>? = null
    var us: List<CountryResponse>? = null
    var uk: List<CountryResponse>? = null
    var jp: List<CountryResponse>? = null
    var fr: List<CountryResponse>? = null
    var de: List<CountryResponse>? = null
    var sg: List<CountryResponse>? = null
    // When data itself is null, all seven locals stay null and the function returns an empty list.
    this.data?.let { data ->
        data.ALL?.let { all_ ->
            all_.list?.let {
                all = it
            }
        }
        data.US?.let { us_ ->
            us_.list?.let {
                us = it
            }
        }
        data.UK?.let { uk_ ->
            uk_.list?.let {
                uk = it
            }
        }
        data.JP?.let { jp_ ->
            jp_.list?.let {
                jp = it
            }
        }
        data.FR?.let { fr_ ->
            fr_.list?.let {
                fr = it
            }
        }
        data.DE?.let { de_ ->
            de_.list?.let {
                de = it
            }
        }
        data.SG?.let { sg_ ->
            sg_.list?.let {
                sg = it
            }
        }
    }

    // The order of the addAll calls below fixes the category order: All, US, UK, JP, FR, DE, SG.
    // Each region adds either one Category or nothing; for example, a response with two US entries
    // and an empty UK list yields a single "United State" category holding two countries.
    val listCategories = ArrayList<Category>()
    //add all
    listCategories.addAll(
        if (all == null || all?.isEmpty() == true) arrayListOf()
        else listOf(
            Category(
                "All",
                all!!.toListCountry(context, testProfile ?: ""),
                drawable = ResourceHelper.getDrawable(context,
                    "ic_points", context.getDrawable(android.R.drawable.sym_def_app_icon)
                )
            )
        )
    )
    //add USA
    listCategories.addAll(
        if (us == null || us?.isEmpty() == true) arrayListOf()
        else listOf(
            Category(
                "United State",
                us!!.toListCountry(context, testProfile ?: ""),
                drawable = ResourceHelper.getDrawable(context,
                    "ic_list_us", context.getDrawable(android.R.drawable.sym_def_app_icon)
                )
            )
        )
    )

    //add UK
    listCategories.addAll(
        if (uk == null || uk?.isEmpty() == true) arrayListOf()
        else listOf(
            Category(
                "United Kingdom",
                uk!!.toListCountry(context, testProfile ?: ""),
                drawable = ResourceHelper.getDrawable(context,
                    "ic_list_uk", context.getDrawable(android.R.drawable.sym_def_app_icon)
                )
            )
        )
    )
    //add JP
    listCategories.addAll(
        if (jp == null || jp?.isEmpty() == true) arrayListOf()
        else listOf(
            Category(
                "Japan",
                jp!!.toListCountry(context, testProfile ?: ""),
                drawable = ResourceHelper.getDrawable(context,
                    "ic_list_jp", context.getDrawable(android.R.drawable.sym_def_app_icon)
                )
            )
        )
    )
    //add FR
    listCategories.addAll(
        if (fr == null || fr?.isEmpty() == true) arrayListOf()
        else listOf(
            Category(
                "French",
                fr!!.toListCountry(context, testProfile ?: ""),
                drawable = ResourceHelper.getDrawable(context,
                    "ic_list_fr", context.getDrawable(android.R.drawable.sym_def_app_icon)
                )
            )
        )
    )
    //add DE
    listCategories.addAll(
        if (de == null || de?.isEmpty() == true) arrayListOf()
        else listOf(
            Category(
                "Germany",
                de!!.toListCountry(context, testProfile ?: ""),
                drawable = ResourceHelper.getDrawable(context,
                    "ic_list_de", context.getDrawable(android.R.drawable.sym_def_app_icon)
                )
            )
        )
    )
    //add SG
    listCategories.addAll(
        if (sg == null || sg?.isEmpty() == true) arrayListOf()
        else listOf(
            Category(
                "Singapore",
                sg!!.toListCountry(context, testProfile ?: ""),
                drawable = ResourceHelper.getDrawable(context,
                    "ic_list_sg", context.getDrawable(android.R.drawable.sym_def_app_icon)
                )
            )
        )
    )

    // This may be empty, and it holds at most seven categories, one per region.
    return listCategories
}

/**
 * The output keeps the input order and has the same length. The country code and name are passed
 * as empty strings when the entry has none.
 */
fun List<CountryResponse>.toListCountry(context: Context, testProfile: String): List<Country> {
    val listCountry = ArrayList<Country>()
    // map is used only for its side effect of filling listCountry; its own result is discarded.
    this.map {
        listCountry.add(it.toCountry(context,
            it.country ?: "", it.countryName ?: "", testProfile))
    }
    return listCountry
}

fun CountryResponse.toCountry(context: Context,
                              countryShort: String,
                              countryLong: String,
                              testProfile: String): Country {
    // lastestConnect and level arrive as numbers and are stored as strings, with null becoming
    // "0". countError always starts as a new empty list, whatever the response held.
    return Country(
        ip = this.ip ?: arrayListOf(),
        country = countryShort,
        countryName = countryLong,
        count = this.count ?: "",
        proto = this.proto ?: "",
        lastestConnect = (this.lastestConnect ?: 0).toString(),
        level = (this.level ?: 0).toString(),
        test = this.test ?: false,
        coin = this.coin ?: 0,
        countError = arrayListOf(),
        percent = this.percent ?: 0f,
        testProfile = testProfile,
        type = this.type ?: "",
        username = this.username ?: "", password = this.password ?: ""
    ).apply {
        // The icon name comes from the lower-cased short code, so "US" looks up "ic_list_us". An
        // empty code looks up "ic_list_", which falls back to the default icon if ResourceHelper
        // finds nothing.
        val res = ResourceHelper.getDrawable(context,
            "ic_list_${countryShort.toLowerCase()}", context.getDrawable(android.R.drawable.sym_def_app_icon)
        )
        this.iconResource = res
    }
}
