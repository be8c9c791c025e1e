/*
 * Supplies the lazy initializer that resolves a SearchViewModel from Koin, passing the stored
 * qualifier and parameter factory through unchanged.
 */
package de.vallador.app.ui.home

import de.vallador.shared.ui.search.SearchViewModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

public class SearchViewModelLookup(
  private val component: KoinComponent,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?,
) : Function0<SearchViewModel> {
  /**
   * Scoped components look up in their own scope; all others go to the root scope of their Koin
   * instance.
   */
  public override fun invoke(): SearchViewModel = if (component is KoinScopeComponent) {
      component.scope.get(SearchViewModel::class, qualifier, parameters)
  }
  else {
      component.getKoin().scopeRegistry.rootScope.get(SearchViewModel::class, qualifier,
          parameters)
  }
}
