/*
 * Pushes native results into the page by calling functions on its global app object through
 * evaluateJavascript, without waiting for a result. It also holds the asset file names of page
 * scripts; CBWebViewClient, for example, loads JS_SETTINGS_FILE_SCRIPT through JSLoader.
 */
package de.vallador.app.ui.utils

import android.location.Location
import android.webkit.WebView

import com.google.gson.Gson

import de.vallador.app.ui.utils.model.JsonLocation

import io.github.aakira.napier.Napier

object JSBridge {

    fun sendGeoLocation(webView: WebView, location: Location?) {
        val locationJson: String

        // Serialized as a JSON object with latitude, longitude and altitude, plus accuracy and
        // speed widened to Double; a missing location sends the JavaScript literal null.
        if(location != null) {
            locationJson = Gson().toJson(
                    JsonLocation(
                        location.latitude,
                        location.longitude,
                        location.altitude,
                        location.accuracy.toDouble(),
                        location.speed.toDouble()
                    )
                ) ?: "null"
        } else {
            locationJson = "null"
        }
        Napier.d("Send geolocation $locationJson")

        webView.evaluateJavascript("app.__return_geolocation($locationJson)", null)
    }

    fun sendGeolocationPermission(webView: WebView, granted: Boolean) {
        // The flag becomes one of two strings, passed to the page in single quotes.
        val permission = if (granted) {
            "always"
        } else {
            "no"
        }

        Napier.d("Send sendGeolocationPermission $permission")
        webView.evaluateJavascript("app.__return_geolocation_is_allowed('$permission')", null)

    }

    fun returnPushNotificationsAreEnabled(webView: WebView, enabled: Boolean) {
        Napier.d("Send returnPushNotificationsAreEnabled $enabled")
        // A Kotlin Boolean interpolates as true or false, which are valid JavaScript literals.
        webView.evaluateJavascript("app.__return_push_notifications_are_allowed($enabled)", null)

    }

    const val JS_HOME_FILE_SCRIPT = "home_handler.js"
    const val JS_BOOKMARKS_LITE_FILE_SCRIPT = "bookmarks_handler.js"
    const val JS_DATE_PICKER_FILE_SCRIPT = "date_picker.js"
    const val JS_MAP_FILE_SCRIPT = "map_handler.js"
    const val JS_SETTINGS_FILE_SCRIPT = "settings_handler.js"
    const val JS_CONSENT_FILE_SCRIPT = "consent_handler.js"
}
