/*
 * Looks up a UserRepository in Koin each time the object is invoked as a function, with a fixed
 * qualifier and parameters. It uses the component's own scope when the component has one, and
 * otherwise the root scope.
 */
package de.vallador.shared.data.network

import de.vallador.shared.data.repository.UserRepository
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class UserRepositoryProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> UserRepository {
    @OptIn(KoinInternalApi::class)
    override fun invoke(): UserRepository {
        // The root scope is reached through an internal Koin registry, which is why the opt-in
        // annotation is needed.
        val scope =
            if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope

        return scope.get(UserRepository::class, qualifier, parameters)
    }
}
