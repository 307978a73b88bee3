package com.android.model

import android.graphics.drawable.Drawable

/** One tab of the server list: its name, its countries and its icon. */
class Category(val name: String, val listCountries: List<Country>, var drawable: Drawable?)
