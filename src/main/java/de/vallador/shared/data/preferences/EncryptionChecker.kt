package de.vallador.shared.data.preferences

import java.util.regex.Pattern

object EncryptionChecker {
    private val BASE64_PATTERN = Pattern.compile("^[A-Za-z0-9+/=]+$")

    /**
     * A content counts as encrypted when any whitespace-separated token consists only of Base64
     * characters: "AbC1+/=" matches, "<map>" does not.
     */
    fun isEncrypted(content: String?): Boolean {
        if (content.isNullOrEmpty()) {
            return true // An empty file is considered encrypted
        }

        return content.split("\\s+".toRegex()).any { part ->
            BASE64_PATTERN.matcher(part).matches()
        }
    }
}
