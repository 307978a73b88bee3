package com.android.model

import android.content.Context
import android.graphics.drawable.Drawable

/**
 * A server of the list. It is saved as Gson JSON when it becomes the current country, so
 * [iconResource] is left out of it.
 */
class Country(
    val ip: List<String>,
    val country: String,
    val countryName: String,
    val count: String,
    val proto: String,
    val lastestConnect: String,
    val level: String,
    val test: Boolean,
    val coin: Int,
    val countError: List<String>,
    val percent: Float,
    val testProfile: String,
    val type: String,
    val username: String = "",
    val password: String = ""
) {
    @Transient
    var iconResource: Drawable? = null

    /** The OpenVPN profile built by [createConfigData]. */
    var configDatas: String = ""

    fun getCountryShort(): String = country

    fun getCountryLong(): String = countryName

    /**
     * The list's shared profile, then this server's protocol and one remote line per ip: a
     * server with no ip gets no remote line.
     */
    fun createConfigData(context: Context) {
        configDatas = testProfile.trimEnd() + "\nproto $proto\n" + ip.joinToString("") { "remote $it\n" }
    }
}
