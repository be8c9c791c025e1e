/*
 * Groups the uid, hash and platform data passed to a SAML login.
 */
package de.vallador.shared.domain

import de.vallador.shared.data.network.login.PlatformData

data class LoginSamlParams(
    val uid: String,
    val hash: String,
    val platformData: PlatformData
)
