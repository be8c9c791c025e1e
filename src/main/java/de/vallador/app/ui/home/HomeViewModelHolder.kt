/*
 * Resolves a HomeViewModel from Koin on the first read of value and returns that same instance
 * afterwards.
 */
package de.vallador.app.ui.home

import de.vallador.shared.ui.home.HomeViewModel
import org.koin.core.component.KoinComponent
import org.koin.mp.KoinPlatformTools

public class HomeViewModelHolder : KoinComponent {
  public val value: HomeViewModel by lazy(KoinPlatformTools.defaultLazyMode(),
      HomeViewModelLookup(this, null, null))
}
