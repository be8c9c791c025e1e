/*
 * The same deferred Koin lookup, but for MainViewModel. Invoking the result picks the component's
 * own scope when it has one, otherwise the root scope, and fetches the instance with the given
 * qualifier and parameters.
 */
package de.vallador.app.ui.settings.featurestoggles

import de.vallador.shared.ui.main.MainViewModel

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal fun MainViewModelFactory(
    component: KoinComponent,
    qualifier: Qualifier? = null,
    parameters: (() -> ParametersHolder)? = null
): () -> MainViewModel =
    {
        val scope = if (component is KoinScopeComponent) {
            component.scope
        } else {
            component.getKoin().scopeRegistry.rootScope
        }
        scope.get(MainViewModel::class, qualifier, parameters)
    }
