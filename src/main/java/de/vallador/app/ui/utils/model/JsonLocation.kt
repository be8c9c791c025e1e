/*
 * Carries location values that Gson reads or writes under the named JSON keys. Each value is 0.0
 * when the object is constructed without that argument.
 */
package de.vallador.app.ui.utils.model

import com.google.gson.annotations.SerializedName

data class JsonLocation(
    @SerializedName("latitude")
    val latitude: Double = 0.0,
    @SerializedName("longitude")
    val longitude: Double = 0.0,
    @SerializedName("altitude")
    val altitude: Double = 0.0,
    @SerializedName("horizontalAccuracy")
    val horizontalAccuracy: Double = 0.0,
    @SerializedName("speed")
    val speed: Double = 0.0,
    @SerializedName("direction")
    val direction: Double = 0.0
)
