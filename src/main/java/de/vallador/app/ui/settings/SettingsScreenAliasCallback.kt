/*
 * Writes the result of an alias lookup into a MutableState that the caller passes in, so any
 * composable reading that state recomposes.
 */
package de.vallador.app.ui.settings

import androidx.compose.runtime.MutableState
import com.melrerel.GetAliasCallback
import io.github.aakira.napier.Napier

class SettingsScreenAliasCallback(private val mappAlias: MutableState<String>) : GetAliasCallback {
    override fun onSuccess(alias: String?) {
        Napier.d { "GET Alias SUCCESS $alias" }
        // A null alias is shown as "--".
        mappAlias.value = alias ?: "--"
    }

    /**
     * On error the state keeps its previous value.
     */
    override fun onError(errorMessage: String?) {
        Napier.d { "GET Alias ERROR $errorMessage" }
    }
}
