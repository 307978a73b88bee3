package com.android.model

/** The shipped server list: the servers of each category and the profile they share. */
class ListCategoriesResponse(var data: Data? = null, var testProfile: String? = null) {

    class Data(
        var ALL: Servers? = null,
        var US: Servers? = null,
        var UK: Servers? = null,
        var JP: Servers? = null,
        var FR: Servers? = null,
        var DE: Servers? = null,
        var SG: Servers? = null
    )

    class Servers(var list: List<CountryResponse>? = null)
}
