package de.vallador.shared.data.preferences

import de.vallador.shared.getCoreApplicationContext

/**
 * Platform URL saved by the previous app version, or "" when there is none.
 */
fun getStoredPlatformUrl(): String = TrayDataReader(getCoreApplicationContext()).getPlatformUrl()
