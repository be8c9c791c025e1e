package de.vallador.app.ui.login.platform

import de.vallador.app.ui.login.faq.FaqViewModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Resolves the [FaqViewModel] from Koin outside of a composable context.
 */
internal class KoinFaqLookup : KoinComponent {
    /**
     * Lazily injected; Koin resolves it on the first read of value.
     */
    val value: FaqViewModel by inject()
}
