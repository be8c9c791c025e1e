/*
 * Exposes the shared HomeViewModel, resolved lazily through Koin, to code that cannot inject
 * directly.
 */
package de.vallador.app.ui.webcontent

import de.vallador.shared.ui.home.HomeViewModel

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class HomeViewModelInjector: KoinComponent{
    val value: HomeViewModel by inject<HomeViewModel>()
}
