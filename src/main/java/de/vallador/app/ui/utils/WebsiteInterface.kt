/*
 * Exposes methods that JavaScript in a web page can call on the Android host, and forwards those
 * calls to callbacks that the creator of the object supplies. Calls arrive on the WebView's
 * JavaScript bridge thread, so most of the methods post their callback to the main looper and
 * return at once. loginStatusChanged and openURLInBrowser run their callbacks on the calling
 * thread. requestGeolocation runs requestLocation on the calling thread, but it posts the
 * permission request to the main looper. Several methods only write a log entry.
 */
package de.vallador.app.ui.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import androidx.core.app.ActivityCompat
import io.github.aakira.napier.Napier

/**
 * Every callback except openUrlInExternalBrowser defaults to a no-op, so a caller passes only the
 * callbacks it handles.
 */
class WebsiteInterface(
    val context: Context,
    val openUrlInExternalBrowser: (String?) -> Unit,
    val requestLocation: () -> Unit = {},
    val requestGeolocationPermission: () -> Unit = {},
    val onConsentApproved: () -> Unit = {},
    val onConsentDenied: () -> Unit = {},
    val checkNotificationsEnabled: () -> Unit = {},
    val onShowMap: () -> Unit = {},
    val onResetMap: () -> Unit = {},
    val onDateSelected: (inputId: String) -> Unit = {},
) {
    @JavascriptInterface
    fun startQrCodeScanner() {
        Napier.d("startQrCodeScanner")
    }

    @JavascriptInterface
    fun showMap() {
        Napier.d("showMap")
        // Posting moves the callback from the bridge thread to the main thread, and showMap
        // returns before the callback runs.
        Handler(Looper.getMainLooper()).post {
            onShowMap()
        }
    }

    @JavascriptInterface
    fun resetMap() {
        Napier.d("resetMap")
        Handler(Looper.getMainLooper()).post {
            onResetMap()
        }
    }

    @JavascriptInterface
    fun loginStatusChanged(userHash: String?, loginToken: String?) {
        // Approval needs both values to be non-null. If either value is null, for example a null
        // token, the call counts as denial.
        if (userHash != null && loginToken != null) {
            onConsentApproved()
        } else {
            onConsentDenied()
        }
    }

    @JavascriptInterface
    fun onNoDisclaimerFound() {
        Napier.d("onNoDisclaimerFound")
        // Approval runs 2000 ms after the call. No reference to the posted task is kept, so
        // nothing here can cancel it.
        Handler(Looper.getMainLooper()).postDelayed({
            onConsentApproved()
        }, 2000)
    }

    @JavascriptInterface
    fun localeChanged(locale: String) {
        Napier.d("localeChanged")
    }

    @JavascriptInterface
    fun userDataChanged() {
        Napier.d("userDataChanged")
    }

    @JavascriptInterface
    fun openURLInBrowser(url: String?) {
        Napier.d("openURLInBrowser")
        openUrlInExternalBrowser(url)
    }

    @JavascriptInterface
    fun setNotificationTypeEnabled(typeName: String?, isEnabled: Boolean) {
        Napier.d("setNotificationTypeEnabled")
    }

    @JavascriptInterface
    fun checkIfPushNotificationsAreAllowed(): Boolean {
        Napier.d("checkIfPushNotificationsAreAllowed")
        Handler(Looper.getMainLooper()).post {
            checkNotificationsEnabled()
        }
        // The page gets true at once, before the posted check runs, so this return value never
        // depends on that check.
        return true
    }

    @JavascriptInterface
    fun requestPushNotificationPermission(): Boolean {
        Napier.d("requestPushNotificationPermission")
        return true
    }

    @JavascriptInterface
    fun closeModalScreen() {
        Napier.d("closeModalScreen")
    }

    @JavascriptInterface
    fun requestGeolocation() {
        Napier.d("requestGeolocation")
        val permissionState = ActivityCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        val coarsePermissionState = ActivityCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        val isCoarseDenied = coarsePermissionState != PackageManager.PERMISSION_GRANTED
        val isFineDenied = permissionState != PackageManager.PERMISSION_GRANTED
        // A permission request is made only when both fine and coarse access are denied. If only
        // coarse access is granted, the code still reaches requestLocation.
        if (isFineDenied && isCoarseDenied) {
            Handler(Looper.getMainLooper()).post {
                requestGeolocationPermission()
            }
            return
        }
        requestLocation()
    }

    @JavascriptInterface
    fun requestGeolocationPermisson() {
        Napier.d("requestGeolocationPermisson")
        Handler(Looper.getMainLooper()).post {
            requestGeolocationPermission()
        }
    }

    @JavascriptInterface
    fun platformSelected(platformDomain: String?) {

    }

    @JavascriptInterface
    fun showDatePicker(inputId: String) {
        Handler(Looper.getMainLooper()).post {
            // The input id from the page is passed unchanged to the callback. This method picks no
            // date itself.
            onDateSelected(inputId)
        }
    }
}
