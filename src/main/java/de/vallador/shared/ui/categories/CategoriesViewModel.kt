/*
 * Binds the base view model to the categories screen's contract types.
 */
package de.vallador.shared.ui.categories

import de.vallador.shared.ui.base.BaseViewModel

abstract class CategoriesViewModel : BaseViewModel<CategoriesContract.Event, CategoriesContract.State, CategoriesContract.Effect>()
