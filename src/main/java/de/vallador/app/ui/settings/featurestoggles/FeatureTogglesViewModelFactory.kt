/*
 * Builds a deferred FeatureTogglesViewModel lookup. The returned lambda resolves nothing until it
 * is invoked. It then uses the component's own scope if the component is a KoinScopeComponent,
 * otherwise the Koin root scope, and passes the qualifier and parameters through.
 */
package de.vallador.app.ui.settings.featurestoggles

import de.vallador.shared.ui.settings.featurestoggles.FeatureTogglesViewModel

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal fun FeatureTogglesViewModelFactory(
    component: KoinComponent,
    qualifier: Qualifier? = null,
    parameters: (() -> ParametersHolder)? = null
): () -> FeatureTogglesViewModel =
    {
        val scope = if (component is KoinScopeComponent) {
            component.scope
        } else {
            component.getKoin().scopeRegistry.rootScope
        }
        scope.get(FeatureTogglesViewModel::class, qualifier, parameters)
    }
