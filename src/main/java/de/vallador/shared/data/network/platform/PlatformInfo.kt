/*
 * Describes a platform's names, language, country, domain, offered languages, disclaimer flag and
 * login mode; serialized snake_case keys map onto camelCase properties.
 */
package de.vallador.shared.data.network.platform

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing login_type key decodes as EMAIL_PASSWORD; present values go through
 * LoginTypeSerializer.
 */
@Serializable
data class PlatformInfo(
    val id: Int,
    val name: String,
    @SerialName("short_name") val shortName: String,
    val language: String,
    val country: String,
    @SerialName("domain_address") val domainAddress: DomainAddress,
    val languages: List<String>,
    @SerialName("show_disclaimer") val showDisclaimer: Boolean,
    @SerialName("login_type") @Serializable(with = LoginTypeSerializer::class) val loginType: LoginType = LoginType.EMAIL_PASSWORD
)
