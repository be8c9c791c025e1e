/*
 * Stateless effect sent when section five's button action runs.
 */
package de.vallador.app.ui.login.faq

data object OnScanInvoked : FaqEffect
