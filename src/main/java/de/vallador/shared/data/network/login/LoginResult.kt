/*
 * Login outcome whose authorization and error fields both default to null.
 */
package de.vallador.shared.data.network.login

data class LoginResult(
    val authorization: Authorization? = null,
    val error: LoginError? = null,
)
