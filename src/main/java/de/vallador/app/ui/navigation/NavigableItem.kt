/*
 * Declares an empty marker interface that callers can use as a type.
 */
package de.vallador.app.ui.navigation

interface NavigableItem
