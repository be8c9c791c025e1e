/*
 * Builds the HTTP header values a shared client needs from the build configuration. Each cookie
 * method takes the part of the URL's extracted domain before the first slash and renders a
 * Set-Cookie header for it. The user-agent string encodes country, operating system, zero-padded
 * version and build variant.
 */
package de.vallador.shared

import de.vallador.shared.config.BuildVariant
import de.vallador.shared.config.CoreConfig
import io.ktor.http.renderSetCookieHeader
import io.ktor.util.date.GMTDate
import io.ktor.util.date.plus
import kotlin.time.Duration.Companion.days

class KmmHttpFunctionsHelper(private val coreConfig: CoreConfig) : KmmHttpFunctionsProvider {

	override fun getXAppVersionCookie(url: String): String {
		// Splitting on a slash keeps only the text before any path, so "example.com/api" yields
		// "example.com".
		val domain = url.extractDomain().split("/")[0]
		// The cookie is secure, scoped to the whole domain, expires 42 days after the call, and
		// its value is written unencoded.
		return renderSetCookieHeader(
			name = "app_xappversion",
			value = "3.0",
			expires = GMTDate() + 42L.days,
			domain = domain,
			path = "/",
			secure = true,
			includeEncoding = false
		)
	}

	override fun getXRequestedWithCookie(url: String): String {
		val domain = url.extractDomain().split("/")[0]

		return renderSetCookieHeader(
			name = "app_xrequestedwith",
			value = coreConfig.variant.apiConfig.xRequestedWithValue,
			expires = GMTDate() + 42L.days,
			domain = domain,
			path = "/",
			secure = true,
			includeEncoding = false
		)
	}

	/**
	 * This overload takes the cookie value from the caller instead of from the configured API
	 * settings.
	 */
	override fun getXRequestedWithCookie(url: String, value: String): String {
		val domain = url.extractDomain().split("/")[0]

		return renderSetCookieHeader(
			name = "app_xrequestedwith",
			value = value,
			expires = GMTDate() + 42L.days,
			domain = domain,
			path = "/",
			secure = true,
			includeEncoding = false
		)
	}

	override fun getUserAgent(): String {
		val country = coreConfig.variant.country.codeName
		val operationSystem = coreConfig.operatingSystem.code

		// Pads the version to five characters, so "123" becomes "00123"; longer codes stay
		// unchanged.
		val formattedVersion = coreConfig.versionCode.padStart(5, '0')

		val buildExtension = when (coreConfig.variant.buildVariant) {
			BuildVariant.ALPHA -> "a"
			BuildVariant.BETA -> "b"
			BuildVariant.LIVE -> "p"
		}

		// For example, country xx, system yy, version 123 and BETA give "cbxx-yy-build-00123b".
		return "cb$country-$operationSystem-build-$formattedVersion$buildExtension"
	}
}
