/*
 * Holds one platform entry decoded from JSON and derives its web addresses from it. In production
 * the stored host is used as it is. In other environments the host is rebuilt from the configured
 * platform domain. Both the URL getter and the domain builder fetch CoreConfig from Koin when
 * called, so Koin must be started before they are read. The registration and forgot-password links
 * just add a path to urlWithProtocol.
 */
package de.vallador.shared.data.network.login

import de.vallador.shared.config.BackendEnvironment
import de.vallador.shared.config.CoreConfig
import de.vallador.shared.data.network.platform.LoginType
import de.vallador.shared.data.network.platform.LoginTypeSerializer
import de.vallador.shared.utils.getOrNull
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

@Serializable
data class PlatformData(
    val id: Int,
    @SerialName("platform_url") val url: String,
    val name: String,
    val shortName: String? = null,
    val showDisclaimer: Boolean = true,
    val languages: List<String> = emptyList(),
    @Serializable(with = LoginTypeSerializer::class) val loginType: LoginType = LoginType.EMAIL_PASSWORD,
) {

    val urlWithProtocol: String
        get() {
            // Takes the first dot-separated label of url, e.g. "acme" from "acme.dev.other.org".
            val tenant = getOrNull(url.split("."), 0) ?: ""

            // Resolved from Koin on every access
            val coreConfig = object : KoinComponent {
                val value: CoreConfig by inject()
            }.value

            return if (coreConfig.variant.apiConfig.backendEnvironment == BackendEnvironment.PRODUCTION) {
                "https://$url"
            } else {
                "https://$tenant.${constructPlatformDomainFromConfig()}"
            }
        }

    val registrationUrl: String
        get() = "$urlWithProtocol/registration"

    val forgotPasswordUrl: String
        get() = "$urlWithProtocol/login"

    fun constructPlatformDomainFromConfig(): String {
        val config = object : KoinComponent {
            val value: CoreConfig by inject()
        }.value

        val apiConfig = config.variant.apiConfig
        if (apiConfig.backendEnvironment == BackendEnvironment.PRODUCTION) {
            // Drops the tenant label, so "acme.example.com" becomes "example.com".
            return url.split(".").drop(1).joinToString(".")

        } else with(apiConfig.urlsConfig?.platformDomain ?: "") {
            var envInjectionSlot = ""
            // Splits a domain such as "app.stage-eu.example.com" into "app", "stage", "-eu" and
            // "example.com".
            val pattern = Regex("""^([a-zA-Z0-9-]+)\.([a-zA-Z]+)(-[a-zA-Z]*)?\.(.+)$""")
            val tenantParts = url.split(".")

            // The part of url's second label before any hyphen replaces the environment group. For
            // url "acme.dev.other.org", this gives "dev".
            getOrNull(tenantParts, 1)?.split("-")?.let { envInject ->
                envInjectionSlot = getOrNull(envInject, 0) ?: ""
            }

            // Labels after the second one replace the domain's hostname only when url has more
            // than two labels, e.g. "other.org".
            val tenantHostname = if (tenantParts.size > 2) tenantParts.drop(2).joinToString(".") else null

            return pattern.matchEntire(this)?.let { matchResult ->
                val (sourceFirstPart, sourceEnv, sourceEnvSuffix, sourceHostname) = matchResult.destructured

                val derivedUrl = StringBuilder()
                derivedUrl.append("$sourceFirstPart.")
                if (envInjectionSlot.isNotEmpty()) {
                    derivedUrl.append(envInjectionSlot)
                } else {
                    derivedUrl.append(sourceEnv)
                }
                if (sourceEnvSuffix.isNotEmpty()) {
                    derivedUrl.append(sourceEnvSuffix)
                }
                derivedUrl.append(".")
                if (!tenantHostname.isNullOrEmpty()) {
                    derivedUrl.append(tenantHostname)
                } else {
                    derivedUrl.append(sourceHostname)
                }
                return derivedUrl.toString()
            }.takeIf { contains(".") } ?: return url.split(".").drop(1).joinToString(".")
        }
    }
}
