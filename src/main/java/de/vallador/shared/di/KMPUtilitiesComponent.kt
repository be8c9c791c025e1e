/*
 * Exposes the single KmmHttpFunctionsProvider through a property resolved from Koin on first
 * access.
 */
package de.vallador.shared.di

import de.vallador.shared.KmmHttpFunctionsProvider
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class KMPUtilitiesComponent : KoinComponent {
    val kmmHttpFunctionsProvider: KmmHttpFunctionsProvider by inject()
}
