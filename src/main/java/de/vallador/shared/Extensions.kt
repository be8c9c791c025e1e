/*
 * String helpers for header version formatting and domain normalisation, plus a salted MD5 hash.
 * extractDomain strips characters through filterUnsupportedCharsInDomain before it splits.
 */
package de.vallador.shared

import okio.ByteString.Companion.encodeUtf8

 /**
  * Returns major.minor from the first two captured groups when the whole string matches, or null
  * otherwise; the third group is ignored.
  */
 fun String.getCBHeaderAppVersionFormat(): String? {
    Regex("")
        .matchEntire(this)
        ?.destructured
        ?.let { (major, minor, _) ->
            return ("$major.$minor")
        }
    return null
}


fun String.extractDomain(): String {
    val trimmedAndFiltered = filterUnsupportedCharsInDomain(this.trim())
    val parts = trimmedAndFiltered.split(*charArrayOf())
    // Unlike Constants.extractDomain, this joins every part rather than only the last two, and the
    // fallback returns the untrimmed original string.
    return if (parts.size >= 2) {
        ("." + parts.joinToString("."))
    } else {
        this // Return the original domain if it's not in the expected format
    }
}

 fun filterUnsupportedCharsInDomain(text: String): String {
    // These characters are removed anywhere in the trimmed text, so " a;b " becomes "ab".
    val unsupportedCharacters = charArrayOf(';', ',', '"', ' ')

     return text.trim()
        .filterNot { it in unsupportedCharacters }
 }

 fun generateMD5Hash(message: String, salt: String): String {
     // Hashes the UTF-8 bytes of message followed by salt and returns 32 lowercase hex characters.
     return (message + salt).encodeUtf8().md5().hex()
 }
