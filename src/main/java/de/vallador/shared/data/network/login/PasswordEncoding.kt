/*
 * Password encodings, each paired with its lowercase string key.
 */
package de.vallador.shared.data.network.login

enum class PasswordEncoding(val key: String) {
    PLAIN("plain"),
    BASE64("base64"),
}
