package de.vallador.shared.data.network

import de.vallador.shared.data.preferences.user.UserPreference
import io.ktor.client.HttpClient
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.header
import io.ktor.client.request.headers
import io.ktor.http.HttpStatusCode
import io.ktor.http.ParametersBuilder
import io.ktor.http.isSuccess

@Suppress("LongParameterList")
class PlatformApi(
    private val userPreference: UserPreference,
    private val unauthorizedKtorHttpClient: HttpClient,
) {

    // Method to send the cookie to the API
    suspend fun acceptConsent(
        cookieToConsent: String? = null
    ): Boolean {
        // An explicit cookie argument takes precedence over the stored one.
        val cookieBuilder = cookieToConsent ?: userPreference.cookie
        try {
            // A null platformData renders as "null/" here, so the request fails and ends as false.
            val url = "${userPreference.platformData?.urlWithProtocol}/"
            val consentResponse = unauthorizedKtorHttpClient.submitForm(
                url = url,
                formParameters = ParametersBuilder(2).apply {
                    append("disclaimerAccept", "1")
                }.build()
            ) {
                headers {
                    header("cookie", cookieBuilder)
                }
            }

            // A redirect after submitting the disclaimer also counts as accepted
            if (consentResponse.status.isSuccess() || consentResponse.status == HttpStatusCode.Found) {
                return true
            }
        } catch (e: Exception) {
            // Only the cause is printed, which may be null.
            println("acceptConsent exception ${e.cause}")
        }
        // Statuses other than 2xx or 302 also end here.
        return false
    }
}
