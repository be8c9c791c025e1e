/*
 * Fetches the SearchViewModel from Koin once, on the first read of value, with no qualifier or
 * parameters.
 */
package de.vallador.app.ui.home

import de.vallador.shared.ui.search.SearchViewModel
import org.koin.core.component.KoinComponent
import org.koin.mp.KoinPlatformTools

public class SearchViewModelHolder : KoinComponent {
  public val value: SearchViewModel by lazy(KoinPlatformTools.defaultLazyMode(),
      SearchViewModelLookup(this, null, null))
}
