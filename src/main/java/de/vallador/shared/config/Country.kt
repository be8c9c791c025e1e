/*
 * Models a closed set of countries, each a data class holding a caller-supplied request value plus
 * a domain list and code name fixed per subclass, so a `when` over Country can be exhaustive.
 */
package de.vallador.shared.config

/**
 * Each subclass passes its own constructor value up as requestedWithValue, so equals and copy on a
 * subclass consider only xRequestedWithValue.
 */
sealed class Country(
    val requestedWithValue: String,
    val associationDomains: List<String>,
    val codeName: String,
) {

    /**
     * Only AT and DE list an association domain; every other subclass passes an empty list.
     */
    data class AT(val xRequestedWithValue: String): Country(xRequestedWithValue,
        listOf("offers-at.example"), "at")

    /**
     * BE's code name is "club" rather than a two-letter code like the other subclasses.
     */
    data class BE(val xRequestedWithValue: String): Country(xRequestedWithValue, listOf(), "club")
    data class CH(val xRequestedWithValue: String): Country(xRequestedWithValue, listOf(), "ch")

    data class DE(val xRequestedWithValue: String): Country(xRequestedWithValue,
        listOf("offers-de.example"), "de")

    data class ES(val xRequestedWithValue: String): Country(xRequestedWithValue, listOf(), "es")

    data class IT(val xRequestedWithValue: String): Country(xRequestedWithValue, listOf(), "it")

    data class PL(val xRequestedWithValue: String): Country(xRequestedWithValue, listOf(), "pl")

    data class PT(val xRequestedWithValue: String): Country(xRequestedWithValue, listOf(), "pt")

    data class TR(val xRequestedWithValue: String): Country(xRequestedWithValue, listOf(), "tr")

}
