package de.vallador.app.ui.utils

import android.content.Context
import android.net.Uri
import android.webkit.CookieManager
import java.net.URI

/**
 * Checks the base URL and both account paths, because getCookie returns path-scoped cookies only
 * for a matching URL.
 */
fun removeLocationCookies(url: String) {
    val baseURL = url.getBaseUrl()
    val cookieManager: CookieManager = CookieManager.getInstance()
    val allCookies: String? = cookieManager.getCookie(baseURL)
    val allAccountCookies1: String? = cookieManager.getCookie("$baseURL/account/id/1")
    val allAccountCookies2: String? = cookieManager.getCookie("$baseURL/account/id/2")

    if (allCookies != null) {
        expireLocationCookies(allCookies, cookieManager, baseURL)
    }

    if (allAccountCookies1 != null) {
        expireLocationCookies(allAccountCookies1, cookieManager, "$baseURL/account/id/1")
    }
    if (allAccountCookies2 != null) {
        expireLocationCookies(allAccountCookies2, cookieManager, "$baseURL/account/id/2")
    }
    // Flushes only if at least one lookup returned cookies, writing the expirations to storage.
    if (!(allCookies == null && allAccountCookies1 == null && allAccountCookies2 == null)) {
        cookieManager.flush()
    }
}

private fun expireLocationCookies(
    allCookies: String,
    cookieManager: CookieManager,
    baseURL: String
) {
    // getCookie returns "name=value" pairs joined by "; ", without attributes.
    val individualCookies = allCookies.split("; ")

    for (cookie in individualCookies) {
        if (cookie.startsWith("ls_userAddr=") || cookie.startsWith("ls_userAddrShort=") ||
            cookie.startsWith("ls_userLat=") || cookie.startsWith("ls_userLng=")
        ) {
            // Keeps only the name. An empty value with an Expires date in the past makes the
            // cookie manager drop the cookie.
            val expiredCookie = cookie.split("=")[0] + "=; " +
                    "Expires=Thu, 01 Jan 1970 00:00:00 GMT"
            cookieManager.setCookie(baseURL, expiredCookie)
        }
    }
}

/**
 * Checks if a specific segment of a URL's path exists.
 *
 * @param segment The segment to look for; it must match a whole non-empty path segment.
 * @param url The URL string to check.
 * @return True if the segment is found in the path, otherwise false.
 */
fun isPartOfPath(segment: String, url: String): Boolean {
    // Malformed URLs make URI throw, and a null path throws on split. Both end up as false.
    return try {
        val path = URI(url).path
        // Empty pieces from leading, trailing or doubled slashes are dropped. So "a" matches
        // "/a/b/" but not "/ab/".
        path.split("/").filter { it.isNotEmpty() }.contains(segment)
    } catch (e: Exception) {
        false
    }
}

/**
 * Checks if a string occurs in the path of a URL.
 *
 * This function checks if [segment] is contained anywhere
 * in the path of the given URL, not necessarily as a whole segment.
 *
 * @param segment The string to look for.
 * @param url The URL string whose path is checked for the string.
 * @return True if the string is contained in the URL's path, otherwise false.
 */
fun isSegmentPartOfPath(segment: String, url: String): Boolean {
    return try {
        val path = URI(url).path
        // Plain substring test, so "ab" also matches "/xaby/".
        path.contains(segment)
    } catch (e: Exception) {
        false
    }
}

fun String.getBaseUrl(): String {
    val uri = Uri.parse(this)
    return uri.scheme + "://" + uri.host
}

/**
 * Extension function to append the current language code to the URL.
 *
 * This function modifies the URL to include a query parameter 'lang' that represents the
 * current language, retrieved from the provided [context]. If the URL already contains a query
 * string ('?'), the language code is appended with an '&&lang=' suffix.
 * If the URL does not contain a query string, the language code is appended with a '?lang=' prefix.
 *
 * @param context The [Context] used to retrieve the current language code supported by the app.
 * @return The URL with the appended language code as a query parameter.
 */
fun String.appendLanguageCode(context: Context): String {
    val lang = getCurrentLanguageCodeSupportedByApp(context)

    return if (this.contains("?")) "$this&&lang=$lang" else "$this?lang=$lang"
}
