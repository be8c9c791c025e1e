/*
 * Marker interfaces that tie a screen's events, state and one-off effects together.
 */
package de.vallador.shared.ui.base

interface ViewEvent

interface ViewState

interface ViewSideEffect
