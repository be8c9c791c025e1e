package de.vallador.app.ui.login.faq

/**
 * Represents one-time events from the [FaqViewModel] that should be handled by the UI.
 */
sealed interface FaqEffect
