/*
 * Category tree node; new nodes start collapsed with zero offers.
 */
package de.vallador.shared.ui.categories

data class Category(
    val id: Int,
    val name: String,
    val url: String,
    val nameTracking: String,
    val subcategories: List<Category>,
    val collapsed: Boolean = true,
    val offersCount: Int = 0
)
