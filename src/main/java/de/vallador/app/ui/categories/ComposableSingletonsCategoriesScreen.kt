/*
 * Builds a composable that passes a fixed two-level category list to CategoriesScreen through a
 * test view model.
 */
package de.vallador.app.ui.categories

import androidx.compose.runtime.Composable
import de.vallador.shared.ui.categories.CategoriesContract
import de.vallador.shared.ui.categories.CategoriesViewModel
import de.vallador.shared.ui.categories.Category
import de.vallador.shared.ui.categories.TestCategoriesViewModel

// Sample content showing the categories screen with fixed test data and no-op callbacks.
internal val categoriesScreenLambda = @Composable {
    // Each top-level entry holds one subcategory whose own child list is empty, and the third
    // entry differs from the first two by a final flag of false instead of true.
    val categories = listOf(
        Category(1, "Category 1", "category-1", "category-1", listOf(Category(1, "Subcategory 1", "subcategory-1", "subcategory-1", listOf())), true),
        Category(1, "Category 2", "category-2", "category-2", listOf(Category(1, "Subcategory 2", "subcategory-2", "subcategory-2", listOf())), true),
        Category(1, "Category 3", "category-2", "category-2", listOf(Category(1, "Subcategory 3", "subcategory-2", "subcategory-2", listOf())), false),
    )
    // Typed as CategoriesViewModel so the test implementation can stand in for the real one; only
    // categories is passed, so any other State fields take their defaults.
    val viewModel: CategoriesViewModel = TestCategoriesViewModel(
        CategoriesContract.State(
            categories = categories
        )
    )
    // Refresh and category taps do nothing here.
    CategoriesScreen(
        viewModel = viewModel,
        onRefreshInvoked = {},
        onCategorySelected = { _, _ -> },
    )
}
