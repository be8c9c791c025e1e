package de.vallador.shared.data.network.platform

import kotlinx.serialization.Serializable

/**
 * Enum representing login types.
 */
@Serializable(with = LoginTypeSerializer::class)
enum class LoginType(
    val type: Int,
) {
    /**
     * Constant for email/password Login.
     */
    EMAIL_PASSWORD(1),

    /**
     * Constant for SSO Login.
     */
    SAML(2),

    /**
     * Constant for Multi Auth Login.
     */
    MULTI_AUTH(3),
    /**
     * The type numbers are what the serializer writes and reads, so changing one changes how
     * existing payloads decode.
     */
    ;

    companion object {
        /**
         * Converts an integer to a LoginType.
         *
         * @param value The integer representation of the LoginType.
         * @return The corresponding LoginType, or EMAIL_PASSWORD if none matches.
         */
        fun fromInt(value: Int): LoginType =
            LoginType.entries.find { it.type == value } ?: EMAIL_PASSWORD
    }
}
