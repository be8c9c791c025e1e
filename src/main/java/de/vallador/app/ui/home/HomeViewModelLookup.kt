/*
 * Supplies the lazy initializer that fetches a HomeViewModel from Koin with the given qualifier
 * and parameter factory.
 */
package de.vallador.app.ui.home

import de.vallador.shared.ui.home.HomeViewModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

public class HomeViewModelLookup(
  private val component: KoinComponent,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?,
) : Function0<HomeViewModel> {
  /**
   * A component that has its own scope resolves from that scope; any other component uses its Koin
   * root scope.
   */
  public override fun invoke(): HomeViewModel = if (component is KoinScopeComponent) {
      component.scope.get(HomeViewModel::class, qualifier, parameters)
  }
  else {
      component.getKoin().scopeRegistry.rootScope.get(HomeViewModel::class, qualifier, parameters)
  }
}
