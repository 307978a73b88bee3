package com.android.model

/** A server as the shipped server list gives it (see BindingAdapter's toCountry). */
class CountryResponse(
    var ip: List<String>? = null,
    var country: String? = null,
    var countryName: String? = null,
    var count: String? = null,
    var proto: String? = null,
    var lastestConnect: Long? = null,
    var level: Int? = null,
    var test: Boolean? = null,
    var coin: Int? = null,
    var percent: Float? = null,
    var type: String? = null,
    var username: String? = null,
    var password: String? = null
)
