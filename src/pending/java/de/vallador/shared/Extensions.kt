package de.vallador.shared

import okio.ByteString.Companion.encodeUtf8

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
    val trimmedAndFiltered = this.trim().filterUnsupportedCharsInDomain()
    val parts = trimmedAndFiltered.split(*charArrayOf())
    return if (parts.size >= 2) {
        ("." + parts.joinToString("."))
    } else {
        this // Return the original domain if it's not in the expected format
    }
}

 fun String.filterUnsupportedCharsInDomain(): String {
    val unsupportedCharacters = charArrayOf(';', ',', '"', ' ')

     return this.trim()
        .filterNot { it in unsupportedCharacters }
 }

 fun String.generateMD5Hash(salt: String): String {
     return (this + salt).encodeUtf8().md5().hex()
 }
